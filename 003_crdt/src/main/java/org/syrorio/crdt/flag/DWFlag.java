/*
 * A flag stored as causal dots in a DotKernel, which reads true while the kernel holds no dots.
 * Disable adds a dot for this node and enable only removes dots. Each mutator returns a delta
 * meant to be joined into replicas. A disable that runs at the same time as an enable leaves a dot
 * that the enable never removed, so after joining the flag reads false.
 */
package org.syrorio.crdt.flag;

import org.syrorio.crdt.basic.CausalCRDT;
import org.syrorio.crdt.basic.DotContext;
import org.syrorio.crdt.basic.DotKernel;
import org.syrorio.crdt.basic.Identity;

public class DWFlag extends Identity implements CausalCRDT {
  private final DotKernel<Boolean, String> dk;

  public DWFlag(String nodeId, String paramId) {
    this(nodeId, paramId, new DotKernel<>());
  }

  public DWFlag(String nodeId, String paramId, DotKernel<Boolean, String> dk) {
    super(nodeId, paramId);
    this.dk = dk;
  }

  public boolean read() {
    return dk.ds.isEmpty();
  }

  public DWFlag enable() {
    return new DWFlag(null, paramId, dk.rmv(false));
  }

  public DWFlag disable() {
    DWFlag r = new DWFlag(null, paramId, dk.rmv(false));
    // The delta first carries the removal of the existing false dots, then gains one new dot under
    // this node's id.
    r.dk.join(dk.add(nodeId, false));
    return r;
  }

  @Override
  public DotContext<String> context() {
    return dk.c;
  }

  @Override
  public DWFlag reset() {
    return new DWFlag(null, paramId, dk.rmv());
  }

  @Override
  public void join(Object other) {
    // Casts without checking, so passing anything other than a DWFlag throws ClassCastException.
    dk.join(((DWFlag) other).dk);
  }

  @Override
  public DWFlag newEmptyInstance(String nodeId, DotContext<String> dc) {
    return new DWFlag(nodeId, paramId, new DotKernel<>(dc));
  }
}
