/*
 * A deprecated DOIP client that routes each operation to a DoipClusterClient chosen by identifier
 * instead of using a single connection. Every overridden call resolves a cluster client from the
 * target id and passes the call and callback through unchanged. That id is the service id for
 * create and the object's own id for update. Cluster clients are created lazily with the router
 * config and kept in a map.
 */
package org.syrorio.doip.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.cluster.client.DoipClusterClient;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

@Deprecated
public class ClusterDoaClient extends DoipClientImpl {
    AuditIrpClient irsClient;
    /**
     * Cluster clients keyed by the id they were created for; this class only adds entries, never
     * removes them.
     */
    Map<String, DoipClusterClient> bdoClients;
    Map<String, String> repoIDToUrl;
    EndpointConfig routerConfig;
    private final String clientDoid;

    public ClusterDoaClient(String clientDoid, EndpointConfig config) {
        super();
        irsClient = new AuditIrpClient(config);
        bdoClients = new ConcurrentHashMap<>();
        repoIDToUrl = new ConcurrentHashMap<>();
        // This endpoint config is handed to every cluster client created later.
        routerConfig = config;
        this.clientDoid = clientDoid;
    }

    @Override
    public void hello(String id, DoipMessageCallback cb) {
        DoipClusterClient doipClusterClient = createOrGetClusterClient(id);
        doipClusterClient.hello(id, cb);
    }
    @Override
    public void listOperations(String id, DoipMessageCallback cb) {
        DoipClusterClient doipClusterClient = createOrGetClusterClient(id);
        doipClusterClient.listOperations(id, cb);
    }

    @Override
    public void retrieve(String id, String element, boolean includeElementData, DoipMessageCallback cb) {
        DoipClusterClient doipClusterClient = createOrGetClusterClient(id);
        doipClusterClient.retrieve(id, element, includeElementData, cb);
    }

    @Override
    public void create(String targetDOIPServiceID, DigitalObject digitalObject, DoipMessageCallback cb) {
        DoipClusterClient doipClusterClient = createOrGetClusterClient(targetDOIPServiceID);
        doipClusterClient.create(targetDOIPServiceID, digitalObject, cb);
    }

    @Override
    public void update(DigitalObject digitalObject, DoipMessageCallback cb) {
        // Update has no separate target parameter, so routing uses the digital object's own id.
        DoipClusterClient doipClusterClient = createOrGetClusterClient(digitalObject.id);
        doipClusterClient.update(digitalObject, cb);
    }

    @Override
    public void delete(String id, DoipMessageCallback cb) {
        DoipClusterClient doipClusterClient = createOrGetClusterClient(id);
        doipClusterClient.delete(id, cb);
    }

    @Override
    public void search(String id, SearchParameter sp, DoipMessageCallback cb) {
        DoipClusterClient doipClusterClient = createOrGetClusterClient(id);
        doipClusterClient.search(id, sp, cb);
    }

    /**
     * Synchronized so that two threads asking for the same new id cannot each create and store a
     * separate client. The lookup after the check returns whichever instance is stored.
     */
    public synchronized DoipClusterClient createOrGetClusterClient(String bdoid) {
        if (!bdoClients.containsKey(bdoid)) {
            DoipClusterClient doipClusterClient =
                    new DoipClusterClient(bdoid, routerConfig);
            bdoClients.put(bdoid, doipClusterClient);
        }
        return bdoClients.get(bdoid);
    }
}
