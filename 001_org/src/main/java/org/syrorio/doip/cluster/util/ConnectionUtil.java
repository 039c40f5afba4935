/*
 * Creates audit DOIP clients and manages reconnecting them. tryReconnectSync runs a reconnect on a
 * fixed pool of eight daemon threads and waits a bounded time for it. Callers report failures and
 * successes per target DOID through pushReconnectRequest and popReconnectRequest, which move a
 * counter. Once a counter passes ten, triggerReconnect runs on a separate pool and reconnects the
 * client for that DOID's address. It refuses to run again for the same DOID within ten seconds.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditType;

public class ConnectionUtil {
    private static final Logger LOGGER =
        LogManager.getLogger(ConnectionUtil.class);
    /**
     * Daemon threads, so pending reconnect tasks do not keep the JVM from exiting.
     */
    private static final ExecutorService connectionTaskPool =
        Executors.newFixedThreadPool(8, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        });
    /**
     * Runs the reconnect triggers. Each waits for a reconnect task of connectionTaskPool, so they
     * do not take that pool's threads.
     */
    private static final ExecutorService reconnectTriggerPool =
        Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    /*
     * 如果目标服务器多次无法连接，我们会主动触发重连
     * 我们记录最近的一次重连时间，短时间内，我们拒绝重连，并直接返回；
     */
    private static final Map<String, AtomicInteger> reconnectRequests =
        new ConcurrentHashMap<>();
    /**
     * Holds, per DOID, the time in millis of the last trigger that passed the ten-second check in
     * triggerReconnect.
     */
    private static final Map<String, Long> lastReconnectDate =
        new ConcurrentHashMap<>();

    /**
     * The client gets an audit config of type None and only its repository URL; no connection is
     * opened here.
     */
    public static AuditDoipClient createWithoutConnect(String address) {
        AuditDoipClient doipClientImpl = new AuditDoipClient(AuditConfig.newInstance(null, AuditType.None, null), null);
        LOGGER.info("connect to:" + address);
        doipClientImpl.setRepoUrl(address);
        return doipClientImpl;
    }

    public static void tryReconnectSync(AuditDoipClient doipClientImpl,
                                        long timeToWait) {
        CompletableFuture<AuditDoipClient> future =
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Locking on the client makes concurrent reconnects of one client run one at a
                    // time, and the isConnected check skips the reconnect when the client already
                    // reports being connected.
                    synchronized (doipClientImpl) {
                        if (!doipClientImpl.isConnected())
                            doipClientImpl.reconnect();
                    }
                    return doipClientImpl;
                } catch (Exception e) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    e.printStackTrace(new PrintStream(bo));
                    LOGGER.info("failed to connect to:" + doipClientImpl.getRepoUrl() + " " + bo);
                    return null;
                }
            }, connectionTaskPool);
        try {
            future.get(timeToWait, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOGGER.error("============Reconnect Exception " + doipClientImpl.getRepoUrl() + "============", e);
            // After a timeout the caller returns; cancelling a CompletableFuture does not
            // interrupt its task, so the reconnect can still finish on the pool.
            future.cancel(true);
        }
    }

    public static void popReconnectRequest(String[] targetServers) {
        if (targetServers != null) {
            for (String server : targetServers) {
                if (server != null) {
                    // The check-and-put is locked so that two threads never install separate
                    // counters for the same server.
                    synchronized (reconnectRequests) {
                        if (!reconnectRequests.containsKey(server)) {
                            reconnectRequests.put(server,
                                new AtomicInteger(0));
                        }
                    }
                    AtomicInteger counter = reconnectRequests.get(server);
                    // The counter is clamped at zero, so successes never bank credit against later
                    // failures: a counter at 0 stays 0.
                    if (counter.decrementAndGet() < 0) {
                        counter.set(0);
                    }
                }
            }
        }
    }

    public static void pushReconnectRequest(String[] targetServers,
                                            JsonObject appendixes) {
        if (targetServers != null) {
            for (String server : targetServers) {
                if (server != null) {
                    synchronized (reconnectRequests) {
                        if (!reconnectRequests.containsKey(server)) {
                            reconnectRequests.put(server,
                                new AtomicInteger(0));
                        }
                    }
                    AtomicInteger counter = reconnectRequests.get(server);
                    LOGGER.info("===== pushReconnectRequest add:" + server + " --> " + counter.get());
                    // The eleventh push without a matching pop takes the counter from 10 to 11 and
                    // submits a trigger; later pushes keep submitting until triggerReconnect
                    // resets the counter.
                    if (counter.incrementAndGet() > 10) {
                        reconnectTriggerPool.submit(() -> {
                            triggerReconnect(server, appendixes);
                        });
                    }
                }
            }
        }
    }

    public static void triggerReconnect(String doid, JsonObject appendixes) {
        try {
            // Expects appendixes to hold an object with address and version for the DOID;
            // otherwise the exception is caught and printed, and nothing reconnects.
            String address =
                appendixes.get(doid).getAsJsonObject().get("address").getAsString();
            String version =
                appendixes.get(doid).getAsJsonObject().get("version").getAsString();
            AuditDoipClient doipClient = AuditDoipClientCacheUtil.getClientByUrl(address, null);

            LOGGER.info("==========TRIGGER Reconnect:" + doid + " address:" + address);
            Long date = lastReconnectDate.get(doid);
            // Example: a trigger 4000 ms after the last accepted one is rejected, while one 10001
            // ms after it proceeds; the counter is reset only when the trigger proceeds.
            if (date != null &&
                System.currentTimeMillis() - date <= 10000) {
                LOGGER.info("==========Reject Reconnect:" + doid + " " + address + ", try too fast!");
                return;
            }
            lastReconnectDate.put(doid, System.currentTimeMillis());
            reconnectRequests.get(doid).set(0);

            if (doipClient != null) {
                final String oldAddress = doipClient.getRepoUrl();
                // Passes the client's current URL to disconnectAndSet, then waits up to 10000 ms
                // for a reconnect.
                doipClient.disconnectAndSet(oldAddress);
                tryReconnectSync(doipClient, 10000);
            } else {
                doipClient = AuditDoipClientCacheUtil.getClientByUrl(address, version);
                final String oldAddress = doipClient.getRepoUrl();
                doipClient.disconnectAndSet(oldAddress);
                tryReconnectSync(doipClient, 10000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
