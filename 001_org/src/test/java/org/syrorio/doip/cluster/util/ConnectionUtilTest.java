/*
 * Checks ConnectionUtil's reconnect bookkeeping and the two client caches of
 * AuditDoipClientCacheUtil, which are static state shared by both tests. Pushes raise a per-DOID
 * failure count and pops lower it. The eleventh failure starts a reconnect that clears the count
 * and caches a client under the server's address.
 */
package org.syrorio.doip.cluster.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.syrorio.doip.audit.client.AuditDoipClient;

class ConnectionUtilTest {
    /**
     * Reads the private static reconnectRequests map by reflection; a DOID with no counter reports
     * 0.
     */
    @SuppressWarnings("unchecked")
    static int failures(String server) throws Exception {
        Field field = ConnectionUtil.class.getDeclaredField("reconnectRequests");
        field.setAccessible(true);
        AtomicInteger counter = ((Map<String, AtomicInteger>) field.get(null)).get(server);
        return counter == null ? 0 : counter.get();
    }

    static void push(String[] servers, JsonObject appendixes, int times) {
        for (int i = 0; i < times; i++) ConnectionUtil.pushReconnectRequest(servers, appendixes);
    }

    @Test
    void eleventhFailureTriggersOneReconnectPerTenSeconds() throws Exception {
        String doid = "test.conn/member";
        String address = "tcp://127.0.0.1:9";
        String[] servers = {doid};
        JsonObject appendixes = JsonParser.parseString(
                "{\"" + doid + "\":{\"address\":\"" + address + "\",\"version\":\"2.1\"}}").getAsJsonObject();

        push(servers, appendixes, 10);
        ConnectionUtil.popReconnectRequest(servers);
        // Ten failures then one pop leave 9, below the threshold, so no client is cached yet.
        assertEquals(9, failures(doid));
        assertFalse(AuditDoipClientCacheUtil.clientCache.containsKey(address));
        // Two more pushes make 11; the reconnect runs asynchronously, so the loop polls for up to
        // 30 seconds for the count to clear.
        push(servers, appendixes, 2);
        long deadline = System.currentTimeMillis() + 30000;
        while (failures(doid) != 0 && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertEquals(0, failures(doid));
        assertTrue(AuditDoipClientCacheUtil.clientCache.containsKey(address));

        push(servers, appendixes, 3);
        // The test expects at most one reconnect per ten seconds, so a direct trigger this soon
        // leaves the count at 3.
        ConnectionUtil.triggerReconnect(doid, appendixes);
        assertEquals(3, failures(doid));
        // Five pops against a count of 3 end at 0, not below.
        for (int i = 0; i < 5; i++) ConnectionUtil.popReconnectRequest(servers);
        assertEquals(0, failures(doid));
    }

    @Test
    void clientCachesAreKeyedByAddressAndByCaller() {
        // Clients are cached by URL alone: a null version returns the same instance, and a null
        // URL yields null.
        AuditDoipClient first = AuditDoipClientCacheUtil.getClientByUrl("tcp://127.0.0.1:7", "2.1");
        assertSame(first, AuditDoipClientCacheUtil.getClientByUrl("tcp://127.0.0.1:7", null));
        assertEquals("tcp://127.0.0.1:7", first.getRepoUrl());
        assertFalse(first.isConnected());
        assertEquals(null, AuditDoipClientCacheUtil.getClientByUrl(null, null));

        // The fast cache keys on its first argument, so naming another target URL still returns
        // the first client.
        AuditDoipClient fast = AuditDoipClientCacheUtil.getFastClientByUrl("tcp://old:1", "tcp://127.0.0.1:8", "2.1");
        assertSame(fast, AuditDoipClientCacheUtil.getFastClientByUrl("tcp://old:1", "tcp://127.0.0.1:7", "2.1"));
        assertNotSame(first, fast);
        AuditDoipClientCacheUtil.closeAll();
        assertTrue(AuditDoipClientCacheUtil.clientCache.isEmpty());
        assertTrue(AuditDoipClientCacheUtil.fastClientCache.isEmpty());
    }
}
