// Stand-in wire form of IRP messages: a frame {"type": class name, "msg": the message's fields}.
package org.syrorio.irp.irplib.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class IrpCodec {
    private static final Gson GSON = new Gson();

    public static JsonObject encode(IrpMessage message) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", message.getClass().getSimpleName());
        frame.add("msg", GSON.toJsonTree(message));
        return frame;
    }

    public static IrpMessage decode(JsonObject frame) {
        Class<? extends IrpMessage> type;
        switch (frame.get("type").getAsString()) {
            case "IrpForRouterRequest": type = IrpForRouterRequest.class; break;
            case "IrpForRouterResponse": type = IrpForRouterResponse.class; break;
            case "IrpRequest": type = IrpRequest.class; break;
            default: type = IrpResponse.class;
        }
        return GSON.fromJson(frame.get("msg"), type);
    }
}
