// Stand-in for the DOIP library's message signer.
package org.syrorio.doip.codec.doipMessage;

public interface DoipMessageSigner {
    void signMessage(DoipMessage message);
}
