/*
 * Tests that pin down the merge rules of the CRDT building blocks: compaction and join of a causal
 * context, kernel join with and without a combining function, the lexicographic, pairwise and
 * generic joins of JoinUtils, and an observed-remove map whose nested set converges across three
 * replicas. Each test builds its values by hand and checks the public fields cc, dc and ds
 * directly instead of going through accessors.
 */
package org.syrorio.crdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.syrorio.crdt.basic.DotContext;
import org.syrorio.crdt.basic.DotKernel;
import org.syrorio.crdt.basic.Pair;
import org.syrorio.crdt.map.OrMap;
import org.syrorio.crdt.set.AWORSet;
import org.syrorio.crdt.utils.JoinUtils;

class CrdtRulesTest {
    @Test
    void dotContextCompactsContiguousDotsAndJoins() {
        // The compact clock starts at a→1; dots inserted with false go to the dot cloud and stay
        // there until compact() runs.
        DotContext<String> c = new DotContext<>(new HashMap<>(Map.of("a", 1L)));
        c.insertDot(Pair.of("a", 3L), false);
        c.insertDot(Pair.of("a", 2L), false);
        c.insertDot(Pair.of("b", 2L), false);
        c.insertDot(Pair.of("a", 1L), false);
        // compact moves a:2 and then a:3 into the clock because each follows its current value
        // (1→2→3), and drops a:1 as already covered; b:2 stays in the cloud because b has no clock
        // entry for it to follow.
        c.compact();
        assertEquals(Map.of("a", 3L), c.cc);
        assertEquals(Set.of(Pair.of("b", 2L)), c.dc);
        assertTrue(c.dotIn(Pair.of("a", 2L)));
        assertTrue(c.dotIn(Pair.of("b", 2L)));
        // b:1 was never inserted, so a cloud dot b:2 does not imply the earlier dots of b.
        assertFalse(c.dotIn(Pair.of("b", 1L)));

        DotContext<String> o = new DotContext<>(new HashMap<>(Map.of("a", 2L, "b", 1L)));
        o.insertDot(Pair.of("c", 5L));
        // Join takes the per-id maximum of the clocks (a: max(3,2)=3, b: 1), unions the clouds and
        // compacts, so b:2 now follows b:1 and moves into the clock, leaving only c:5.
        c.join(o);
        assertEquals(Map.of("a", 3L, "b", 2L), c.cc);
        assertEquals(Set.of(Pair.of("c", 5L)), c.dc);
        // makeDot advances the clock entry and returns the new dot: a was 3, so it yields a:4 and
        // stores 4.
        assertEquals(Pair.of("a", 4L), c.makeDot("a"));
        // The clone must not share its clock map: making a dot on the copy leaves the original's a
        // at 4.
        DotContext<String> copy = c.clone();
        copy.makeDot("a");
        assertEquals(4L, c.cc.get("a"));
    }

    @Test
    void dotKernelJoinKeepsDropsAndAddsByContext() {
        DotKernel<Integer, String> l = new DotKernel<>();
        DotKernel<Integer, String> r = new DotKernel<>();
        l.add("a", 1);
        r.join(l);
        // add(id, value) creates the next dot for that id, so r now holds (a,1)→1 from l and its
        // own (b,1)→2.
        r.add("b", 2);
        // both sides hold (a,1): joinFunc combines
        DotKernel<Integer, String> both = new DotKernel<>();
        both.join(l);
        // (a,1) is on both sides, so Integer::sum gives 1+1=2; (b,1) is only on the right and
        // unseen here, so it is added as 2.
        both.join(r, Integer::sum);
        assertEquals(Map.of(Pair.of("a", 1L), 2, Pair.of("b", 1L), 2), both.ds);

        // left only, seen by the other side: removed; right only and unseen: added
        r.rmv(1);
        l.join(r);
        assertEquals(Map.of(Pair.of("b", 1L), 2), l.ds);

        // right only but already seen here: not added back
        DotKernel<Integer, String> stale = new DotKernel<>();
        // The entry is put straight into ds, so stale's context stays empty.
        stale.ds.put(Pair.of("b", 1L), 2);
        l.rmv(2);
        // l.rmv(2) removed (b,1) but l's context still holds it, so stale's right-only (b,1)
        // counts as already seen and is not added back.
        l.join(stale);
        assertTrue(l.ds.isEmpty());
        // No entry holds 7, so the returned delta's context contains no dots.
        assertTrue(l.rmv(7).c.cc.isEmpty());
    }

    @Test
    void lexJoinAndPairJoin() {
        Pair<Long, Integer> low = Pair.of(1L, 9);
        Pair<Long, Integer> high = Pair.of(2L, 0);
        // lexJoin compares the first components first: 2 beats 1 whatever the second ones are, in
        // either argument order.
        assertSame(high, JoinUtils.lexJoin(low, high));
        assertSame(high, JoinUtils.lexJoin(high, low));
        // With equal first components the larger second one wins: (1,9) over (1,3).
        assertEquals(Pair.of(1L, 9), JoinUtils.lexJoin(low, Pair.of(1L, 3)));
        // null acts as the bottom element: it yields the other side, and two nulls give null.
        assertSame(low, JoinUtils.lexJoin(null, low));
        assertNull(JoinUtils.lexJoin(null, null));

        // pairJoin joins each component on its own, max(1,2)=2 and max(9,0)=9, giving a pair that
        // neither input equals.
        assertEquals(Pair.of(2L, 9), JoinUtils.pairJoin(low, high));
        assertEquals(Pair.of(2L, 9), JoinUtils.join(low, high));
        assertEquals(5, JoinUtils.join(5, 3));
        // The set join adds into its first argument and returns that same object, so small already
        // holds 1 and 2 when it is joined with {7}.
        Set<Integer> small = new HashSet<>(Set.of(1));
        assertEquals(Set.of(1, 2), JoinUtils.join(small, Set.of(1, 2)));
        assertSame(small, JoinUtils.join(small, Set.of(7)));
    }

    /** A map delta holding one set delta, copied as if it came over a wire. */
    private static OrMap<String, AWORSet<String>> wire(AWORSet<String> d) {
        // The kernel entries go into a fresh map and both contexts are cloned, so a receiving
        // replica's join cannot alias the sender's state.
        AWORSet<String> copy = new AWORSet<>(null, "m",
                new DotKernel<>(new LinkedHashMap<>(d.getDk().ds), d.context().clone()));
        return new OrMap<>(null, "m", new HashMap<>(Map.of("k", copy)), d.context().clone());
    }

    @Test
    void orMapKeyNewToAReplicaTakesItsNodeIdAndContext() {
        OrMap<String, AWORSet<String>> a = new OrMap<>("a", "m");
        OrMap<String, AWORSet<String>> b = new OrMap<>("b", "m");
        OrMap<String, AWORSet<String>> c = new OrMap<>("c", "m");
        // The set's kernel shares a's map context, so dots made in the set are recorded in the
        // map's context as well.
        a.put("k", new AWORSet<>("a", "m", new DotKernel<>(a.context())));
        AWORSet<String> x = a.get("k").add("x");
        // b and c first learn of key k from a delta, so their nested set is created from the wire
        // copy.
        b.join(wire(x));
        c.join(wire(x));
        AWORSet<String> y = b.get("k").add("y");
        AWORSet<String> z = c.get("k").add("z");
        a.join(wire(y));
        a.join(wire(z));
        b.join(wire(z));
        c.join(wire(y));
        // Each replica got the three adds in a different order (a: y then z, b: x then z, c: x
        // then y), yet all read the same set.
        for (OrMap<String, AWORSet<String>> r : List.of(a, b, c)) {
            assertEquals(Set.of("x", "y", "z"), r.get("k").read());
        }
        // b's add of y produced dot b:1 in b's own map context, so the set b took from the wire
        // makes dots under b's id.
        assertTrue(b.context().dotIn(Pair.of("b", 1L)));
    }
}
