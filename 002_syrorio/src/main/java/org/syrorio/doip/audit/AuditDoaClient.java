/*
 * A DoipClient that holds no single connection and instead routes each operation to the repository
 * owning its DOID. convertDoidToRepo resolves the DOID through AuditIrpClient and reads the
 * repository's address, version and doId from the resolved handle values. It then returns a pooled
 * AuditDoipClient for that doId, reconnecting it or opening a new one when needed. Each operation
 * method delegates to that connection. When routing yields null, the method answers the callback
 * at once with an UnKnownError response. close shuts every pooled connection.
 */
package org.syrorio.doip.audit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.stateinfo.StateInfoBase;

public class AuditDoaClient implements DoipClient {
    /**
     * The client identity given to every AuditDoipClient this router opens.
     */
    private final String clientDoid;
    private final AuditConfig auditConfig;
    /**
     * The signer shared by every connection opened in convertDoidToRepo.
     */
    private final DoipMessageSigner signer;
    AuditIrpClient irsClient;
    /**
     * The pool of open connections, keyed by the repository doId read from the resolved record. It
     * is a concurrent map so that get and putIfAbsent can run from concurrent calls.
     */
    Map<String, AuditDoipClient> doipConnections;
    Map<String, String> repoIDToUrl;

    public AuditDoaClient(String clientDoid, EndpointConfig config, DoipMessageSigner signer) {
        irsClient = new AuditIrpClient(config);
        doipConnections = new ConcurrentHashMap<>();
        repoIDToUrl = new ConcurrentHashMap<>();
        this.clientDoid = clientDoid;
        // Read from irsClient, so irsClient must be built before this line, as it is above.
        this.auditConfig = irsClient.getAuditConfig();
        this.signer = signer;
    }

    @Override
    public void close() {
        // Connections are closed before the map is cleared; later calls find the pool empty and
        // open new ones.
        doipConnections.values().forEach(AuditDoipClient::close);
        doipConnections.clear();
    }

    @Override
    public void connect(ClientConfig clientConfig) {

    }

    @Override
    public void reconnect() throws DoipConnectException {

    }

    @Override
    public String getRepoUrl() {
        return null;
    }

    @Override
    public String getRecipientID() {
        return null;
    }

    @Override
    public void setRecipientID(String recipientID) {

    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void hello(String doid, DoipMessageCallback doipMessageCallback) {
        // convertDoidToRepo returns null on any resolution or connect failure; every delegating
        // method then answers its callback with UnKnownError.
        AuditDoipClient client = convertDoidToRepo(doid);
        if (client == null) {
            doipMessageCallback.onResult(unresolved(doid, BasicOperations.Hello));
            return;
        }
        client.hello(doid, doipMessageCallback);
    }

    /**
     * 解析doid得到其所在repo，并返回（必要时新建或重连）到该repo的连接
     */
    public AuditDoipClient convertDoidToRepo(String doid) {
        // Any failure below ends in the catch and a null return. This includes a null resolve
        // result, and a missing address, version or doId field, for which Gson's get gives null.
        try {
            StateInfoBase content = irsClient.resolve(doid);
            JsonObject jo = content.handleValues;
            // The repository record is either the handle values themselves or, when a repoInfo
            // entry exists, a JSON object stored as text in that entry, which is parsed and used
            // instead.
            if (jo.has("repoInfo")) {
                jo =
                        JsonParser
                                .parseString(jo.get("repoInfo").getAsString())
                                .getAsJsonObject();
            }
            String url = jo.get("address").getAsString();
            String version = jo.get("version").getAsString();
            String repoID = jo.get("doId").getAsString();
            // containsKey followed by put is not atomic: of two concurrent first calls for one repo,
            // the later one closes its connection and takes the one already in the map.
            if (doipConnections.containsKey(repoID)) {
                AuditDoipClient ret = doipConnections.get(repoID);
                // A pooled connection that dropped is reconnected in place. If reconnect throws,
                // null is returned but the entry stays, so the next call tries again.
                if (!ret.isConnected()) {
                    ret.reconnect();
                }
                return ret;
            }
            AuditDoipClient doipClient = new AuditDoipClient(auditConfig, clientDoid, signer);
            // Connecting before putIfAbsent means a connection that fails to connect is never
            // pooled.
            doipClient.connect(repoID, ClientConfig.fromUrl(url, version));
            AuditDoipClient earlier = doipConnections.putIfAbsent(repoID, doipClient);
            if (earlier != null) {
                doipClient.close();
                return earlier;
            }
            return doipClient;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The UnKnownError answer to a request whose DOID led to no connected repository. */
    private static DoipMessage unresolved(DoipMessage request) {
        return new DoipMessageFactory.DoipMessageBuilder()
                .createResponse(DoipResponseCode.UnKnownError, request).create();
    }

    private static DoipMessage unresolved(String doid, BasicOperations operation) {
        // Builds a request for the same DOID and operation name only so the UnKnownError response
        // has a request to answer; the request is not sent.
        return unresolved(new DoipMessageFactory.DoipMessageBuilder().createRequest(doid, operation.getName()).create());
    }

    @Override
    public void listOperations(String doid, DoipMessageCallback doipMessageCallback) {
        AuditDoipClient client = convertDoidToRepo(doid);
        if (client == null) {
            doipMessageCallback.onResult(unresolved(doid, BasicOperations.ListOps));
            return;
        }
        client.listOperations(doid, doipMessageCallback);
    }

    @Override
    public void retrieve(
            String doid,
            String element,
            boolean includeElementData,
            DoipMessageCallback doipMessageCallback) {
        AuditDoipClient client = convertDoidToRepo(doid);
        if (client == null) {
            doipMessageCallback.onResult(unresolved(doid, BasicOperations.Retrieve));
            return;
        }
        client.retrieve(doid, element, includeElementData, doipMessageCallback);
    }

    @Override
    public void create(
            String doipService, DigitalObject digitalObject, DoipMessageCallback doipMessageCallback) {
        // The DOID resolved here is the service id passed in, not the id of the object being
        // created.
        AuditDoipClient client = convertDoidToRepo(doipService);
        if (client == null) {
            doipMessageCallback.onResult(unresolved(doipService, BasicOperations.Create));
            return;
        }
        client.create(doipService, digitalObject, doipMessageCallback);
    }

    @Override
    public void update(DigitalObject digitalObject, DoipMessageCallback doipMessageCallback) {
        // Routed by the object's own id.
        AuditDoipClient client = convertDoidToRepo(digitalObject.id);
        if (client == null) {
            doipMessageCallback.onResult(unresolved(digitalObject.id, BasicOperations.Update));
            return;
        }
        client.update(digitalObject, doipMessageCallback);
    }

    @Override
    public void delete(String doid, DoipMessageCallback doipMessageCallback) {
        AuditDoipClient client = convertDoidToRepo(doid);
        if (client == null) {
            doipMessageCallback.onResult(unresolved(doid, BasicOperations.Delete));
            return;
        }
        client.delete(doid, doipMessageCallback);
    }

    @Override
    public void search(
            String doid, SearchParameter searchParameter, DoipMessageCallback doipMessageCallback) {
        AuditDoipClient client = convertDoidToRepo(doid);
        if (client == null) {
            doipMessageCallback.onResult(unresolved(doid, BasicOperations.Search));
            return;
        }
        client.search(doid, searchParameter, doipMessageCallback);
    }

    @Override
    public void sendRawMessage(DoipMessage doipMessage, DoipMessageCallback doipMessageCallback) {
        // Routed by the id in the message header. On failure, the error answers the given message
        // itself rather than a rebuilt request.
        AuditDoipClient client = convertDoidToRepo(doipMessage.header.parameters.id);
        if (client == null) {
            doipMessageCallback.onResult(unresolved(doipMessage));
            return;
        }
        client.sendRawMessage(doipMessage, doipMessageCallback);
    }
}
