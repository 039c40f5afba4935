/*
 * Runs the search engine contract in its own host process, registered with a root router started
 * for the test, and checks its commands both through the host's command line and through a DOIP
 * client. Setup registers the engine's public key and address at the router first, copies the conf
 * so that it points at the test router, starts the engine and then indexes three metadata records
 * that every test counts on. All tests share one engine and one index, and their order is not
 * fixed, so each assertion has to hold whichever test ran before it.
 */
package org.syrorio.datanet.searchengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syrorio.datanet.HostProcess;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;

/** The search engine started through the contract host, with the root router running. */
class SearchEngineTest {
    /**
     * Holds the router's data under router and the engine's working directory under engine for the
     * whole class.
     */
    @TempDir
    static Path tmp;
    static HostProcess router;
    static HostProcess engine;
    /**
     * Serves both as the address registered for root/searchengine and as the port the DOIP client
     * test connects to directly.
     */
    static int enginePort;

    @BeforeAll
    static void start() throws Exception {
        int routerPort = HostProcess.freePort();
        enginePort = HostProcess.freePort();
        router = HostProcess.startRootRouter(Paths.get("../004_datanet/datanet-router-backend"), tmp.resolve("router"), routerPort);
        // Reads publicKey from the unmodified conf, so the router's record for root/searchengine
        // carries the same key the engine is started with.
        JsonObject conf = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("input/searchengine.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The setup stops here unless the router answers with a result of exactly "success".
        assertEquals("success", router.callJson("createRepo {\"doId\":\"root/searchengine\",\"name\":\"searchengine\",\"pubKey\":\""
                + conf.get("publicKey").getAsString() + "\",\"address\":\"tcp://127.0.0.1:" + enginePort + "\",\"version\":\"2.1\"}")
                .get("result").getAsString());
        Path input = tmp.resolve("engine/input");
        HostProcess.copy(Paths.get("input/searchengine.js"), input.resolve("searchengine.js"));
        // Every ":2641" in the copied conf becomes the test router's port, so the engine talks to
        // the router started above.
        HostProcess.copy(Paths.get("input/searchengine.json"), input.resolve("searchengine.json"), ":2641", ":" + routerPort);
        // The conf path is relative to the engine directory, which is why both input files were
        // copied under engine/input.
        engine = new HostProcess(tmp.resolve("engine").toFile(), "org.syrorio.sc.debugger.DebugMain", "input/searchengine.json");
        // The three records are chosen for the counts below: a1 and b1 both have rainfall in the
        // title, a1 and a2 fall in 2024, and only b1 has type paper.
        for (String meta : new String[]{
                "{\"doId\":\"root/repo/a1\",\"type\":\"dataset\",\"title\":\"气象数据 rainfall\",\"createTime\":\"20240101\"}",
                "{\"doId\":\"root/repo/a2\",\"type\":\"dataset\",\"title\":\"city traffic\",\"createTime\":\"20240615\"}",
                "{\"doId\":\"root/other/b1\",\"type\":\"paper\",\"title\":\"rainfall models\",\"createTime\":\"20250101\"}"}) {
            assertEquals("success", engine.call("update " + meta));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        engine.close();
        router.close();
    }

    /**
     * Throws when the answer is not a JSON object with a data array, so error answers such as
     * "failed" are checked with engine.call instead.
     */
    static JsonArray data(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("data");
    }

    static JsonArray call(String command) throws Exception {
        return data(engine.call(command));
    }

    @Test
    void indexedMetadataIsFoundAndDeletedByRepo() throws Exception {
        // Two hits, a1 and b1, show that a keyword matches one word inside a longer title.
        assertEquals(2, call("search {\"type\":\"title\",\"keyword\":\"rainfall\"}").size());
        assertEquals("root/repo/a1", call("searchByMultiTag {\"params\":[{\"type\":\"title\",\"keyword\":\"气象\"}]}")
                .get(0).getAsJsonObject().get("doId").getAsString());
        // The range includes its from bound: a1 at 20240101 and a2 at 20240615 match, while b1 at
        // 20250101 lies past the to bound.
        assertEquals(2, call("searchByRange {\"type\":\"createTime\",\"from\":\"20240101\",\"to\":\"20241231\"}").size());
        // The two ids share the text prefix "root/gone", so the deletion below has to match whole
        // repository segments.
        assertEquals("success", engine.call("update {\"doId\":\"root/gone/c1\",\"title\":\"temporary\"}"));
        assertEquals("success", engine.call("update {\"doId\":\"root/gone2/c2\",\"title\":\"temporary\"}"));
        assertEquals(2, call("search {\"type\":\"title\",\"keyword\":\"temporary\"}").size());
        assertEquals("success", engine.call("deleteRepo \"root/gone\""));
        // only the records under root/gone: root/gone2 keeps its own
        JsonArray left = call("search {\"type\":\"title\",\"keyword\":\"temporary\"}");
        assertEquals(1, left.size());
        assertEquals("root/gone2/c2", left.get(0).getAsJsonObject().get("doId").getAsString());
    }

    @Test
    void aDoipClientSearchesTheEngine() throws Exception {
        DoipClientImpl client = new DoipClientImpl();
        // Connects straight to the engine's port rather than resolving the id through the router.
        client.connect(ClientConfig.fromUrl("tcp://127.0.0.1:" + enginePort));
        BlockingQueue<DoipMessage> replies = new LinkedBlockingQueue<>();
        // The body uses the same params form as searchByMultiTag; type paper matches only b1.
        DoipMessage request = new DoipMessageFactory.DoipMessageBuilder()
                .createRequest("root/searchengine", BasicOperations.Search.getName())
                .setBody("{\"params\":[{\"type\":\"type\",\"keyword\":\"paper\"}]}".getBytes(StandardCharsets.UTF_8)).create();
        client.sendMessage(request, replies::add);
        // Waits at most 60 seconds for the callback to put the reply in the queue.
        DoipMessage reply = replies.poll(60, TimeUnit.SECONDS);
        assertEquals("root/other/b1", data(reply.body.getDataAsJsonString()).get(0).getAsJsonObject().get("doId").getAsString());
        // The reply names the answering node in its nodeID header attribute.
        assertEquals("root/searchengine", reply.header.parameters.attributes.get("nodeID").getAsString());
        client.close();
    }

    @Test
    void doipServerFunctions() throws Exception {
        // The doipSearch command takes the same params form over the command line; only a2
        // mentions traffic.
        assertEquals(1, call("doipSearch {\"params\":[{\"type\":\"title\",\"keyword\":\"traffic\"}]}").size());
    }

    @Test
    void searchRules() throws Exception {
        // A doId search needs the full id: a1's exact id gives one hit and its parent prefix gives
        // none.
        assertEquals(1, call("search {\"type\":\"doId\",\"keyword\":\"root/repo/a1\"}").size());
        assertEquals(0, call("search {\"type\":\"doId\",\"keyword\":\"root/repo\"}").size());
        // a2's title is exactly "city traffic", yet a keyword with a space finds nothing.
        assertEquals(0, call("search {\"type\":\"title\",\"keyword\":\"city traffic\"}").size());
        assertEquals(1, call("search {\"type\":\"createTime\",\"keyword\":\"20240615\"}").size());
        // The bounds 20240615 and 20250101 cover both a2 and b1, as the next line shows; count 1
        // cuts the answer to one.
        assertEquals(1, call("searchByRange {\"type\":\"createTime\",\"from\":\"20240615\",\"to\":\"20250101\",\"count\":1}").size());
        assertEquals(2, call("searchByRange {\"type\":\"createTime\",\"from\":\"20240615\",\"to\":\"20250101\"}").size());
        // No record has a date strictly between a1's and a2's, so this range is empty.
        assertEquals(0, call("searchByRange {\"type\":\"createTime\",\"from\":\"20240102\",\"to\":\"20240614\"}").size());
        // createTime is sent as a JSON number here; the range search still finds it and returns it
        // as the string "20260315".
        assertEquals("success", engine.call("update {\"doId\":\"root/x/n1\",\"title\":\"numeric time\",\"createTime\":20260315}"));
        assertEquals("20260315", call("searchByRange {\"type\":\"createTime\",\"from\":\"20260101\",\"to\":\"20261231\"}")
                .get(0).getAsJsonObject().get("createTime").getAsString());

        for (int i = 0; i < 12; i++) engine.call("update {\"doId\":\"root/page/p" + i + "\",\"title\":\"paging\"}");
        // Twelve records match, but a search without count returns a page of 10.
        assertEquals(10, call("search {\"type\":\"title\",\"keyword\":\"paging\"}").size());
        // pages reach past the first 10 hits
        assertEquals(4, call("search {\"type\":\"title\",\"keyword\":\"paging\",\"offset\":8,\"count\":5}").size());
        // Offset 7 and the default count of 10 leave 12 - 7 = 5 hits.
        assertEquals(5, call("searchByMultiTag {\"params\":[{\"type\":\"title\",\"keyword\":\"paging\"}],\"offset\":7}").size());
        // Ids compare as text, and '~' sorts after the digits and letters of p0 to p11, so all
        // twelve fall in the range; count 100 lifts the default limit of 10.
        assertEquals(12, call("searchByRange {\"type\":\"doId\",\"from\":\"root/page/\",\"to\":\"root/page/~\",\"count\":100}").size());
        // Updating an id that is already indexed answers success but keeps the old entry: the id
        // still matches once and the new title is not found.
        assertEquals("success", engine.call("update {\"doId\":\"root/repo/a1\",\"title\":\"again\"}"));
        assertEquals(1, call("search {\"type\":\"doId\",\"keyword\":\"root/repo/a1\"}").size());
        assertEquals(0, call("search {\"type\":\"title\",\"keyword\":\"again\"}").size());

        // Without type the message names no argument; without keyword, from or to it names the
        // missing one.
        assertEquals("missing arguments", engine.call("search {\"keyword\":\"x\"}"));
        assertEquals("missing arguments: keyword", engine.call("search {\"type\":\"title\"}"));
        assertEquals("missing arguments: from", engine.call("searchByRange {\"type\":\"title\",\"to\":\"x\"}"));
        assertEquals("missing arguments: to", engine.call("searchByRange {\"type\":\"title\",\"from\":\"x\"}"));
        // An argument that is a JSON array instead of an object is answered with "failed" by each
        // of the three commands.
        assertEquals("failed", engine.call("search [1]"));
        assertEquals("failed", engine.call("searchByRange [1]"));
        assertEquals("failed", engine.call("update [1]"));
    }
}
