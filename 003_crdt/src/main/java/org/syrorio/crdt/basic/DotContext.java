package org.syrorio.crdt.basic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// DotContext keeps track of which update operations the CRDT instance has already applied
// The inner causal context is represented here as a set of dots.
// A map is used instead of a set of dots because map allows to store a collection of dots in a
// concise way and do a quick check of which events it has already seen
// NodeIdType is a type of user clients Id

//每个replica都会维护本地状态上的dot context，用于标记向量时钟
public class DotContext<NodeIdType> {
    /**
     * Each node maps to the highest counter N such that all its dots 1..N are seen; dc holds seen
     * dots beyond that range.
     */
    public Map<NodeIdType, Long> cc; //maximal only represent continuous dots
    public Set<Pair<NodeIdType, Long>> dc;

    public DotContext() {
        this(new HashMap<>());
    }

    public DotContext(Map<NodeIdType, Long> cc) {
        this(cc, new HashSet<>());
    }

    public DotContext(Map<NodeIdType, Long> ccIn, Set<Pair<NodeIdType, Long>> dcIn) {
        cc = ccIn;
        dc = dcIn;
    }

    // checks whether a dot has already been seen, either within the contiguous range kept in cc
    // or among the detached dots kept in dc
    public boolean dotIn(Pair<NodeIdType, Long> d) {
        // A dot at or below its node's contiguous maximum counts as seen, e.g. cc {a:3} covers
        // (a,2).
        Long v = cc.get(d.getFirst());
        //判断是否在cc中，在说明已经处理了
        if (v != null && d.getSecond() <= v) {
            return true;
        }
        //若不在cc中，则判断是否在dc中
        return dc.contains(d);
    }

    //最大连续
    public void compact() {
        // move every dot in dc that extends the contiguous range of its node into cc,
        // repeating until a full pass makes no change
        boolean causal;
        // Repeats because moving one dot into cc can make another contiguous; with cc {a:1} and dc
        // {(a,3),(a,2)}, a pass that meets (a,3) first needs a second pass.
        do {
            causal = false;
            Iterator<Pair<NodeIdType, Long>> it = dc.iterator();
            while (it.hasNext()) {
                Pair<NodeIdType, Long> d = it.next();
                //若 操作的节点不在cc中，则操作值必须为1，保证压缩的有序
                if (!cc.containsKey(d.getFirst())) {
                    // A node absent from cc can only start at 1; (a,2) stays in dc until (a,1)
                    // arrives.
                    if (d.getSecond() == 1L) {
                        cc.put(d.getFirst(), d.getSecond());
                        it.remove();
                        causal = true;
                    }
                    continue;
                }
                // transform if entry two is equal to entry one +1, insert entry two to map
                if (d.getSecond() == cc.get(d.getFirst()) + 1L) {
                    //深度+1
                    cc.put(d.getFirst(), cc.get(d.getFirst()) + 1L);
                    it.remove();
                    causal = true;
                } else if (d.getSecond() <= cc.get(d.getFirst())) {
                    it.remove();
                }
            }
        } while (causal);
    }

    /**
     * Writes straight into cc, e.g. cc {a:4} yields (a,5), so the local node's own dots never pass
     * through dc.
     */
    public Pair<NodeIdType, Long> makeDot(NodeIdType nodeId) {
        Long old = cc.getOrDefault(nodeId, 0L);
        cc.put(nodeId, old + 1);
        return Pair.of(nodeId, old + 1);
    }

    //加入
    public void insertDot(Pair<NodeIdType, Long> d) {
        insertDot(d, true);
    }


    /**
     * Passing false lets bulk inserts defer to one compaction at the end, as join and
     * DotKernel.rmv() do.
     */
    public void insertDot(Pair<NodeIdType, Long> d, boolean compactNow) {
        dc.add(d);
        if (compactNow) {
            compact();
        }
    }

    // Join a DotContext d into the current dot context,
    // in the first place check whether they have the same object ( identity)
    // First, Let the maximum of two values with the same node in cc be the new value
    // Second, Add the dots of the other dc into the current dc
    // Last, Compact dc to determine the continuity of the dot pair

    //合并两个 cc 返回为cc和dc
    //1 保证操作的顺序性
    //2 根据事件累积原理 保证各个节点用时钟最大值，
    public void join(DotContext<NodeIdType> o) {
        // Joining a context with itself changes nothing, so it returns early.
        if (this == o) return;

        // step1: merge cc
        for (Map.Entry<NodeIdType, Long> entry : o.cc.entrySet()) {
            // Taking the max is valid because each value stands for a contiguous prefix: {a:2}
            // joined with {a:5} gives {a:5}.
            cc.merge(entry.getKey(), entry.getValue(), Math::max);
        }

        // step 2:  set dc
        for (Pair<NodeIdType, Long> pair : o.dc) {
            insertDot(pair, false);
        }

        // step 3: compact
        compact();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DotContext<?> that = (DotContext<?>) o;
        return Objects.equals(cc, that.cc) && Objects.equals(dc, that.dc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cc, dc);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("DotContext{").append(" CC (");
        for (Map.Entry<NodeIdType, Long> entry : cc.entrySet()) {
            result.append(entry.getKey()).
                    append(":").
                    append(entry.getValue()).
                    append(" ");
        }
        result.append(") ");
        result.append("DC (");
        for (Pair<NodeIdType, Long> entry : dc) {
            result.append(entry.getFirst()).append(":").
                    append(entry.getSecond()).append(" ");
        }
        result.append(")");
        return result.toString();
    }

    @Override
    public DotContext<NodeIdType> clone() {
        DotContext<NodeIdType> dotContext = new DotContext<>();
        // The map and set are copied, so changing the clone leaves this context untouched; the
        // Pair objects are shared.
        dotContext.cc = new HashMap<>(cc);
        dotContext.dc = new HashSet<>(dc);
        return dotContext;
    }

    /**
     * Copies o's collections, so later changes to o do not show up here.
     */
    public void loadFrom(DotContext<NodeIdType> o) {
        cc = new HashMap<>(o.cc);
        dc = new HashSet<>(o.dc);
    }
}
