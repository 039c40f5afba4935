// Stand-in for the IRP library's request.
package org.syrorio.irp.irplib.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.syrorio.irp.irplib.util.EncoderUtils;

public class IrpRequest extends IrpMessage {
    public int createNumber;

    public IrpRequest(int opCode, String doid) {
        header.opCode = opCode;
        this.doid = EncoderUtils.encodeString(doid);
    }

    public JsonObject getDoidValues() {
        return doidValues == null ? new JsonObject()
                : JsonParser.parseString(new String(doidValues, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public Map<String, String> getDoidValuesByMap() {
        return fromBytes2Map(doidValues);
    }
}
