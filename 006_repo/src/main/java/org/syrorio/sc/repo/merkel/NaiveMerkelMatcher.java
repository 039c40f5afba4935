/*
 * Builds a hash tree in memory as content is pushed. Each non-empty string is hashed with SM3 into
 * a hex leaf, and TreeCounter reports the leaf's position in each layer. Each upper-layer node is
 * rehashed from its children's hashes joined with "|". All nodes live in one map keyed by layer
 * and 1-based position.
 */
package org.syrorio.sc.repo.merkel;

import com.google.gson.Gson;

import io.netty.util.internal.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.zz.gmhelper.SM3Util;

public class NaiveMerkelMatcher implements MerkelMatcher {
  /**
   * Keys come from getMerkelKey, e.g. the third leaf is "l_0_3" and its parent is "l_1_1".
   */
  Map<String, String> merkelNodes = new ConcurrentHashMap<>();
  /**
   * Degree 3 and height 10: each node has three children, and at most ten layers are updated per
   * push.
   */
  TreeCounter treeCounter = new TreeCounter(3, 10);

  /**
   * Dumps every stored node as a JSON object for inspection.
   */
  public String peekDB() {
    return new Gson().toJson(merkelNodes);
  }

  @Override
  public boolean isMatch(long offset, int count, List<String> hash) {
    return false;
  }

  String getMerkelKey(int layer, int count) {
    return "l_" + layer + "_" + count;
  }

  @Override
  public List<String> getHashList(long offset, int count) {
    return null;
  }

  /** Synchronized so each push stores its nodes before the next push hashes them. */
  @Override
  public synchronized boolean pushContent(String content) {
    String hashValue = generateHash(content);
    // empty content has no hash and adds no leaf
    if (hashValue == null) {
      return false;
    }
    // For example the third push returns [3, 1]: leaf 3 completes node 1 of layer 1.
    List<Integer> treeOrder = treeCounter.increment();
    pushHash(hashValue, treeOrder);
    return false;
  }

  private void pushHash(String hashValue, List<Integer> treeOrder) {
    String currentHash = hashValue;
    for (int i = 0; i < treeOrder.size(); i++) {
      int orderInCurrentLayer = treeOrder.get(i);
      if (i == 0) {
        merkelNodes.put(getMerkelKey(i, orderInCurrentLayer), currentHash);
      } else {
        StringBuilder sb = new StringBuilder();
        // For node 2 this gives children 4 to 6 in the layer below; a parent is only reached once
        // its last child exists, so all three are present.
        int subStart = treeCounter.startChild(orderInCurrentLayer);
        int subEnd = treeCounter.endChild(orderInCurrentLayer);
        for (int j = subStart; j <= subEnd; j++) {
          // Each child hash is followed by "|", e.g. "h4|h5|h6|", and that string is hashed again.
          sb.append(merkelNodes.get(getMerkelKey(i - 1, j))).append("|");
        }
        currentHash = generateHash(sb.toString());
        merkelNodes.put(getMerkelKey(i, orderInCurrentLayer), currentHash);
      }
    }
  }

  @Override
  public String generateHash(String content) {
    // Null or empty content yields null; otherwise the SM3 digest of the UTF-8 bytes as a hex
    // string.
    if (StringUtil.isNullOrEmpty(content)) {
      return null;
    }
    return ByteUtils.toHexString(SM3Util.hash(content.getBytes(StandardCharsets.UTF_8)));
  }
}
