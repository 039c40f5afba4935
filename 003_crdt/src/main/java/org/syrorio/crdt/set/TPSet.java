/*
 * A two-phase set made of a set s of live elements and a set t of removed elements. Once an
 * element is in t it can never be added again. Add, remove and reset update this set and return a
 * delta set that holds only what changed.
 */
package org.syrorio.crdt.set;

import java.util.HashSet;
import java.util.Set;

import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.JoinableCRDT;

public class TPSet<ValueType> extends Identity implements JoinableCRDT {
  private final Set<ValueType> s;
  private final Set<ValueType> t;

  public TPSet(String nodeId, String paramId) {
    this(nodeId, paramId, new HashSet<>(), new HashSet<>());
  }

  public TPSet(String nodeId, String paramId, Set<ValueType> s,
      Set<ValueType> t) {
    super(nodeId, paramId);
    this.s = s;
    this.t = t;
  }

  public Set<ValueType> read() {
    return s;
  }

  public boolean contains(ValueType val) {
    return s.contains(val);
  }

  public TPSet<ValueType> add(ValueType val) {
    TPSet<ValueType> res = new TPSet<>(null, paramId);
    // Adding a value that was already removed does nothing and returns an empty delta.
    if (!t.contains(val)) {
      s.add(val);
      res.s.add(val);
    }
    return res;
  }

  public TPSet<ValueType> remove(ValueType val) {
    TPSet<ValueType> res = new TPSet<>(null, paramId);
    s.remove(val);
    t.add(val);
    res.t.add(val);
    return res;
  }

  public TPSet<ValueType> reset() {
    TPSet<ValueType> res = new TPSet<>(null, paramId);
    // Every live element becomes removed. The delta lists those elements as removed so that
    // replicas drop them too.
    t.addAll(s);
    res.t.addAll(s);
    s.clear();
    return res;
  }

  @Override
  public void join(Object other) {
    // The other side's removals are applied before its adds. Then a value in the other's t is
    // skipped by the add loop, even when it arrived in the other's s.
    for (ValueType val : ((TPSet<ValueType>) other).t) {
      t.add(val);
      s.remove(val);
    }
    for (ValueType val : ((TPSet<ValueType>) other).s) {
      if (!t.contains(val)) {
        s.add(val);
      }
    }
  }
}
