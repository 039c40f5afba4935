package org.syrorio.doip.audit.server;

import java.net.URI;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.EndpointInfo;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.writer.AuditLogPool;
import org.syrorio.doip.audit.writer.EndpointContext;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.server.DoipServerImpl;

/**
 * DOIP server of an endpoint: learns its record (doId, address) from the router, listens on the
 * port of that address (EndpointConfig.defaultDOIPServerPort without one), dispatches to its
 * RepositoryHandler, signs and audits each answer, and puts its doId into every answer as nodeID.
 */
public class AuditDoipServer extends DoipServerImpl {
    private final EndpointInfo info;
    private final AuditLogPool pool;
    private final SM2Signer signer;

    public AuditDoipServer(EndpointConfig config) {
        // Starts on the default port; it is replaced below only when the router's address names a
        // port.
        super(EndpointConfig.defaultDOIPServerPort);
        AuditIrpClient irpClient = new AuditIrpClient(config);
        info = irpClient.getEndpointInfo();
        if (info != null && info.getURI() != null) {
            int addressPort = URI.create(info.getURI().contains("://") ? info.getURI() : "tcp://" + info.getURI()).getPort();
            if (addressPort > 0) port = addressPort;
        }
        // A second router request, this one for the audit config.
        pool = new AuditLogPool(irpClient.getAuditConfig().createLogWriterInstance());
        signer = irpClient.getSigner();
    }

    @Override
    protected DoipMessage onRequest(DoipMessage request, String clientAddress) {
        DoipMessage answer = super.onRequest(request, clientAddress);
        String doId = info == null ? null : info.getDoId();
        // Answers carry nodeID only when the router returned a record with a doId.
        if (doId != null) answer.header.parameters.attributes.addProperty("nodeID", doId);
        // Signs before the audit so the logged answer holds the signature.
        signer.signMessage(answer);
        // The caller is known only by its address; the client DOID is left null.
        pool.extract(new EndpointContext(clientAddress, null, info == null ? null : info.getURI(), doId), request, answer);
        return answer;
    }
}
