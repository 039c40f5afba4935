package org.syrorio.doip.cluster.entity;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

/**
 * A resolved DO (BDO or DDO) that sends a DOIP message for itself.
 */
public interface DOEntity {
    BDWType getType();

    /**
     * The router config comes with each call, not with the entity.
     */
    void sendMessage(DoaClusterClient client, DoipMessage doipMessage, DoipMessageCallback doipMessageCallback,
                     EndpointConfig routerConfig);
}
