// Stand-in for the SM2 key pair of the gmhelper library: keys as hex text (public key uncompressed,
// "04" + x + y), read from and written to JSON with the fields publicKey and privateKey.
package org.zz.gmhelper;

import com.google.gson.Gson;

public class SM2KeyPair {
    private static final Gson GSON = new Gson();
    String publicKey;
    String privateKey;

    SM2KeyPair(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public static SM2KeyPair fromJson(String json) {
        return GSON.fromJson(json, SM2KeyPair.class);
    }

    public String toJson() {
        return GSON.toJson(this);
    }
}
