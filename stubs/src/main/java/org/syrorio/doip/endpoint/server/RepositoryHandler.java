// Stand-in for the DOIP library's repository handler.
package org.syrorio.doip.endpoint.server;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface RepositoryHandler {
    DoipMessage handleHello(DoipMessage request);

    DoipMessage handleListOps(DoipMessage request);

    DoipMessage handleCreate(DoipMessage request);

    DoipMessage handleUpdate(DoipMessage request);

    DoipMessage handleDelete(DoipMessage request);

    DoipMessage handleRetrieve(DoipMessage request);
}
