// Stand-in for the DOIP library's subscribe-request parser: the attributes of the request name the
// topic (topicId), the subscriber (subscriberId) and what it asks for (subscribeType: subscribe,
// the default, with needReplay; unsubscribe; dataInRange with offset and count; dataInList with
// indexList; verifyMerkel; merkelInRange); the matching Publisher method answers.
package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonObject;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public class EventMessageParser {
    private final Publisher publisher;

    public EventMessageParser(Publisher publisher, Object unused) {
        this.publisher = publisher;
    }

    public DoipMessage handleSubscribe(DoipMessage request) {
        JsonObject attributes = request.header.parameters.attributes;
        String topicId = attributes.get("topicId").getAsString();
        String subscriberId = attributes.get("subscriberId").getAsString();
        String type = attributes.has("subscribeType") ? attributes.get("subscribeType").getAsString() : "subscribe";
        switch (type) {
            case "unsubscribe":
                return publisher.unsubscribe(topicId, subscriberId, request);
            case "dataInRange":
                return publisher.sendDataInRange(topicId, subscriberId,
                        attributes.get("offset").getAsLong(), attributes.get("count").getAsLong(), request);
            case "dataInList":
                return publisher.sendDataInList(topicId, subscriberId, attributes.get("indexList").getAsJsonArray(), request);
            case "verifyMerkel":
                return publisher.verifyMerkelInRange(topicId, subscriberId, request);
            case "merkelInRange":
                return publisher.sendMerkelInRange(topicId, subscriberId, request);
            default:
                boolean needReplay = attributes.has("needReplay") && attributes.get("needReplay").getAsBoolean();
                return publisher.subscribe(topicId, subscriberId, needReplay, request);
        }
    }
}
