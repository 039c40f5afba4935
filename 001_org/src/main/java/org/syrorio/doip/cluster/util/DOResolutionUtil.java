/*
 * Turns resolved handle values into cluster routing data and checks that they hold what the
 * entities need. getDOInfo resolves a DOID through the IRP client and fills its appendixes with
 * the referenced bco and repository records. The verify methods check for required members. The
 * getDDO methods turn a DDO's accessRules into maps keyed by DOIP operation name.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.cluster.entity.BDWType;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;

public class DOResolutionUtil {
    private static final Logger LOGGER =
        LogManager.getLogger(DOResolutionUtil.class);
    private static final Gson gson = new Gson();

    public static String[] getDDOClusterInfo(JsonObject ddoInfo) {
        // bdoList must be a JSON array of strings; any other shape makes getAsJsonArray or
        // getAsString throw.
        JsonArray doList = ddoInfo.get("bdoList").getAsJsonArray();
        List<String> subDOIDsList = new ArrayList<>();
        for (JsonElement doid : doList){
            subDOIDsList.add(doid.getAsString());
        }
        return subDOIDsList.toArray(new String[0]);
    }

    public static Map<String, RouteInfo> getDDORouteInfo(JsonObject bcoAccessRules) {
        JsonElement routeInfos =
            bcoAccessRules.get("routeInfo");
        Map<String, RouteInfo> res = new HashMap<>();
        // The assert is checked only when assertions are enabled; without them, a missing
        // routeInfo fails at the getAsJsonObject call below.
        assert routeInfos != null && !routeInfos.isJsonNull() &&
            routeInfos.isJsonObject();
        JsonObject routeInfosMap = routeInfos.getAsJsonObject();
        // Each key is an operation name, and Gson reads its value into a RouteInfo; a routeInfo
        // object with two operation keys yields a two-entry map.
        for (String doipOperationName : routeInfosMap.keySet()) {
            JsonObject doipFunctionRouteInfoJson =
                routeInfosMap.get(doipOperationName).getAsJsonObject();
            RouteInfo doipFunctionRouteInfo =
                gson.fromJson(doipFunctionRouteInfoJson, RouteInfo.class);
            res.put(doipOperationName, doipFunctionRouteInfo);
        }
        return res;
    }

    public static Map<String, JoinInfo> getDDOJoinInfo(JsonObject bcoAccessRules) {
        JsonElement joinInfos =
            bcoAccessRules.get("joinInfo");
        Map<String, JoinInfo> res = new HashMap<>();
        // Join settings are optional: an absent, null or non-object joinInfo gives an empty map,
        // so a later lookup by operation returns null.
        if (joinInfos == null || joinInfos.isJsonNull() ||
            !joinInfos.isJsonObject()) {
            return res;
        }
        JsonObject joinInfosMap = joinInfos.getAsJsonObject();
        for (String doipOperationName : joinInfosMap.keySet()) {
            JsonObject doipFunctionJoinInfoJson =
                joinInfosMap.get(doipOperationName).getAsJsonObject();
            JoinInfo doipFunctionJoinInfo =
                gson.fromJson(doipFunctionJoinInfoJson, JoinInfo.class);
            res.put(doipOperationName, doipFunctionJoinInfo);
        }
        return res;
    }

    public static JsonObject getAndVerifyDDOInfo(AuditIrpClient irsClient, String ddoID) throws IrpClientException {
        JsonObject ddoInfo = getDOInfo(irsClient, ddoID);
        if (ddoInfo.isJsonNull()) {
            throw new IrpClientException("DDO's info isn't in the router, id cannot be resolved");
        }
        return verifyDDOInfo(ddoInfo);
    }

    public static JsonObject getDOInfo(AuditIrpClient irsClient, String doid) throws IrpClientException {
        StateInfoBase content = irsClient.resolve(doid);
        LOGGER.info("resolve, "+doid+"->"+gson.toJson(content));
        // A null result, null handle values or a JSON null all count as unresolvable and raise
        // IrpClientException.
        if (content == null || content.handleValues == null || content.handleValues.isJsonNull()) {
            throw new IrpClientException("DO's info isn't in the router, id cannot be resolved");
        }
        // Changes the returned handle values in place, adding the resolved bcoId and repoId
        // records under appendixes; this can mean further resolve calls.
        IRSUtil.expandAppendixes(content.handleValues, irsClient);
        return content.handleValues;
    }

    public static JsonObject verifyDDOInfo(JsonObject ddoInfo) throws IrpClientException {

        // Checks presence only: a bcoId that is not a string, or appendixes that are not an
        // object, fail later at getAsString or getAsJsonObject.
        if (ddoInfo.get("bdoList") == null ||
            ddoInfo.get("bdoList").isJsonNull() ||
            ddoInfo.get("bcoId") == null ||
            ddoInfo.get("bcoId").isJsonNull() ||
            ddoInfo.get("appendixes") == null ||
            ddoInfo.get("appendixes").isJsonNull()) {
            throw new IrpClientException("DDO doesn't have enough info, bdoList or bcoId or appendixes cannot be " +
                "verified");
        }
        String bcoId = ddoInfo.get("bcoId").getAsString();
        JsonObject appendixes = ddoInfo.get("appendixes").getAsJsonObject();
        // The bco record must already sit in appendixes under the bcoId, where getDOInfo places
        // it, and must carry accessRules.
        if (appendixes.get(bcoId) == null ||
            appendixes.get(bcoId).isJsonNull() ||
            appendixes.get(bcoId).getAsJsonObject().get("accessRules") ==
                null ||
            appendixes.get(bcoId).getAsJsonObject().get("accessRules").isJsonNull()) {
            throw new IrpClientException("DDO doesn't have enough info , " +
                "accessRules cannot be verified");
        }
        return ddoInfo;
    }

    public static void verifyBDOInfo(JsonObject doInfo) throws IrpClientException {
        // A direct address and version take priority; otherwise both are copied from the
        // repository record under repoId in appendixes, which changes doInfo for later readers.
        if (doInfo.has("address") && doInfo.has("version")) {
            return;
        }
        if (doInfo.has("repoId")) {
            JsonObject repoInfo =
                doInfo.getAsJsonObject("appendixes").get(doInfo.get("repoId").getAsString()).getAsJsonObject();
            doInfo.add("address", repoInfo.get("address"));
            doInfo.add("version", repoInfo.get("version"));

            return;
        }
        throw new IrpClientException("BDO doesn't have enough info , " +
            "accessRules cannot be verified");
    }

    /**
     * Resolves without expanding appendixes; a missing bdwType returns null here, while the
     * JsonObject variant below returns DO.
     */
    public static BDWType getDOType(AuditIrpClient irsClient, String doid) throws IrpClientException {
        StateInfoBase content = irsClient.resolve(doid);
        if(content == null || content.handleValues == null || content.handleValues.isJsonNull()) {
            throw new IrpClientException("DO's info isn't in the router, id cannot be resolved");
        }
        JsonObject doInfo = content.handleValues;
        if (doInfo.get("bdwType") == null || doInfo.get("bdwType").isJsonNull()) {
            return null;
        }
        String bdwType = doInfo.get("bdwType").getAsString();
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
        // BDWType constant.
        return BDWType.valueOf(bdwType);
    }

    public static BDWType getDOType(JsonObject doInfo) throws IrpClientException {
        if (doInfo.get("bdwType") == null || doInfo.get("bdwType").isJsonNull()) {
            return BDWType.DO;
        }
        String bdwType = doInfo.get("bdwType").getAsString();
        return BDWType.valueOf(bdwType);
    }
}
