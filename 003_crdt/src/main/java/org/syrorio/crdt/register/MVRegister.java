/*
 * A multi-value register built on a DotKernel of causal dots. A write replaces every dot known at
 * that point with one new dot, so writes made at the same time on different nodes survive a join
 * side by side and read returns all of them. resolve uses JoinUtils.join to find the values that
 * another value dominates. It returns a delta that removes them.
 */
package org.syrorio.crdt.register;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.syrorio.crdt.basic.CausalCRDT;
import org.syrorio.crdt.basic.DotContext;
import org.syrorio.crdt.basic.DotKernel;
import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.Pair;
import org.syrorio.crdt.utils.JoinUtils;

public class MVRegister<ValueType> extends Identity implements CausalCRDT {
  private final DotKernel<ValueType, String> dk;

  public MVRegister(String nodeId, String paramId) {
    this(nodeId, paramId, new DotKernel<>());
  }

  public MVRegister(String nodeId, String paramId, DotKernel<ValueType, String> dk) {
    super(nodeId, paramId);
    this.dk = dk;
  }

  public MVRegister<ValueType> write(ValueType val) {
    // The delta is the removal of all current dots followed by the new dot under this node. A
    // write from a node that has not seen a concurrent value leaves that value in place after the
    // join.
    MVRegister<ValueType> r = new MVRegister<>(null, paramId, dk.rmv());
    MVRegister<ValueType> a = new MVRegister<>(null, paramId, dk.add(nodeId, val));
    r.join(a);
    return r;
  }

  public Set<ValueType> read() {
    // Values that appear under several dots collapse to a single entry in the returned copy.
    return new HashSet<>(dk.ds.values());
  }

  /**
   * Removes each value that some other value dominates, meaning joining the two gives the other
   * value. For example, values {1} and {1,2} under set union keep only {1,2}. Equal values do not
   * dominate each other.
   */
  public MVRegister<ValueType> resolve() {
    Set<ValueType> s = new HashSet<>();
    // Checks every ordered pair of entries, which is quadratic in the number of dots. Self-pairs
    // are skipped by the equals test.
    for (Map.Entry<Pair<String, Long>, ValueType> dsa : dk.ds.entrySet()) {
      for (Map.Entry<Pair<String, Long>, ValueType> dsb : dk.ds.entrySet()) {
        if (!dsa.getValue().equals(dsb.getValue()) && JoinUtils.join(dsa.getValue(), dsb.getValue())
            .equals(dsb.getValue())) {
          s.add(dsa.getValue());
        }
      }
    }
    // The delta starts empty and gains dk.rmv(val) for each dominated value. When no value is
    // dominated, an empty register comes back.
    MVRegister<ValueType> r = new MVRegister<>(null, paramId);
    for (ValueType val : s) {
      MVRegister<ValueType> v = new MVRegister<>(null, paramId, dk.rmv(val));
      r.join(v);
    }
    return r;
  }

  @Override
  public DotContext<String> context() {
    return dk.c;
  }

  @Override
  public MVRegister<ValueType> reset() {
    return new MVRegister<>(null, paramId, dk.rmv());
  }

  @Override
  public void join(Object other) {
    dk.join(((MVRegister<ValueType>) other).dk);
  }

  @Override
  public MVRegister<ValueType> newEmptyInstance(String nodeId, DotContext<String> dc) {
    return new MVRegister<>(nodeId, paramId, new DotKernel<>(dc));
  }
}
