// Stand-in for the DOIP library's registry (search) handler.
package org.syrorio.doip.endpoint.server;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface RegistryHandler {
    DoipMessage handleSearch(DoipMessage request);
}
