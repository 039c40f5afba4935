/*
 * A flag stored as causal dots in a DotKernel, which reads true while any dot exists. Enable
 * replaces the existing dots with a new one for this node, and disable only removes dots. Each
 * mutator returns a delta meant to be joined into replicas. An enable that runs at the same time
 * as a disable keeps its new dot, so after joining the flag reads true.
 */
package org.syrorio.crdt.flag;

import org.syrorio.crdt.basic.CausalCRDT;
import org.syrorio.crdt.basic.DotContext;
import org.syrorio.crdt.basic.DotKernel;
import org.syrorio.crdt.basic.Identity;

public class EWFlag extends Identity implements CausalCRDT {
  private final DotKernel<Boolean, String> dk;

  public EWFlag(String nodeId, String paramId) {
    this(nodeId, paramId, new DotKernel<>());
  }

  public EWFlag(String nodeId, String paramId, DotKernel<Boolean, String> dk) {
    super(nodeId, paramId);
    this.dk = dk;
  }

  public boolean read() {
    // A fresh flag has no dots and so reads false.
    return dk.ds.size() > 0;
  }

  public EWFlag enable() {
    EWFlag r = new EWFlag(nodeId, paramId, dk.rmv(true));
    // The removal delta built from dk.rmv(true) is joined with a new true dot under this node, so
    // a single delta both drops and re-adds the dot.
    r.dk.join(dk.add(nodeId, true));
    return r;
  }

  public EWFlag disable() {
    return new EWFlag(null, paramId, dk.rmv(true));
  }

  @Override
  public DotContext<String> context() {
    return dk.c;
  }

  @Override
  public EWFlag reset() {
    return new EWFlag(null, paramId, dk.rmv());
  }

  @Override
  public void join(Object other) {
    dk.join(((EWFlag) other).dk);
  }

  @Override
  public EWFlag newEmptyInstance(String nodeId, DotContext<String> dc) {
    return new EWFlag(nodeId, paramId, new DotKernel<>(dc));
  }
}
