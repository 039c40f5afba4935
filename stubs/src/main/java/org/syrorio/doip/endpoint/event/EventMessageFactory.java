// Stand-in for the DOIP library's event messages: a publish request addressed to the topic.
package org.syrorio.doip.endpoint.event;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;

public class EventMessageFactory {
    public static DoipMessage publish(String publisherId, String topicId, PublishMessageType type, byte[] data) {
        return new DoipMessageFactory.DoipMessageBuilder()
                .createRequest(topicId, BasicOperations.Publish.getName())
                .addAttributes("publisherId", publisherId)
                .addAttributes("topicId", topicId)
                .addAttributes("publishType", type.name())
                .setBody(data).create();
    }
}
