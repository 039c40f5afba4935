// Stand-in for the DOIP library's server-side publish/subscribe handler.
package org.syrorio.doip.endpoint.event;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface TopicHandler {
    DoipMessage handlePublish(DoipMessage request);

    DoipMessage handleSubscribe(DoipMessage request);
}
