/*
 * Computes joins that keep the greater of two values. join sends two Pairs to pairJoin and
 * compares anything else with CompareUtils.compare, keeping the left value on ties. lexJoin orders
 * Pairs by their first element and joins the seconds only when the firsts tie.
 */
package org.syrorio.crdt.utils;

import org.syrorio.crdt.basic.Pair;

public class JoinUtils {
  public static <T> T join(T l, T r) {
    if (l instanceof Pair && r instanceof Pair) {
      // Each component is maximised on its own, so (3,1) and (2,5) give (3,5).
      return (T) pairJoin((Pair) l, (Pair) r);
    } else
      return CompareUtils.compare(l, r) >= 0 ? l : r;
  }

  public static <A extends Comparable<A>,
                 B extends Comparable<B>> Pair<A, B> pairJoin(Pair<A, B> l,
                                                              Pair<A, B> r) {
    A first = l.getFirst().compareTo(r.getFirst()) >= 0 ? l.getFirst()
                                                        : r.getFirst();
    B second = l.getSecond().compareTo(r.getSecond()) >= 0 ? l.getSecond()
                                                           : r.getSecond();
    return Pair.of(first, second);
  }

  public static <A, B> Pair<A, B> lexJoin(Pair<A, B> l, Pair<A, B> r) {
    // A null side gives the other side.
    if (l == null)
      return r;
    else if (r == null)
      return l;
    else if (l == r)
      return l;
    else {
      int compareFirstResult = CompareUtils.compare(l.getFirst(), r.getFirst());
      // Equal firsts fall through to a join of the seconds.
      if (compareFirstResult > 0)
        return l;
      else if (compareFirstResult < 0)
        return r;
      else
        return Pair.of(l.getFirst(), join(l.getSecond(), r.getSecond()));
    }
  }

  public static <V> V max(V a, V b) {
    return CompareUtils.compare(a, b) >= 0 ? a : b;
  }
}
