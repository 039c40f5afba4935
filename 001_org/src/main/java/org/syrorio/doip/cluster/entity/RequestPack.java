/*
 * Carries one queued request: the entity to send through, the message, the callback for its
 * result, and whether flow control applies. Only the message can be replaced after construction,
 * through setDoipMessage. The fields are package-visible, so classes in this package can also read
 * them directly.
 */
package org.syrorio.doip.cluster.entity;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class RequestPack {
    DOEntity doEntity;
    DoipMessage doipMessage;
    DoipMessageCallback doipMessageCallback;
    /*
     * 是否需要流控
     */
    boolean needFlowControl;

    public RequestPack(DOEntity cachedDO, DoipMessage message,
                       DoipMessageCallback
                           callback,
                       boolean needFlowControl) {
        this.doEntity = cachedDO;
        this.doipMessage = message;
        this.doipMessageCallback = callback;
        this.needFlowControl = needFlowControl;
    }

    public void setDoipMessage(DoipMessage message) {
        this.doipMessage = message;
    }

    public DOEntity getDoEntity() {
        return doEntity;
    }

    public DoipMessage getDoipMessage() {
        return doipMessage;
    }

    public DoipMessageCallback getDoipMessageCallback() {
        return doipMessageCallback;
    }

    public boolean needFlowControl() {
        return needFlowControl;
    }


}
