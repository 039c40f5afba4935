/*
 * Acts as a DOIP client that routes each request by its doid. The doid is resolved through a
 * router client to a repository record holding an address, a protocol version and a repository
 * doId. The call is then forwarded over a cached connection to that repository. Connections are
 * shared across requests in a concurrent map keyed by repository doId, and are released only by
 * close. Hello and retrieve resolve and forward this way; when resolving or connecting fails, the
 * callback gets an UnKnownError response built from the doid and the operation name.
 */
package org.syrorio.datanet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.stateinfo.StateInfoBase;

public class DoClient implements DoipClient {
	/**
	 * Resolves doids; it is built with a fixed client name and the address given to the
	 * constructor.
	 */
	IrpRouterClientImpl irsClient;
	/**
	 * Open repository connections keyed by repository doId, not by the requested doid, so all
	 * doids that resolve to one repository share one connection.
	 */
	Map<String, DoipClientImpl> doipConnections;
	Map<String, String> repoIDToUrl;

	public DoClient(String irsAddress) {
		irsClient = new IrpRouterClientImpl("client_test", irsAddress, null);
		doipConnections = new ConcurrentHashMap<>();
		repoIDToUrl = new ConcurrentHashMap<>();
	}

	@Override
	public void hello(String doid, DoipMessageCallback doipMessageCallback) {
		// A null client means resolving or connecting failed; the callback is still answered, so
		// it gets a result either way.
		DoipClientImpl client = convertDoidToRepo(doid);
		if (client == null) {
			doipMessageCallback.onResult(unresolved(doid, BasicOperations.Hello));
			return;
		}
		client.hello(doid, doipMessageCallback);
	}

	/** The UnKnownError answer to a request whose doid led to no connected repository. */
	private static DoipMessage unresolved(String doid, BasicOperations operation) {
		DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
		return builder.createResponse(DoipResponseCode.UnKnownError, builder.createRequest(doid, operation.getName()).create()).create();
	}

	/**
	 * Resolves the doid through the router client, then reuses one connection per repository doId;
	 * returns null on any failure, and callers then answer UnKnownError.
	 */
	private DoipClientImpl convertDoidToRepo(String doid) {
		try {
			StateInfoBase content = irsClient.resolve(doid);
			// A failed resolve or any missing value among address, version and doId throws into
			// the catch below, which returns null.
			String url = content.handleValues.get("address").getAsString();
			String version = content.handleValues.get("version").getAsString();
			String repoID = content.handleValues.get("doId").getAsString();
			if (doipConnections.containsKey(repoID)) {
				DoipClientImpl ret = doipConnections.get(repoID);
				// 可能对方已经close丢了
				if (!ret.isConnected()) {
					// If reconnecting throws, the catch returns null and the stale connection
					// stays cached for the next attempt.
					ret.reconnect();
				}
				return ret;
			}
			// Check-then-put is not atomic; of two threads missing the same repoID, the later one
			// closes its connection and takes the one already put.
			DoipClientImpl doipClient = new DoipClientImpl();
			doipClient.connect(ClientConfig.fromUrl(url, version));
			DoipClientImpl earlier = doipConnections.putIfAbsent(repoID, doipClient);
			if (earlier != null) {
				doipClient.close();
				return earlier;
			}
			return doipClient;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void connect(ClientConfig clientConfig) {

	}

	@Override
	public void reconnect() throws DoipConnectException {
	}

	@Override
	public String getRepoUrl() {
		return null;
	}

	@Override
	public void listOperations(String doid, DoipMessageCallback doipMessageCallback) {

	}

	@Override
	public void retrieve(String doid, String element, boolean includeElementData, DoipMessageCallback doipMessageCallback) {
		DoipClientImpl client = convertDoidToRepo(doid);
		if (client == null) {
			doipMessageCallback.onResult(unresolved(doid, BasicOperations.Retrieve));
			return;
		}
		client.retrieve(doid, element, includeElementData, doipMessageCallback);
	}

	@Override
	public void create(String doipService, DigitalObject digitalObject, DoipMessageCallback doipMessageCallback) {

	}

	@Override
	public void update(DigitalObject digitalObject, DoipMessageCallback doipMessageCallback) {

	}

	@Override
	public void delete(String doid, DoipMessageCallback doipMessageCallback) {

	}

	@Override
	public void search(String doid, SearchParameter searchParameter, DoipMessageCallback doipMessageCallback) {

	}

	@Override
	public void sendRawMessage(DoipMessage doipMessage, DoipMessageCallback doipMessageCallback) {

	}

	@Override
	public void close() {
		// Closes every cached repository connection and empties the map, so a later request
		// resolves and connects afresh.
		doipConnections.values().forEach(DoipClientImpl::close);
		doipConnections.clear();
	}

	@Override
	public String getRecipientID() {
		return null;
	}

	@Override
	public void setRecipientID(String recipientID) {

	}

	@Override
	public boolean isConnected() {
		return false;
	}


}
