/*
 * A last-writer-wins register holding one timestamp and value pair. On join the larger timestamp
 * wins, as ranked by CompareUtils.compare. A write returns a delta register and also joins it into
 * this one.
 */
package org.syrorio.crdt.register;

import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.JoinableCRDT;
import org.syrorio.crdt.basic.Pair;
import org.syrorio.crdt.utils.CompareUtils;

public class LWWRegister<TimestampType, ValueType> extends Identity
    implements JoinableCRDT {
  private Pair<TimestampType, ValueType> r;

  public LWWRegister(String nodeId, String paramId) {
    this(nodeId, paramId, null);
  }

  public LWWRegister(String nodeId, String paramId,
      Pair<TimestampType, ValueType> r) {
    super(nodeId, paramId);
    this.r = r;
  }

  public LWWRegister<TimestampType, ValueType> write(TimestampType ts, ValueType val) {
    LWWRegister<TimestampType, ValueType> res = new LWWRegister<>(null, paramId,
        Pair.of(ts, val));
    join(res);
    return res;
  }

  public ValueType read() {
    return r == null ? null : r.getSecond();
  }

  @Override
  public void join(Object other) {
    LWWRegister<TimestampType, ValueType> o = (LWWRegister<TimestampType, ValueType>) other;
    // Joins from a null register, a null pair or a null timestamp are ignored. For example, local
    // (5,"a") joined with (7,"b") becomes "b". Joined with (5,"c"), it stays "a", because equal
    // timestamps keep the local value.
    if (o != null && o.r != null && o.r.getFirst() != null) {
      // An empty local pair or one with a null timestamp takes the other's pair outright. The
      // compare below then sees equal timestamps and changes nothing.
      if (r == null || r.getFirst() == null) {
        r = o.r;
      }
      if (CompareUtils.compare(o.r.getFirst(), r.getFirst()) > 0) {
        r = o.r;
      }
    }
  }
}
