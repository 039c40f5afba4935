/*
 * Updates each CRDT on two replicas, a and b, and exchanges the deltas that the update methods
 * return. It checks that both replicas read the same value, including which update wins when
 * updates are concurrent. Some deltas are joined out of order or twice to show that order and
 * repetition do not change the result.
 */
package org.syrorio.crdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.syrorio.crdt.basic.DotKernel;
import org.syrorio.crdt.counter.CCounter;
import org.syrorio.crdt.counter.GCounter;
import org.syrorio.crdt.counter.LexCounter;
import org.syrorio.crdt.counter.PNCounter;
import org.syrorio.crdt.flag.DWFlag;
import org.syrorio.crdt.flag.EWFlag;
import org.syrorio.crdt.map.OrMap;
import org.syrorio.crdt.register.LWWRegister;
import org.syrorio.crdt.register.MVRegister;
import org.syrorio.crdt.set.AWORSet;
import org.syrorio.crdt.set.GSet;
import org.syrorio.crdt.set.RWLWWSet;
import org.syrorio.crdt.set.RWORSet;
import org.syrorio.crdt.set.TPSet;

/** Each CRDT updated on two replicas whose deltas are joined both ways. */
class CrdtJobsTest {
    @Test
    void gCounterConvergesAndRejoinIsIdempotent() {
        GCounter a = new GCounter("a", "p");
        GCounter b = new GCounter("b", "p");
        GCounter da = a.inc();
        GCounter db = b.inc(2L);
        a.join(db);
        b.join(da);
        // Rejoining b's delta does not count it twice: 1 + 2 = 3.
        a.join(db);
        assertEquals(3L, a.read());
        assertEquals(3L, b.read());
        // local is a's own contribution, 1.
        assertEquals(1L, a.local());
    }

    @Test
    void pnCounterSubtractsDecrements() {
        PNCounter a = new PNCounter("a", "p");
        PNCounter b = new PNCounter("b", "p");
        PNCounter da = a.inc(5L);
        PNCounter db = b.dec(2L);
        a.join(db);
        b.join(da);
        // 5 added on a minus 2 taken on b gives 3 on both.
        assertEquals(3L, a.read());
        assertEquals(3L, b.read());
    }

    @Test
    void cCounterKeepsOneDotPerNode() {
        CCounter<Integer> a = new CCounter<>("a", "p", 0, Integer::sum, (x, y) -> x - y);
        CCounter<Integer> b = new CCounter<>("b", "p", 0, Integer::sum, (x, y) -> x - y);
        CCounter<Integer> da = a.inc(5);
        CCounter<Integer> db1 = b.inc(2);
        CCounter<Integer> db2 = b.dec(1);
        // b went +2 then -1, so its latest dot holds 1. The second delta replaces the first on a,
        // so a reads 5 + 1 = 6, not 5 + 2 + 1.
        a.join(db1);
        a.join(db2);
        b.join(da);
        assertEquals(6, a.read());
        assertEquals(6, b.read());
        // b has seen a's dot, so b's reset delta clears both contributions and each replica reads
        // 0.
        a.join(b.reset());
        assertEquals(0, b.read());
        assertEquals(0, a.read());
    }

    @Test
    void lexCounterJoinsPerNodePairs() {
        LexCounter<Integer> a = new LexCounter<>("a", "p", 0, Integer::sum, (x, y) -> x - y);
        LexCounter<Integer> b = new LexCounter<>("b", "p", 0, Integer::sum, (x, y) -> x - y);
        LexCounter<Integer> da = a.inc(3);
        b.inc(4);
        // b's pair after +4 and -1 holds 3, and only this latest delta is sent, so each replica
        // reads 3 + 3 = 6.
        LexCounter<Integer> db = b.dec(1);
        a.join(db);
        b.join(da);
        assertEquals(6, a.read());
        assertEquals(6, b.read());
        // a later inc on the sender changes neither the receiver nor the delta already sent
        a.inc(5);
        assertEquals(6, b.read());
        assertEquals(3, da.read());
    }

    @Test
    void enableWinsFlagKeepsConcurrentEnable() {
        EWFlag a = new EWFlag("a", "p");
        EWFlag b = new EWFlag("b", "p");
        b.join(a.enable());
        assertTrue(b.read());
        // b has already seen a's enable, so a's disable and b's enable are concurrent, and the
        // enable wins on both.
        EWFlag da = a.disable();
        EWFlag db = b.enable();
        a.join(db);
        b.join(da);
        assertTrue(a.read());
        assertTrue(b.read());
    }

    @Test
    void disableWinsFlagKeepsConcurrentDisable() {
        DWFlag a = new DWFlag("a", "p");
        DWFlag b = new DWFlag("b", "p");
        // A fresh disable-wins flag reads true; the concurrent disable and enable below leave both
        // replicas false.
        assertTrue(a.read());
        DWFlag da = a.disable();
        DWFlag db = b.enable();
        a.join(db);
        b.join(da);
        assertFalse(a.read());
        assertFalse(b.read());
        // a enables after having seen both earlier updates, so this enable is not concurrent with
        // the disable and b reads true.
        b.join(a.enable());
        assertTrue(b.read());
    }

    @Test
    void lwwRegisterKeepsNewestTimestamp() {
        LWWRegister<Long, String> a = new LWWRegister<>("a", "p");
        LWWRegister<Long, String> b = new LWWRegister<>("b", "p");
        LWWRegister<Long, String> da = a.write(1L, "x");
        LWWRegister<Long, String> db = b.write(2L, "y");
        a.join(db);
        b.join(da);
        // Timestamp 0 is older than the held 2, so a still reads y.
        a.write(0L, "old");
        assertEquals("y", a.read());
        assertEquals("y", b.read());
    }

    @Test
    void mvRegisterKeepsConcurrentWritesUntilResolved() {
        MVRegister<Set<Integer>> a = new MVRegister<>("a", "p");
        MVRegister<Set<Integer>> b = new MVRegister<>("b", "p");
        MVRegister<Set<Integer>> da = a.write(Set.of(1));
        MVRegister<Set<Integer>> db = b.write(Set.of(1, 2));
        a.join(db);
        b.join(da);
        // Neither write saw the other, so both values stay.
        assertEquals(Set.of(Set.of(1), Set.of(1, 2)), a.read());
        assertEquals(a.read(), b.read());
        // resolve drops values ordered below another by CompareUtils. {1} is a proper subset of
        // {1, 2}, so only {1, 2} remains, and the delta carries that to b.
        b.join(a.resolve());
        assertEquals(Set.of(Set.of(1, 2)), a.read());
        assertEquals(Set.of(Set.of(1, 2)), b.read());
        // b's new write has seen both earlier ones and replaces them.
        a.join(b.write(Set.of(3)));
        assertEquals(Set.of(Set.of(3)), a.read());
        // two concurrent writes of equal values: resolve keeps the value
        MVRegister<Set<Integer>> c = new MVRegister<>("c", "p");
        c.join(new MVRegister<Set<Integer>>("d", "p").write(Set.of(4)));
        c.join(new MVRegister<Set<Integer>>("e", "p").write(Set.of(4)));
        c.resolve();
        assertEquals(Set.of(Set.of(4)), c.read());
    }

    @Test
    void gSetAndTwoPhaseSet() {
        GSet<String> ga = new GSet<>("a", "p");
        GSet<String> gb = new GSet<>("b", "p");
        GSet<String> dga = ga.add("x");
        gb.join(ga.add("y"));
        ga.join(gb.add("z"));
        // Joining dga after y and z still yields the union of all three.
        gb.join(dga);
        assertEquals(Set.of("x", "y", "z"), ga.read());
        assertEquals(ga.read(), gb.read());

        TPSet<String> a = new TPSet<>("a", "p");
        TPSet<String> b = new TPSet<>("b", "p");
        b.join(a.add("x"));
        a.join(b.remove("x"));
        // Once removed, x stays removed: the re-add changes neither replica.
        TPSet<String> again = a.add("x");
        b.join(again);
        assertFalse(a.contains("x"));
        assertFalse(b.contains("x"));
        a.add("y");
        // The reset empties a itself, and its delta carries that to b.
        b.join(a.reset());
        assertTrue(a.read().isEmpty());
    }

    @Test
    void addWinsSetKeepsConcurrentAdd() {
        AWORSet<String> a = new AWORSet<>("a", "p");
        AWORSet<String> b = new AWORSet<>("b", "p");
        b.join(a.add("x"));
        AWORSet<String> da = a.remove("x");
        AWORSet<String> db = b.add("x");
        // da removes only the dot of x that a had seen, so b's concurrent add survives on both
        // replicas.
        a.join(db);
        b.join(da);
        assertTrue(a.contains("x"));
        assertEquals(Set.of("x"), b.read());
        // a has now seen b's add, so this remove covers every dot of x and x is gone from b.
        b.join(a.remove("x"));
        assertFalse(b.contains("x"));
    }

    @Test
    void removeWinsSetDropsConcurrentAdd() {
        RWORSet<String> a = new RWORSet<>("a", "p");
        RWORSet<String> b = new RWORSet<>("b", "p");
        b.join(a.add("x"));
        assertTrue(b.contains("x"));
        RWORSet<String> da = a.remove("x");
        RWORSet<String> db = b.add("x");
        a.join(db);
        b.join(da);
        // The remove wins over the concurrent add.
        assertFalse(a.contains("x"));
        assertFalse(b.contains("x"));
        // b had seen the remove before adding, so this add puts x back on a.
        a.join(b.add("x"));
        assertTrue(a.contains("x"));
    }

    @Test
    void lwwSetOrdersByTimestampAndRemoveWinsTies() {
        RWLWWSet<Long, String> a = new RWLWWSet<>("a", "p");
        RWLWWSet<Long, String> b = new RWLWWSet<>("b", "p");
        RWLWWSet<Long, String> da = a.add(1L, "x");
        RWLWWSet<Long, String> db = b.remove(2L, "x");
        a.join(db);
        b.join(da);
        // The remove at 2 is newer than the add at 1.
        assertFalse(a.contains("x"));
        assertFalse(b.contains("x"));
        b.join(a.add(3L, "x"));
        assertEquals(Set.of("x"), b.read());
        // Add and remove both at timestamp 3: the tie goes to remove.
        b.join(a.remove(3L, "x"));
        assertFalse(b.contains("x"));
    }

    @Test
    void orMapPutGetRemoveReset() {
        OrMap<String, AWORSet<String>> a = new OrMap<>("a", "m");
        OrMap<String, AWORSet<String>> b = new OrMap<>("b", "m");
        // The set's kernel uses the map's causal context, so its dots are counted in the map.
        AWORSet<String> set = new AWORSet<>("a", "m", new DotKernel<>(a.context()));
        a.put("k", set);
        AWORSet<String> added = set.add("x");
        Map<String, AWORSet<String>> entries = new HashMap<>();
        entries.put("k", added);
        // The delta is built by hand with a null nodeId, entry k holding the set's delta, and a
        // clone of that delta's context.
        b.join(new OrMap<>(null, "m", entries, added.context().clone()));
        assertEquals(Set.of("x"), b.get("k").read());

        b.join(a.remove("k"));
        assertNull(a.get("k"));
        // b keeps key k after the remove delta, but its set reads empty.
        assertTrue(b.get("k").read().isEmpty());

        a.put("j", new AWORSet<>("a", "m", new DotKernel<>(a.context())));
        a.get("j").add("y");
        OrMap<String, AWORSet<String>> reset = a.reset();
        assertTrue(a.read().isEmpty());
        // a's context has counted its two adds, x then y, so the reset delta's context covers dot
        // (a, 2).
        assertTrue(reset.context().dotIn(org.syrorio.crdt.basic.Pair.of("a", 2L)));
    }
}
