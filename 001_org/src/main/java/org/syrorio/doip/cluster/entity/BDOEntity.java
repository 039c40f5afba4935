/*
 * Represents a basic digital object reached at one repository address and version, and forwards
 * DOIP messages to it. sendMessage takes the shared audit client for that address from
 * AuditDoipClientCacheUtil, which can block up to two seconds while reconnecting. It then signs
 * the message with the cluster client and sends it through a BDODelegateDoipMessageCallback that
 * wraps the caller's callback.
 */
package org.syrorio.doip.cluster.entity;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.cluster.callback.BDODelegateDoipMessageCallback;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.util.AuditDoipClientCacheUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class BDOEntity implements DOEntity {

    /**
     * bdo's handle value 中
     * 存储了bdo的地址和version
     */
    private String address;
    private String version;

    public BDOEntity(String address, String version) {
        this.address = address;
        this.version = version;
    }

    public String getAddress() {
        return address;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public BDWType getType() {
        return BDWType.BDO;
    }

    @Override
    public void sendMessage(DoaClusterClient client,
                            DoipMessage doipMessage,
                            DoipMessageCallback doipMessageCallback,
                            EndpointConfig
                                routerConfig) {
        // Only the address keys the cache; the version matters only in that both values being null
        // yields a null client.
        AuditDoipClient doipClient =
            AuditDoipClientCacheUtil.getClientByUrl(address, version);

        /*
           将本DOA的签名直接加上
         */
        client.signMessage(
            doipMessage);

        BDODelegateDoipMessageCallback delegateCallback =
            new BDODelegateDoipMessageCallback(doipClient, doipMessageCallback,
                doipMessage);
        doipClient.sendMessage(doipMessage, delegateCallback);
    }
}
