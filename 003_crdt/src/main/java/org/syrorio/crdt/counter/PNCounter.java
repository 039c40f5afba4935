package org.syrorio.crdt.counter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.crdt.basic.Identity;
import org.syrorio.crdt.basic.JoinableCRDT;
import org.syrorio.crdt.basic.Pair;

public class PNCounter extends Identity implements JoinableCRDT {
    /**
     * The first map holds per-node increment totals and the second per-node decrement totals; read
     * is the difference, e.g. P {a:5,b:2} and N {a:3} give 4.
     */
    private final Pair<Map<String, Long>, Map<String, Long>> state;

    public PNCounter(String nodeId, String paramId) {
        super(nodeId, paramId);
        this.state = Pair.of(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    }

    /* Map Cm
     * Map Dm which is similar to Map Cm
     * */
    public PNCounter(String nodeId, String paramId, Pair<Map<String, Long>, Map<String, Long>> p) {
        super(nodeId, paramId);
        //State is a pair of type <Cm,Dm> which are two mappings (NodeId, Long) from the set of node ids known in the system to an integer
        this.state = p;
    }

    public Long read() {
        long pVal = state.getFirst().values().stream().reduce(Long::sum).orElse(0L);
        long nVal = state.getSecond().values().stream().reduce(Long::sum).orElse(0L);
        return pVal - nVal;
    }

    public PNCounter inc() {
        return inc(1L);
    }

    //increase Cm(p.n)
    public PNCounter inc(Long i) {
        // The delta holds this node's new absolute total and an empty decrement map, so joining by
        // max applies it.
        long newVal = state.getFirst().getOrDefault(nodeId, 0L) + i;
        Map<String, Long> map = new ConcurrentHashMap<>();
        map.put(nodeId, newVal);
        state.getFirst().put(nodeId, newVal);
        return new PNCounter(null, paramId, Pair.of(map, new ConcurrentHashMap<>()));
    }

    public PNCounter dec() {
        return dec(1L);
    }

    public PNCounter dec(Long i) {
        //increase Dm(p.n)
        long newVal = state.getSecond().getOrDefault(nodeId, 0L) + i;
        Map<String, Long> map = new ConcurrentHashMap<>();
        map.put(nodeId, newVal);
        state.getSecond().put(nodeId, newVal);
        return new PNCounter(null, paramId, Pair.of(new ConcurrentHashMap<>(), map));
    }

    //get maximum of value among related replicas
    @Override
    public void join(Object o) {
        PNCounter on = (PNCounter) o;
        joinMaps(state.getFirst(), on.state.getFirst());
        joinMaps(state.getSecond(), on.state.getSecond());
    }

    private void joinMaps(Map<String, Long> src1, Map<String, Long> src2) {
        // Per-node max keeps repeated or reordered joins from counting an entry twice.
        for (Map.Entry<String, Long> entry : src2.entrySet()) {
            src1.merge(entry.getKey(), entry.getValue(), Math::max);
        }
    }

}
