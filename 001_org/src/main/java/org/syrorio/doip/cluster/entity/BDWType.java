/*
 * Kinds of object a handle value's bdwType field can name, matched by exact constant name.
 */
package org.syrorio.doip.cluster.entity;

public enum BDWType {
    DDO, BDO, BDRepo, BCRepo,DO
}
