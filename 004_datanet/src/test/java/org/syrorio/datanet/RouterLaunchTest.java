/*
 * Runs a root router and a child router as separate processes from copied conf files on free
 * ports, and drives them through typed commands and an IRP client. The root first records the
 * child as an LRS with the key from the child's conf; the child then verifies at the root on start
 * and takes the prefix root.child. Registration and resolution are then checked across the two
 * routers in both directions.
 */
package org.syrorio.datanet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syrorio.irp.client.IrpRouterClientImpl;

/** The root router and a child router started with their launchers and driven by typed commands. */
class RouterLaunchTest {
    // The tests run in target/, so that the tables they write stay out of the module's folder.
    static final Path BACKEND = Paths.get("../datanet-router-backend");

    @Test
    void childRouterIsVerifiedByTheRootAndReachedThroughIt(@TempDir Path tmp) throws Exception {
        // Both ports are picked up front because the conf copies must name them: the root's port
        // 2641 and the child's 2642 are replaced in the text.
        int rootPort = HostProcess.freePort();
        int childPort = HostProcess.freePort();
        Path childBackend = tmp.resolve("child/datanet-router-backend");
        HostProcess.copy(BACKEND.resolve("router.js"), childBackend.resolve("router.js"));
        // The replaced texts must match the file literally; the child's own port sits inside an
        // embedded JSON string, hence its escaped quotes.
        HostProcess.copy(BACKEND.resolve("batchDeploy/Router-single.json"), childBackend.resolve("batchDeploy/Router-single.json"),
                "\"upperPort\": 2641", "\"upperPort\": " + rootPort, "\\\"port\\\":2642", "\\\"port\\\":" + childPort);
        // The key is read from the untouched conf so that the root's LRS record matches the key
        // the child presents when verifying.
        String childKey = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
                BACKEND.resolve("batchDeploy/Router-single.json")))).getAsJsonObject().get("publicKey").getAsString();

        try (HostProcess root = HostProcess.startRootRouter(BACKEND, tmp.resolve("root"), rootPort)) {
            assertEquals("root", root.callJson("getPrefix").get("data").getAsString());
            // The child's record must exist at the root before the child starts, since its
            // verification is checked against it.
            assertEquals("success", root.callJson("createLRS {\"doId\":\"root.child\",\"name\":\"child\",\"pubKey\":\""
                    + childKey + "\",\"address\":\"127.0.0.1:" + childPort + "\"}").get("result").getAsString());
            assertEquals(1, root.callJson("listLRS").get("count").getAsInt());
            String registered = root.call("registerTest {\"handleValues\":{\"title\":\"at the root\"}}");
            // A DOID registered at a router begins with that router's prefix and a slash.
            assertTrue(registered.startsWith("root/"), registered);

            try (HostProcess child = new HostProcess(childBackend.toFile(), DebugRouter.class.getName())) {
                // The prefix and port reported here are the ones the root assigned during
                // verification.
                JsonObject base = child.callJson("getRouterBaseInfo");
                assertEquals("root.child", base.get("prefix").getAsString());
                assertEquals(childPort, base.get("port").getAsInt());

                String doid = child.call("registerTest {\"handleValues\":{\"title\":\"in the child\"}}");
                assertTrue(doid.startsWith("root.child/"), doid);
                // The child resolves a DOID held at the root, so lookups pass from child to root.
                assertEquals("at the root", JsonParser.parseString(child.call("resolveTest \"" + registered + "\""))
                        .getAsJsonObject().get("title").getAsString());

                IrpRouterClientImpl atRoot = new IrpRouterClientImpl("test", "tcp://127.0.0.1:" + rootPort, null);
                // A plain client asking the root for a child's DOID shows the root passes lookups
                // down to the child's address.
                assertEquals("in the child", atRoot.resolve(doid).handleValues.get("title").getAsString());
                atRoot.close();
                assertEquals("in the child", JsonParser.parseString(root.call("resolveTest \"" + doid + "\""))
                        .getAsJsonObject().get("title").getAsString());
            }
        }
        // The root's config table is written under its own working folder.
        assertTrue(new File(tmp.toFile(), "root/configStorage").isDirectory());
    }
}
