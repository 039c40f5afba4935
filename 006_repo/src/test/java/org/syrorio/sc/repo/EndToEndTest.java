/*
 * Starts the router, an in-process endpoint registered as root/AuditProxy, two repositories
 * (root/repo with OnlyHash auditing, root/repo2 without) and the search engine, all in their own
 * processes except the endpoint. It then creates one ByteArray object in each repository, holding
 * "2" and "3", before flex registration is enabled. The tests reach these objects through the
 * cluster client, ClusterDoaClient, AuditDoaClient and DoClient, and register extra records under
 * ids of their choosing. Router, repositories, engine and client keys are shared by all tests.
 */
package org.syrorio.sc.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syrorio.datanet.DoClient;
import org.syrorio.datanet.HostProcess;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.ClusterDoaClient;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.doip.endpoint.server.DoipServerImpl;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

/**
 * Clients of the first parts reach objects through the router, two repositories (the first audited
 * OnlyHash) and the search engine, all started as users start them.
 */
class EndToEndTest {
    @TempDir
    static Path tmp;
    static HostProcess router;
    static HostProcess repoA;
    static HostProcess repoB;
    static HostProcess engine;
    static int routerPort;
    static int portA;
    /**
     * Receives the audit records that the audited repository sends as update requests.
     */
    static DoipServerImpl audit;
    /**
     * Created by the delegation test; stop only stops it or the silent socket when they were set.
     */
    static DoipServerImpl gateway;
    static ServerSocket silent;
    /**
     * Filled by the audit endpoint's handleUpdate and read by the delegation test.
     */
    static final BlockingQueue<DoipMessage> auditRecords = new LinkedBlockingQueue<>();
    /**
     * Holds the router address, a repository name and a fresh SM2 key pair; every client in these
     * tests is built from it.
     */
    static EndpointConfig config;
    /**
     * The DOIDs returned by the two creates, holding "2" in root/repo and "3" in root/repo2.
     */
    static String inA;
    static String inB;

    static int port() throws Exception {
        return HostProcess.freePort();
    }

    @BeforeAll
    static void start() throws Exception {
        routerPort = port();
        router = HostProcess.startRootRouter(Paths.get("../004_datanet/datanet-router-backend"), tmp.resolve("router"), routerPort);
        int auditPort = port();
        audit = new DoipServerImpl(auditPort);
        // Keeps each update request, then answers it through handlePublish, which also puts the
        // request on RepositoryTest's events queue and replies Success.
        audit.setRepositoryHandler(new RepositoryTest.Subscriber() {
            @Override
            public DoipMessage handleUpdate(DoipMessage request) {
                auditRecords.add(request);
                return handlePublish(request);
            }
        });
        audit.start();
        router.call("createRepo {\"doId\":\"root/AuditProxy\",\"name\":\"audit\",\"pubKey\":\"k\",\"address\":\"tcp://127.0.0.1:"
                + auditPort + "\",\"version\":\"2.1\"}");
        portA = port();
        // Same launcher as RepositoryTest, with the repository name and audit type rewritten in
        // each copied conf.
        repoA = RepositoryTest.startRepository(router, routerPort, tmp.resolve("a"), "repo", portA, "OnlyHash");
        repoB = RepositoryTest.startRepository(router, routerPort, tmp.resolve("b"), "repo2", port(), "None");
        int enginePort = port();
        // The engine's public key comes from its own conf, as in SearchEngineTest.
        String enginePub = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
                Paths.get("../005_searchengine/input/searchengine.json")))).getAsJsonObject().get("publicKey").getAsString();
        router.call("createRepo {\"doId\":\"root/searchengine\",\"name\":\"searchengine\",\"pubKey\":\"" + enginePub
                + "\",\"address\":\"tcp://127.0.0.1:" + enginePort + "\",\"version\":\"2.1\"}");
        Path input = tmp.resolve("engine/input");
        HostProcess.copy(Paths.get("../005_searchengine/input/searchengine.js"), input.resolve("searchengine.js"));
        HostProcess.copy(Paths.get("../005_searchengine/input/searchengine.json"), input.resolve("searchengine.json"),
                ":2641", ":" + routerPort);
        engine = new HostProcess(tmp.resolve("engine").toFile(), "org.syrorio.sc.debugger.DebugMain", "input/searchengine.json");

        // New keys on each run; the audit check compares the client public key recorded by the
        // repository with this one.
        SM2KeyPair keys = SM2Util.generateSM2KeyPair();
        config = new EndpointConfig();
        config.routerURI = "tcp://127.0.0.1:" + routerPort;
        config.repoName = "client";
        config.publicKey = keys.getPublicKey();
        config.privateKey = keys.getPrivateKey();
        inA = create("root/repo", "2");
        inB = create("root/repo2", "3");
        // Flex comes after the two creates, and the register helper relies on it to get back the
        // DOID it asked for.
        router.call("setEnableFlex {\"enableFlex\":true}");
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the processes in the reverse of their start order.
        for (HostProcess p : new HostProcess[]{engine, repoB, repoA, router}) p.close();
        audit.stop();
        if (gateway != null) gateway.stop();
        if (silent != null) silent.close();
    }

    /** Creates a ByteArray DO in a repository, through the cluster client (the README's example). */
    static String create(String repoId, String content) {
        // sendMessageSync waits up to 60 seconds; the body of a successful create is the new DOID.
        DoaClusterClient client = new DoaClusterClient(config);
        DoipMessage create = new DoipMessageFactory.DoipMessageBuilder()
                .createRequest(repoId, BasicOperations.Create.getName())
                .addAttributes("type", "ByteArray").addAttributes("owner", "me").addAttributes("description", "a number")
                .setBody(content.getBytes(StandardCharsets.UTF_8)).create();
        DoipMessage created = client.sendMessageSync(create, 60000);
        assertEquals(DoipResponseCode.Success, created.header.parameters.response);
        return created.body.getDataAsJsonString();
    }

    static DoipMessage request(String id, BasicOperations op) {
        return new DoipMessageFactory.DoipMessageBuilder().createRequest(id, op.getName()).create();
    }

    /**
     * Lets a test pass a lambda that may throw while handing its reply callback to a client.
     */
    interface Call {
        void send(DoipMessageCallback cb) throws Exception;
    }

    /**
     * Returns the first reply and fails the test when none comes within 60 seconds.
     */
    static DoipMessage await(Call call) throws Exception {
        BlockingQueue<DoipMessage> replies = new LinkedBlockingQueue<>();
        call.send(replies::add);
        DoipMessage reply = replies.poll(60, TimeUnit.SECONDS);
        assertNotNull(reply);
        return reply;
    }

    /** Registers a record under a chosen DOID (the router allows it with enableFlex). */
    static String register(String doid, String values) throws Exception {
        StateInfoBase info = new StateInfoBase();
        info.identifier = doid;
        info.handleValues = JsonParser.parseString(values).getAsJsonObject();
        // Talks to the router's IRP port directly; the assertion below fails if the router hands
        // back any other identifier.
        IrpRouterClientImpl client = new IrpRouterClientImpl("test", "127.0.0.1:" + routerPort, null);
        String registered = client.register(info);
        client.close();
        assertEquals(doid, registered);
        return doid;
    }

    static String suffix(String doid) {
        // Keeps the last path segment: "root/repo/abc" becomes "abc".
        return doid.substring(doid.lastIndexOf('/') + 1);
    }

    @Test
    void clusterClientReachesBdosAndFollowsDelegation() throws Exception {
        DoaClusterClient client = new DoaClusterClient(config);
        // Before delegation is set up, a direct retrieve of inA through the cluster client returns
        // its "2".
        assertEquals("2", client.sendMessageSync(request(inA, BasicOperations.Retrieve), 60000).body.getDataAsJsonString());

        int gatewayPort = port();
        // The gateway answers every retrieve with DelegateRequired naming root/repo's host and
        // port, so the client has to follow it to get "2".
        gateway = new DoipServerImpl(gatewayPort);
        gateway.setRepositoryHandler(new RepositoryTest.Subscriber() {
            @Override
            public DoipMessage handleRetrieve(DoipMessage request) {
                return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.DelegateRequired, request)
                        .addAttributes("host", "127.0.0.1").addAttributes("port", String.valueOf(portA)).create();
            }
        });
        gateway.start();
        // The gateway record reuses inA's last segment under root/gateway.
        String delegated = register("root/gateway/" + suffix(inA), "{\"address\":\"tcp://127.0.0.1:"
                + gatewayPort + "\",\"version\":\"2.1\"}");
        assertEquals("2", client.sendMessageSync(request(delegated, BasicOperations.Retrieve), 60000).body.getDataAsJsonString());

        // An id the router cannot resolve comes back as an UnKnownError response, not as an
        // exception.
        assertEquals(DoipResponseCode.UnKnownError,
                client.sendMessageSync(request("root/nothing/here", BasicOperations.Retrieve), 60000).header.parameters.response);
        // A listening loopback socket with a backlog of 1 that nothing reads from or answers, so
        // the retrieve below reaches its 1000 ms limit.
        silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String quiet = register("root/silent/x", "{\"address\":\"tcp://127.0.0.1:" + silent.getLocalPort() + "\",\"version\":\"2.1\"}");
        DoipMessage timeout = client.sendMessageSync(request(quiet, BasicOperations.Retrieve), 1000);
        // A timed-out request is reported as MoreThanOneErrors with the body "timeout".
        assertEquals(DoipResponseCode.MoreThanOneErrors, timeout.header.parameters.response);
        assertEquals("timeout", timeout.body.getDataAsJsonString());

        // the audited repository sent the hash record of that retrieve to the AuditProxy's endpoint
        boolean audited = false;
        // Polls up to 60 seconds per record until one matches or the queue stays empty; every
        // record must be addressed to root/AuditProxy whether it matches or not.
        for (DoipMessage record = auditRecords.poll(60, TimeUnit.SECONDS); record != null && !audited;
             record = auditRecords.poll(60, TimeUnit.SECONDS)) {
            assertEquals("root/AuditProxy", record.header.parameters.id);
            JsonObject log = JsonParser.parseString(record.body.getDataAsJsonString()).getAsJsonObject();
            // The match needs inA's id, the Retrieve operation, root/repo as the server and this
            // client's public key.
            audited = log.getAsJsonObject("doid").get("doid").getAsString().equals(inA)
                    && log.get("op").getAsString().equals(BasicOperations.Retrieve.getName())
                    && log.get("serverDoId").getAsString().equals("root/repo")
                    && log.get("clientPubkey").getAsString().equals(config.publicKey);
        }
        assertTrue(audited);
    }

    /**
     * Registers a BCO whose access rules give the Retrieve routing, joining and script functions,
     * then a DDO that points to it and lists inA and inB; returns the DDO's id.
     */
    static String ddo(String name, String routeInfo, String joinInfo, String functions) throws Exception {
        register("root/bco/" + name, "{\"accessRules\":{\"routeInfo\":{\"" + BasicOperations.Retrieve.getName() + "\":"
                + routeInfo + "},\"joinInfo\":{\"" + BasicOperations.Retrieve.getName() + "\":" + joinInfo
                + "},\"functions\":" + functions + "}}");
        return register("root/ddo/" + name, "{\"bdwType\":\"DDO\",\"bcoId\":\"root/bco/" + name
                + "\",\"bdoList\":[\"" + inA + "\",\"" + inB + "\"]}");
    }

    @Test
    void clusterClientRoutesAndJoinsADdoByItsRules() throws Exception {
        DoaClusterClient client = new DoaClusterClient(config);
        String byDefault = ddo("sum", "{\"useDefault\":\"broadcast\"}", "{\"useDefault\":\"add\"}", "{}");
        // Broadcast sends the retrieve to both members and add sums their bodies as numbers: 2 + 3
        // gives "5.0".
        assertEquals("5.0", client.sendMessageSync(request(byDefault, BasicOperations.Retrieve), 60000).body.getDataAsJsonString());

        // The route script sends to every member; the join script takes the replies keyed by
        // repository id and answers with root/repo's body, a plus sign and root/repo2's body.
        String byScript = ddo("script", "{\"funcName\":\"all\"}", "{\"joinFuncName\":\"concat\"}", "{"
                + "\"all\":\"function all(msg, cb) { cb.onResult(IdentifierUtil.getMembers()); }\","
                + "\"concat\":\"function concat(ok, problems, cb) { var a = ok.get('root/repo'); var b = ok.get('root/repo2');"
                + " cb.onResult(DoipMessageUtil.builder().createResponse(DoipMessageUtil.getResponseCode('Success'), a)"
                + ".setBody(new java.lang.String(a.body.getDataAsJsonString() + '+' + b.body.getDataAsJsonString()).getBytes()).create()); }\"}");
        assertEquals("2+3", client.sendMessageSync(request(byScript, BasicOperations.Retrieve), 60000).body.getDataAsJsonString());
    }

    @Test
    void otherClientsReachTheSameObject() throws Exception {
        // The record points straight at root/repo's address and names root/repo as its doId, under
        // inA's last segment.
        String direct = register("root/direct/" + suffix(inA), "{\"address\":\"tcp://127.0.0.1:" + portA
                + "\",\"version\":\"2.1\",\"doId\":\"root/repo\"}");
        ClusterDoaClient cluster = new ClusterDoaClient("root/client", config);
        assertEquals("2", await(cb -> cluster.retrieve(direct, null, false, cb)).body.getDataAsJsonString());
        // The signer's key pair is read from config's JSON form, which carries its publicKey and
        // privateKey fields.
        AuditDoaClient audited = new AuditDoaClient("root/client", config,
                new SM2Signer(SM2KeyPair.fromJson(new com.google.gson.Gson().toJson(config))));
        assertEquals("2", await(cb -> audited.retrieve(direct, null, false, cb)).body.getDataAsJsonString());
        // DoClient is given only the router's address and resolves the id there.
        DoClient doClient = new DoClient("tcp://127.0.0.1:" + routerPort);
        assertEquals("2", await(cb -> doClient.retrieve(direct, null, false, cb)).body.getDataAsJsonString());
        // an id the router does not resolve is answered, not thrown
        assertEquals(DoipResponseCode.UnKnownError,
                await(cb -> audited.retrieve("root/nothing/here", null, false, cb)).header.parameters.response);
        assertEquals(DoipResponseCode.UnKnownError,
                await(cb -> doClient.retrieve("root/nothing/here", null, false, cb)).header.parameters.response);

        // Indexes inA in the engine under a title containing "two", so the search below can find
        // it through the cluster client.
        engine.call("update {\"doId\":\"" + inA + "\",\"title\":\"number two\"}");
        SearchParameter search = new SearchParameter();
        search.params = JsonParser.parseString("[{\"type\":\"title\",\"keyword\":\"two\"}]").getAsJsonArray();
        DoipMessage found = await(cb -> cluster.search("root/searchengine", search, cb));
        // The body is passed as the assertion message, so a failure shows what the engine
        // returned.
        assertTrue(found.body.getDataAsJsonString().contains(inA), found.body.getDataAsJsonString());
    }
}
