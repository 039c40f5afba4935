/*
 * A set that maps each value to a timestamp and a flag. A flag of 1 marks a removal and 0 marks an
 * add. Updates and joins combine the entries with JoinUtils.lexJoin, and read keeps the values
 * whose surviving flag is 0. It is backed by a ConcurrentHashMap, so null keys or entries throw.
 */
package org.syrorio.crdt.set;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.JoinableCRDT;
import org.syrorio.crdt.basic.Pair;
import org.syrorio.crdt.utils.JoinUtils;

public class RWLWWSet<TimestampType, ValueType> extends Identity implements
    JoinableCRDT {
  private final Map<ValueType, Pair<TimestampType, Integer>> s;

  public RWLWWSet(String nodeId, String paramId) {
    this(nodeId, paramId, new ConcurrentHashMap<>());
  }

  public RWLWWSet(String nodeId, String paramId,
      Map<ValueType, Pair<TimestampType, Integer>> s) {
    super(nodeId, paramId);
    this.s = s;
  }

  private RWLWWSet<TimestampType, ValueType> addRmv(TimestampType ts, ValueType val,
      boolean b) {
    RWLWWSet<TimestampType, ValueType> res = new RWLWWSet<>(null, paramId);
    // A removal is encoded as 1 and an add as 0. When lexJoin orders the pair by timestamp and
    // then by flag, a tie at the same timestamp goes to the removal.
    Pair<TimestampType, Integer> a = Pair.of(ts, b ? 1 : 0);
    res.s.put(val, a);
    // The local state takes the entry through lexJoin, but the returned delta holds the raw entry.
    s.merge(val, a, JoinUtils::lexJoin);
    return res;
  }

  public RWLWWSet<TimestampType, ValueType> add(TimestampType ts, ValueType val) {
    return addRmv(ts, val, false);
  }

  public RWLWWSet<TimestampType, ValueType> remove(TimestampType ts, ValueType val) {
    return addRmv(ts, val, true);
  }

  public Set<ValueType> read() {
    Set<ValueType> res = new HashSet<>();
    for (Map.Entry<ValueType, Pair<TimestampType, Integer>> entry : s.entrySet()) {
      // A value is present only while its stored flag is 0. Removed values stay in the map as
      // entries with flag 1.
      if (entry.getValue().getSecond() == 0L) {
        res.add(entry.getKey());
      }
    }
    return res;
  }

  public boolean contains(ValueType val) {
    return s.containsKey(val) && s.get(val).getSecond() == 0;
  }

  @Override
  public void join(Object other) {
    // Joining with itself returns early and changes nothing.
    if (this == other) {
      return;
    }
    for (Map.Entry<ValueType, Pair<TimestampType, Integer>> entry : ((RWLWWSet<TimestampType, ValueType>) other).s
        .entrySet()) {
      s.merge(entry.getKey(), entry.getValue(), JoinUtils::lexJoin);
    }
  }
}
