/*
 * Declares a hash tree over pushed content: pushing and hashing content, and comparing or listing
 * hashes over an offset and count.
 */
package org.syrorio.sc.repo.merkel;

import java.util.List;

public interface MerkelMatcher {
  boolean isMatch(long offset, int count, List<String> hash);

  List<String> getHashList(long offset, int count);

  boolean pushContent(String content);

  String generateHash(String content);
}
