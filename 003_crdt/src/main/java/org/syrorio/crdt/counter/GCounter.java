/*
 * Grow-only counter with one running total per node. inc changes only this node's entry and
 * returns a delta, and join takes the per-node maximum, so repeated or reordered joins give the
 * same map.
 */
package org.syrorio.crdt.counter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.JoinableCRDT;

//Grow only Counter 增长只计数，基于增长CRDT实现
//平等的点对点网络，各节点数据共享 作为join的基础
public class GCounter extends Identity implements JoinableCRDT {
    private final Map<String, Long> m;

    public GCounter(String nodeId, String paramId) {
        this(nodeId, paramId, new ConcurrentHashMap<>());
    }

    public GCounter(String nodeId, String paramId, Map<String, Long> m) {
        super(nodeId, paramId);
        this.m = m;
    }

    /**
     * only update local values
     */
    //仅更新本地值 每个节点只会更新自己标识的节点
    public GCounter inc() {
        //调用inc(long)较为通用，若需要有参数的inc调用
        return inc(1L);
    }

    public GCounter inc(Long l) {
        // The delta carries the new total, not the increment: an entry of 3 plus 2 sends 5, which
        // the receiver keeps by max.
        long newVal = m.getOrDefault(nodeId, 0L) + l;
        m.put(nodeId, newVal);
        // the delta only carries the entry of the local node
        return new GCounter(null, paramId, new ConcurrentHashMap<String, Long>() {{
            put(GCounter.this.nodeId, newVal);
        }});
    }


    public Long local() {
        return m.getOrDefault(nodeId, 0L);
    }

    public Long read() {
        // Sums every node's total; an empty map reads 0.
        return m.values().stream().reduce(Long::sum).orElse(0L);
    }

    @Override
    public void join(Object o) {
        for (Map.Entry<String, Long> entry : ((GCounter) o).m.entrySet()) {
            m.merge(entry.getKey(), entry.getValue(), Math::max);
        }
    }
}
