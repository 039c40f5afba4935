package org.syrorio.doip.cluster.engine;

import com.google.gson.JsonObject;

import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class DoaClientUtil {
    public DoaClusterClient client;

    public DoaClientUtil(DoaClusterClient client) {
        this.client = client;
    }

    /**
     * The script object is converted to JSON, then to JsonDoipMessage, then to a request.
     */
    public DoipMessage sendMessageSync(ScriptObjectMirror arg) {
        JsonObject toJson = JSONTool.convertMirrorToJson(arg).getAsJsonObject();
        JsonDoipMessage jsonDoipMessage = org.syrorio.sc.util.JsonUtil.fromJson(toJson, JsonDoipMessage.class);
        DoipMessage doipMessage = jsonDoipMessage.toRequestDoipMessage();
        // Every path in this class skips flow control and uses a 10 s timeout.
        return client.sendMessageSync(doipMessage, 10 * 1000, false);
    }

    public DoipMessage sendMessageSync(DoipMessage doipMessage) {
        return client.sendMessageSync(doipMessage, 10 * 1000, false);
    }

    public void sendMessage(DoipMessage arg, DoipMessageCallback callback) {
        client.sendMessage(arg, callback, false);
    }
}
