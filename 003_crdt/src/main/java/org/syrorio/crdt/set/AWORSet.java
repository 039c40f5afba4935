/*
 * An add-wins set built on a DotKernel. Each element holds one or more dots, and read returns the
 * distinct values under those dots. Add drops the dots for a value and adds a new one for this
 * node. Remove only drops dots, so an add at the same time as a remove keeps its new dot, and
 * after joining the value stays in the set.
 */
package org.syrorio.crdt.set;

import java.util.HashSet;
import java.util.Set;

import org.syrorio.crdt.basic.CausalCRDT;
import org.syrorio.crdt.basic.DotContext;
import org.syrorio.crdt.basic.DotKernel;
import org.syrorio.crdt.basic.Identity;

public class AWORSet<ValueType> extends Identity implements CausalCRDT {
  private DotKernel<ValueType, String> dk;

  public AWORSet(String nodeId, String paramId) {
    this(nodeId, paramId, new DotKernel<>());
  }

  public AWORSet(String nodeId, String paramId, DotKernel<ValueType, String> dk) {
    super(nodeId, paramId);
    this.dk = dk;
  }

  public Set<ValueType> read() {
    return new HashSet<>(dk.ds.values());
  }

  public boolean contains(ValueType val) {
    // Scans the dot values, so the cost grows with the number of dots.
    return dk.ds.containsValue(val);
  }

  public AWORSet<ValueType> add(ValueType val) {
    // The delta joins the removal of val's earlier dots with its new dot, which leaves one current
    // dot per local add.
    AWORSet<ValueType> r = new AWORSet<>(null, paramId, dk.rmv(val));
    r.dk.join(dk.add(nodeId, val));
    return r;
  }

  public AWORSet<ValueType> remove(ValueType val) {
    return new AWORSet<>(null, paramId, dk.rmv(val));
  }

  @Override
  public DotContext<String> context() {
    return dk.c;
  }

  @Override
  public AWORSet<ValueType> reset() {
    return new AWORSet<>(null, paramId, dk.rmv());
  }

  @Override
  public void join(Object other) {
    // Arguments that are not an AWORSet, including null, are ignored instead of throwing.
    if (other instanceof AWORSet) {
      AWORSet<ValueType> o = (AWORSet) other;
      dk.join(o.dk);
    }
  }

  @Override
  public AWORSet<ValueType> newEmptyInstance(String nodeId, DotContext<String> dc) {
    return new AWORSet<>(nodeId, paramId, new DotKernel<>(dc));
  }

  @Override
  public String toString() {
    return "AWORSet{"
        + "dk=" + dk
        + '}';
  }

  public DotKernel<ValueType, String> getDk() {
    return dk;
  }

  /**
   * Replaces the whole kernel, context included, without any join.
   */
  public void setDk(DotKernel<ValueType, String> dk) {
    this.dk = dk;
  }
}
