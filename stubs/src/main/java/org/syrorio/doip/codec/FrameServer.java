// Stand-in TCP server shared by the DOIP and IRP stand-ins: accepts connections on a port of
// 127.0.0.1, reads frames (FrameCodec), answers each one on a worker thread with handle(), echoing
// its "seq".
package org.syrorio.doip.codec;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FrameServer {
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private Thread acceptor;
    protected int port;

    protected FrameServer(int port) {
        this.port = port;
    }

    /** Answers one frame; clientAddress is the peer's "ip:port". */
    protected abstract JsonObject handle(JsonObject frame, String clientAddress);

    public synchronized void start() {
        if (serverSocket != null) return;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        ServerSocket listening = serverSocket;
        acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    connections.add(socket);
                    workers.execute(() -> serve(socket));
                } catch (IOException ignored) {
                }
            }
        }, "server-" + port);
        acceptor.start();
    }

    /** Closes the port and every connection; returns when the port is free again. */
    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
            if (acceptor != null) acceptor.join(10000);
        } catch (IOException | InterruptedException ignored) {
        }
        serverSocket = null;
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        connections.clear();
    }

    private void serve(Socket socket) {
        String client = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                JsonObject frame = FrameCodec.read(in);
                workers.execute(() -> {
                    JsonObject answer;
                    try {
                        answer = handle(frame, client);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        return;
                    }
                    answer.add("seq", frame.get("seq"));
                    try {
                        FrameCodec.write(out, answer);
                    } catch (IOException ignored) {
                    }
                });
            }
        } catch (IOException ignored) {
        } finally {
            connections.remove(socket);
        }
    }
}
