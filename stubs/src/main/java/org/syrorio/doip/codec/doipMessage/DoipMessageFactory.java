// Stand-in for the DOIP library's message factory: a builder of requests and responses.
package org.syrorio.doip.codec.doipMessage;

import com.google.gson.JsonElement;

import java.util.concurrent.ThreadLocalRandom;

public class DoipMessageFactory {
    public static class DoipMessageBuilder {
        private DoipMessage message = new DoipMessage();

        public DoipMessageBuilder createRequest(String targetId, String operation) {
            message = new DoipMessage();
            message.header.parameters.id = targetId;
            message.header.parameters.operation = operation;
            message.requestID = ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
            return this;
        }

        /** A response addressed to the request; each call starts the response anew. */
        public DoipMessageBuilder createResponse(DoipResponseCode code, DoipMessage request) {
            message = new DoipMessage();
            message.header.parameters.id = request.header.parameters.id;
            message.header.parameters.operation = request.header.parameters.operation;
            message.header.parameters.response = code;
            message.requestID = request.requestID;
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, JsonElement value) {
            message.header.parameters.attributes.add(key, value);
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, String value) {
            message.header.parameters.attributes.addProperty(key, value);
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, boolean value) {
            message.header.parameters.attributes.addProperty(key, value);
            return this;
        }

        public DoipMessageBuilder setBody(byte[] body) {
            message.body.encodedData = body;
            return this;
        }

        public DoipMessage create() {
            return message;
        }
    }
}
