package org.syrorio.datanet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A program started as a user starts it: its launcher in a working folder, typed commands on its
 * standard input, one result line each on its standard output. It ends by itself after ten minutes.
 */
public class HostProcess implements AutoCloseable {
    private final Process process;
    private final Writer in;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public HostProcess(File workDir, String mainClass, String... args) throws IOException {
        // timeout 600 ends the child after ten minutes even if close is never reached. The child
        // runs on this JVM's own executable and class path, or on "java" if the executable is
        // unknown.
        List<String> command = new ArrayList<>(Arrays.asList("timeout", "600",
                ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).directory(workDir)
                .redirectError(new File(workDir, "stderr.log")).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // This thread drains standard output into the queue so the child never blocks on a full
        // pipe. As a daemon, it does not keep this JVM alive.
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Types one command and returns the line it prints. */
    public String call(String command) throws Exception {
        in.write(command + "\n");
        in.flush();
        // Answers are matched to commands only by order. A command that prints two lines shifts
        // every later answer by one.
        String line = lines.poll(120, TimeUnit.SECONDS);
        if (line == null) throw new IllegalStateException("no answer to " + command);
        return line;
    }

    public JsonObject callJson(String command) throws Exception {
        JsonElement answer = JsonParser.parseString(call(command));
        return answer.getAsJsonObject();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits up to 30 seconds and does not fail if the process is still alive after that.
        process.waitFor(30, TimeUnit.SECONDS);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free loopback port. The socket closes again, so the caller
        // can bind that port later.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts the root router as DebugGlobalRouter does, from a copy of its conf whose port is
     * changed to the given one; backend is the module's datanet-router-backend folder.
     */
    public static HostProcess startRootRouter(Path backend, Path workDir, int port) throws IOException {
        Path copy = workDir.resolve("datanet-router-backend");
        copy(backend.resolve("router.js"), copy.resolve("router.js"));
        // String.replace changes every "2641" in the conf, not only the port field.
        copy(backend.resolve("input/debugconf.json"), copy.resolve("input/debugconf.json"), "2641", String.valueOf(port));
        return new HostProcess(workDir.toFile(), "org.syrorio.datanet.DebugGlobalRouter");
    }

    /** Copies a file, replacing each pair of (old, new) texts. */
    public static void copy(Path from, Path to, String... replacements) throws IOException {
        String text = new String(Files.readAllBytes(from), StandardCharsets.UTF_8);
        // Texts come in (old, new) pairs. An odd count leaves the last one unpaired and throws.
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        Files.createDirectories(to.getParent());
        Files.write(to, text.getBytes(StandardCharsets.UTF_8));
    }
}
