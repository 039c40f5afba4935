// Stand-in for the DOIP library's reply callback.
package org.syrorio.doip.endpoint.client;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface DoipMessageCallback {
    void onResult(DoipMessage message);
}
