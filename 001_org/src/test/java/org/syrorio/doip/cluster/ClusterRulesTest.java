/*
 * Builds one DDO with three members from a hand-made description whose access rules carry script
 * functions. It then drives the DDO's route, join and join-count rules through RouteJoinUtil and
 * DDOClusterDoipMessageCallback, comparing each outcome with the same computation done directly in
 * Java. Further tests check DOResolutionUtil's validation of DDO and BDO descriptions, check that
 * a delegation answer naming no port is passed straight back, and check that the cluster client
 * keeps a flow-control permit until the caller's callback has run. No test starts a server.
 */
package org.syrorio.doip.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.callback.BDODelegateDoipMessageCallback;
import org.syrorio.doip.cluster.callback.DDOClusterDoipMessageCallback;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.engine.DigestUtil;
import org.syrorio.doip.cluster.entity.BDWType;
import org.syrorio.doip.cluster.entity.DDOEntity;
import org.syrorio.doip.cluster.util.DOResolutionUtil;
import org.syrorio.doip.cluster.util.RouteJoinUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;
import org.syrorio.sc.util.JsonUtil;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

import wrp.jdk.nashorn.internal.objects.Global;
import wrp.jdk.nashorn.internal.runtime.Context;

/** The route, join and join-count rules of a DDO, DOResolutionUtil's checks and the cluster client's flow control. */
class ClusterRulesTest {
    /**
     * Member DOIDs in bdoList order; every expected route result is looked up in this array by
     * index.
     */
    static final String[] MEMBERS = {"r.a/1", "r.b/2", "r.c/3"};
    static EndpointConfig config;
    static DDOEntity ddo;

    @BeforeAll
    static void ddo() {
        // A new key pair is made on each run, so the byRequester expectation is recomputed from
        // this key rather than fixed.
        SM2KeyPair keys = SM2Util.generateSM2KeyPair();
        config = new EndpointConfig();
        config.routerURI = "tcp://127.0.0.1:9";
        config.publicKey = keys.getPublicKey();
        config.privateKey = keys.getPrivateKey();
        JsonObject functions = new JsonObject();
        // Computes the straw index in the script with weights 1, 2 and 3, passes it through a JSON
        // object and back, and answers with that single member.
        functions.addProperty("straw", "function straw(msg, cb) {"
                + " var weights = Java.to([1, 2, 3], 'double[]');"
                + " var i = DigestUtil.locateByStraw(msg.header.parameters.id, IdentifierUtil.getMembersSize(), weights);"
                + " var seen = JsonUtil.createJsonObject(); seen.addProperty('i', i);"
                + " cb.onResult(Java.to([IdentifierUtil.getMember(seen.get('i').getAsInt())], 'java.lang.String[]')); }");
        // The uniform and tree functions mirror the Java calls in routeRulesPickMembers. Tree
        // spreads over four slots and takes the result modulo 3, so slot 3 maps back to the first
        // member.
        functions.addProperty("uniform", "function uniform(msg, cb) { cb.onResult(Java.to([IdentifierUtil.getMember("
                + "DigestUtil.locateByUniform(msg.header.parameters.id, 3, Java.to([1, 1, 2], 'double[]')))], 'java.lang.String[]')); }");
        functions.addProperty("tree", "function tree(msg, cb) { cb.onResult(Java.to([IdentifierUtil.getMember("
                + "DigestUtil.locateByTree(msg.header.parameters.id, 4, Java.to([1, 1, 2, 2], 'double[]')) % 3)], 'java.lang.String[]')); }");
        // Concatenates the success bodies in sorted key order, so the result does not depend on
        // arrival order, and uses any one success as the request to answer with Success.
        functions.addProperty("concat", "function concat(successes, problems, cb) {"
                + " var text = ''; successes.keySet().stream().sorted().forEach(function (k) {"
                + " text += successes.get(k).body.getDataAsJsonString(); });"
                + " var any = successes.values().iterator().next();"
                + " cb.onResult(DoipMessageUtil.builder().createResponse(DoipMessageUtil.getResponseCode('Success'), any)"
                + ".setBody(new java.lang.String(text).getBytes()).create()); }");
        // Join-count function returning 1 or 0 depending on DoaClient.client; joinCountRules
        // expects 1.
        functions.addProperty("one", "function one(params, requester) { return DoaClient.client == null ? 0 : 1; }");
        JsonObject rules = new JsonObject();
        rules.add("functions", functions);
        rules.add("routeInfo", new JsonObject());
        JsonObject ddoInfo = new JsonObject();
        ddoInfo.addProperty("bcoId", "r.a/bco");
        ddoInfo.add("bdoList", JsonParser.parseString("[\"r.a/1\",\"r.b/2\",\"r.c/3\"]"));
        JsonObject appendixes = new JsonObject();
        JsonObject bco = new JsonObject();
        bco.add("accessRules", rules);
        // The access rules sit in appendixes under the bcoId, the same shape that resolutionChecks
        // validates.
        appendixes.add("r.a/bco", bco);
        ddoInfo.add("appendixes", appendixes);
        ddo = new DDOEntity(ddoInfo, new DoaClusterClient(config));
    }

    /**
     * A Retrieve request whose id is the routing key for the hash and script rules below.
     */
    static DoipMessage request(String id) {
        return new DoipMessageFactory.DoipMessageBuilder().createRequest(id, "0.DOIP/Op.Retrieve").create();
    }

    static String[] route(RouteInfo info, DoipMessage message) {
        List<String[]> result = new ArrayList<>();
        // The assertion that follows requires route to have delivered exactly one result before it
        // returns.
        RouteJoinUtil.route(message, config, info, ddo.getEngineUtil(), result::add);
        assertEquals(1, result.size());
        return result.get(0);
    }

    static RouteInfo rule(RouteInfo.RouteType type, String funcName, String param) {
        RouteInfo info = new RouteInfo();
        info.useDefault = type;
        info.funcName = funcName;
        info.param = param;
        return info;
    }

    /**
     * Java's % keeps the sign of a negative hash, so the length is added and % applied again to
     * land in 0..2. Example: -7 % 3 is -1, and (-1 + 3) % 3 is 2.
     */
    static int index(int hash) {
        return ((hash % MEMBERS.length) + MEMBERS.length) % MEMBERS.length;
    }

    @Test
    void routeRulesPickMembers() {
        DoipMessage message = request("r.x/42");
        // byRequester reads the public key as a hex number and takes it modulo the three members.
        int byKey = new BigInteger(config.publicKey, 16).mod(BigInteger.valueOf(3)).intValue();
        assertArrayEquals(new String[]{MEMBERS[byKey]}, route(rule(RouteInfo.RouteType.byRequester, null, null), message));
        // byArgHash hashes the JSON of the whole message. byJsonPropHash hashes the JSON text of
        // the named property, quotes included, so the id is hashed as "\"r.x/42\"".
        assertArrayEquals(new String[]{MEMBERS[index(JsonUtil.toJson(message).hashCode())]},
                route(rule(RouteInfo.RouteType.byArgHash, null, null), message));
        assertArrayEquals(new String[]{MEMBERS[index("\"r.x/42\"".hashCode())]},
                route(rule(RouteInfo.RouteType.byJsonPropHash, null, "header.parameters.id"), message));
        // A property path that matches nothing delivers a null result instead of a member list.
        assertNull(route(rule(RouteInfo.RouteType.byJsonPropHash, null, "header.nothing"), message));
        // broadcast delivers every member, in bdoList order.
        assertArrayEquals(MEMBERS, route(rule(RouteInfo.RouteType.broadcast, null, null), message));
        int straw = new DigestUtil().locateByStraw("r.x/42", 3, new double[]{1, 2, 3});
        // A named rule runs the script function, and the expected value repeats the same
        // computation in Java.
        assertArrayEquals(new String[]{MEMBERS[straw]}, route(rule(null, "straw", null), message));
        double[] weights = {1, 1, 2};
        assertArrayEquals(new String[]{MEMBERS[new DigestUtil().locateByUniform("r.x/42", 3, weights)]},
                route(rule(null, "uniform", null), message));
        assertArrayEquals(new String[]{MEMBERS[new DigestUtil().locateByTree("r.x/42", 4, new double[]{1, 1, 2, 2}) % 3]},
                route(rule(null, "tree", null), message));
        // With no rule at all, one member is picked at random, so only the size and membership of
        // the result are checked.
        String[] random = route(null, message);
        assertEquals(1, random.length);
        assertTrue(Arrays.asList(MEMBERS).contains(random[0]));
    }

    @Test
    void treeAndStrawReachEveryMember() {
        // Across 200 distinct addresses, every slot must be hit: by tree with 3 and with 5
        // members, and by straw with uneven weights.
        DigestUtil digest = new DigestUtil();
        // tree: member counts that are no power of two
        for (int n : new int[]{3, 5}) {
            double[] weights = new double[n];
            Arrays.fill(weights, 1);
            boolean[] seen = new boolean[n];
            for (int i = 0; i < 200; i++) {
                seen[digest.locateByTree("addr-" + i, n, weights)] = true;
            }
            for (boolean s : seen) assertTrue(s);
        }
        // straw: differing weights
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 200; i++) {
            seen[digest.locateByStraw("addr-" + i, 3, new double[]{1, 2, 3})] = true;
        }
        for (boolean s : seen) assertTrue(s);
    }

    /**
     * A Success reply to the shared request. nodeID is set as an attribute only when given, which
     * lets a test build a reply that the join must treat as a problem.
     */
    static DoipMessage reply(String nodeID, String body) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder()
                .createResponse(DoipResponseCode.Success, request("r.x/42"));
        if (nodeID != null) builder.addAttributes("nodeID", nodeID);
        return builder.setBody(body.getBytes(StandardCharsets.UTF_8)).create();
    }

    /**
     * Feeds the replies to a join callback told to expect replies.length answers, then requires
     * exactly one joined message to have been emitted after the last one.
     */
    static DoipMessage join(JoinInfo info, DoipMessage... replies) {
        List<DoipMessage> joined = new ArrayList<>();
        DDOClusterDoipMessageCallback cb = new DDOClusterDoipMessageCallback(null, MEMBERS, request("r.x/42"),
                joined::add, replies.length, ddo.getEngineUtil(), info, new JsonObject());
        for (DoipMessage reply : replies) cb.onResult(reply);
        assertEquals(1, joined.size());
        return joined.get(0);
    }

    static JoinInfo joinRule(JoinInfo.JoinType type, String func) {
        JoinInfo info = new JoinInfo();
        info.useDefault = type;
        info.joinFuncName = func;
        return info;
    }

    @Test
    void joinRulesMergeAnswers() {
        // add and multiply read the bodies as numbers: 2 + 3.5 gives 5.5, and 2 × 3.5 gives 7.0.
        assertEquals("5.5", join(joinRule(JoinInfo.JoinType.add, null), reply("n1", "2"), reply("n2", "3.5"))
                .body.getDataAsJsonString());
        assertEquals("7.0", join(joinRule(JoinInfo.JoinType.multiply, null), reply("n1", "2"), reply("n2", "3.5"))
                .body.getDataAsJsonString());
        // A body that is not a number makes the joined answer Declined.
        assertEquals(DoipResponseCode.Declined,
                join(joinRule(JoinInfo.JoinType.add, null), reply("n1", "x"), reply("n2", "1")).header.parameters.response);
        // concat sorts by nodeID, so "b" from n2 and "a" from n1 join as "ab" even though n2
        // answered first.
        assertEquals("ab", join(joinRule(null, "concat"), reply("n2", "b"), reply("n1", "a")).body.getDataAsJsonString());

        // without a rule, or with an answer lacking nodeID: the answers are packaged
        DoipMessage packaged = join(joinRule(JoinInfo.JoinType.add, null), reply("n1", "2"), reply(null, "lost"));
        // The package answers UnKnownError even though an add rule was given. Successes are kept
        // by nodeID under successResponses, and the reply lacking a nodeID goes into the
        // problemResponses list.
        assertEquals(DoipResponseCode.UnKnownError, packaged.header.parameters.response);
        assertTrue(packaged.header.parameters.attributes.getAsJsonObject("successResponses").has("n1"));
        assertEquals(1, packaged.header.parameters.attributes.getAsJsonArray("problemResponses").size());
        // With no rule and two good answers, the package is Success and holds both answers under
        // successResponses.
        DoipMessage both = join(null, reply("n1", "2"), reply("n2", "3"));
        assertEquals(DoipResponseCode.Success, both.header.parameters.response);
        assertEquals(2, both.header.parameters.attributes.getAsJsonObject("successResponses").size());
        // a repeated nodeID counts but is dropped, leaving one answer that is passed on as it is
        assertEquals("2", join(null, reply("n1", "2"), reply("n1", "3")).body.getDataAsJsonString());
    }

    @Test
    void joinCountRules() throws Exception {
        // The order exercised here: with no info or no count, the member count 3 is used; a fixed
        // joinCount overrides it; a join-count function overrides both.
        JoinInfo info = new JoinInfo();
        assertEquals(3, RouteJoinUtil.getJoinCount(config, ddo.getEngineUtil(), null, 3, new JsonObject()));
        assertEquals(3, RouteJoinUtil.getJoinCount(config, ddo.getEngineUtil(), info, 3, new JsonObject()));
        info.joinCount = 2;
        // This overload takes the public key string instead of the config and gives the same fixed
        // count.
        assertEquals(2, RouteJoinUtil.getJoinCount(config.publicKey, ddo.getEngineUtil(), info, 3, new JsonObject()));
        info.joinCountFuncName = "one";
        assertEquals(1, RouteJoinUtil.getJoinCount(config, ddo.getEngineUtil(), info, 3, new JsonObject()));
        // A function the engine does not have makes the count fall back to the member count.
        info.joinCountFuncName = "missing";
        // The script engine's current global is recorded, so the check below can tell whether the
        // failed call left a different global on this thread.
        Global before = Context.getGlobal();
        assertEquals(3, RouteJoinUtil.getJoinCount(config, ddo.getEngineUtil(), info, 3, new JsonObject()));
        // the failed call leaves this thread on its own global
        assertSame(before, Context.getGlobal());
        // The engine still works after the failure: calling the function directly gives 1.
        assertEquals(1, ddo.getEngineUtil().invokeFunctionWithObject("one", Integer.class, new JsonObject(), "requester"));
    }

    @Test
    void delegationThatNamesNoPortIsPassedOn() {
        List<DoipMessage> replies = new ArrayList<>();
        // A DelegateRequired reply that names a host but no port.
        DoipMessage delegate = new DoipMessageFactory.DoipMessageBuilder()
                .createResponse(DoipResponseCode.DelegateRequired, request("r.x/42")).addAttributes("host", "127.0.0.1").create();
        // The callback must hand this very reply to the caller instead of following the
        // delegation.
        new BDODelegateDoipMessageCallback(null, replies::add, request("r.x/42")).onResult(delegate);
        assertEquals(Arrays.asList(delegate), replies);
    }

    @Test
    void resolutionChecks() throws IrpClientException {
        // The smallest valid DDO description: a type, a member list, and accessRules under the
        // appendix named by bcoId.
        JsonObject ddoInfo = JsonParser.parseString("{\"bdwType\":\"DDO\",\"bdoList\":[\"a\"],\"bcoId\":\"b\","
                + "\"appendixes\":{\"b\":{\"accessRules\":{}}}}").getAsJsonObject();
        assertEquals(BDWType.DDO, DOResolutionUtil.getDOType(ddoInfo));
        DOResolutionUtil.verifyDDOInfo(ddoInfo);
        // Replacing that appendix with one lacking accessRules makes validation fail, and removing
        // bdoList also makes it fail.
        ddoInfo.getAsJsonObject("appendixes").add("b", new JsonObject());
        assertThrows(IrpClientException.class, () -> DOResolutionUtil.verifyDDOInfo(ddoInfo));
        ddoInfo.remove("bdoList");
        assertThrows(IrpClientException.class, () -> DOResolutionUtil.verifyDDOInfo(ddoInfo));

        // A BDO description whose address and version sit under the appendix of its repoId. The
        // assertion after verifyBDOInfo shows that validation makes the address readable at the
        // top level.
        JsonObject bdo = JsonParser.parseString("{\"repoId\":\"p/repo\",\"appendixes\":{\"p/repo\":"
                + "{\"address\":\"tcp://127.0.0.1:1\",\"version\":\"2.1\"}}}").getAsJsonObject();
        DOResolutionUtil.verifyBDOInfo(bdo);
        assertEquals("tcp://127.0.0.1:1", bdo.get("address").getAsString());
        assertThrows(IrpClientException.class, () -> DOResolutionUtil.verifyBDOInfo(new JsonObject()));
        // A description without join rules yields an empty map rather than null.
        assertTrue(DOResolutionUtil.getDDOJoinInfo(new JsonObject()).isEmpty());
        // Route rules are read per operation from routeInfo, with useDefault parsed as a
        // RouteType.
        assertEquals(RouteInfo.RouteType.byArgHash, DOResolutionUtil.getDDORouteInfo(JsonParser.parseString(
                "{\"routeInfo\":{\"op\":{\"useDefault\":\"byArgHash\"}}}").getAsJsonObject()).get("op").useDefault);
    }

    @Test
    void flowControlledRequestsHoldASlotUntilAnswered() throws Exception {
        EndpointConfig limited = new EndpointConfig();
        limited.routerURI = config.routerURI;
        // Allows one request in flight, configured through extraConfig.
        limited.extraConfig = JsonParser.parseString("{\"rateThresholdFlowControl\":1}").getAsJsonObject();
        DoaClusterClient client = new DoaClusterClient(limited);
        // nothing listens there: the DOIP client answers each request with an error
        client.bdoInfo2BDOEntity("r.flow/1", JsonParser.parseString(
                "{\"address\":\"tcp://127.0.0.1:3\",\"version\":\"2.1\"}").getAsJsonObject());
        // This request takes the only permit, which must be released after its error answer has
        // been handled.
        client.sendMessageSync(request("r.flow/1"), 60000);
        // the slot is given back right after the caller's callback returns
        boolean released = false;
        // Polls for up to 600 × 50 ms, which is 30 seconds. A successful poll takes the permit
        // again, which is why the next call must return false.
        for (int i = 0; i < 600 && !released; i++) {
            released = client.getFlowControl().enableRequestPass();
            if (!released) Thread.sleep(50);
        }
        assertTrue(released);
        assertFalse(client.getFlowControl().enableRequestPass());
        // an answer to a request sent without flow control gives no slot back
        client.sendMessageSync(request("r.flow/1"), 60000, false);
        assertFalse(client.getFlowControl().enableRequestPass());
    }
}
