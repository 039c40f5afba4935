/*
 * Keeps a counter as a dot store whose entries hold per-node partial values, and read folds the
 * values of all live dots with incFunc. An inc or dec removes this replica's own dots, adds one
 * new dot carrying the combined value, and returns a delta counter that holds the removed dots in
 * its context and the new dot in its store. Joining such a delta into another replica, through
 * DotKernel.join, drops the superseded dots there and adds the new one.
 */
package org.syrorio.crdt.counter;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.syrorio.crdt.basic.CausalCRDT;
import org.syrorio.crdt.basic.DotContext;
import org.syrorio.crdt.basic.DotKernel;
import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.Pair;
import org.syrorio.crdt.utils.JoinUtils;

public class CCounter<ValueType> extends Identity implements CausalCRDT {
    /**
     * Returned by read when the store is empty, and used as the starting value when this node's
     * dots are combined in change.
     */
    private final ValueType zero;
    private final BiFunction<ValueType, ValueType, ValueType> incFunc;
    private final BiFunction<ValueType, ValueType, ValueType> decFunc;
    private DotKernel<ValueType, String> dk;

    public CCounter(
            String nodeId,
            String paramId,
            ValueType zero,
            BiFunction<ValueType, ValueType, ValueType> incFunc,
            BiFunction<ValueType, ValueType, ValueType> decFunc) {
        this(nodeId, paramId, new DotKernel<>(), zero, incFunc, decFunc);
    }

    public CCounter(
            String nodeId,
            String paramId,
            DotKernel<ValueType, String> dk,
            ValueType zero,
            BiFunction<ValueType, ValueType, ValueType> incFunc,
            BiFunction<ValueType, ValueType, ValueType> decFunc) {
        super(nodeId, paramId);
        this.dk = dk;
        this.zero = zero;
        this.incFunc = incFunc;
        this.decFunc = decFunc;
    }

    @Override
    public DotContext<String> context() {
        return dk.c;
    }

    public CCounter<ValueType> inc(ValueType dt) {
        return change(dt, incFunc);
    }

    public CCounter<ValueType> dec(ValueType dt) {
        return change(dt, decFunc);
    }

    private CCounter<ValueType> change(
            ValueType dt, BiFunction<ValueType, ValueType, ValueType> func) {
        // The delta gets a null nodeId and a fresh kernel with its own context, so only the dots
        // recorded below end up in it.
        CCounter<ValueType> r = new CCounter<>(null, paramId, zero, incFunc, decFunc);
        // remove every known dot with current replica id
        Set<Pair<String, Long>> dots = new HashSet<>();
        ValueType base = zero;
        //pair-value pairs in DS map
        for (Map.Entry<Pair<String, Long>, ValueType> entry : this.dk.ds.entrySet()) {
            //if equal to the current client replica id
            if (Objects.equals(entry.getKey().getFirst(), nodeId)) {
                //compare two values, and keep the max, and the max value is recorded
                if (base == null) {
                    base = entry.getValue();
                } else {
                    base = JoinUtils.max(base, entry.getValue());
                }
                // Dots are gathered first and removed after the loop, because rmv edits dk.ds,
                // which this loop is still iterating.
                dots.add(entry.getKey());
            }
        }
        // Each removal delta puts its dot only in r's context, so a replica that joins r drops its
        // copy of that dot.
        for (Pair<String, Long> k : dots) {
            r.dk.join(this.dk.rmv(k));
        }
        //join the max value plus the value of this inc or dec operation
        r.dk.join(this.dk.add(nodeId, func.apply(base, dt)));
        // The returned delta's store holds only the new dot, whose sequence number comes from
        // makeDot on this replica's context, so it is one past the contiguous number recorded
        // there for this node.
        return r;
    }

    @Override
    public CCounter<ValueType> reset() {
        CCounter<ValueType> r = new CCounter<>(null, paramId, zero, incFunc, decFunc);
        // dk.rmv clears the local store and returns a kernel with an empty store whose context
        // lists every removed dot; that kernel becomes the delta, so joining it removes those
        // values elsewhere.
        r.dk = this.dk.rmv();
        return r;
    }

    public ValueType read() {
        // Values are folded with incFunc, starting from the first value rather than from zero;
        // with integer addition, a store {a:2->8, b:1->4} reads 12.
        if (dk.ds.isEmpty()) {
            return zero;
        }
        ValueType result = null;
        for (ValueType value : dk.ds.values()) {
            if (result == null) {
                result = value;
                continue;
            }
            result = incFunc.apply(result, value);
        }
        return result;
    }

    @Override
    public void join(Object o) {
        // The cast is unchecked, so passing anything but a CCounter throws ClassCastException.
        this.dk.join(((CCounter<ValueType>) o).dk);
    }

    @Override
    public CCounter<ValueType> newEmptyInstance(String nodeId, DotContext<String> dotContext) {
        // The new kernel keeps a reference to dotContext, not a copy, so dots made or joined
        // through this instance change that shared context.
        return new CCounter<>(
                nodeId,
                paramId,
                new DotKernel<>(dotContext),
                zero,
                incFunc,
                decFunc);
    }

    @Override
    public String toString() {
        return "CausalCounter:" + this.dk.toString();
    }
}
