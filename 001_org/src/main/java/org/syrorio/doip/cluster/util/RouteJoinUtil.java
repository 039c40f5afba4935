/*
 * Picks which cluster members a DOIP request goes to, sends the request to them, and collects the
 * replies through a join callback. route chooses target identifiers from the engine's member list
 * and hands them to a RouteResultCallback. It uses either a script function named in RouteInfo or
 * one of the built-in hashing modes. Each send-and-join method takes such a list and asks
 * getJoinCount how many replies to wait for. It then builds one DDOClusterDoipMessageCallback
 * shared by every send and dispatches the message to each target.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.cluster.callback.BDODelegateDoipMessageCallback;
import org.syrorio.doip.cluster.callback.DDOClusterDoipMessageCallback;
import org.syrorio.doip.cluster.callback.RouteResultCallback;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.client.DoipClusterClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;
import org.syrorio.sc.util.JsonUtil;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class RouteJoinUtil {
    public static final Logger LOGGER = LogManager.getLogger(RouteJoinUtil.class);


    /**
     * The result is reported only through routeResultCallback, never returned. If a built-in mode
     * throws, the exception is printed and the callback gets null. In script mode the callback is
     * passed to the script, which must call it itself.
     */
    public static void route(DoipMessage doipParam, EndpointConfig routerConfig, RouteInfo routeInfo, NashornScriptEngineUtil engineUtil, RouteResultCallback<String[]> routeResultCallback) {
        try {
            // Every built-in mode indexes into this array. An empty list makes the hashing modes
            // divide by zero, which ends in onResult(null).
            String[] BDRepoIDs = engineUtil.identifierUtil.getMembers();
            if (routeInfo != null) {
                // With no default mode, the named script function decides the route. It receives
                // the DoipMessage as an object, and the callback is appended as its last argument.
                if (routeInfo.useDefault == null) {
                    engineUtil.invokeFunctionWithObjectAsync(routeInfo.funcName, routeResultCallback, doipParam);
                    return;
                }
                switch (routeInfo.useDefault) {
                    case byRequester: {
                        // Hashes the router's hex public key, so every request through one router
                        // lands on the same member. Example: key "1f" is 31, and with 4 members 31
                        // mod 4 gives index 3.
                        int val = (new BigInteger(routerConfig.publicKey, 16)).mod(new BigInteger(BDRepoIDs.length + "")).intValue();
                        while (val < 0 && BDRepoIDs.length > 0) {
                            val += BDRepoIDs.length;
                        }
                        routeResultCallback.onResult(new String[]{BDRepoIDs[val]});
                        return;
                    }
                    case byArgHash: {
                        // Hashes the message's JSON text, so identical messages reach the same
                        // member. Java's % keeps the sign of the hash, so a negative remainder is
                        // shifted up: hash -7 with 3 members gives -1, then 2.
                        int val = JsonUtil.toJson(doipParam).hashCode();
                        val = val % BDRepoIDs.length;
                        while (val < 0) {
                            val += BDRepoIDs.length;
                        }
                        routeResultCallback.onResult(new String[]{BDRepoIDs[val]});
                        return;
                    }
                    case byJsonPropHash: {
                        // Routes by one property of the message, found by routeInfo.param, which
                        // may be a dotted path. If the final key is missing, the lookup yields
                        // Java null and its toString throws, so the callback gets null.
                        JsonElement jo =
                                tryLoadJsonProp(JsonUtil.parseObject(doipParam).getAsJsonObject(), routeInfo.param);
                        int val = jo.toString().hashCode() % BDRepoIDs.length;
                        while (val < 0) {
                            val += BDRepoIDs.length;
                        }
                        routeResultCallback.onResult(new String[]{BDRepoIDs[val]});
                        return;
                    }
                    default:
                        // Any other default mode targets every member.
                        routeResultCallback.onResult(BDRepoIDs);
                        return;
                }
            } else {
                LOGGER.warn("Not RouteInfo in the function");
                String[] retVal;
                // Without route info, one member is picked uniformly at random; an empty list is
                // passed on unchanged. Example: 4 members and a random value of 0.6 give index 2.
                if (BDRepoIDs.length != 0) {
                    retVal = new String[]{BDRepoIDs[(int) (Math.random() * BDRepoIDs.length)]};
                } else {
                    retVal = BDRepoIDs;
                }
                routeResultCallback.onResult(retVal);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        routeResultCallback.onResult(null);
    }

    /**
     * Reads a value by property name or by a dotted path such as "a.b", stepping into one nested
     * object per segment. A missing final key returns Java null. A missing or non-object middle
     * segment throws inside the loop and gives JsonNull, as a null input does.
     */
    public static JsonElement tryLoadJsonProp(JsonObject routeInfoArg, String param) {
        try {
            if (routeInfoArg == null) return JsonNull.INSTANCE;
            JsonObject arg;
            if (routeInfoArg.isJsonPrimitive())
                arg = JsonUtil.parseString(routeInfoArg.getAsString()).getAsJsonObject();
            else
                arg = routeInfoArg.getAsJsonObject();
            if (!param.contains(".")) {
                return arg.get(param);
            } else {
                String[] props = param.split("\\.");
                JsonElement result = arg;
                for (String str : props) {
                    result = result.getAsJsonObject().get(str);
                }
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Sends a copy of msg, readdressed to each DOID, through the DOA cluster client; one shared
     * DDOClusterDoipMessageCallback counts the replies. The join count is capped at the number of
     * targets, so 5 requested over 3 DOIDs waits for 3. A count of zero or less, for example from
     * an empty DOID list, sends nothing and only logs an error.
     */
    public static void ddoSendMsgAndJoin(DoaClusterClient doaClusterClient, NashornScriptEngineUtil engineUtil, DoipMessage msg, JoinInfo joinInfo, String[] doidList, DoipMessageCallback cb, JsonObject appendixes) {
        int serversNum = doidList.length;
        // A join script here receives an empty parameter object and the router's public key.
        int count = getJoinCount(doaClusterClient.routerConfig, engineUtil, joinInfo, serversNum, new JsonObject());

        if (serversNum < count) {
            count = serversNum;
        }
        if (count > 0) {
            DDOClusterDoipMessageCallback ddoClusterDoipMessageCallback = new DDOClusterDoipMessageCallback(doaClusterClient, doidList, msg, cb, count, engineUtil, joinInfo, appendixes);
            for (String doid : doidList) {
                DoipMessage toCallDoipMessage = msg.withNewDOID(msg, doid);
                doaClusterClient.sendMessage(toCallDoipMessage, ddoClusterDoipMessageCallback, false);
            }
        } else {
            LOGGER.error("joinCount is not a positive num");
        }
    }


    /**
     * Unlike ddoSendMsgAndJoin, each target is resolved through IRSUtil to an address and a
     * version. The original msg, not a per-DOID copy, is sent over an AuditDoipClient for that
     * address. Each send's BDODelegateDoipMessageCallback forwards to the shared join callback.
     */
    public static void bdoSendMsgAndJoin(DoipClusterClient doipClusterClient, DoipMessage msg, JoinInfo joinInfo, String[] doidList, DoipMessageCallback cb, DoipMessageSigner doipMessageSigner, NashornScriptEngineUtil engineUtil, String publicKey, JsonObject appendixes) {
        int serversNum = doidList.length;
        int count = getJoinCount(publicKey, engineUtil, joinInfo, serversNum, new JsonObject());

        if (serversNum < count) {
            count = serversNum;
        }
        if (count > 0) {
            DDOClusterDoipMessageCallback ddoClusterDoipMessageCallback = new DDOClusterDoipMessageCallback(doipClusterClient, doidList, msg, cb, count, engineUtil, joinInfo, appendixes);
            for (String bdoID : doidList) {
                JsonObject bdoInfo = IRSUtil.parseTargetDOID(appendixes, bdoID, doipClusterClient.irsClient);
                String address = bdoInfo.get("address").getAsString();
                String version = bdoInfo.get("version").getAsString();
                // A cached client for the address is tried first; getClientByUrl with the resolved
                // version is the fallback.
                AuditDoipClient doipClient = AuditDoipClientCacheUtil.getFastClientByUrl(address, null, null);
                if (doipClient == null) {
                    doipClient = AuditDoipClientCacheUtil.getClientByUrl(address, version);
                }
                if (doipMessageSigner != null) {
                    // When a signer is given, signing runs inside the loop, once before each send.
                    doipMessageSigner.signMessage(msg);
                }
                BDODelegateDoipMessageCallback clusterClientDoipMessageCallback = new BDODelegateDoipMessageCallback(doipClient, ddoClusterDoipMessageCallback, msg);
                doipClient.sendMessage(msg, clusterClientDoipMessageCallback);
            }
        } else {
            LOGGER.error("joinCount is not a positive num");
        }
    }

    /**
     * Decides how many replies the join waits for. A script function named in joinInfo takes
     * precedence and gets joinParams plus the requester key, or JsonNull when there is no key.
     * Otherwise joinCount is used, where 0 means all servers. A missing joinInfo, or any
     * exception, falls back to serversNum.
     */
    public static int getJoinCount(EndpointConfig routerConfig, NashornScriptEngineUtil engineUtil, JoinInfo joinInfo, int serversNum, JsonObject joinParams) {
        try {
            if (joinInfo == null) {
                return serversNum;
            }
            if (joinInfo.joinCountFuncName != null) {
                JsonElement requester = routerConfig.publicKey == null ? JsonNull.INSTANCE : new JsonPrimitive(routerConfig.publicKey);
                // The script's return value goes through JSON into an Integer. A script returning
                // 2 yields 2, which the callers then cap at the target count.
                return engineUtil.invokeFunction(joinInfo.joinCountFuncName, Integer.class, joinParams, requester);
            } else {
                if (joinInfo.joinCount == 0) {
                    return serversNum;
                }
                return joinInfo.joinCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serversNum;
    }

    /**
     * Follows the same rules as the EndpointConfig overload but takes the requester key directly;
     * the BDO send path uses this one.
     */
    public static int getJoinCount(String publicKey, NashornScriptEngineUtil engineUtil, JoinInfo joinInfo, int serversNum, JsonObject joinParams) {
        try {
            if (joinInfo == null) {
                return serversNum;
            }
            if (joinInfo.joinCountFuncName != null) {
                JsonElement requester = publicKey == null ? JsonNull.INSTANCE : new JsonPrimitive(publicKey);
                return engineUtil.invokeFunction(joinInfo.joinCountFuncName, Integer.class, joinParams, requester);
            } else {
                if (joinInfo.joinCount == 0) {
                    return serversNum;
                }
                return joinInfo.joinCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serversNum;
    }


}
