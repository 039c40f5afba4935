/*
 * Defines how an audited exchange becomes a record: extract builds an AuditLog from an endpoint
 * context and a request/response pair, either IRP or DOIP, and write records it. Subclasses share
 * helpers that split a DOID into prefix and suffix, hash a message as the hex SM3 digest of its
 * Gson JSON, and read the signer from the message credential.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.util.EncoderUtils;
import org.zz.gmhelper.SM3Util;

/**
 * Turns a request/response pair (IRP or DOIP) into an AuditLog and records it.
 */
public abstract class LogWriter {
    private static final Gson GSON = new Gson();
    /**
     * A reply callback that does nothing, available to subclasses for messages whose answer they
     * ignore.
     */
    protected final DoipMessageCallback emptyCallback = msg -> {
    };

    public abstract void write(AuditLog log);

    public abstract AuditLog extract(EndpointContext ctx, IrpMessage request, IrpMessage response);

    public abstract AuditLog extract(EndpointContext ctx, DoipMessage request, DoipMessage response);

    /**
     * Example: for "p/repo/x" the prefix is "p" and the suffix is "x". Without a slash, or for
     * null, the prefix is the whole id and the suffix is left unset.
     */
    protected void extractDOID(AuditProtocalLog.DoidInfo info, String doid) {
        info.doid = doid;
        if (doid != null && doid.contains("/")) {
            info.prefix = doid.substring(0, doid.indexOf('/'));
            info.suffix = doid.substring(doid.lastIndexOf('/') + 1);
        } else {
            info.prefix = doid;
        }
    }

    /** SM3 hash (hex) of the whole message as JSON. */
    protected String calculateHash(IrpMessage message) {
        return hash(GSON.toJson(message));
    }

    protected String calculateHash(DoipMessage message) {
        return hash(GSON.toJson(message));
    }

    private static String hash(String json) {
        // SM3 yields 32 bytes, so the hex string always has 64 characters.
        return Hex.toHexString(SM3Util.hash(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The signer's public key, or null for an unsigned message. */
    protected String getSigner(IrpMessage message) {
        return message.credential == null ? null : EncoderUtils.decodeString(message.credential.signerDoid);
    }

    protected String getSigner(DoipMessage message) {
        return message.header.credential == null ? null : message.header.credential.signer;
    }
}
