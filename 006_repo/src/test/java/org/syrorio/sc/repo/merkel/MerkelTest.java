/*
 * Tests two merkel helpers in one method: the lists that TreeCounter.increment() returns and its
 * child range, then the JSON node map that NaiveMerkelMatcher.peekDB() gives after strings are
 * pushed, checked against SM3 hex values that the sm3 helper computes on its own.
 */
package org.syrorio.sc.repo.merkel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class MerkelTest {
    /** SM3 digest of the text's UTF-8 bytes, as lower-case hex. */
    static String sm3(String text) {
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(in, 0, in.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    @Test
    void treeOrdersAndHashes() {
        TreeCounter counter = new TreeCounter(3, 10);
        assertEquals(Arrays.asList(1), counter.increment());
        counter.increment();
        // The calls checked are the first, third and ninth, and each expected list has one more
        // entry than the last, added at the front: [1], [3, 1], [9, 3, 1].
        assertEquals(Arrays.asList(3, 1), counter.increment());
        for (int i = 4; i < 9; i++) counter.increment();
        assertEquals(Arrays.asList(9, 3, 1), counter.increment());
        assertEquals(4, counter.startChild(2));
        assertEquals(6, counter.endChild(2));
        TreeCounter low = new TreeCounter(2, 2);
        low.increment();
        low.increment();
        low.increment();
        // Unlike the first counter, the list expected from this fourth call ends at 2, with no
        // trailing 1.
        assertEquals(Arrays.asList(4, 2), low.increment());

        NaiveMerkelMatcher matcher = new NaiveMerkelMatcher();
        for (String s : new String[]{"a", "b", "c", "d"}) matcher.pushContent(s);
        JsonObject nodes = JsonParser.parseString(matcher.peekDB()).getAsJsonObject();
        assertEquals(5, nodes.size());
        assertEquals(sm3("a"), nodes.get("l_0_1").getAsString());
        // The expected l_1_1 value is the SM3 of the hashes of a, b and c, each followed by "|",
        // with no part for d.
        assertEquals(sm3(sm3("a") + "|" + sm3("b") + "|" + sm3("c") + "|"), nodes.get("l_1_1").getAsString());
        assertNull(matcher.generateHash(""));
        matcher.pushContent("");
        // An empty push must leave peekDB() unchanged. Its text must also equal Gson's compact
        // re-serialisation of the parsed map, key order included.
        assertEquals(matcher.peekDB(), nodes.toString());
    }
}
