/*
 * Starts the router and one repository through the repository's launcher and tests create,
 * retrieve, list, delete, event publication and subscription against it over DOIP. The tests run
 * in a fixed order because they share the repository: later ones count on events stored by earlier
 * ones, and the last one restarts the repository and then shuts the router down. Event counts are
 * read from the repository's broker store with the peekBrokerDB command. startRepository and
 * Subscriber are shared with EndToEndTest. The first test also needs a MySQL server on the local
 * machine with a test database.
 */
package org.syrorio.sc.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.syrorio.datanet.HostProcess;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.doip.endpoint.server.DoipServerImpl;
import org.syrorio.doip.endpoint.server.RepositoryHandler;

/** The repository started with its launcher, with the root router running. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RepositoryTest {
    @TempDir
    static Path tmp;
    static HostProcess router;
    static HostProcess repo;
    static int routerPort;
    static int repoPort;
    static DoipClientImpl client;
    static final BlockingQueue<DoipMessage> events = new LinkedBlockingQueue<>();
    static DoipServerImpl subscriber;

    /**
     * Starts a repository as org.syrorio.sc.repo.DebugMain does, from a copy of its conf, and waits
     * until it has started.
     */
    public static HostProcess startRepository(HostProcess router, int routerPort, Path dir, String name, int port, String auditType)
            throws Exception {
        // Reads the shipped conf to take its public key for the router record.
        String conf = new String(Files.readAllBytes(Paths.get("testinput/debugconfig.json")), StandardCharsets.UTF_8);
        String publicKey = JsonParser.parseString(conf).getAsJsonObject().get("publicKey").getAsString();
        router.callJson("createRepo {\"doId\":\"root/" + name + "\",\"name\":\"" + name + "\",\"pubKey\":\"" + publicKey
                + "\",\"address\":\"tcp://127.0.0.1:" + port + "\",\"version\":\"2.1\"}");
        HostProcess.copy(Paths.get("testinput/repo.js"), dir.resolve("testinput/repo.js"));
        // Each replacement pair expects the shipped conf's exact text, spacing included: the
        // router port, the repository name and the audit type.
        HostProcess.copy(Paths.get("testinput/debugconfig.json"), dir.resolve("testinput/debugconfig.json"),
                ":2641", ":" + routerPort, "\"repoName\": \"repo\"", "\"repoName\": \"" + name + "\"",
                "\"auditType\": \"None\"", "\"auditType\": \"" + auditType + "\"");
        // Runs in dir, so the relative testinput paths resolve to the copies written above.
        HostProcess repo = new HostProcess(dir.toFile(), DebugMain.class.getName());
        // The answer to this first command is used only as the sign that the repository is up; its
        // content is ignored.
        repo.call("peekDoTable");
        return repo;
    }

    @BeforeAll
    static void start() throws Exception {
        routerPort = HostProcess.freePort();
        repoPort = HostProcess.freePort();
        router = HostProcess.startRootRouter(Paths.get("../004_datanet/datanet-router-backend"), tmp.resolve("router"), routerPort);
        repo = startRepository(router, routerPort, tmp.resolve("repo"), "repo", repoPort, "None");
        client = new DoipClientImpl();
        // The client connects straight to the repository's port, so every request below skips the
        // router.
        client.connect(ClientConfig.fromUrl("tcp://127.0.0.1:" + repoPort));

        int subscriberPort = HostProcess.freePort();
        // The router record lets the repository find root/subscriber's address when it publishes
        // events to it.
        router.callJson("createRepo {\"doId\":\"root/subscriber\",\"name\":\"subscriber\",\"pubKey\":\"k\","
                + "\"address\":\"tcp://127.0.0.1:" + subscriberPort + "\",\"version\":\"2.1\"}");
        subscriber = new DoipServerImpl(subscriberPort);
        subscriber.setRepositoryHandler(new Subscriber());
        subscriber.start();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        subscriber.stop();
        repo.close();
        router.close();
    }

    /**
     * The attributes replace the built request's header attributes as a whole; the reply must
     * arrive within 60 seconds.
     */
    static DoipMessage send(String id, BasicOperations op, String attributes, String body) throws Exception {
        DoipMessage request = new DoipMessageFactory.DoipMessageBuilder().createRequest(id, op.getName())
                .setBody(body.getBytes(StandardCharsets.UTF_8)).create();
        request.header.parameters.attributes = JsonParser.parseString(attributes).getAsJsonObject();
        BlockingQueue<DoipMessage> reply = new LinkedBlockingQueue<>();
        client.sendMessage(request, reply::add);
        DoipMessage answer = reply.poll(60, TimeUnit.SECONDS);
        assertNotNull(answer);
        return answer;
    }

    static String created(String attributes, String body) throws Exception {
        DoipMessage answer = send("root/repo", BasicOperations.Create, attributes, body);
        // The reply body is shown when the create fails; on success it is the new DOID.
        assertEquals(DoipResponseCode.Success, answer.header.parameters.response, answer.body.getDataAsJsonString());
        return answer.body.getDataAsJsonString();
    }

    static String retrieve(String doid) throws Exception {
        return send(doid, BasicOperations.Retrieve, "{}", "").body.getDataAsJsonString();
    }

    static int events() throws Exception {
        // Counts the stored events, one key per event with the "pfe_" prefix; keys pfe_0 to pfe_4
        // give 5.
        return (int) JsonParser.parseString(repo.call("peekBrokerDB")).getAsJsonObject().keySet().stream()
                .filter(k -> k.startsWith("pfe_")).count();
    }

    @Test
    @Order(1)
    void createRetrieveListAndDelete() throws Exception {
        // Counts relative to the store's current size instead of assuming it is empty.
        int before = events();
        String bytes = created("{\"type\":\"ByteArray\",\"owner\":\"me\",\"description\":\"bytes\"}", "hello bytes");
        assertTrue(bytes.startsWith("root/"), bytes);
        assertEquals("hello bytes", retrieve(bytes));

        // Port 0 picks any free port; the handler serves a CSV with a comma inside a quoted field
        // and a doubled quote inside another.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/data.csv", exchange -> {
            byte[] csv = "name,score\n\"Li, Lei\",90\nWang,\"8\"\"5\"\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, csv.length);
            exchange.getResponseBody().write(csv);
            exchange.close();
        });
        http.start();
        String csv = created("{\"type\":\"CSV\",\"url\":\"http://127.0.0.1:" + http.getAddress().getPort()
                + "/data.csv\",\"filename\":\"data.csv\",\"owner\":\"me\",\"description\":\"csv\"}", "");
        // The server stops as soon as the create returns, so the retrieve below is answered from
        // what the create stored.
        http.stop(0);
        String[] rows = retrieve(csv).split("\n");
        // Each retrieved line is one JSON object keyed by the header, as CSVUtil writes it; the
        // quoted comma stays inside the name field.
        assertEquals("Li, Lei", JsonParser.parseString(rows[0]).getAsJsonObject().get("name").getAsString());
        // The quoted "8""5" comes back as 8"5.
        assertEquals("8\"5", JsonParser.parseString(rows[1]).getAsJsonObject().get("score").getAsString());

        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement st = conn.createStatement();
             PreparedStatement insert = conn.prepareStatement("INSERT INTO repo_test_rows VALUES (?, ?)")) {
            // The table is created if needed and emptied, so it holds exactly the 12 rows inserted
            // below.
            st.execute("CREATE TABLE IF NOT EXISTS repo_test_rows (id INT, name VARCHAR(20))");
            st.execute("DELETE FROM repo_test_rows");
            for (int i = 0; i < 12; i++) {
                insert.setInt(1, i);
                insert.setString(2, "row" + i);
                insert.execute();
            }
        }
        String sql = created("{\"type\":\"SQL\",\"url\":\"127.0.0.1:3306\",\"user\":\"root\",\"password\":\"\","
                + "\"dbname\":\"test\",\"tablename\":\"repo_test_rows\"}", "");
        JsonArray table = JsonParser.parseString(retrieve(sql)).getAsJsonArray();
        // Twelve rows exist but only 10 come back, starting with row0.
        assertEquals(10, table.size());
        assertEquals("row0", table.get(0).getAsJsonObject().get("name").getAsString());
        // Each of the three successful creates published one event.
        assertEquals(before + 3, events());
        // a table that is not there: the create fails and publishes nothing
        assertEquals(DoipResponseCode.UnKnownError, send("root/repo", BasicOperations.Create, "{\"type\":\"SQL\","
                + "\"url\":\"127.0.0.1:3306\",\"user\":\"root\",\"password\":\"\",\"dbname\":\"test\","
                + "\"tablename\":\"repo_test_missing\"}", "").header.parameters.response);

        // Retrieving the repository's own id lists the DOIDs it holds, paged by offset and count.
        JsonArray page = JsonParser.parseString(send("root/repo", BasicOperations.Retrieve, "{\"offset\":0,\"count\":2}", "")
                .body.getDataAsJsonString()).getAsJsonArray();
        assertEquals(2, page.size());
        assertTrue(page.get(0).getAsString().startsWith("root/repo/"));
        // An offset past the end gives an empty list, not an error.
        assertEquals("[]", send("root/repo", BasicOperations.Retrieve, "{\"offset\":100000,\"count\":2}", "").body.getDataAsJsonString());

        assertEquals(DoipResponseCode.Success, send(bytes, BasicOperations.Delete, "{}", "").header.parameters.response);
        assertEquals(DoipResponseCode.UnKnownError, send(bytes, BasicOperations.Retrieve, "{}", "").header.parameters.response);
        // The only event since the three creates is the delete's, so the failed SQL create
        // published none.
        assertEquals(before + 4, events());
        // The message names the missing type even though a body was sent.
        assertEquals("missing arguments: type", send("root/repo", BasicOperations.Create, "{}", "x").body.getDataAsJsonString());
    }

    /** The subscriber's endpoint: keeps each event published to it. */
    static class Subscriber implements RepositoryHandler, TopicHandler {
        /**
         * Keeps each published event on the shared queue and answers Success; every other handler
         * answers null.
         */
        public DoipMessage handlePublish(DoipMessage request) {
            events.add(request);
            return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Success, request).create();
        }

        public DoipMessage handleSubscribe(DoipMessage request) { return null; }
        public DoipMessage handleHello(DoipMessage request) { return null; }
        public DoipMessage handleListOps(DoipMessage request) { return null; }
        public DoipMessage handleCreate(DoipMessage request) { return null; }
        public DoipMessage handleUpdate(DoipMessage request) { return null; }
        public DoipMessage handleDelete(DoipMessage request) { return null; }
        public DoipMessage handleRetrieve(DoipMessage request) { return null; }
    }

    static JsonObject event() throws Exception {
        // Takes the next delivered event, waiting at most 60 seconds.
        DoipMessage event = events.poll(60, TimeUnit.SECONDS);
        assertNotNull(event);
        return JsonParser.parseString(event.body.getDataAsJsonString()).getAsJsonObject();
    }

    @Test
    @Order(2)
    void subscribersReceiveEvents() throws Exception {
        String subscribe = "{\"subscriberId\":\"root/subscriber\"}";
        // A subscription is answered with the number of events stored so far.
        int total = Integer.parseInt(send("root/repo", BasicOperations.Subscribe, subscribe, "").body.getDataAsJsonString());
        assertEquals(events(), total);
        // Subscribes the same id a second time; the topic's subscriber list below still has one
        // entry.
        send("root/repo", BasicOperations.Subscribe, subscribe, "");
        JsonObject broker = JsonParser.parseString(repo.call("peekBrokerDB")).getAsJsonObject();
        // The broker keeps the subscribers of the topic ending in /updateDoMeta as a JSON array in
        // string form.
        String topic = broker.keySet().stream().filter(k -> k.endsWith("/updateDoMeta")).findFirst().get();
        assertEquals("[\"root/subscriber\"]", broker.get(topic).getAsString());

        String doid = created("{\"type\":\"ByteArray\",\"owner\":\"me\",\"description\":\"later\"}", "later");
        JsonObject later = event();
        assertEquals("create", later.get("type").getAsString());
        assertEquals(doid, later.get("doId").getAsString());

        // With needReplay the answer counts the new create's event as well, and all total + 1
        // stored events are sent again; the loop drains them so the next event() gets the delete.
        assertEquals(total + 1, Integer.parseInt(send("root/repo", BasicOperations.Subscribe,
                "{\"subscriberId\":\"root/subscriber\",\"needReplay\":true}", "").body.getDataAsJsonString()));
        for (int i = 0; i < total + 1; i++) event();
        send(doid, BasicOperations.Delete, "{}", "");
        JsonObject deleted = event();
        assertEquals("delete", deleted.get("type").getAsString());
        assertEquals(doid, deleted.get("doId").getAsString());
        // The repository does not take Publish requests, and says so in the body.
        assertEquals("publish not supported", send("root/repo", BasicOperations.Publish, "{}", "").body.getDataAsJsonString());
    }

    @Test
    @Order(3)
    void eventsAreNumberedOnAfterARestartAndARefusingRouterIsReported() throws Exception {
        int before = events();
        repo.close();
        // The new process uses the same directory, so the broker store survives the restart.
        repo = new HostProcess(tmp.resolve("repo").toFile(), DebugMain.class.getName());
        repo.call("peekDoTable");
        // Reconnects because the previous connection belonged to the closed process.
        client.connect(ClientConfig.fromUrl("tcp://127.0.0.1:" + repoPort));
        created("{\"type\":\"ByteArray\",\"owner\":\"me\",\"description\":\"after restart\"}", "x");
        JsonObject broker = JsonParser.parseString(repo.call("peekBrokerDB")).getAsJsonObject();
        // The first event after the restart takes key pfe_ followed by the count before it, so
        // numbering goes on from the stored events.
        assertTrue(broker.has("pfe_" + before));
        assertEquals(before + 1, events());

        // Closing the router makes the next create fail while registering its new DOID; the
        // failure comes back as a message in the body.
        router.close();
        assertEquals("register failed! check irpserver",
                send("root/repo", BasicOperations.Create, "{\"type\":\"ByteArray\"}", "x").body.getDataAsJsonString());
    }
}
