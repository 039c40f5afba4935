/*
 * Shares audit DOIP clients across callers through two concurrent maps. One is keyed by repository
 * address; the other is keyed by a caller-supplied earlier address and takes its values from the
 * first. getClientByUrl creates an unconnected client on a miss and then tries to connect it.
 * closeAll closes the connected clients in both maps and empties them.
 */
package org.syrorio.doip.cluster.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.doip.audit.client.AuditDoipClient;

public class AuditDoipClientCacheUtil {
    public static final Map<String, AuditDoipClient> clientCache = new ConcurrentHashMap<>();
    public static final Map<String, AuditDoipClient> fastClientCache = new ConcurrentHashMap<>();

    public static AuditDoipClient getClientByUrl(String address, String version) {
        if (address == null && version == null) return null;

        AuditDoipClient doipClientImpl = clientCache.get(address);
        if (doipClientImpl == null) {
            doipClientImpl =
                ConnectionUtil.createWithoutConnect(address);
            // putIfAbsent settles a race: if another thread stored a client first, that client is
            // used and the fresh one is dropped without ever connecting.
            AuditDoipClient existingClient =
                clientCache.putIfAbsent(address, doipClientImpl);
            if (existingClient != null) {
                doipClientImpl = existingClient;
            }
        }
        try {
            // Runs on every call, whether the lookup hit or missed, and can block up to 2000 ms; a
            // failed attempt is only printed, so the returned client may be disconnected.
            ConnectionUtil.tryReconnectSync(doipClientImpl, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doipClientImpl;
    }

    /*
     用来根据BDO句柄值中附上的 address 对 client 进行缓存
     */
    public static AuditDoipClient getFastClientByUrl(String previousAddress,
                                                    String address,
                                                    String version) {
        AuditDoipClient existingConn = fastClientCache.get(previousAddress);
        if (existingConn != null) {
            return existingConn;
        }
        AuditDoipClient newGetClient = AuditDoipClientCacheUtil.getClientByUrl(address,
            version);
        if (newGetClient == null) {
            return null;
        }
        // Same race handling as the main cache: the first client stored under previousAddress
        // wins.
        existingConn =
            fastClientCache.putIfAbsent(previousAddress, newGetClient);
        return existingConn == null ? newGetClient : existingConn;
    }

    public static void closeAll() {
        for (AuditDoipClient client : clientCache.values()) {
            try {
                if (client.isConnected())
                    client.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A client can sit in both maps, because fast-cache values come from getClientByUrl.
        for (AuditDoipClient client : fastClientCache.values()) {
            try {
                if (client.isConnected())
                    client.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clientCache.clear();
        fastClientCache.clear();
    }
}
