// Stand-in for the IRP library's router client: one TCP connection to a router ("tcp://host:port"
// or "host:port"), opened on first use; requests are answered in order. A request carries the
// signer's public key as credential.signerDoid (the client id without a key).
package org.syrorio.irp.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.FrameCodec;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.irplib.core.IrpCodec;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.util.EncoderUtils;
import org.syrorio.irp.stateinfo.StateInfoBase;

public class IrpRouterClientImpl {
    private static final int MAX_DELEGATIONS = 8;
    private final String clientId;
    private final String routerUrl;
    private final SM2Signer signer;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public IrpRouterClientImpl(String clientId, String routerUrl, SM2Signer signer) {
        this.clientId = clientId;
        this.routerUrl = routerUrl;
        this.signer = signer;
    }

    public synchronized void connect() {
        if (isConnected()) return;
        try {
            URI uri = URI.create(routerUrl.contains("://") ? routerUrl : "tcp://" + routerUrl);
            Socket s = new Socket();
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 2000);
            s.setSoTimeout(20000);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            socket = s;
        } catch (IOException | RuntimeException e) {
            socket = null;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public synchronized void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    /**
     * Sends one request, signed as this client, and waits for its answer; a connection the router
     * has closed since it was opened is opened again once.
     */
    public synchronized IrpMessage sendMessageSync(IrpMessage request) throws IrpClientException {
        boolean reused = isConnected();
        connect();
        if (!isConnected()) throw new IrpClientException("cannot connect to router " + routerUrl);
        IrpMessage.Credential credential = new IrpMessage.Credential();
        String publicKey = signer == null ? null : signer.getPublicKey();
        credential.signerDoid = EncoderUtils.encodeString(publicKey == null ? clientId : publicKey);
        request.credential = credential;
        try {
            FrameCodec.write(out, IrpCodec.encode(request));
            return IrpCodec.decode(FrameCodec.read(in));
        } catch (IOException e) {
            close();
            if (reused) return sendMessageSync(request);
            throw new IrpClientException("router " + routerUrl + " did not answer: " + e.getMessage());
        }
    }

    /** The DO's record, following delegate answers to the router they name; null if there is none. */
    public StateInfoBase resolve(String doid) throws IrpClientException {
        IrpRouterClientImpl client = this;
        for (int hop = 0; hop <= MAX_DELEGATIONS; hop++) {
            IrpRequest request = new IrpRequest(IrpMessageCode.OC_RESOLUTION, doid);
            request.header.recursive = true;
            IrpMessage answer = client.sendMessageSync(request);
            if (client != this) client.close();
            if (answer.header.responseCode == IrpMessageCode.RC_DELEGATE) {
                client = new IrpRouterClientImpl(clientId, EncoderUtils.decodeString(((IrpResponse) answer).responseMessage), signer);
                continue;
            }
            if (answer.header.responseCode != IrpMessageCode.RC_SUCCESS || answer.doidValues == null) {
                return null;
            }
            StateInfoBase info = new StateInfoBase();
            info.identifier = doid;
            info.handleValues = JsonParser.parseString(new String(answer.doidValues, StandardCharsets.UTF_8)).getAsJsonObject();
            return info;
        }
        throw new IrpClientException("too many delegations resolving " + doid);
    }

    /** Creates a DOID for the record at the router; returns it, or null when the router refuses. */
    public String register(StateInfoBase info) throws IrpClientException {
        IrpRequest request = new IrpRequest(IrpMessageCode.OC_CREATE_DOID, info.identifier == null ? "" : info.identifier);
        request.doidValues = IrpMessage.fromJson2Byte(info.handleValues == null ? new JsonObject() : info.handleValues);
        IrpMessage answer = sendMessageSync(request);
        return answer.header.responseCode == IrpMessageCode.RC_SUCCESS ? answer.getDoid() : null;
    }
}
