/*
 * Holds router-wide state in static fields: the Config, seven RocksDB tables opened when the class
 * loads, the verified flag and the single IRP server. verifyAndStartServer decides verification,
 * by itself for a root prefix or by asking the upper router, and starts the server only when that
 * succeeds; reVerifyAndStartServer stops the server and clears the flag before doing the same.
 * restartIfNecessary moves a running server to a changed port. The lifecycle methods are
 * synchronized on the class, and the null check on server makes a repeated start a no-op.
 */
package org.syrorio.datanet.router;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.datanet.router.irp.IrsHandlerImpl;
import org.syrorio.datanet.router.irp.RouterBaseInfo;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.util.EncoderUtils;
import org.syrorio.irp.irpserver.IrpServer;
import org.syrorio.irp.irpserver.IrpServerInfo;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.rocksdb.RocksIterator;

/**
 * Process-wide router state: the Config, the router's tables (in ./routerDB under the working
 * directory), whether this router is verified, and the life of its IRP server.
 */
public class Global {
    private static final Logger LOGGER = LogManager.getLogger(Global.class);
    public static Config config = new Config();
    /**
     * False keeps verifyAndStartServer from starting the server; tests in this package read it
     * after init.
     */
    static boolean isVerified = false;
    /**
     * Each path is relative to the process's working directory, so routers started in different
     * folders get separate tables.
     */
    public static RocksDBUtil lRSStorage = RocksDBUtil.loadDB("./routerDB/lRSStorage", false);
    public static RocksDBUtil repoStorage = RocksDBUtil.loadDB("./routerDB/repoStorage", false);
    public static RocksDBUtil indexStorage = RocksDBUtil.loadDB("./routerDB/indexStorage", false);
    public static RocksDBUtil repoProxy = RocksDBUtil.loadDB("./routerDB/repoProxy", false);
    public static RocksDBUtil doStorage = RocksDBUtil.loadDB("./routerDB/doStorage", false);
    public static RocksDBUtil doidIndex = RocksDBUtil.loadDB("./routerDB/doidIndex", false);
    public static RocksDBUtil otherURIRouterStorage = RocksDBUtil.loadDB("./routerDB/otherURIRouterStorage", false);
    /**
     * Null whenever no server runs; stopIRPServer resets it so the next start builds a new one.
     */
    private static IrpServer server;

    /**
     * A root router (its prefix has no ".") verifies itself; any other asks its upper router to
     * verify name|pubKey with its signature and takes its prefix and port from the answer.
     */
    static synchronized void verifyAndStartServer() {
        // A prefix without a dot, such as "root", marks a root router.
        if (!config.getPrefix().contains(".")) {
            isVerified = true;
        } else {
            isVerified = verifyAtUpperRouter();
        }
        if (isVerified) {
            startIRPServer();
        }
    }

    /**
     * Sends name, pubKey and signature to upperIP:upperPort; a response code other than 1 or any
     * exception yields false, and the client is closed on every path.
     */
    private static boolean verifyAtUpperRouter() {
        String upper = config.getUpperIP() + ":" + config.getUpperPort();
        IrpRouterClientImpl client = new IrpRouterClientImpl(config.getName(), upper, null);
        try {
            IrpMessage answer = client.sendMessageSync(
                    new IrpForRouterRequest(config.getName(), config.getPubKey(), config.getSignature()));
            if (answer.header.responseCode != 1) {
                LOGGER.warn("not verified by " + upper + ": " + EncoderUtils.decodeString(((IrpResponse) answer).responseMessage));
                return false;
            }
            JsonObject values = JsonParser.parseString(new String(answer.doidValues, StandardCharsets.UTF_8)).getAsJsonObject();
            // The prefix and port come from the upper router's answer and replace the configured
            // ones; routerInfo is optional and stored as null when absent or JSON null.
            config.setRouterBaseInfo(new RouterBaseInfo(values.get("prefix").getAsString(), values.get("port").getAsInt()), false);
            config.setUpperRouterInfo(values.has("routerInfo") && !values.get("routerInfo").isJsonNull()
                    ? values.get("routerInfo").getAsString() : null);
            return true;
        } catch (Exception e) {
            LOGGER.warn("cannot verify at " + upper + ": " + e.getMessage());
            return false;
        } finally {
            client.close();
        }
    }

    static synchronized void reVerifyAndStartServer() {
        // Stopping first matters because startIRPServer returns at once while a server exists; the
        // new server then uses the current prefix and port, and a failed re-verification leaves
        // none running.
        stopIRPServer();
        isVerified = false;
        verifyAndStartServer();
    }

    /** Starts the IRP server on the configured port, handled by IrsHandlerImpl, and StatusChecker. */
    static synchronized void startIRPServer() {
        // A second call while running does nothing, so StatusChecker.init is not repeated for the
        // same server.
        if (server != null) {
            return;
        }
        // IrpServerInfo captures the prefix and port as they are at this call.
        server = new IrpServer(config.getPort(), new IrsHandlerImpl(new IrpServerInfo(config.getPrefix(), config.getPort()), config));
        server.start();
        LOGGER.info("IRP server of " + config.getPrefix() + " listens on " + config.getPort());
        // Runs on every fresh start, including restarts after a stop or a port move.
        StatusChecker.init();
    }

    static synchronized void stopIRPServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A running server moves to a changed port. */
    static synchronized void restartIfNecessary() {
        // Only a running server is moved; if none runs, a changed port simply takes effect at the
        // next start.
        if (server != null && server.getPort() != config.getPort()) {
            stopIRPServer();
            startIRPServer();
        }
    }

    /**
     * Copies every key and value of a table, both decoded as UTF-8, into one JSON object in the
     * iterator's key order.
     */
    static JsonObject peekDB(RocksDBUtil table) {
        JsonObject ret = new JsonObject();
        RocksIterator iter = table.newIterator();
        for (iter.seekToFirst(); iter.isValid(); iter.next()) {
            ret.addProperty(new String(iter.key(), StandardCharsets.UTF_8), new String(iter.value(), StandardCharsets.UTF_8));
        }
        iter.close();
        return ret;
    }

    public static String getRepo(String repoId) {
        return repoStorage.get(repoId);
    }
}
