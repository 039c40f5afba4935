// Stand-in for the DOIP library's client: one TCP connection to a repository; each request goes
// out as a frame (FrameCodec) with a sequence number, and the answer carrying that number is handed
// to the request's callback. A send without a connection answers UnKnownError at once.
package org.syrorio.doip.endpoint.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.syrorio.doip.codec.FrameCodec;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;

public class DoipClientImpl implements DoipClient {
    static final Gson GSON = new Gson();
    private final Map<Integer, DoipMessageCallback> pending = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private String repoUrl;
    private String recipientID;
    private volatile Socket socket;
    private DataOutputStream out;

    @Override
    public void connect(ClientConfig config) {
        repoUrl = config.url;
        try {
            reconnect();
        } catch (DoipConnectException e) {
            System.err.println(e.getMessage());
        }
    }

    public void reconnect(String url) throws DoipConnectException {
        repoUrl = url;
        reconnect();
    }

    @Override
    public synchronized void reconnect() throws DoipConnectException {
        close();
        try {
            URI uri = URI.create(repoUrl.contains("://") ? repoUrl : "tcp://" + repoUrl);
            Socket s = new Socket();
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 2000);
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            socket = s;
            Thread reader = new Thread(() -> readAnswers(s, in), "doip-client-" + repoUrl);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | RuntimeException e) {
            throw new DoipConnectException("cannot connect to " + repoUrl, e);
        }
    }

    private void readAnswers(Socket s, DataInputStream in) {
        try {
            while (true) {
                JsonObject frame = FrameCodec.read(in);
                DoipMessageCallback cb = pending.remove(frame.get("seq").getAsInt());
                if (cb != null) {
                    cb.onResult(GSON.fromJson(frame.get("msg"), DoipMessage.class));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (socket == s) close();
        }
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    @Override
    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    @Override
    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    @Override
    public String getRecipientID() {
        return recipientID;
    }

    @Override
    public void setRecipientID(String recipientID) {
        this.recipientID = recipientID;
    }

    private static DoipMessage request(String id, BasicOperations op) {
        return new DoipMessageFactory.DoipMessageBuilder().createRequest(id, op.getName()).create();
    }

    @Override
    public void hello(String id, DoipMessageCallback cb) {
        sendMessage(request(id, BasicOperations.Hello), cb);
    }

    @Override
    public void listOperations(String id, DoipMessageCallback cb) {
        sendMessage(request(id, BasicOperations.ListOps), cb);
    }

    @Override
    public void retrieve(String id, String element, boolean includeElementData, DoipMessageCallback cb) {
        DoipMessage message = request(id, BasicOperations.Retrieve);
        if (element != null) message.header.parameters.attributes.addProperty("element", element);
        message.header.parameters.attributes.addProperty("includeElementData", includeElementData);
        sendMessage(message, cb);
    }

    /** The object's attributes go into the request's attributes, the whole object into its body. */
    @Override
    public void create(String targetId, DigitalObject digitalObject, DoipMessageCallback cb) {
        DoipMessage message = request(targetId, BasicOperations.Create);
        withObject(message, digitalObject);
        sendMessage(message, cb);
    }

    @Override
    public void update(DigitalObject digitalObject, DoipMessageCallback cb) {
        DoipMessage message = request(digitalObject.id, BasicOperations.Update);
        withObject(message, digitalObject);
        sendMessage(message, cb);
    }

    private static void withObject(DoipMessage message, DigitalObject digitalObject) {
        message.body.encodedData = GSON.toJson(digitalObject).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void delete(String id, DoipMessageCallback cb) {
        sendMessage(request(id, BasicOperations.Delete), cb);
    }

    @Override
    public void search(String id, SearchParameter parameter, DoipMessageCallback cb) {
        DoipMessage message = request(id, BasicOperations.Search);
        message.body.encodedData = GSON.toJson(parameter).getBytes(StandardCharsets.UTF_8);
        sendMessage(message, cb);
    }

    public void sendMessage(DoipMessage message, DoipMessageCallback cb) {
        sendRawMessage(message, cb);
    }

    @Override
    public void sendRawMessage(DoipMessage message, DoipMessageCallback cb) {
        int n = seq.incrementAndGet();
        JsonObject frame = new JsonObject();
        frame.addProperty("seq", n);
        frame.add("msg", GSON.toJsonTree(message));
        if (cb != null) pending.put(n, cb);
        try {
            if (!isConnected()) throw new IOException("not connected to " + repoUrl);
            FrameCodec.write(out, frame);
        } catch (IOException e) {
            if (cb != null && pending.remove(n) != null) {
                DoipMessage error = new DoipMessageFactory.DoipMessageBuilder()
                        .createResponse(DoipResponseCode.UnKnownError, message)
                        .setBody(e.getMessage().getBytes(StandardCharsets.UTF_8)).create();
                cb.onResult(error);
            }
        }
    }
}
