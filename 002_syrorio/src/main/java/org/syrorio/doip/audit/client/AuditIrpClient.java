package org.syrorio.doip.audit.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.EndpointInfo;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.zz.gmhelper.SM2KeyPair;

/**
 * IRP client of an endpoint (repository, search engine or client) at its router: it learns its own
 * record by having the router verify repoName|publicKey with its signature, and resolves and
 * registers DOIDs signed with its key.
 */
public class AuditIrpClient {
    private static final Logger LOGGER = LogManager.getLogger(AuditIrpClient.class);
    private final EndpointConfig config;
    private final SM2Signer signer;
    private final IrpRouterClientImpl client;
    private EndpointInfo endpointInfo;

    public AuditIrpClient(EndpointConfig config) {
        this.config = config;
        SM2KeyPair keyPair = null;
        if (config.publicKey != null && config.privateKey != null) {
            // The key pair is read from the whole config serialised to JSON, so it depends on
            // EndpointConfig's field names. Without both keys the signer gets a null pair.
            keyPair = SM2KeyPair.fromJson(new Gson().toJson(config));
        }
        signer = new SM2Signer(keyPair);
        client = new IrpRouterClientImpl(config.repoName, config.routerURI, signer);
    }

    /** Signs with this endpoint's key pair (signs nothing without one). */
    public SM2Signer getSigner() {
        return signer;
    }

    public StateInfoBase resolve(String doid) throws IrpClientException {
        return client.resolve(doid);
    }

    public String register(StateInfoBase info) throws IrpClientException {
        return client.register(info);
    }

    /**
     * The router's record of this endpoint (op 800), asked once; null when the router does not
     * verify it.
     */
    public synchronized EndpointInfo getEndpointInfo() {
        // Asks only while no record is held. A failure or an unverified answer leaves it null, so
        // a later call asks the router again.
        if (endpointInfo == null && config.repoName != null && config.publicKey != null) {
            try {
                // The router checks this signature of "repoName|publicKey" against publicKey.
                String signature = signer.sign((config.repoName + "|" + config.publicKey).getBytes());
                IrpMessage answer = client.sendMessageSync(new IrpForRouterRequest(config.repoName, config.publicKey, signature));
                // Only response code 1 is taken as verified; any other code returns null without a
                // log line.
                if (answer.header.responseCode == 1) {
                    String routerInfo = values(answer).get("routerInfo").getAsString();
                    endpointInfo = EndpointInfo.fromJson(routerInfo);
                }
            } catch (Exception e) {
                // Errors are logged, not thrown; the caller gets null.
                LOGGER.warn("cannot verify " + config.repoName + " at " + config.routerURI + ": " + e.getMessage());
            }
        }
        return endpointInfo;
    }

    /**
     * The config of this endpoint's audit type; for OnlyHash the records go to the router's
     * AuditProxy record (op 802 with routerInfo).
     */
    public AuditConfig getAuditConfig() {
        // A missing audit type counts as None, which never asks the router.
        AuditType type = config.auditType == null ? AuditType.None : config.auditType;
        AuditRepo repo = null;
        if (type != AuditType.None) {
            try {
                IrpRequest request = new IrpRequest(802, "doid_router");
                JsonObject query = new JsonObject();
                query.addProperty("routerInfo", true);
                request.doidValues = IrpMessage.fromJson2Byte(query);
                JsonObject values = values(client.sendMessageSync(request));
                // AuditProxy holds JSON text inside the JSON answer, so it is parsed again and
                // must carry doId and address.
                if (values.has("AuditProxy")) {
                    JsonObject proxy = JsonParser.parseString(values.get("AuditProxy").getAsString()).getAsJsonObject();
                    repo = new AuditRepo(proxy.get("doId").getAsString(), proxy.get("address").getAsString());
                }
            } catch (Exception e) {
                // On failure the audit type is kept, but without a repo.
                LOGGER.warn("no audit proxy at " + config.routerURI + ": " + e.getMessage());
            }
        }
        return AuditConfig.newInstance(repo, type, null);
    }

    /**
     * Throws when doidValues is not a UTF-8 JSON object.
     */
    private static JsonObject values(IrpMessage answer) {
        return JsonParser.parseString(new String(answer.doidValues, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
