/*
 * Signs each outgoing message when a signer is present, then sends it with a wrapped callback that
 * passes request and reply to the audit pool before calling the caller's callback. The audit
 * context is built at send time from the client DOID, the current repository URL and the repoID.
 * That repoID is set only by connect(repoID, config) and stays null if only the inherited connect
 * is used.
 */
package org.syrorio.doip.audit.client;

import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditLogPool;
import org.syrorio.doip.audit.writer.EndpointContext;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

/**
 * DOIP client of one repository that signs what it sends with its signer and hands each request
 * and its answer to an AuditLogPool with its config's writer.
 */
public class AuditDoipClient extends DoipClientImpl {
    private final AuditLogPool pool;
    private final String clientDoid;
    private final DoipMessageSigner signer;
    private String repoID;

    public AuditDoipClient(AuditConfig config, DoipMessageSigner signer) {
        this(config, null, signer);
    }

    public AuditDoipClient(AuditConfig config, String clientDoid, DoipMessageSigner signer) {
        // A null config gives the pool a null writer.
        this.pool = new AuditLogPool(config == null ? null : config.createLogWriterInstance());
        this.clientDoid = clientDoid;
        this.signer = signer;
    }

    public void connect(String repoID, ClientConfig config) {
        this.repoID = repoID;
        connect(config);
    }

    /**
     * Closes the current connection before switching URL; it does not reconnect.
     */
    public void disconnectAndSet(String url) {
        close();
        setRepoUrl(url);
    }

    @Override
    public void sendMessage(DoipMessage message, DoipMessageCallback cb) {
        if (signer != null) signer.signMessage(message);
        sendRawMessage(message, cb);
    }

    /**
     * Called directly, this path audits but does not sign; sendMessage reaches it after signing.
     */
    @Override
    public void sendRawMessage(DoipMessage message, DoipMessageCallback cb) {
        EndpointContext ctx = new EndpointContext(null, clientDoid, getRepoUrl(), repoID);
        super.sendRawMessage(message, reply -> {
            pool.extract(ctx, message, reply);
            if (cb != null) cb.onResult(reply);
        });
    }
}
