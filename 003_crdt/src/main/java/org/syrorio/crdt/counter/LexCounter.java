/*
 * Counter keeping, for each node, a pair of a version number and that node's partial value. inc
 * and dec update only this node's pair and return a delta holding a copy of it. join merges each
 * incoming pair into the local one with JoinUtils.lexJoin, and read folds all partial values with
 * incFunc.
 */
package org.syrorio.crdt.counter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.JoinableCRDT;
import org.syrorio.crdt.basic.Pair;
import org.syrorio.crdt.utils.JoinUtils;

public class LexCounter<ValueType> extends Identity implements JoinableCRDT {
    private final Map<String, Pair<Long, ValueType>> m;
    private final ValueType zero;
    private final BiFunction<ValueType, ValueType, ValueType> incFunc;
    private final BiFunction<ValueType, ValueType, ValueType> decFunc;

    public LexCounter(
            String nodeId,
            String paramId,
            ValueType zero,
            BiFunction<ValueType, ValueType, ValueType> incFunc,
            BiFunction<ValueType, ValueType, ValueType> decFunc) {
        this(nodeId, paramId, new HashMap<>(), zero, incFunc, decFunc);
    }

    public LexCounter(String nodeId, String paramId, Map<String, Pair<Long, ValueType>> m, ValueType zero, BiFunction<ValueType, ValueType, ValueType> incFunc, BiFunction<ValueType, ValueType, ValueType> decFunc) {
        super(nodeId, paramId);
        this.m = m;
        this.zero = zero;
        this.incFunc = incFunc;
        this.decFunc = decFunc;
        // This always overwrites this node's entry with (0, zero), even in a map passed in, so
        // every instance has its own pair and read never sees an empty map.
        this.m.put(this.nodeId, Pair.of(0L, this.zero));
    }

    public LexCounter<ValueType> inc(ValueType value) {
        // The delta holds a copy of this node's pair, so later inc or dec calls here leave it as it is.
        LexCounter<ValueType> res = new LexCounter<>(nodeId, paramId, zero, incFunc, decFunc);
        Pair<Long, ValueType> pair = m.get(nodeId);
        pair.setSecond(incFunc.apply(pair.getSecond(), value));// we do not use SetFirst to indicate Pair.First +=1
        // The delta's own (0, zero) entry from its constructor is replaced here by a copy of the
        // updated pair.
        res.m.put(nodeId, Pair.of(pair.getFirst(), pair.getSecond()));
        return res;
    }

    // applies decFunc and bumps the first component of the pair
    public LexCounter<ValueType> dec(ValueType value) {
        LexCounter<ValueType> res = new LexCounter<>(nodeId, paramId, zero, incFunc, decFunc);
        Pair<Long, ValueType> pair = m.get(nodeId);
        // Only dec raises the version. With subtraction as decFunc, (2, 10) after dec(3) becomes
        // (3, 7), while inc(4) with addition would give (2, 14).
        pair.setFirst(pair.getFirst() + 1);
        pair.setSecond(decFunc.apply(pair.getSecond(), value));
        res.m.put(nodeId, Pair.of(pair.getFirst(), pair.getSecond()));
        return res;
    }

    public ValueType read() {
        ValueType result = null;
        for (Pair<Long, ValueType> pair : m.values()) {
            if (result == null) {
                result = pair.getSecond();
                continue;
            }
            // Starts from the first pair's value rather than from zero and combines the rest with
            // incFunc.
            result = incFunc.apply(result, pair.getSecond());
        }
        return result;
    }

    @Override
    public void join(Object o) {
        for (Map.Entry<String, Pair<Long, ValueType>> entry : ((LexCounter<ValueType>) o).m.entrySet()) {
            Pair<Long, ValueType> pair = entry.getValue();
            // A fresh pair is passed so the local map does not share the other counter's pair
            // object.
            m.merge(entry.getKey(), Pair.of(pair.getFirst(), pair.getSecond()), JoinUtils::lexJoin);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("LexCounter:");
        for (Map.Entry<String, Pair<Long, ValueType>> entry : m.entrySet()) {
            result.append(entry.getKey())
                    .append("->")
                    .append(entry.getValue())
                    .append(" ");
        }
        result.append(")");
        return result.toString();
    }
}
