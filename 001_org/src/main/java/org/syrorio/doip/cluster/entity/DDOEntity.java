/*
 * Models a distributed digital object built from its resolved handle value, and spreads DOIP
 * requests across its member objects. The constructor reads bcoId and takes that entry's
 * accessRules from appendixes. It splits them into route and join settings keyed by DOIP operation
 * name, and also reads the bdoList. sendMessage routes the message with the route setting for its
 * operation. The resulting target DOIDs are then sent to and joined with the matching join
 * setting, and a failure comes back as an error response through the caller's callback.
 */
package org.syrorio.doip.cluster.entity;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.callback.RouteResultCallback;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.util.DOResolutionUtil;
import org.syrorio.doip.cluster.util.RouteJoinUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;
import org.syrorio.sc.util.JsonUtil;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class DDOEntity implements DOEntity {
    private Map<String, RouteInfo> ddoRouteInfo;
    private Map<String, JoinInfo> ddoJoinInfo;
    private String[] bdoList;
    // bco 的 accessRules
    private JsonObject bcoAccessRules;
    private NashornScriptEngineUtil engineUtil;
    // ddo 的 appendixes
    private JsonObject appendixes;
    // ddo的handle value
    private JsonObject ddoInfo;
    private DoaClusterClient client;

    /**
     * Expects ddoInfo in the shape verifyDDOInfo checks: a bcoId, appendixes holding an object for
     * that id with an accessRules object, and a bdoList array; a missing member makes the
     * constructor throw.
     */
    public DDOEntity(JsonObject ddoInfo, DoaClusterClient client) {
        this.ddoInfo = ddoInfo;
        String bcoId = ddoInfo.get("bcoId").getAsString();
        appendixes = ddoInfo.get("appendixes").getAsJsonObject();
        bcoAccessRules =
            appendixes.get(bcoId).getAsJsonObject().get("accessRules")
                .getAsJsonObject();
        ddoRouteInfo = DOResolutionUtil.getDDORouteInfo(bcoAccessRules);
        ddoJoinInfo = DOResolutionUtil.getDDOJoinInfo(bcoAccessRules);
        bdoList = JsonUtil.fromJson(ddoInfo.get("bdoList"), String[].class);
        this.client = client;
        // Created last, so the entity handed to the engine helper already has every field set.
        this.engineUtil = new NashornScriptEngineUtil(this);

    }


    public DoaClusterClient getDoaClient() {
        return client;
    }

    public Map<String, RouteInfo> getDdoRouteInfo() {
        return this.ddoRouteInfo;
    }

    public NashornScriptEngineUtil getEngineUtil() {
        return engineUtil;
    }

    public Map<String, JoinInfo> getDdoJoinInfo() {
        return this.ddoJoinInfo;
    }

    public JsonObject getAppendixes() {
        return this.appendixes;
    }

    public String[] getBDOList() {
        return bdoList;
    }

    public JsonObject getAccessRules() {
        return bcoAccessRules;
    }

    @Override
    public BDWType getType() {
        return BDWType.DDO;
    }

    @Override
    public void sendMessage(DoaClusterClient client,
                            DoipMessage doipMessage,
                            DoipMessageCallback doipMessageCallback,
                            EndpointConfig routerConfig) {
        // The operation's name keys both the route map and the join map; an operation with no
        // entry yields null for that setting, and the null is passed on as is.
        BasicOperations operation =
            BasicOperations.getDoOp(doipMessage.header.parameters.operation);

        RouteResultCallback<String[]> routeCallback = (targetDOIDs) -> {
            try {
                // A null target list produces a MoreThanOneErrors response with a short text body,
                // and nothing is sent.
                if (targetDOIDs == null) {
                    DoipMessageFactory.DoipMessageBuilder builder =
                        new DoipMessageFactory.DoipMessageBuilder();
                    builder.createResponse(
                        DoipResponseCode.MoreThanOneErrors, doipMessage);
                    builder.setBody("target doid is empty!".getBytes());
                    doipMessageCallback.onResult(builder.create());
                } else {
                    RouteJoinUtil.ddoSendMsgAndJoin(client, engineUtil,
                        doipMessage,
                        ddoJoinInfo.get(operation.getName()), targetDOIDs,
                        doipMessageCallback, appendixes);
                }
            } catch (Exception e) {
                // Any exception while sending or joining becomes a MoreThanOneErrors response
                // whose body is the printed stack trace, so the caller's callback is still
                // answered.
                DoipMessageFactory.DoipMessageBuilder builder =
                    new DoipMessageFactory.DoipMessageBuilder();
                builder.createResponse(
                    DoipResponseCode.MoreThanOneErrors, doipMessage);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(bo));
                builder.setBody(bo.toByteArray());
                doipMessageCallback.onResult(builder.create());
            }
        };

        RouteJoinUtil.route(doipMessage, routerConfig,
            ddoRouteInfo.get(operation.getName()), engineUtil, routeCallback);
    }

}
