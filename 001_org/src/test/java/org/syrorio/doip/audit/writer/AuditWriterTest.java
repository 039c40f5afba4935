/*
 * Starts two loopback DOIP servers with the same handler, which answers hello and queues every
 * update in one shared queue. One server stands for the repository holding the audit DO and the
 * other for the audited repository. The first test sends a hello through an auditing client and
 * checks the hash record that reaches the audit DO as an update. The second checks that a None
 * config extracts nothing, and that a writer taken from a configurable config starts producing and
 * sending records once that config is switched to OnlyHash. Both tests read from the same queue,
 * each waiting up to ten seconds for the update it caused.
 */
package org.syrorio.doip.audit.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.server.DoipServerImpl;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

/** Audit records go through AuditLogPool and HashWriter to the audit DO's endpoint. */
class AuditWriterTest {
    /**
     * Shared by both servers' handlers, so an update sent to either server lands here.
     */
    static final BlockingQueue<DoipMessage> auditDO = new LinkedBlockingQueue<>();
    static DoipServerImpl auditServer;
    static DoipServerImpl repoServer;
    static String auditUrl;
    static String repoUrl;

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed again so that the
     * server can bind the returned number.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Builds a Success response to the request, carrying the body as UTF-8 bytes.
     */
    static DoipMessage answer(DoipMessage request, String body) {
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Success, request)
                .setBody(body.getBytes(StandardCharsets.UTF_8)).create();
    }

    /** Answers hello, and keeps each update it receives. */
    static RepositoryHandler handler() {
        // Only hello and update produce answers; every other operation returns null.
        return new RepositoryHandler() {
            public DoipMessage handleHello(DoipMessage r) { return answer(r, "Hello"); }
            public DoipMessage handleListOps(DoipMessage r) { return null; }
            public DoipMessage handleCreate(DoipMessage r) { return null; }
            public DoipMessage handleUpdate(DoipMessage r) { auditDO.add(r); return answer(r, "ok"); }
            public DoipMessage handleDelete(DoipMessage r) { return null; }
            public DoipMessage handleRetrieve(DoipMessage r) { return null; }
        };
    }

    /**
     * The audit server is started first; each URL is built from the port its server was started
     * on.
     */
    @BeforeAll
    static void servers() throws IOException {
        int auditPort = freePort();
        auditServer = new DoipServerImpl(auditPort);
        auditServer.setRepositoryHandler(handler());
        auditServer.start();
        auditUrl = "tcp://127.0.0.1:" + auditPort;
        int repoPort = freePort();
        repoServer = new DoipServerImpl(repoPort);
        repoServer.setRepositoryHandler(handler());
        repoServer.start();
        repoUrl = "tcp://127.0.0.1:" + repoPort;
    }

    @AfterAll
    static void stop() {
        auditServer.stop();
        repoServer.stop();
    }

    static AuditConfig onlyHash() {
        // Records go to the DO "p/AuditProxy" on the audit server; newInstance does not use the
        // third argument.
        return AuditConfig.newInstance(new AuditRepo("p/AuditProxy", auditUrl), AuditType.OnlyHash, null);
    }

    @Test
    void onlyHashSendsEachExchangeToTheAuditDO() throws Exception {
        // A fresh SM2 key pair signs the client's messages, so the record's clientPubkey must
        // equal this key's public part.
        SM2KeyPair keys = SM2Util.generateSM2KeyPair();
        AuditDoipClient client = new AuditDoipClient(onlyHash(), "p/client", new SM2Signer(keys));
        client.connect("p/repo", ClientConfig.fromUrl(repoUrl));
        BlockingQueue<DoipMessage> replies = new LinkedBlockingQueue<>();
        // The reply arrives through the callback, while the audit record travels separately as an
        // update, so each queue is awaited on its own.
        client.hello("p/repo/x", replies::add);
        assertEquals("Hello", replies.poll(10, TimeUnit.SECONDS).body.getDataAsJsonString());

        DoipMessage update = auditDO.poll(10, TimeUnit.SECONDS);
        assertNotNull(update);
        // The update is addressed to the audit DOID from the config.
        assertEquals("p/AuditProxy", update.header.parameters.id);
        JsonObject log = JsonParser.parseString(update.body.getDataAsJsonString()).getAsJsonObject();
        assertEquals("doip", log.get("eventType").getAsString());
        assertEquals("0.DOIP/Op.Hello", log.get("op").getAsString());
        assertEquals(DoipResponseCode.Success.getName(), log.get("status_code").getAsString());
        assertEquals("p/repo/x", log.getAsJsonObject("doid").get("doid").getAsString());
        // The prefix is the text before the first slash of "p/repo/x".
        assertEquals("p", log.getAsJsonObject("doid").get("prefix").getAsString());
        // A hex SM3 digest is 64 characters long.
        assertEquals(64, log.get("request_hash").getAsString().length());
        assertEquals(keys.getPublicKey(), log.get("clientPubkey").getAsString());
        // clientDoId is the id the client was built with, and serverDoId is the id it connected
        // under.
        assertEquals("p/client", log.get("clientDoId").getAsString());
        assertEquals("p/repo", log.get("serverDoId").getAsString());
        client.close();
    }

    @Test
    void noneWritesNothingAndConfigurableSwapsItsWriter() throws Exception {
        // No repo is given, because a None config's writer never sends anything.
        AuditConfig none = AuditConfig.newInstance(null, AuditType.None, null);
        assertTrue(none.createLogWriterInstance() instanceof NoneWriter);
        EndpointContext ctx = new EndpointContext("127.0.0.1", "c", "127.0.0.1", "s");
        // An IRP request for "p/thing", paired with an error response to the same request id, 11.
        IrpRequest request = new IrpRequest(11, "p/thing");
        IrpResponse response = IrpResponse.newErrorResponse(11, 2, "no such do");

        ConfigurableAuditConfig configurable = new ConfigurableAuditConfig(none);
        // The writer is fetched once, before the switch; the assertions after changeAuditConfig
        // show that it follows the new config without being fetched again.
        LogWriter writer = configurable.createLogWriterInstance();
        assertNull(writer.extract(ctx, request, response));
        assertEquals(AuditType.None, configurable.getAuditType());

        configurable.changeAuditConfig(onlyHash());
        assertEquals(AuditType.OnlyHash, configurable.getAuditType());
        // After the switch, the same IRP pair yields a record of an IRP resolve whose status is
        // error.
        AuditLog log = writer.extract(ctx, request, response);
        JsonObject json = log.asJson();
        assertEquals("irp", json.get("eventType").getAsString());
        assertEquals("resolve", json.get("op").getAsString());
        assertEquals("error", json.get("status_code").getAsString());
        // Writing the record sends it to the audit DO, where it arrives as one more update in the
        // shared queue.
        writer.write(log);
        DoipMessage update = auditDO.poll(10, TimeUnit.SECONDS);
        assertNotNull(update);
        assertEquals("irp", JsonParser.parseString(update.body.getDataAsJsonString()).getAsJsonObject()
                .get("eventType").getAsString());
    }
}
