/*
 * Exercises the router's rules inside this process: every table is cleared, the config is set to a
 * root router named root on a free port, a repository root/repo is stored with a fresh SM2 key
 * pair, and Router.init verifies and starts the IRP server. Two clients reach it over IRP, one
 * signing as repo and one unsigned, to cover administration calls, server lifecycle, create,
 * update and delete permissions, resolution and hand-off, child verification, paged queries,
 * status checks, RowStore and congestion control. The tests share these static objects and tables,
 * so several of them restore the flags, scheme, prefix, port and cluster that others rely on.
 */
package org.syrorio.datanet.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syrorio.datanet.HostProcess;
import org.syrorio.datanet.router.irp.CommonServerHandler;
import org.syrorio.datanet.router.irp.RouterBaseInfo;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.util.EncoderUtils;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.syrorio.sc.ContractProcess;
import org.syrorio.sc.engine.JSONTool;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

/** The router's rules, with its IRP server in this process and its tables in ./routerDB. */
class RouterRulesTest {
    /**
     * The port the server listens on and both clients target; tests that move the server bring it
     * back here.
     */
    static int port;
    static SM2KeyPair repoKeys;
    /**
     * SM2 signature over "repo|" plus the public key, the name|pubKey text the router checks
     * against the stored record.
     */
    static String repoSignature;
    /**
     * asRepo signs its requests with repo's key; asStranger has no signer.
     */
    static IrpRouterClientImpl asRepo;
    static IrpRouterClientImpl asStranger;

    /**
     * Turns JSON text into the script-engine object that the Router administration methods take.
     */
    static ScriptObjectMirror mirror(String json) {
        return (ScriptObjectMirror) JSONTool.convertJsonElementToMirror(JsonParser.parseString(json));
    }

    /**
     * The administration methods return Object; the cast assumes a JsonObject answer.
     */
    static JsonObject json(Object result) {
        return (JsonObject) result;
    }

    /**
     * Builds root/repo's record with the current public key; extra is placed inside the braces, so
     * it must be empty or begin with a comma.
     */
    static String repo(String extra) {
        return "{\"doId\":\"root/repo\",\"name\":\"repo\",\"pubKey\":\"" + repoKeys.getPublicKey() + "\"" + extra + "}";
    }

    @BeforeAll
    static void start() throws Exception {
        // Each clear must report success; stale records from earlier runs would change counts,
        // owners and permissions.
        for (Object cleared : new Object[]{Router.clear(), Router.clearConfig(), Router.clearProxy(), Router.clearDoStorage()}) {
            assertEquals("success", json(cleared).get("result").getAsString());
        }
        Global.doidIndex.clean();
        Global.otherURIRouterStorage.clean();
        port = HostProcess.freePort();
        Global.config.setScheme("syrorio");
        Global.config.setRouterBaseInfo(new RouterBaseInfo("root", port), false);
        // routerInfo is itself a JSON string inside the object, hence the doubled escaping.
        Global.config.setRootRouterInfo(JsonParser.parseString("{\"routerInfo\":\"{\\\"doId\\\":\\\"root\\\","
                + "\\\"address\\\":\\\"127.0.0.1\\\",\\\"port\\\":" + port + "}\"}").getAsJsonObject());
        repoKeys = SM2Util.generateSM2KeyPair();
        repoSignature = Hex.toHexString(SM2Util.sign(repoKeys.getPrivateKey(),
                ("repo|" + repoKeys.getPublicKey()).getBytes(StandardCharsets.UTF_8)));
        // The repository's address uses port 1; the status check later expects this record to be
        // reported offline.
        assertEquals("success", json(Router.createRepo(mirror(repo(",\"address\":\"tcp://127.0.0.1:1\",\"version\":\"2.1\"")))).get("result").getAsString());
        // The prefix root contains no dot, so init verifies the router by itself without any upper
        // router.
        assertEquals("verify and start server success", json(Router.init()).get("result").getAsString());
        assertTrue(Global.isVerified);
        asRepo = new IrpRouterClientImpl("repo", "127.0.0.1:" + port, new SM2Signer(repoKeys));
        asStranger = new IrpRouterClientImpl("stranger", "127.0.0.1:" + port, null);
    }

    @AfterAll
    static void stop() {
        asRepo.close();
        asStranger.close();
        Router.stopServer();
    }

    @Test
    void administrationOfRecordsAndSettings() {
        // A repository record without name and pubKey is refused with "missing arguments".
        assertEquals("missing arguments", json(Router.createRepo(mirror("{\"doId\":\"root/x\"}"))).get("data").getAsString());
        // The LRS other.x is refused while root.tmp is accepted; a second delete of root.tmp
        // reports "can not find".
        assertEquals("failed", json(Router.createLRS(mirror("{\"doId\":\"other.x\",\"name\":\"x\",\"pubKey\":\"k\"}"))).get("result").getAsString());
        assertEquals("success", json(Router.createLRS(mirror("{\"doId\":\"root.tmp\",\"name\":\"tmp\",\"pubKey\":\"k\"}"))).get("result").getAsString());
        assertEquals("success", json(Router.deleteLRS(mirror("{\"doId\":\"root.tmp\",\"name\":\"tmp\",\"pubKey\":\"k\"}"))).get("result").getAsString());
        assertEquals("can not find", json(Router.deleteLRS(mirror("{\"doId\":\"root.tmp\",\"name\":\"tmp\",\"pubKey\":\"k\"}"))).get("data").getAsString());

        // getRepo returns the record only with a valid signature over repo|pubKey: "00" cannot be
        // verified and no signature fails.
        JsonObject got = json(Router.getRepo(mirror(repo(",\"signature\":\"" + repoSignature + "\""))));
        assertTrue(got.get("data").getAsString().contains("tcp://127.0.0.1:1"));
        assertEquals("can not verify the key", json(Router.getRepo(mirror(repo(",\"signature\":\"00\"")))).get("data").getAsString());
        assertEquals("failed", json(Router.getRepo(mirror(repo("")))).get("result").getAsString());
        // updateRepo finds the record through oldDoId and oldName; without them the update fails.
        assertEquals("success", json(Router.updateRepo(mirror(repo(",\"oldDoId\":\"root/repo\",\"oldName\":\"repo\","
                + "\"address\":\"tcp://127.0.0.1:1\",\"version\":\"2.1\"")))).get("result").getAsString());
        assertEquals("failed", json(Router.updateRepo(mirror(repo("")))).get("result").getAsString());
        assertTrue(json(Router.listRepo()).get("count").getAsInt() >= 1);
        // A proxy entry maps an old repository id to a gateway and needs both fields.
        assertEquals("success", json(Router.setRepoProxy(mirror("{\"repoId\":\"root/old\",\"gatewayId\":\"root/repo\"}"))).get("result").getAsString());
        assertEquals("failed", json(Router.setRepoProxy(mirror("{\"repoId\":\"root/old\"}"))).get("result").getAsString());

        Router.setName(mirror("{\"name\":\"r1\"}"));
        assertEquals("r1", json(Router.getName()).get("data").getAsString());
        Router.setUpperIP(mirror("{\"upperIP\":\"127.0.0.2\"}"));
        Router.setUpperPort(mirror("{\"upperPort\":3000}"));
        // SM2Key arrives as a JSON string holding an object, which getSM2Key returns parsed.
        Global.config.setSM2Key(mirror("{\"SM2Key\":\"{\\\"publicKey\\\":\\\"04ab\\\"}\"}"));
        assertEquals("04ab", Global.config.getSM2Key().get("publicKey").getAsString());
        assertEquals("127.0.0.2", json(Router.getUpperIP()).get("data").getAsString());
        assertEquals(3000, json(Router.getUpperPort()).get("data").getAsInt());
        Router.setPubKey(mirror("{\"pubKey\":\"04cd\"}"));
        Router.setSignature(mirror("{\"signature\":\"ef\"}"));
        assertEquals("04cd", Global.config.getPubKey());
        assertEquals("ef", Global.config.getSignature());
        assertEquals("root", json(Router.getPrefix()).get("data").getAsString());
        assertEquals("root", json(Router.getRouterInfo()).getAsJsonObject("data").get("doId").getAsString());
        // With a prefix but no port, and the flag true, setRouterBaseInfo reports failure.
        assertEquals("failed", Global.config.setRouterBaseInfo(JsonParser.parseString("{\"prefix\":\"root\"}")
                .getAsJsonObject(), true).get("result").getAsString());

        // Other routers are kept per scheme: adding returns code 0, removing without a scheme
        // returns 1, removing by scheme returns 0 and empties the list.
        assertEquals(0, Router.addOtherRouter("{\"scheme\":\"other\",\"address\":\"127.0.0.1:9\"}").get("code").getAsInt());
        assertEquals(1, Router.listOtherRouters().get("count").getAsInt());
        assertEquals(1, Router.removeOtherRouter("{}").get("code").getAsInt());
        assertEquals(0, Router.removeOtherRouter("{\"scheme\":\"other\"}").get("code").getAsInt());
        assertEquals(0, Router.listOtherRouters().get("count").getAsInt());
    }

    @Test
    void serverStopsStartsAndMovesToAChangedPort() throws Exception {
        Router.stopServer();
        IrpRouterClientImpl client = new IrpRouterClientImpl("t", "127.0.0.1:" + port, null);
        // While the server is stopped, a request to its port ends in IrpClientException.
        assertThrows(IrpClientException.class, () -> client.resolve("root"));
        Router.startServer();
        assertEquals("root", asStranger.resolve("root").handleValues.get("doId").getAsString());
        int moved = HostProcess.freePort();
        // Changing the port through Router moves the running server at once, so a client on the
        // new port resolves root.
        Router.setRouterBaseInfo(mirror("{\"prefix\":\"root\",\"port\":" + moved + "}"));
        IrpRouterClientImpl atMoved = new IrpRouterClientImpl("t", "127.0.0.1:" + moved, null);
        assertEquals("root", atMoved.resolve("root").handleValues.get("doId").getAsString());
        atMoved.close();
        // reInit stops, re-verifies and starts again; as root it still succeeds, now on the moved
        // port.
        assertEquals("verify and start server success", json(Router.reInit()).get("result").getAsString());
        // The port must go back, because asRepo and asStranger were built for it.
        Router.setRouterBaseInfo(mirror("{\"prefix\":\"root\",\"port\":" + port + "}"));
        assertEquals("root", asStranger.resolve("root").handleValues.get("doId").getAsString());
    }

    /**
     * Sends a raw request with the given operation code, DOID and JSON values, and returns
     * whatever message the server answers.
     */
    static IrpMessage send(IrpRouterClientImpl client, int op, String doid, String values) throws Exception {
        IrpRequest request = new IrpRequest(op, doid);
        request.doidValues = IrpMessage.fromJson2Byte(JsonParser.parseString(values).getAsJsonObject());
        return client.sendMessageSync(request);
    }

    /**
     * A null identifier lets the router choose the DOID.
     */
    static String register(IrpRouterClientImpl client, String identifier, String values) throws Exception {
        StateInfoBase info = new StateInfoBase();
        info.identifier = identifier;
        info.handleValues = JsonParser.parseString(values).getAsJsonObject();
        return client.register(info);
    }

    @Test
    void createUpdateDeleteAndTheirPermissions() throws Exception {
        String owned = "{\"repoId\":\"root/repo\"}";
        // With both flags off, a DOID is root/ followed by 36 hex digits and dashes, even when a
        // repoId is given.
        assertTrue(register(asRepo, null, owned).matches("root/[0-9a-f-]{36}"));
        Global.config.setEnableBindRepo(true);
        // With bind-repo on, the signing repository's DOIDs go under root/repo/; the unsigned
        // stranger still gets a generated root/ DOID.
        String bound = register(asRepo, null, owned);
        assertTrue(bound.startsWith("root/repo/"));
        assertTrue(register(asStranger, null, owned).matches("root/[0-9a-f-]{36}"));
        Global.config.setEnableFlex(true);
        String custom = "root/custom" + System.nanoTime();
        // With flex on the signer picks the identifier; registering it again returns null, and one
        // outside root falls back to a generated DOID.
        assertEquals(custom, register(asRepo, custom, "{}"));
        assertNull(register(asRepo, custom, "{}"));
        assertTrue(register(asRepo, "elsewhere/x", "{}").matches("root/[0-9a-f-]{36}"));
        // The stranger's DO starts with v 0, which the last batch check expects to find unchanged.
        String strangers = register(asStranger, "root/strangers" + System.nanoTime(), "{\"v\":0}");
        // Both flags go off again so other tests get plain generated DOIDs.
        Global.config.setEnableFlex(false);
        Global.config.setEnableBindRepo(false);

        // an update without owner keeps the stored one, so the owner updates again
        assertEquals(1, send(asRepo, 13, custom, "{\"v\":1}").header.responseCode);
        assertEquals(1, send(asRepo, 13, custom, "{\"v\":2,\"repoId\":\"root/repo\"}").header.responseCode);
        // a DO under a stored repository whose DO record is gone (as after clearDoStorage), updated by
        // someone who is neither its repository nor its owner
        String repoRecord = Global.doStorage.get("root/repo");
        Global.doStorage.delete("root/repo");
        assertEquals("permission denied or no such repo",
                EncoderUtils.decodeString(((IrpResponse) send(asStranger, 13, bound, "{}")).responseMessage));
        Global.doStorage.put("root/repo", repoRecord);
        // A stranger updating the owner's DO gets the same refusal as for a missing repository.
        IrpResponse denied = (IrpResponse) send(asStranger, 13, custom, "{}");
        assertEquals("permission denied or no such repo", EncoderUtils.decodeString(denied.responseMessage));
        assertEquals("invalid doid", EncoderUtils.decodeString(((IrpResponse) send(asRepo, 13, "root/none", "{}")).responseMessage));
        // v is 2 from the second update; the refused updates changed nothing.
        assertEquals(2, asRepo.resolve(custom).handleValues.get("v").getAsInt());
        // Operation 14 removes the DO: the stranger is refused, the owner succeeds, a second try
        // says "no such do" and resolve returns null.
        assertEquals("permission denied", EncoderUtils.decodeString(((IrpResponse) send(asStranger, 14, custom, "{}")).responseMessage));
        assertEquals(1, send(asRepo, 14, custom, "{}").header.responseCode);
        assertEquals("no such do", EncoderUtils.decodeString(((IrpResponse) send(asRepo, 14, custom, "{}")).responseMessage));
        assertNull(asRepo.resolve(custom));

        IrpRequest batch = new IrpRequest(15, "root/batch");
        batch.doidValues = IrpMessage.fromJson2Byte(JsonParser.parseString(owned).getAsJsonObject());
        // Operation 15 creates createNumber DOIDs and returns them as a JSON array; with bind-repo
        // off they still begin with root/repo/ here.
        batch.createNumber = 3;
        IrpMessage created = asRepo.sendMessageSync(batch);
        JsonArray doids = JsonParser.parseString(new String(created.doidValues, StandardCharsets.UTF_8)).getAsJsonArray();
        assertEquals(3, doids.size());
        assertTrue(doids.get(0).getAsString().startsWith("root/repo/"));
        // 200 is refused with code 2, as is an unsigned batch of one, while the repository's batch
        // of one succeeds.
        batch.createNumber = 200;
        assertEquals(2, asRepo.sendMessageSync(batch).header.responseCode);
        batch.createNumber = 1;
        assertEquals(2, asStranger.sendMessageSync(batch).header.responseCode);
        assertEquals(1, asRepo.sendMessageSync(batch).header.responseCode);
        // a batch naming another signer's DO leaves that DO as it is
        IrpRequest over = new IrpRequest(15, strangers);
        over.doidValues = batch.doidValues;
        over.createNumber = 1;
        assertEquals(2, asRepo.sendMessageSync(over).header.responseCode);
        // v is still 0, so the refused batch did not overwrite the stranger's values.
        assertEquals(0, asRepo.resolve(strangers).handleValues.get("v").getAsInt());
    }

    static IrpResponse resolve(String doid) {
        // Calls the server's resolution directly, without any network round trip.
        return (IrpResponse) CommonServerHandler.resolve(doid, false);
    }

    static String delegate(String doid) {
        IrpResponse response = resolve(doid);
        // Code 3 marks a hand-off, and its message names the address to ask next.
        assertEquals(3, response.header.responseCode);
        return EncoderUtils.decodeString(response.responseMessage);
    }

    @Test
    void resolveAndHandOff() throws Exception {
        String doid = register(asRepo, null, "{\"repoId\":\"root/repo\",\"title\":\"t\"}");
        JsonObject values = asRepo.resolve(doid).handleValues;
        assertEquals(doid, values.get("doId").getAsString());
        // Resolved values carry the doId and an appendixes object keyed by the repository id.
        assertTrue(values.getAsJsonObject("appendixes").has("root/repo"));

        // The LRS root.x points at this router's own address, so resolving root.x itself still
        // succeeds over IRP.
        assertEquals("success", json(Router.createLRS(mirror("{\"doId\":\"root.x\",\"name\":\"x\",\"pubKey\":\"k\","
                + "\"address\":\"127.0.0.1:" + port + "\"}"))).get("result").getAsString());
        assertEquals("root", asStranger.resolve("root").handleValues.get("doId").getAsString());
        assertEquals("root.x", asStranger.resolve("root.x").handleValues.get("doId").getAsString());
        // A DOID under root.x is handed off to root.x's address.
        assertEquals("127.0.0.1:" + port, delegate("root.x/abc"));
        // An unknown prefix at a root router is answered with NotFound values instead of a
        // hand-off.
        assertEquals("NotFound", JsonParser.parseString(new String(resolve("zzz/abc").doidValues, StandardCharsets.UTF_8))
                .getAsJsonObject().get("name").getAsString());
        Router.addOtherRouter("{\"scheme\":\"other\",\"address\":\"127.0.0.1:7\"}");
        // A DOID with a foreign scheme goes to the router registered for that scheme, even after
        // the stored scheme is deleted from configStorage.
        assertEquals("127.0.0.1:7", delegate("other://q/abc"));
        Config.configStorage.delete("scheme");
        assertEquals("127.0.0.1:7", delegate("other://q/abc"));
        Global.config.setScheme("syrorio");
        Router.removeOtherRouter("{\"scheme\":\"other\"}");

        // With a dotted prefix the router is not root, so an unknown prefix is handed to
        // upperIP:upperPort.
        Global.config.setRouterBaseInfo(new RouterBaseInfo("root.sub", port), false);
        Global.config.setUpperIP("127.0.0.3");
        Global.config.setUpperPort("4000");
        assertEquals("127.0.0.3:4000", delegate("zzz/abc"));
        Global.config.setRouterBaseInfo(new RouterBaseInfo("root", port), false);

        // In a two-node cluster naiveHash picks a node per DOID; this router is n1, and the test
        // assumes that among the four candidates at least one maps to each node.
        Global.config.setCluster("n1", JsonParser.parseString("[{\"nodeID\":\"n1\",\"routerURI\":\"tcp://127.0.0.1:" + port + "\"},"
                + "{\"nodeID\":\"n2\",\"routerURI\":\"tcp://127.0.0.1:9\"}]").getAsJsonArray());
        String elsewhere = Arrays.stream(new String[]{"root/a", "root/b", "root/c", "root/d"})
                .filter(d -> CommonServerHandler.naiveHash(Global.config.getCluster(), d).nodeID.equals("n2")).findFirst().get();
        assertEquals("tcp://127.0.0.1:9", delegate(elsewhere));
        String here = Arrays.stream(new String[]{"root/a", "root/b", "root/c", "root/d"})
                .filter(d -> CommonServerHandler.naiveHash(Global.config.getCluster(), d).nodeID.equals("n1")).findFirst().get();
        // A DOID hashed to this node is resolved locally, where it does not exist.
        assertEquals("no such do", EncoderUtils.decodeString(resolve(here).responseMessage));
        // A one-node cluster leaves every DOID with this router for the remaining tests.
        Global.config.setCluster("n1", JsonParser.parseString("[{\"nodeID\":\"n1\",\"routerURI\":\"x\"}]").getAsJsonArray());
    }

    @Test
    void verifyChildAndQueryByOffset() throws Exception {
        // A router request naming the stored repository verifies it as a child: prefix root/repo
        // and port 1 from its address; the signature "00" gets code 2.
        IrpMessage verified = asStranger.sendMessageSync(new IrpForRouterRequest("repo", repoKeys.getPublicKey(), repoSignature));
        JsonObject values = JsonParser.parseString(new String(verified.doidValues, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("root/repo", values.get("prefix").getAsString());
        assertEquals(1, values.get("port").getAsInt());
        assertEquals(2, asStranger.sendMessageSync(new IrpForRouterRequest("repo", repoKeys.getPublicKey(), "00")).header.responseCode);

        register(asRepo, null, "{}");
        register(asRepo, null, "{}");
        // Operation 802 on doid_router pages records: total counts all, count is what was
        // returned, and either ordering gives two rows.
        JsonObject page = query("{\"offset\":0,\"count\":2}");
        assertTrue(page.get("total").getAsInt() >= 2);
        assertEquals(2, page.get("count").getAsInt());
        assertEquals(2, query("{\"offset\":0,\"count\":2,\"queryByCreateTime\":true}").getAsJsonArray("data").size());
        // count is required, must be below 128, and offset must not be negative.
        assertEquals("missing argument -- count", error("{\"offset\":0}"));
        assertEquals("count <128", error("{\"offset\":0,\"count\":200}"));
        assertEquals("offset >=0", error("{\"offset\":-1,\"count\":2}"));

        // AuditProxy appears in the router info only after a repository root/AuditProxy exists,
        // and then holds its record text.
        assertFalse(query("{\"routerInfo\":true}").has("AuditProxy"));
        Router.createRepo(mirror("{\"doId\":\"root/AuditProxy\",\"name\":\"audit\",\"pubKey\":\"k\",\"address\":\"tcp://127.0.0.1:5\"}"));
        JsonObject info = query("{\"routerInfo\":true}");
        assertEquals("root", info.getAsJsonObject("routerInfo").get("doId").getAsString());
        assertTrue(info.get("AuditProxy").getAsString().contains("tcp://127.0.0.1:5"));
    }

    static JsonObject query(String values) throws Exception {
        // Asserts success so that callers can read the values straight away.
        IrpMessage answer = send(asStranger, 802, "doid_router", values);
        assertEquals(1, answer.header.responseCode);
        return JsonParser.parseString(new String(answer.doidValues, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String error(String values) throws Exception {
        // Returns the refusal text from the answer's responseMessage.
        return EncoderUtils.decodeString(((IrpResponse) send(asStranger, 802, "doid_router", values)).responseMessage);
    }

    @Test
    void clientsStatusRowsAndCongestion() throws Exception {
        String doid = register(asRepo, null, "{\"title\":\"x\"}");
        // resolveDoId asks the given address and returns the values as text; resolveTest gives
        // "{}" for an unknown DOID.
        assertTrue(json(Router.resolveDoId(mirror("{\"doId\":\"" + doid + "\",\"address\":\"127.0.0.1\",\"port\":" + port + "}")))
                .get("data").getAsString().contains("\"title\":\"x\""));
        assertTrue(Router.resolveTest(doid).contains("\"title\":\"x\""));
        assertEquals("{}", Router.resolveTest("root/none"));
        assertEquals("failed", json(Router.resolveDoId(mirror("{\"doId\":\"root/none\",\"address\":\"127.0.0.1\",\"port\":" + port + "}")))
                .get("result").getAsString());
        // root.up points at this router's own port, so the status checker can reach it.
        Router.createLRS(mirror("{\"doId\":\"root.up\",\"name\":\"up\",\"pubKey\":\"k\",\"address\":\"127.0.0.1:" + port + "\"}"));

        // The status checker runs in the background, so poll every 200 ms for up to 90 s until
        // both records carry a status.
        long deadline = System.currentTimeMillis() + 90000;
        while ((!Global.repoStorage.get("root/repo").contains("status") || !Global.lRSStorage.get("root.up").contains("status"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // The repository at port 1 is reported offline and the LRS at this router's port online.
        assertEquals("offline", JsonParser.parseString(Global.repoStorage.get("root/repo")).getAsJsonObject().get("status").getAsString());
        assertEquals("online", JsonParser.parseString(Global.lRSStorage.get("root.up")).getAsJsonObject().get("status").getAsString());

        ContractProcess.contractDir = "RouterRulesTest";
        // The nanoTime suffix gives each run an empty store.
        RowStore rows = new RowStore("rows", "r" + System.nanoTime());
        rows.put("a");
        // The empty row is not counted, so four puts give size 3 and offsets skip it: offset 1
        // with count 5 yields bb and ccc, and offset 7 yields nothing.
        rows.put("");
        rows.put("bb");
        rows.put("ccc");
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("bb", "ccc"), rows.getByOffsetAndCount(1, 5));
        assertEquals(Arrays.asList("a"), rows.getByOffsetAndCount(0, 1));
        assertTrue(rows.getByOffsetAndCount(7, 1).isEmpty());

        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // At exactly MaxRequestCount the connection is kept; one above it, connectionControl
        // returns true and closes the channel.
        CongestionControl.currentRequest.set(CongestionControl.MaxRequestCount);
        assertFalse(CongestionControl.connectionControl(channel.pipeline().firstContext()));
        assertTrue(channel.isOpen());
        CongestionControl.currentRequest.set(CongestionControl.MaxRequestCount + 1);
        assertTrue(CongestionControl.connectionControl(channel.pipeline().firstContext()));
        assertFalse(channel.isOpen());
        // The counter goes back to 0 so that later requests are not refused.
        CongestionControl.currentRequest.set(0);
    }
}
