/*
 * Runs a status check every 30 seconds. Each check probes every entry stored in Global.lRSStorage
 * and Global.repoStorage and marks it "online" or "offline". The init method schedules a short
 * tick that only hands checkLRS and checkRepos to the same pool as two separate jobs, so the two
 * scans run in parallel. Each scan reads all stored JSON values through Router.listValues and
 * connects a client to the entry's address. It records the result in a "status" property, closes
 * the client, and writes the JSON back under the entry's "doId". An exception for one entry is
 * swallowed, so the scan moves on to the next entry.
 */
package org.syrorio.datanet.router;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.audit.writer.LogWriter;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.sc.boundry.JavaScriptEntry;

public class StatusChecker {

    /**
     * One pool runs both the recurring tick and the check jobs it submits.
     */
    public static ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(10);

    private final static Logger LOGGER = LogManager.getLogger(StatusChecker.class);

    private static void checkLRS() {
        JsonObject allLRS = Router.listValues(Global.lRSStorage);
        JsonArray array = allLRS.get("data").getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject lrs = array.get(i).getAsJsonObject();
            try {
                // An entry without an "address" is skipped, and its stored status is left
                // unchanged.
                if (!lrs.has("address"))
                    continue;
                String address = lrs.get("address").getAsString();
                String curRouter = "tcp://" + address;
                IrpRouterClientImpl client = new IrpRouterClientImpl(Global.config.getPrefix(), curRouter,
                        new SM2Signer(JavaScriptEntry.getKeyPair()));
                client.connect();
                if (client.isConnected()) {
                    LOGGER.info("address " + address + "---> online");
                    lrs.addProperty("status", "online");
                } else {
                    lrs.addProperty("status", "offline");
                    LOGGER.info("address " + address + "---> offline");
                }
                client.close();
                // The status is stored back under the entry's "doId". If that property is missing,
                // the resulting exception is swallowed and nothing is written.
                Global.lRSStorage.put(lrs.get("doId").getAsString(), lrs.toString());
            } catch (Exception e) {
            }
        }
    }

    private static void checkRepos() {
        JsonObject allRepo = Router.listValues(Global.repoStorage);
        JsonArray array = allRepo.get("data").getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject repo = array.get(i).getAsJsonObject();
            if (!repo.has("address"))
                continue;
            try {
                String address = repo.get("address").getAsString();
                // The audit config returns no log writer and AuditType.None. The client is used
                // only to test whether a connection succeeds.
                AuditDoipClient client = new AuditDoipClient(new AuditConfig(null) {
                    @Override
                    public LogWriter createLogWriterInstance() {
                        return null;
                    }

                    @Override
                    public AuditType getAuditType() {
                        return AuditType.None;
                    }
                }, new SM2Signer(null));
                // The entry must also carry a "version". Without it this line throws, and the
                // entry is skipped without a status update.
                ClientConfig config = ClientConfig.fromUrl(address, repo.get("version").getAsString());
                client.connect(config);
                if (client.isConnected()) {
                    LOGGER.debug("address " + address + "---> online");
                    repo.addProperty("status", "online");
                } else {
                    repo.addProperty("status", "offline");
                    LOGGER.debug("address " + address + "---> offline");
                }
                client.close();
                Global.repoStorage.put(repo.get("doId").getAsString(), repo.toString());
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Once set, this makes later init calls return without scheduling a second task.
     */
    static ScheduledFuture<?> interval = null;

    public static void init() {
        if (interval != null) return;
        // The first tick runs 1 second after init, and each later tick runs 30 seconds after the
        // previous tick ends. A tick ends as soon as it has submitted the two jobs, so scans from
        // one tick can still be running when the next tick starts.
        interval =
                scheduledThreadPool.scheduleWithFixedDelay(
                        new Runnable() {
                            public void run() {
                                LOGGER.info("status checker start");
                                try {
                                    scheduledThreadPool.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            StatusChecker.checkLRS();
                                        }
                                    });

                                    scheduledThreadPool.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            StatusChecker.checkRepos();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        1,
                        30,
                        TimeUnit.SECONDS);
    }
}
