/*
 * Enumerates four topic kinds: data or hash, each as a range or as a stream.
 */
package org.syrorio.sc.repo.merkel;

public enum TopicType {
  DataRange,
  HashRange,
  DataStream,
  HashStream
}
