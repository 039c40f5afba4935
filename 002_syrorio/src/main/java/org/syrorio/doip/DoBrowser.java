/*
 * Declares resolve, taking a DOID string with DoStateInfo as its result type.
 */
package org.syrorio.doip;

public class DoBrowser {
    public DoStateInfo resolve(String doid) {
        return null;
    }
}
