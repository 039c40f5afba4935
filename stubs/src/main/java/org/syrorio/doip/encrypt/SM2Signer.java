// Stand-in for the DOIP library's SM2 signer: signs a message with its key pair (the public key
// and the hex SM2 signature go into the header's credential); a null key pair signs nothing.
package org.syrorio.doip.encrypt;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

public class SM2Signer implements DoipMessageSigner {
    private final SM2KeyPair keyPair;

    public SM2Signer(SM2KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /** The public key (hex) of the pair, or null without one. */
    public String getPublicKey() {
        return keyPair == null ? null : keyPair.getPublicKey();
    }

    /** The hex signature of data, or null without a key pair. */
    public String sign(byte[] data) {
        if (keyPair == null) return null;
        try {
            return Hex.toHexString(SM2Util.sign(keyPair.getPrivateKey(), data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a signature of a message covers: target id, operation and body. */
    public static byte[] signedContent(DoipMessage message) {
        String head = message.header.parameters.id + "|" + message.header.parameters.operation + "|";
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        byte[] body = message.body.encodedData == null ? new byte[0] : message.body.encodedData;
        byte[] all = new byte[headBytes.length + body.length];
        System.arraycopy(headBytes, 0, all, 0, headBytes.length);
        System.arraycopy(body, 0, all, headBytes.length, body.length);
        return all;
    }

    @Override
    public void signMessage(DoipMessage message) {
        if (keyPair == null) return;
        DoipMessage.Credential credential = new DoipMessage.Credential();
        credential.signer = keyPair.getPublicKey();
        credential.signature = sign(signedContent(message));
        message.header.credential = credential;
    }
}
