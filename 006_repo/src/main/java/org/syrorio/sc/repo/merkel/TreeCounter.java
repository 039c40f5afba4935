/*
 * Tracks node positions as leaves are added one at a time to a tree of fixed degree and height.
 * Each layer keeps its own 1-based counter. increment bumps the leaf counter and carries upward
 * each time a counter reaches a multiple of the degree, stopping at the height limit. startChild
 * and endChild give the range of children under a node.
 */
package org.syrorio.sc.repo.merkel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TreeCounter {
  private final int degree;
  private final int height;

  public TreeCounter(int degree, int height) {
    this.degree = degree;
    this.height = height;
  }

  List<AtomicInteger> orders = new ArrayList<>();

  public synchronized List<Integer> increment() {
    AtomicInteger current;
    List<Integer> ret = new ArrayList<>();
    boolean needNext = true;
    int currentLayer = 0;
    for (int i = 0; needNext; i++) {
      if (orders.size() > i) {
        current = orders.get(i);
      } else {
        current = new AtomicInteger(0);
        orders.add(current);
      }
      int currentValue = current.incrementAndGet();
      ret.add(currentValue);
      needNext = false;
      // With degree 3, the ninth leaf returns [9, 3, 1], because 9 and 3 are both multiples of 3;
      // the list never holds more than height entries.
      if (currentValue % degree == 0) {
        currentLayer += 1;
        if (currentLayer < height) {
          needNext = true;
        }
      }

    }
    return ret;
  }

  public int startChild(int orderInCurrentLayer) {
    // With degree 3, node 2 spans children 4 to 6.
    return 1 + (orderInCurrentLayer - 1) * degree;
  }

  public int endChild(int orderInCurrentLayer) {
    return orderInCurrentLayer * degree;
  }
}
