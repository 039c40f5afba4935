package org.syrorio.doip.cluster.client;

import com.google.gson.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.cluster.util.DOResolutionUtil;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;

/**
 * DOIP client of one BDO: resolves the id through the router and connects to the repository at its
 * address. If the id cannot be resolved the client stays unconnected and answers UnKnownError.
 */
public class DoipClusterClient extends DoipClientImpl {
    private static final Logger LOGGER = LogManager.getLogger(DoipClusterClient.class);
    public AuditIrpClient irsClient;

    public DoipClusterClient(String bdoid, EndpointConfig routerConfig) {
        irsClient = new AuditIrpClient(routerConfig);
        // A failure in resolution, verification or connection is only logged, so a constructed
        // client may be unconnected.
        try {
            JsonObject doInfo = DOResolutionUtil.getDOInfo(irsClient, bdoid);
            DOResolutionUtil.verifyBDOInfo(doInfo);
            // verifyBDOInfo runs first because it puts address and version at the top level, where
            // they are read here.
            connect(ClientConfig.fromUrl(doInfo.get("address").getAsString(), doInfo.get("version").getAsString()));
        } catch (Exception e) {
            LOGGER.warn("cannot reach " + bdoid + ": " + e.getMessage());
        }
    }
}
