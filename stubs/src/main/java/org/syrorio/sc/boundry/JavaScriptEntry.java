// Stand-in for the contract engine's bridge to scripts: the node's key pair (set by the contract
// host from its conf) and ending a script call with an error message.
package org.syrorio.sc.boundry;

import org.zz.gmhelper.SM2KeyPair;

public class JavaScriptEntry {
    public static SM2KeyPair keyPair;

    public static SM2KeyPair getKeyPair() {
        return keyPair;
    }

    public static void exceptionReturn(String message) {
        throw new IllegalStateException(message);
    }
}
