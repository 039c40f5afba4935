/*
 * Resolves identifiers for this router. resolve repairs and strips the scheme and reduces the id
 * to a target with getTargetDoid. It then answers locally when isRightRouterServer finds this
 * router's prefix owns the target; otherwise delegateResponse names another router. An id
 * containing "/" and owned here may first be redirected to another cluster node chosen by
 * naiveHash; if not, its record comes from Global.doStorage. An id without "/" is answered with
 * the entry stored for it in Global.lRSStorage. Delegation tries prefix-matching keys of
 * Global.lRSStorage, then the upper router, then Global.otherURIRouterStorage. All state is read
 * from Global's config and storages.
 */
package org.syrorio.datanet.router.irp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.datanet.router.Config;
import org.syrorio.datanet.router.Global;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.sc.util.JsonUtil;
import org.rocksdb.RocksIterator;

public class CommonServerHandler {

    static Logger LOGGER = LogManager.getLogger(CommonServerHandler.class);

    /**
     * An id without "/" is owned if it equals the prefix or does so once its last dot segment is
     * removed. With prefix "a.b", "a.b" and "a.b.c" are owned but "a.b.c.d" is not. An id with "/"
     * is owned when the text before the first "/" equals the prefix.
     */
    public static boolean isRightRouterServer(String targetDoid) {
        String routerPrefix = Global.config.getPrefix();

        if (!targetDoid.contains("/")) { // for IndexDo
            if (routerPrefix.equals(targetDoid)) {
                return true;
            }
            int last = targetDoid.lastIndexOf(".");
            if (last != -1) {
                targetDoid = targetDoid.substring(0, last);
            }
            if (routerPrefix.equals(targetDoid)) {
                return true;
            }
            return false;
        } else {
            int last = targetDoid.indexOf("/");
            return routerPrefix.equals(targetDoid.substring(0, last));
        }
    }

    /**
     * The repo id is first mapped through Global.repoProxy. When the stored entry has "otherAddrs"
     * and the strategy is "randomByDoidHash", its "address" is replaced by one picked from that
     * list. An unknown repo gives {"name":"Invalid DOID"}.
     */
    private static JsonObject getRepoInfo(String repoId, String doId) {
        if (Global.repoProxy.get(repoId) != null) {
            repoId = Global.repoProxy.get(repoId);
        }
        String doInfo = Global.repoStorage.get(repoId);
        LOGGER.info("test:" + doInfo);
        if (doInfo != null) {
            JsonObject jo = JsonUtil.parseStringAsJsonObject(doInfo);
            if (jo.has("otherAddrs")) {
                JsonArray array = jo.get("otherAddrs").getAsJsonArray();
                String strategy = Global.config.getStrategy();
                String address = null;
                if (strategy.equals("randomByDoidHash")) {
                    address = randomByHashStrategy(array, doId);
                }
                if (address != null) {
                    jo.addProperty("address", address);
                }
            }
            return jo;
        } else {
            return JsonUtil.parseStringAsJsonObject("{\"name\":\"Invalid DOID\"}");
        }
    }

    private static String randomByHashStrategy(JsonArray array, String doid) {
        // String hashes can be negative, and Java's % keeps the sign, so the index is shifted into
        // range: a hash of -7 with 3 entries gives -1, then 2. An empty array throws
        // ArithmeticException.
        int hash = doid.hashCode();
        hash = hash % array.size();
        if (hash < 0) {
            hash += array.size();
        }
        JsonObject jo = array.get(hash).getAsJsonObject();
        if (jo.has("value")) {
            return jo.get("value").getAsString();
        }
        return null;
    }

    /**
     * Picks the entry after the one whose value equals oldAddress, wrapping to index 0. With
     * [A,B,C], B gives C, while C or an unmatched address gives A. If several entries match, the
     * last one decides.
     */
    private static String randomByPubkeyStrategy(JsonArray array, String oldAddress) {
        int index = 0;
        int size = array.size();
        for (int i = 0; i < size; i++) {
            JsonObject jo = array.get(i).getAsJsonObject();
            if (jo.has("value") && jo.get("value").getAsString().equals(oldAddress) && i < size - 1) {
                index = i + 1;
            }
        }
        JsonObject selected = array.get(index).getAsJsonObject();
        if (selected.has("value")) {
            return selected.get("value").getAsString();
        }
        return null;
    }

    /**
     * Returns the stored repoStorage JSON for this exact id, or {"name":"NotFound"} when it is
     * missing or empty.
     */
    public static JsonObject getTargetRepoInfo(String doid) {
        JsonObject info;
        String repoInfo = Global.repoStorage.get(doid);
        if (repoInfo != null && repoInfo.length() > 0) {
            info = JsonUtil.parseStringAsJsonObject(repoInfo);
        } else {
            info = JsonUtil.parseStringAsJsonObject("{\"name\":\"NotFound\"}");
        }
        LOGGER.info("Find the lower router, address:" + repoInfo);
        return info;
    }

    public static String getUpperRouterURL() {
        try {
            // If building this from config throws, the address and port in the router base info
            // are used instead.
            String upperAddress =
                    Global.config.getUpperIP() + ":" + Global.config.getUpperPort();
            LOGGER.info("Find the upper router, address:" + upperAddress);
            return upperAddress;
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject jo = Global.config.getRouterBaseInfo();
            return jo.get("address") + ":" + jo.get("port").getAsString();
        }
    }

    public static JsonObject getLowerRouterURL(String doidPrefix) {
        JsonObject info;
        // The router's own prefix resolves to the root router info; any other prefix needs an
        // exact key in lRSStorage.
        if (doidPrefix.equals(Global.config.getPrefix())) {
            info = Global.config.getRootRouterInfo();
        } else {
            String repoInfo = Global.lRSStorage.get(doidPrefix);
            if (repoInfo != null && repoInfo.length() > 0) {
                info = JsonUtil.parseStringAsJsonObject(repoInfo);
            } else {
                info = JsonUtil.parseStringAsJsonObject("{\"name\":\"NotFound\"}");
            }
        }
        return info;
    }

    public static IrpMessage wrapResolveResponse(String doid, JsonObject target) {
        return IrpResponse.newIrsResolveResponse(doid, target);
    }

    /**
     * A "/" takes precedence over "."; the text after the last separator is dropped. Examples:
     * "a.b/c/d" gives "a.b/c", "a.b.c" gives "a.b", and "a" is returned unchanged.
     */
    public static String getParentDoid(String doid) {
        if (doid.contains("/")) {
            return doid.substring(0, doid.lastIndexOf("/"));
        }
        if (doid.contains(".")) {
            return doid.substring(0, doid.lastIndexOf("."));
        }
        return doid;
    }

    /**
     * A leading "0.NA/" is stripped, an id with at most one "/" is kept, and an id with more keeps
     * everything before its last "/". Example: "a.b/c/d" gives "a.b/c".
     */
    public static String getTargetDoid(String doid) {
        if (doid == null)
            return "";
        if (doid.startsWith("0.NA/"))
            return doid.substring("0.NA/".length());
        if (!doid.contains("/"))
            return doid;
        int last = doid.lastIndexOf("/");
        String pre = doid.substring(0, last);
        if (pre.contains("/"))
            return pre; // 3 part
        else
            return doid; // 2 part
    }


    public static IrpMessage resolve(String doid, boolean recursiveFlag) {
        try{
            if (doid.contains(":/") && !doid.contains("://"))
                doid = doid.replace(":/", "://");
            // The greedy pattern removes everything up to the last "://", so the target never
            // contains a scheme.
            String targetDoid = getTargetDoid(doid.replaceAll(".*://", ""));
            if (doid.contains("://")) {
                // A foreign scheme is delegated at once. For this router's scheme, the scheme's
                // length is cut off the front and the remainder is resolved.
                if (!doid.startsWith(Global.config.getScheme())) {
                    return delegateResponse(doid, targetDoid);
                }
                doid = doid.substring(Global.config.getScheme().length());
            }
            if (doid == null || doid.length() == 0) {
                return IrpResponse.newErrorResponse(
                        11,
                        2,
                        "doid resolution failed:" + "unknown doid type!");
            } else if (targetDoid.contains("/")) {
                if (isRightRouterServer(targetDoid)) { // distributed DoId
                    return resolveLocallyOrDelegateByLB(doid, targetDoid, recursiveFlag);
                }
                return delegateResponse(doid, targetDoid);
            } else { // indexDoId
                if (isRightRouterServer(targetDoid)) {
                    return wrapResolveResponse(doid, getLowerRouterURL(targetDoid));
                }
                return delegateResponse(doid, targetDoid);

            }
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The same id and cluster list always map to the same node, so every node agrees on which one
     * stores the record. The sign fix is the same as in randomByHashStrategy, and an empty list
     * throws ArithmeticException.
     */
    public static Config.NodeInfo naiveHash(List<Config.NodeInfo> cluster, String doid) {
        int pos = doid.hashCode() % cluster.size();
        if (pos < 0)
            pos += cluster.size();
        return cluster.get(pos);
    }

    private static IrpMessage resolveLocallyOrDelegateByLB(
            String doid, String targetDoid, boolean recursiveFlag) {
        List<Config.NodeInfo> cluster = Global.config.getCluster();
        if (cluster != null) {
            Config.NodeInfo target = naiveHash(cluster, doid);
            // Another node owns the id, so the client is redirected to that node's routerURI and
            // local storage is not read.
            if (!target.nodeID.equals(Global.config.getCurrentNodeID())) {
                return IrpResponse.newDelegateRouterResponse(target.routerURI);
            }
        }
        String doStr = Global.doStorage.get(doid);
        if (doStr == null || doStr.length() == 0) {
            return IrpResponse.newErrorResponse(
                    11,
                    2,
                    "no such do");
        }
        JsonObject jo;
        try {
            jo = JsonParser.parseString(doStr).getAsJsonObject();
        } catch (Exception e) {
            return IrpResponse.newErrorResponse(
                    11,
                    2,
                    "parse jo exception");
        }
        // The stored record is returned with its id added. With the recursive flag it also gets
        // the records it refers to.
        jo.addProperty("doId", doid);
        if (recursiveFlag) {
            appendExtraDoIds(jo, Config.appendixes);
        }
        return wrapResolveResponse(doid, jo);
    }

    /**
     * For each key in appendKeys that jo has, the key's value is treated as one id or an array of
     * ids. Each id's stored record is embedded under "appendixes", keyed by that id. Unknown ids
     * are left out. A key whose values fail to process is logged and skipped, and any records
     * added before the failure stay in "appendixes".
     */
    private static void appendExtraDoIds(JsonObject jo, String[] appendKeys) {
        JsonObject appendixes = new JsonObject();
        for (String key : appendKeys) {
            if (!jo.has(key)) {
                continue;
            }
            JsonElement je = jo.get(key);
            try {
                if (je.isJsonArray()) {
                    JsonArray array = je.getAsJsonArray();
                    for (JsonElement doId : array) {
                        appendExtraDoId(doId.getAsString(), appendixes);
                    }
                } else {
                    appendExtraDoId(je.getAsString(), appendixes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        jo.add("appendixes", appendixes);
    }

    private static void appendExtraDoId(String doId, JsonObject appendixes) {
        // An id listed under several keys is looked up and stored only once.
        if (appendixes.has(doId)) {
            return;
        }
        String doStr = Global.doStorage.get(doId);
        if (doStr != null) {
            appendixes.add(doId, JsonParser.parseString(doStr));
        }
    }

    /**
     * Does the same search as delegateResponse, but returns JSON tagged
     * "msgType":"delegateRequest" instead of a response message. The first lRSStorage key in
     * iteration order that is a prefix of the parent wins, not necessarily the longest one.
     */
    private static JsonObject delegateResponseInternal(String doid, String targetDoid) {
        String parent = getParentDoid(targetDoid);
        RocksIterator iter = Global.lRSStorage.newIterator();
        iter.seekToFirst();
        while (iter.isValid()) {
            String key = new String(iter.key());
            if (parent.startsWith(key)) {
                JsonObject jo = JsonUtil.parseStringAsJsonObject(new String(iter.value()));
                jo.addProperty("msgType", "delegateRequest");
                // The iterator is closed on both the matching path and the loop's end before
                // returning.
                iter.close();
                return jo;
            }
            iter.next();
        }
        iter.close();


        // can not find, delegate to upper router
        if (Global.config.getPrefix().contains(".")) {
            JsonObject jo = new JsonObject();
            jo.addProperty("url", getUpperRouterURL());
            jo.addProperty("msgType", "delegateRequest");

            return jo;
        } else {

            JsonObject jo = new JsonObject();
            jo.addProperty("url", "not found");
            jo.addProperty("msgType", "delegateRequest");

            return jo;
        }
    }

    public static IrpMessage delegateResponse(String doid, String targetDoid) {
        String parent = getParentDoid(targetDoid);
        // The lRSStorage prefix search runs only for ids with no scheme or with this router's
        // scheme.
        if (!doid.contains("://") || doid.startsWith(Global.config.getScheme())) {
            RocksIterator iter = Global.lRSStorage.newIterator();
            iter.seekToFirst();
            while (iter.isValid()) {
                String key = new String(iter.key());
                if (parent.startsWith(key)) {
                    JsonObject jo = JsonUtil.parseStringAsJsonObject(new String(iter.value()));
                    iter.close();
                    return IrpResponse.newDelegateRouterResponse(jo.get("address").getAsString());
                }
                iter.next();
            }
            iter.close();
        }

        // can not find, delegate to upper router
        if (Global.config.getPrefix().contains(".")) {
            return IrpResponse.newDelegateRouterResponse(getUpperRouterURL());
        }

        // The text before "://" selects the router for a foreign scheme. An id without "://" stays
        // whole in element 0.
        String[] domainAndID = doid.split("://");
        String routerInfo = Global.otherURIRouterStorage.get(domainAndID[0]);
        if (routerInfo != null) {
            JsonObject jo = JsonParser.parseString(routerInfo).getAsJsonObject();
            return IrpResponse.newDelegateRouterResponse(jo.get("address").getAsString());
        }
        // No router was found, so a normal resolve response carrying {"name":"NotFound"} is
        // returned.
        JsonObject info = JsonUtil.parseStringAsJsonObject("{\"name\":\"NotFound\"}");
        return wrapResolveResponse(doid, info);
    }
}
