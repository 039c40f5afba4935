/*
 * Wraps a caller's callback and remembers the client that sent the request, so each delegation hop
 * can resolve the next address relative to the repository that answered. The original request is
 * resent with this same object as callback. The caller hears only the final non-delegating reply,
 * or the delegating reply itself if it cannot be followed.
 */
package org.syrorio.doip.cluster.callback;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.cluster.util.AuditDoipClientCacheUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

/**
 * Follows DelegateRequired replies by resending the original request to the address the reply
 * names. Any other reply, or one that names no port, goes to the wrapped callback.
 */
public class BDODelegateDoipMessageCallback implements DoipMessageCallback {
    static Logger LOGGER = LogManager.getLogger(BDODelegateDoipMessageCallback.class);
    private final DoipMessageCallback originalCallback;
    DoipMessage originalMessage;
    /**
     * Replaced on each hop, so a further delegation takes its scheme, and its host when none is
     * given, from the repository that just replied.
     */
    AuditDoipClient previousClient;

    public BDODelegateDoipMessageCallback(
            AuditDoipClient previousClient,
            DoipMessageCallback doipMessageCallback,
            DoipMessage originalMessage) {
        this.previousClient = previousClient;
        this.originalCallback = doipMessageCallback;
        this.originalMessage = originalMessage;
    }

    @Override
    public void onResult(DoipMessage msg) {
        if (msg.header.parameters.response == DoipResponseCode.DelegateRequired) {
            try {
                // 将原始请求转发至委托地址
                if (msg.header.parameters.attributes.has("port")) {
                    int port = msg.header.parameters.attributes.get("port").getAsInt();
                    // Only the port is required in the reply; the scheme and default host come
                    // from the previous repository URL. For example, a previous URL with scheme
                    // tcp and a reply carrying port 2042 but no host gives tcp, the previous host
                    // and port 2042.
                    URI uri = new URI(previousClient.getRepoUrl());
                    String host = uri.getHost();
                    if (msg.header.parameters.attributes.has("host")) {
                        host = msg.header.parameters.attributes.get("host").getAsString();
                    }
                    String newAddress =
                            String.format("%s://%s:%d", uri.getScheme(), host, port);
                    // Protocol version used for the new client when the reply does not state one.
                    String version = "2.1";
                    if (msg.header.parameters.attributes.has("version")) {
                        version = msg.header.parameters.attributes.get("version").getAsString();
                    }
                    LOGGER.info(
                            "recv delegate:" + newAddress + " previousRepo:" +
                                    previousClient.getRepoUrl());
                    // The client is obtained from AuditDoipClientCacheUtil using the previous URL,
                    // the new address and the version, rather than opened by this class.
                    AuditDoipClient client =
                            AuditDoipClientCacheUtil.getFastClientByUrl(
                                    previousClient.getRepoUrl(),
                                    newAddress
                                    ,version);

                    previousClient = client;
                    // Passing this as the callback means a further DelegateRequired reply triggers
                    // another hop; no hop count is kept here.
                    client.sendRawMessage(originalMessage, this);
                } else {
                    // no address to follow: the reply goes to the caller as it is
                    originalCallback.onResult(msg);
                }
            } catch (Exception e) {
                // A malformed repository URL or a non-numeric port ends up here, and the
                // delegating reply is then handed to the caller.
                e.printStackTrace();
                originalCallback.onResult(msg);
            }
        } else {
            originalCallback.onResult(msg);
        }
    }
}
