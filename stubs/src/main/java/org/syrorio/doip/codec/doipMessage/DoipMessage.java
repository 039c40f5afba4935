// Stand-in for the DOIP library's message: header parameters (target id, operation, response
// code, attributes), an optional signature credential, the body bytes and a request id.
package org.syrorio.doip.codec.doipMessage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class DoipMessage {
    private static final Gson GSON = new Gson();
    public Header header = new Header();
    public Body body = new Body();
    public int requestID;

    public static class Header {
        public Parameters parameters = new Parameters();
        public Credential credential;
    }

    public static class Parameters {
        public String id;
        public String operation;
        public DoipResponseCode response;
        public JsonObject attributes = new JsonObject();
    }

    /** The signer's public key (hex) and its signature (hex) of the message. */
    public static class Credential {
        public String signer;
        public String signature;
    }

    public static class Body {
        public byte[] encodedData = new byte[0];

        public String getDataAsJsonString() {
            return encodedData == null ? null : new String(encodedData, StandardCharsets.UTF_8);
        }
    }

    /** A copy of msg addressed to doid. */
    public DoipMessage withNewDOID(DoipMessage msg, String doid) {
        DoipMessage copy = GSON.fromJson(GSON.toJson(msg), DoipMessage.class);
        copy.header.parameters.id = doid;
        return copy;
    }
}
