// Stand-in for the DOIP library's asynchronous client API.
package org.syrorio.doip.endpoint.client;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;

public interface DoipClient {
    void close();

    void connect(ClientConfig config);

    void reconnect() throws DoipConnectException;

    String getRepoUrl();

    String getRecipientID();

    void setRecipientID(String recipientID);

    boolean isConnected();

    void hello(String id, DoipMessageCallback cb);

    void listOperations(String id, DoipMessageCallback cb);

    void retrieve(String id, String element, boolean includeElementData, DoipMessageCallback cb);

    void create(String targetId, DigitalObject digitalObject, DoipMessageCallback cb);

    void update(DigitalObject digitalObject, DoipMessageCallback cb);

    void delete(String id, DoipMessageCallback cb);

    void search(String id, SearchParameter parameter, DoipMessageCallback cb);

    void sendRawMessage(DoipMessage message, DoipMessageCallback cb);
}
