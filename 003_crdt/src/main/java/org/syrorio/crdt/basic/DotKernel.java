package org.syrorio.crdt.basic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

/*

DotKernel, a distributed set like data structure,
this maintaining a mapping of dots to data,
and the current causal context,
each entry represents a add-operation in a multi-value register that has no yet been overwritten
or a value in the set that is not been removed
DotKernel is universal for all dot-stores
*/

public class DotKernel<ValueType, NodeIdType> {
    /**
     * ds holds only live dots and their values; c records every dot ever seen, including removed
     * ones. LinkedHashMap keeps insertion order for iteration.
     */
    public Map<Pair<NodeIdType, Long>, ValueType> ds;
    public DotContext<NodeIdType> c;

    public DotKernel() {
        this(new LinkedHashMap<>(), new DotContext<>());
    }

    public DotKernel(DotContext<NodeIdType> context) {
        this(new LinkedHashMap<>(), context);
    }

    public DotKernel(Map<Pair<NodeIdType, Long>, ValueType> ds, DotContext<NodeIdType> c) {
        this.ds = ds;
        this.c = c;
    }

    // join a DotKernel into the current DotKernel, implementing the join operation of the lattice:
    // 1、check whether it has same object (identity) at first
    // 2、take all dots of both kernels
    // 3、keep, drop or add each dot according to the causal context of the other side
    public void join(DotKernel<ValueType, NodeIdType> o) {
        join(o, null);
    }//将本体与join进行合并，

    public void join(
            DotKernel<ValueType, NodeIdType> o, BiFunction<ValueType, ValueType, ValueType> joinFunc) {
        // Joining a kernel with itself changes nothing.
        if (this == o) return;

        // step 1:
        Set<Pair<NodeIdType, Long>> unionKeySet = new HashSet<>(ds.keySet());
        unionKeySet.addAll(o.ds.keySet());

        for (Pair<NodeIdType, Long> k : unionKeySet) {
            // case 1 both
            if (ds.containsKey(k) && o.ds.containsKey(k)) {
                //合并相同的ValueType为新的数据值
                if (joinFunc != null) {
                    ds.put(k, joinFunc.apply(ds.get(k), o.ds.get(k)));
                }
            } else if (ds.containsKey(k)) {
                // case 2 left, remove
                if (o.c.dotIn(k)) {
                    ds.remove(k);
                }
            } else if (o.ds.containsKey(k)
                    && !c.dotIn(k)) {            // case 3 right, add
                ds.put(k, o.ds.get(k));
            }
        }
        // step 2
        c.join(o.c);
    }

    public Set<Pair<NodeIdType, Long>> dots() {
        return new HashSet<>(ds.keySet());
    }// return all pair

    /**
     * Updates this kernel in place and returns a delta holding only the new dot, its value and
     * that dot in the context.
     */
    public DotKernel<ValueType, NodeIdType> add(NodeIdType id, ValueType value) {
        DotKernel<ValueType, NodeIdType> res = new DotKernel<>();
        // add key to dot map d
        Pair<NodeIdType, Long> k = c.makeDot(id);
        //如果cc中存在对应id则k的值为最大值+1，
        // 如果不存在则创建 新值为1
        ds.put(k, value);
        res.ds.put(k, value);
        // add dot pair to causal history
        res.c.insertDot(k);
        return res;
    }

    /**
     * The delta has an empty ds and only the removed dots in its context, so joining it elsewhere
     * deletes those dots. If val is absent, the delta is empty.
     */
    public DotKernel<ValueType, NodeIdType> rmv(ValueType val) {
        DotKernel<ValueType, NodeIdType> delta = new DotKernel<>();
        if (ds.containsValue(val)) {
            //remove all dot pairs in dotKernel corresponding to that value
            //and add them into causal context (DotContext<NodeIdType> c)
            //delete record from the dotMap ds
            Iterator<Map.Entry<Pair<NodeIdType, Long>, ValueType>> it = ds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Pair<NodeIdType, Long>, ValueType> entry = it.next();
                if (Objects.equals(val, entry.getValue())) {
                    //将值已删除的dot加入delta的上下文，将其标记已处理。
                    delta.c.insertDot(entry.getKey());
                    it.remove();
                }
            }
        }
        delta.c.compact();
        return delta;
    }

    public DotKernel<ValueType, NodeIdType> rmv(Pair<NodeIdType, Long> k) {
        DotKernel<ValueType, NodeIdType> delta = new DotKernel<>();
        ValueType resId = ds.get(k);
        // A dot mapped to a null value is treated as absent and is not removed.
        if (resId != null) {
            delta.c.insertDot(k);
            //delete record from the dotMap ds
            ds.remove(k);
        }
        delta.c.compact();
        return delta;
    }

    public DotKernel<ValueType, NodeIdType> rmv() {
        DotKernel<ValueType, NodeIdType> delta = new DotKernel<>();
        for (Pair<NodeIdType, Long> k : ds.keySet()) {
            // Inserted without compacting each time; one compaction follows.
            delta.c.insertDot(k, false);
        }
        delta.c.compact();
        //reset the data store
        ds.clear();
        return delta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DotKernel<?, ?> dotKernel = (DotKernel<?, ?>) o;
        return Objects.equals(ds, dotKernel.ds) && Objects.equals(c, dotKernel.c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ds, c);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("DotKernel{").append(" DS (");
        for (Map.Entry<Pair<NodeIdType, Long>, ValueType> entry : ds.entrySet()) {
            result.append(entry.getKey().getFirst())
                    .append(":")
                    .append(entry.getKey().getSecond())
                    .append("->")
                    .append(entry.getValue())
                    .append(" ");
        }
        result.append(") ");
        result.append(c.toString());
        return result.toString();
    }

}
