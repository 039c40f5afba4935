/*
 * A remove-wins set built on a DotKernel whose dot values are pairs of an element and a flag. True
 * marks an add and false marks a removal. Add and remove each drop both kinds of dots for the
 * element before adding their own dot. A value reads as present only when none of its surviving
 * dots is false, so a remove at the same time as an add outweighs it after a join.
 */
package org.syrorio.crdt.set;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.syrorio.crdt.basic.CausalCRDT;
import org.syrorio.crdt.basic.DotContext;
import org.syrorio.crdt.basic.DotKernel;
import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.Pair;

public class RWORSet<ValueType> extends Identity implements CausalCRDT {
  private final DotKernel<Pair<ValueType, Boolean>, String> dk;

  public RWORSet(String nodeId, String paramId) {
    this(nodeId, paramId, new DotKernel<>());
  }

  public RWORSet(
      String nodeId, String paramId, DotKernel<Pair<ValueType, Boolean>, String> dk) {
    super(nodeId, paramId);
    this.dk = dk;
  }

  public Set<ValueType> read() {
    Map<ValueType, Boolean> keeps = new HashMap<>();
    for (Pair<ValueType, Boolean> pair : dk.ds.values()) {
      // The flags are combined with logical AND, starting from true. For example, dots (x,true)
      // and (x,false) give false, so x is left out.
      Boolean previous = keeps.getOrDefault(pair.getFirst(), true);
      keeps.put(pair.getFirst(), previous && pair.getSecond());
    }
    Set<ValueType> ret = new HashSet<>();
    for (Map.Entry<ValueType, Boolean> entry : keeps.entrySet()) {
      if (entry.getValue()) {
        ret.add(entry.getKey());
      }
    }
    return ret;
  }

  public boolean contains(ValueType val) {
    return read().contains(val);
  }

  public RWORSet<ValueType> add(ValueType val) {
    // Both the true and the false dots of val are removed before the new true dot is added, so a
    // local add cancels an earlier local remove.
    RWORSet<ValueType> r = new RWORSet<>(null, paramId, dk.rmv(Pair.of(val, true)));
    r.dk.join(dk.rmv(Pair.of(val, false)));
    r.dk.join(dk.add(nodeId, Pair.of(val, true)));
    return r;
  }

  public RWORSet<ValueType> remove(ValueType val) {
    RWORSet<ValueType> r = new RWORSet<>(null, paramId, dk.rmv(Pair.of(val, true)));
    r.dk.join(dk.rmv(Pair.of(val, false)));
    // The new false dot survives a join with an add made at the same time. That is why remove
    // wins.
    r.dk.join(dk.add(nodeId, Pair.of(val, false)));
    return r;
  }

  @Override
  public DotContext<String> context() {
    return dk.c;
  }

  @Override
  public RWORSet<ValueType> reset() {
    return new RWORSet<>(null, paramId, dk.rmv());
  }

  @Override
  public void join(Object other) {
    dk.join(((RWORSet<ValueType>) other).dk);
  }

  @Override
  public RWORSet<ValueType> newEmptyInstance(String nodeId, DotContext<String> dc) {
    return new RWORSet<>(nodeId, paramId, new DotKernel<>(dc));
  }

  @Override
  public String toString() {
    return "RWORSet{"
        + "dk=" + dk
        + '}';
  }
}
