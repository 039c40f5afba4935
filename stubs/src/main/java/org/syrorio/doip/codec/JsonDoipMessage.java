// Stand-in for the DOIP library's JSON form of a message (what scripts read and write).
package org.syrorio.doip.codec;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;

public class JsonDoipMessage {
    public String id;
    public String operation;
    public String response;
    public int requestID;
    public JsonObject attributes;
    public String body;

    public static JsonDoipMessage fromDoipMessage(DoipMessage message) {
        JsonDoipMessage ret = new JsonDoipMessage();
        ret.id = message.header.parameters.id;
        ret.operation = message.header.parameters.operation;
        ret.response = message.header.parameters.response == null ? null : message.header.parameters.response.getName();
        ret.requestID = message.requestID;
        ret.attributes = message.header.parameters.attributes;
        ret.body = message.body.getDataAsJsonString();
        return ret;
    }

    public DoipMessage toRequestDoipMessage() {
        DoipMessage message = new DoipMessageFactory.DoipMessageBuilder().createRequest(id, operation).create();
        if (attributes != null) message.header.parameters.attributes = attributes;
        if (body != null) message.body.encodedData = body.getBytes(StandardCharsets.UTF_8);
        return message;
    }
}
