/*
 * A grow-only set whose join is set union. Elements can never be removed.
 */
package org.syrorio.crdt.set;

import java.util.HashSet;
import java.util.Set;

import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.JoinableCRDT;

public class GSet<ValueType> extends Identity implements JoinableCRDT {
  private final Set<ValueType> s;

  public GSet(String nodeId, String paramId) {
    this(nodeId, paramId, new HashSet<>());
  }

  public GSet(String nodeId, String paramId, Set<ValueType> s) {
    super(nodeId, paramId);
    this.s = s;
  }

  public Set<ValueType> read() {
    // Returns the live backing set, not a copy.
    return s;
  }

  public boolean contains(ValueType val) {
    return s.contains(val);
  }

  public GSet<ValueType> add(ValueType val) {
    // The delta holds only val. It is added to this set too, so the caller can send the delta and
    // keep the local state.
    GSet<ValueType> res = new GSet<>(null, paramId);
    s.add(val);
    res.s.add(val);
    return res;
  }

  @Override
  public void join(Object other) {
    s.addAll(((GSet<ValueType>) other).s);
  }
}
