// Stand-in for the IRP library's string codec (UTF-8).
package org.syrorio.irp.irplib.util;

import java.nio.charset.StandardCharsets;

public class EncoderUtils {
    public static byte[] encodeString(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String decodeString(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}
