// Stand-in for the IRP library's message: header (op code, response code, recursive flag), the
// signer's credential, the DOID and its values (UTF-8 JSON bytes).
package org.syrorio.irp.irplib.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.syrorio.irp.irplib.util.EncoderUtils;

public class IrpMessage {
    private static final Gson GSON = new Gson();
    public Header header = new Header();
    public Credential credential;
    public byte[] doid;
    public byte[] doidValues;

    public static class Header {
        public int opCode;
        public int responseCode;
        public boolean recursive;

        public boolean getRecursiveFlag() {
            return recursive;
        }
    }

    public static class Credential {
        public byte[] signerDoid;
    }

    public String getDoid() {
        return EncoderUtils.decodeString(doid);
    }

    public static byte[] fromMap2Byte(Map<String, String> map) {
        return GSON.toJson(map).getBytes(StandardCharsets.UTF_8);
    }

    public static Map<String, String> fromBytes2Map(byte[] bytes) {
        return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());
    }

    public static byte[] fromJson2Byte(JsonObject jo) {
        return jo.toString().getBytes(StandardCharsets.UTF_8);
    }
}
