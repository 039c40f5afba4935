/*
 * Enumerates three publish kinds: data, hash, and data together with hash.
 */
package org.syrorio.sc.repo.merkel;

public enum PublishType {
  Data, Hash, DataAndHash
}
