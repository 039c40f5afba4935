/*
 * Exposes static, script-callable operations that manage router data kept in RocksDB tables on
 * Global, and router settings kept in Global.config. Most methods turn the incoming script mirror
 * into a Gson JsonObject, check for required keys and answer with a JsonObject that carries
 * "result" ("success" or "failed") and "data"; the other-router methods answer with "code" and
 * "msg" instead. create, update and delete keep three stores in step: the given table and
 * doStorage both map doId to the record's JSON text, and indexStorage maps "name|pubKey" to doId,
 * which get reads after a signature check. The remaining methods resolve or register identifiers
 * through an IRP router client, and verify, start or stop the server.
 */
package org.syrorio.datanet.router;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.netty.util.internal.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.syrorio.sc.boundry.JavaScriptEntry;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.sc.util.JsonUtil;
import org.rocksdb.RocksIterator;
import org.zz.gmhelper.SM2KeyPair;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;
import wrp.jdk.nashorn.internal.runtime.PropertyMap;
import wrp.jdk.nashorn.internal.scripts.JO;

public class Router {
    private static final Logger LOGGER =
            LogManager.getLogger(Router.class);

    /**
     * Empties lRSStorage, repoStorage and indexStorage by walking each one from its first key and
     * deleting every key it meets. doStorage is not touched here; clearDoStorage handles it. The
     * result starts as "success" and becomes "failed" if any delete reports failure, but the walk
     * still goes on, so the remaining keys are still removed.
     */
    public static Object clear() {
        JsonObject ret = new JsonObject();
        // db and iter are index-aligned: iter[i] walks db[i]. Adding a table means adding it to
        // both arrays at the same position.
        RocksDBUtil[] db = new RocksDBUtil[]{Global.lRSStorage, Global.repoStorage, Global.indexStorage};
        // The iterators are created before the try so that the finally block can close every one
        // of them. Each iterator holds native RocksDB resources.
        RocksIterator[] iter = new RocksIterator[]{Global.lRSStorage.newIterator(), Global.repoStorage.newIterator(), Global.indexStorage.newIterator()};
        ret.addProperty("result", "success");
        try {
            for (int i = 0; i < iter.length; i++) {
                iter[i].seekToFirst();
                while (iter[i].isValid()) {
                    // new String(byte[]) decodes the key with the platform default charset, which
                    // turns it back into the String form that delete takes.
                    String key = new String(iter[i].key());
                    if (db[i].delete(key) == "failed") {
                        ret.addProperty("result", "failed");
                    }
                    iter[i].next();
                }
            }
        } catch (Exception e) {
            ret.addProperty("result", "failed");
            // The stack trace is written into a buffer so the caller gets it in the response under
            // "errorMessage", not only on the console.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            ret.addProperty("errorMessage", bo.toString());
        } finally {
            // Closing in finally releases every iterator even when the loop throws part way
            // through.
            for (RocksIterator it : iter) it.close();
        }
        return ret;
    }

    /**
     * Delegates to configStorage.clean() and reports "success" without checking any outcome from
     * it.
     */
    public static Object clearConfig() {
        JsonObject ret = new JsonObject();
        Config.configStorage.clean();
        ret.addProperty("result", "success");
        return ret;
    }

    /**
     * Uses the same walk-and-delete as clear, applied only to repoProxy, the table that
     * setRepoProxy fills.
     */
    public static Object clearProxy() {
        JsonObject ret = new JsonObject();
        RocksDBUtil[] db = new RocksDBUtil[]{Global.repoProxy};
        RocksIterator[] iter = new RocksIterator[]{Global.repoProxy.newIterator()};
        ret.addProperty("result", "success");
        try {
            for (int i = 0; i < iter.length; i++) {
                iter[i].seekToFirst();
                while (iter[i].isValid()) {
                    String key = new String(iter[i].key());
                    if (db[i].delete(key) == "failed") {
                        ret.addProperty("result", "failed");
                    }
                    iter[i].next();
                }
            }
        } catch (Exception e) {
            ret.addProperty("result", "failed");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            ret.addProperty("errorMessage", bo.toString());
        } finally {
            for (RocksIterator it : iter) it.close();
        }
        return ret;
    }

    /**
     * Uses the same walk-and-delete as clear, applied to doStorage, which create and update write
     * alongside the LRS and repo tables. The LRS and repo tables and indexStorage stay intact.
     */
    public static Object clearDoStorage() {
        JsonObject ret = new JsonObject();
        RocksDBUtil[] db = new RocksDBUtil[]{Global.doStorage};
        RocksIterator[] iter = new RocksIterator[]{Global.doStorage.newIterator()};
        ret.addProperty("result", "success");
        try {
            for (int i = 0; i < iter.length; i++) {
                iter[i].seekToFirst();
                while (iter[i].isValid()) {
                    String key = new String(iter[i].key());
                    if (db[i].delete(key) == "failed") {
                        ret.addProperty("result", "failed");
                    }
                    iter[i].next();
                }
            }
        } catch (Exception e) {
            ret.addProperty("result", "failed");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            ret.addProperty("errorMessage", bo.toString());
        } finally {
            for (RocksIterator it : iter) it.close();
        }
        return ret;
    }

    /**
     * The LRS wrappers bind the generic list, create, update, delete and get methods to
     * lRSStorage; the repo wrappers below do the same for repoStorage.
     */
    public static Object listLRS() {
        return listValues(Global.lRSStorage);
    }

    public static Object createLRS(ScriptObjectMirror obj) {
        return create(obj, Global.lRSStorage);
    }

    public static Object updateLRS(ScriptObjectMirror obj) {
        return update(obj, Global.lRSStorage);
    }

    public static Object deleteLRS(ScriptObjectMirror obj) {
        return delete(obj, Global.lRSStorage);
    }

    public static Object getLRS(ScriptObjectMirror obj) {
        return get(obj, Global.lRSStorage);
    }

    public static Object listRepo() {
        return listValues(Global.repoStorage);
    }

    public static Object createRepo(ScriptObjectMirror obj) {
        // A missing "status" is set to "offline" on the mirror itself before conversion, so the
        // stored repo record carries it. A status the caller supplies is kept.
        if (!obj.hasMember("status"))
            obj.setMember("status", "offline");
        return create(obj, Global.repoStorage);
    }

    public static Object updateRepo(ScriptObjectMirror obj) {
        return update(obj, Global.repoStorage);
    }

    public static Object deleteRepo(ScriptObjectMirror obj) {
        return delete(obj, Global.repoStorage);
    }

    public static Object getRepo(ScriptObjectMirror obj) {
        return get(obj, Global.repoStorage);
    }


    /**
     * Stores "pubKey" in Global.config and echoes it in "data". Without the key the result is
     * "failed" and the config is left unchanged. setSignature, setUpperIP, setUpperPort and
     * setName follow the same pattern.
     */
    public static Object setPubKey(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (jo.has("pubKey")) {
            String pubKey = jo.get("pubKey").getAsString();
            ret.addProperty("data", pubKey);
            Global.config.setPubKey(pubKey);
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments pubKey");
        }
        return ret;
    }

    public static Object setSignature(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (jo.has("signature")) {
            String signature = jo.get("signature").getAsString();
            ret.addProperty("data", signature);
            Global.config.setSignature(signature);
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments signature");
        }
        return ret;

    }

    public static Object setUpperIP(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (jo.has("upperIP")) {
            String upperIP = jo.get("upperIP").getAsString();
            ret.addProperty("data", upperIP);
            Global.config.setUpperIP(upperIP);
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments upperIP");
        }
        return ret;
    }


    /**
     * A null from the config is reported as "failed" with an explanatory "data" string, not as a
     * JSON null.
     */
    public static Object getUpperIP() {
        String upperIP = Global.config.getUpperIP();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (upperIP == null) {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "not found upperIP");
        } else {
            ret.addProperty("result", "success");
            ret.addProperty("data", upperIP);
        }
        return ret;
    }

    public static Object setUpperPort(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (jo.has("upperPort")) {
            // getAsString accepts a JSON number as well as a string, so 8080 and "8080" are both
            // stored the same way. getUpperPort later reads the port back as an int.
            String port = jo.get("upperPort").getAsString();
            ret.addProperty("data", port);
            Global.config.setUpperPort(port);
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments upperIP");
        }
        return ret;
    }


    /**
     * The port comes back as an int, so there is no missing case here and the result is always
     * "success".
     */
    public static Object getUpperPort() {
        int port = Global.config.getUpperPort();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        ret.addProperty("data", port);
        return ret;
    }


    public static Object setName(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (jo.has("name")) {
            String name = jo.get("name").getAsString();
            ret.addProperty("data", name);
            Global.config.setName(name);
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments name");
        }
        return ret;
    }

    public static Object getName() {
        String name = Global.config.getName();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (name == null) {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "not found name");
        } else {
            ret.addProperty("result", "success");
            ret.addProperty("data", name);
        }
        return ret;
    }

    /**
     * The same prefix gates create, update and delete: each of them fails while it is null or
     * empty.
     */
    public static Object getPrefix() {
        String prefix = Global.config.getPrefix();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (prefix == null) {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "not found name");
        } else {
            ret.addProperty("result", "success");
            ret.addProperty("data", prefix);
        }
        return ret;
    }

    /**
     * The root router info is returned as a nested JSON object under "data", not as text. It is
     * also logged.
     */
    public static Object getRouterInfo() {
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        JsonObject routerInfo = Global.config.getRootRouterInfo();
        LOGGER.info("routerInfo:" + routerInfo);
        if (routerInfo == null) {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "not found routerInfo");
        } else {
            ret.addProperty("result", "success");
            ret.add("data", routerInfo);
        }
        return ret;
    }

    /**
     * Passes the converted JSON straight to the config and returns whatever setRootRouterInfo
     * returns, without adding the usual result wrapper.
     */
    public static Object setRootRouterInfo(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        return Global.config.setRootRouterInfo(jo);
    }


    /**
     * Requires doId, name and pubKey. The index key joins name and pubKey with "|"; for example,
     * name "repoA" and pubKey "04ab" give "repoA|04ab", so later lookups by that pair find this
     * doId. Only when acceptCreate approves the doId under the current prefix does doStoreAndIndex
     * write the record.
     */
    public static Object create(ScriptObjectMirror obj, RocksDBUtil table) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (jo.has("doId") && jo.has("name") && jo.has("pubKey")) {
            String doId = jo.get("doId").getAsString();
            String name = jo.get("name").getAsString();
            String pubKey = jo.get("pubKey").getAsString();
            String indexKey = name + "|" + pubKey;
            // This runs before the prefix check and changes jo in place. The change only reaches
            // storage when the create is accepted.
            addAddressIntoOtherAddrs(jo);
            if (!acceptCreate(Global.config.getPrefix(), doId)) {
                ret.addProperty("result", "failed");
                ret.addProperty("data", "invalid doId or can not get current prefix");
            } else {
                ret = doStoreAndIndex(ret, jo, table, doId, indexKey);
            }
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments");
        }
        return ret;
    }

    /**
     * Acts only when "otherAddrs" is present, appending {"value": address} to that array. If
     * otherAddrs is not an array, or address is missing, the exception is swallowed before
     * anything is appended, so the record is stored as given.
     */
    private static void addAddressIntoOtherAddrs(JsonObject jo) {
        //将address添加到otherAddrs中，便于后续同时向这两个地址进行同步
        try {
            if (jo.has("otherAddrs")) {
                JsonArray array = jo.get("otherAddrs").getAsJsonArray();
                JsonObject val = new JsonObject();
                val.addProperty("value", jo.get("address").getAsString());
                array.add(val);
            }
        } catch (Exception e) {
            // FIXME 是否要告诉create()？
        }
    }

    /**
     * Rejects a null or empty prefix. If the prefix or the doId contains a dot, the doId must
     * start with the configured prefix; otherwise any doId passes. For example, prefix "p.1"
     * accepts "p.1/r" and rejects "q.2/r", while prefix "p" with doId "x" (no dots anywhere) is
     * accepted.
     */
    private static boolean acceptCreate(String prefix, String doId) {
        if (prefix == null || prefix.length() == 0)
            return false;
        else if (prefix.contains(".") || doId.contains(".")) {
            return doId.startsWith(Global.config.getPrefix());
        }
        return true;
    }

    /**
     * Requires oldDoId, oldName, pubKey, doId and name. The old and new index keys share the same
     * pubKey, so an update can change the name and doId but not the key pair. The prefix must be
     * non-empty; the doId-to-prefix match that create applies through acceptCreate is not applied
     * here.
     */
    public static Object update(ScriptObjectMirror obj, RocksDBUtil table) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        if (jo.has("oldDoId") && jo.has("oldName") && jo.has("pubKey") && jo.has("doId") && jo.has("name")) {
            String doId = jo.get("doId").getAsString();
            String name = jo.get("name").getAsString();
            String pubKey = jo.get("pubKey").getAsString();
            String oldDoId = jo.get("oldDoId").getAsString();
            String oldName = jo.get("oldName").getAsString();
            String indexKey = name + "|" + pubKey;
            String oldIndexKey = oldName + "|" + pubKey;
            if (StringUtil.isNullOrEmpty(Global.config.getPrefix())) {
                ret.addProperty("result", "failed");
                ret.addProperty("data", "invalid doId or can not get current prefix");
            } else {
                // Thanks to short-circuiting, delete is only tried when the old record exists. If
                // the lookup or the delete fails, the other stores are not changed.
                if (table.get(oldDoId) == null || table.delete(oldDoId) == "failed") {
                    ret.addProperty("result", "failed");
                    ret.addProperty("data", "can not find");
                } else {
                    //更新时，gateway应该将旧id和值的映射也删除了
                    Global.doStorage.delete(oldDoId);
                    //新增时，gateway应该将旧name值的映射也删除了
                    if (jo.has("pubKey") && Global.indexStorage.get(oldIndexKey) != null)
                        Global.indexStorage.delete(oldIndexKey);
                    // The old identifiers are stripped so the record stored under the new doId
                    // does not carry them.
                    jo.remove("oldDoId");
                    jo.remove("oldName");
                    // doStoreAndIndex sets "result" to "success" and "data" to the new doId on the
                    // same ret object.
                    ret = doStoreAndIndex(ret, jo, table, doId, indexKey);
                }
            }
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments");
        }
        return ret;
    }

    /**
     * Removes the record from the given table, its copy in doStorage and its "name|pubKey" index
     * entry, then echoes the doId in "data". The record must exist in the given table; the index
     * entry is removed only if it is present.
     */
    public static Object delete(ScriptObjectMirror obj, RocksDBUtil table) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        if (jo.has("doId") && jo.has("name") && jo.has("pubKey")) {
            String doId = jo.get("doId").getAsString();
            String name = jo.get("name").getAsString();
            String pubKey = jo.get("pubKey").getAsString();
            String indexKey = name + "|" + pubKey;
            if (StringUtil.isNullOrEmpty(Global.config.getPrefix())) {
                ret.addProperty("result", "failed");
                ret.addProperty("data", "can not get current prefix");
            } else {
                if (table.get(doId) == null || table.delete(doId) == "failed") {
                    ret.addProperty("result", "failed");
                    ret.addProperty("data", "can not find");
                } else { //删除
                    Global.doStorage.delete(doId);
                    if (jo.has("pubKey") && Global.indexStorage.get(indexKey) != null)
                        Global.indexStorage.delete(indexKey);
                    ret.addProperty("result", "success");
                    ret.addProperty("data", doId);
                }
            }
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments");
        }
        return ret;
    }


    public static Object resolveDoId(ScriptObjectMirror obj) throws IrpClientException {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        if (jo.has("doId") && jo.has("address") && (jo.get("address").getAsString().startsWith("tcp://") || jo.has("port"))) {
            String doId = jo.get("doId").getAsString();
            String address = jo.get("address").getAsString();
            String upperRouter = address;
            if (!address.startsWith("tcp://")) {
                int port = jo.get("port").getAsInt();
                upperRouter = "tcp://" + address + ":" + port;
            }
            // A new client is created for each call and closed right after the single resolve. An
            // IrpClientException from the client propagates to the caller, as the method signature
            // declares.
            IrpRouterClientImpl client = new IrpRouterClientImpl(doId, upperRouter, null);
            StateInfoBase verifyInfo = client.resolve(doId);
            client.close();
            if (verifyInfo == null) {
                ret.addProperty("result", "failed");
                ret.addProperty("data", "can not resolve " + doId);
                return ret;
            }
            ret.addProperty("data", verifyInfo.handleValues.toString());
            LOGGER.info(verifyInfo);
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments");
        }
        return ret;
    }


    // 是否可以只使用name get？
    public static Object get(ScriptObjectMirror obj, RocksDBUtil table) {
        // Looks a record up by name and pubKey rather than by doId. The signature must verify,
        // under pubKey, over the exact string "name|pubKey" through Config.verify. Then
        // indexStorage maps that string to a doId, and the given table's value for that doId is
        // returned.
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        if ((jo.has("name") && jo.has("pubKey")) && jo.has("signature")) {
            String name = jo.get("name").getAsString();
            String pubKey = jo.get("pubKey").getAsString();
            String info = name + "|" + pubKey;

            String signature = jo.get("signature").getAsString();
            // Verification comes before any storage read, so a request without a valid signature
            // learns nothing about whether the record exists.
            if (!Config.verify(pubKey, info, signature)) {
                ret.addProperty("result", "failed");
                ret.addProperty("data", "can not verify the key");
            } else {
                if (Global.indexStorage.get(info) == null) {
                    ret.addProperty("result", "failed");
                    ret.addProperty("data", "can not find");
                } else {
                    String doId = Global.indexStorage.get(info);
                    ret.addProperty("result", "success");
                    // The record is added as a string, so "data" holds JSON text, not a nested
                    // object.
                    ret.addProperty("data", table.get(doId));
                }
            }
        } else {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments pubKey or signature");
        }
        return ret;
    }

    /**
     * Maps repoId to gatewayId in repoProxy; a later call with the same repoId overwrites the
     * earlier mapping. The failure response carries no "data".
     */
    public static Object setRepoProxy(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        if (jo.has("repoId") && jo.has("gatewayId")) {
            String repoId = jo.get("repoId").getAsString();
            String gatewayId = jo.get("gatewayId").getAsString();
            Global.repoProxy.put(repoId, gatewayId);
            ret.addProperty("result", "success");
        } else {
            ret.addProperty("result", "failed");
        }
        return ret;
    }

    /**
     * Writes indexStorage first, then doStorage, then the given table; the last two receive the
     * same JSON text. It sets "result" and "data" on the ret passed in and returns that same
     * object.
     */
    private static JsonObject doStoreAndIndex(JsonObject ret, JsonObject jo, RocksDBUtil table, String doId, String indexKey) {
        ret.addProperty("result", "success");
        ret.addProperty("data", doId);
        Global.indexStorage.put(indexKey, doId);
        //Add to doStorage
        Global.doStorage.put(doId, jo.toString());
        table.put(doId, jo.toString());
        return ret;
    }

    /**
     * Parses every value in the table as a JSON object into the "data" array, then adds "count".
     * "data" is attached before the loop, so after a parse failure the response holds the entries
     * read so far, "errorMessage" and no "count". listLRS, listRepo and listOtherRouters all go
     * through here.
     */
    public static JsonObject listValues(RocksDBUtil table) {
        JsonObject ret = new JsonObject();
        RocksIterator iter = table.newIterator();
        ret.addProperty("result", "success");
        JsonArray data = new JsonArray();
        ret.add("data", data);
        try {
            iter.seekToFirst();
            while (iter.isValid()) {
                String jsonStr = new String(iter.value());
                data.add(JsonUtil.parseStringAsJsonObject(jsonStr));
                iter.next();
            }
            ret.addProperty("count", data.size());
        } catch (Exception e) {
            ret.addProperty("result", "failed");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            ret.addProperty("errorMessage", bo.toString());
        } finally {
            iter.close();
        }
        return ret;
    }

    public static Object setRouterBaseInfo(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        // The true flag is passed through unchanged. The element the config returns is converted
        // for the script side by convertJson.
        JsonElement je = Global.config.setRouterBaseInfo(jo, true);
        return convertJson(je);
    }

    /**
     * Converts a Gson tree recursively into JO instances built on PropertyMap.newMap(). Arrays are
     * stored under integer keys 0..n-1, objects keep their keys, JSON null becomes null, numbers
     * become Number, booleans become Boolean, and other primitives become String. For example,
     * {"a":[1,true]} becomes a JO whose "a" holds a JO with 0→1 and 1→true.
     */
    public static Object convertJson(JsonElement je) {
        if (je.isJsonArray()) {
            JO ret = new JO(PropertyMap.newMap());
            JsonArray arr = je.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                ret.put(i, convertJson(arr.get(i)), false);
            }
            return ret;
        } else if (je.isJsonObject()) {
            JO ret = new JO(PropertyMap.newMap());
            JsonObject jo = je.getAsJsonObject();
            for (String key : jo.keySet()) {
                ret.put(key, convertJson(jo.get(key)), false);
            }
            return ret;
        } else if (je.isJsonNull()) {
            return null;
        } else if (je.isJsonPrimitive()) {
            JsonPrimitive pri = je.getAsJsonPrimitive();
            if (pri.isNumber())
                return pri.getAsNumber();
            if (pri.isBoolean())
                return pri.getAsBoolean();
            return je.getAsString();
        }
        return null;
    }

    /**
     * The success message is set first and replaced only if Global.isVerified is still false after
     * verifyAndStartServer returns. reInit follows the same pattern with reVerifyAndStartServer.
     */
    public static Object init() {
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "verify and start server success");
        Global.verifyAndStartServer();
        if (!Global.isVerified)
            ret.addProperty("result", "verify and start server failed");
        return ret;
    }

    public static Object reInit() {
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "verify and start server success");
        Global.reVerifyAndStartServer();
        if (!Global.isVerified)
            ret.addProperty("result", "verify and start server failed");
        return ret;
    }

    /**
     * startServer and stopServer are thin wrappers over Global's IRP server start and stop calls.
     */
    public static void startServer() {
        Global.startIRPServer();
    }

    public static void stopServer() {
        Global.stopIRPServer();
    }

    /**
     * Reports "success" whenever doId is present, even when resolution failed, because resolveTest
     * returns "{}" on failure rather than signalling an error.
     */
    public static Object resolveDoIdTest(ScriptObjectMirror obj) {
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        if (jo.has("doId")) {
            String doId = jo.get("doId").getAsString();
            String routerInfo = resolveTest(doId);
            ret.addProperty("result", "success");
            ret.addProperty("routerInfo", routerInfo);
        } else {
            ret.addProperty("result", "failed");
        }
        return ret;
    }

    public static String resolveTest(String doId) {
        JsonObject routerInfoJO = Global.config.getRootRouterInfo();
        try {
            String url = "tcp://" + routerInfoJO.get("address").getAsString() + ":" + routerInfoJO.get("port").getAsInt();
            IrpRouterClientImpl client = new IrpRouterClientImpl("clientTest", url, null);
            StateInfoBase stateInfo = client.resolve(doId);
            LOGGER.info("resolve:" + JsonUtil.toPrettyJson(stateInfo));
            if (stateInfo == null) {
                LOGGER.info("Resolve failed!");
                return "{}";
            } else {
                return stateInfo.handleValues.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Deserializes the whole request as a StateInfoBase and, if "sm2KeyPair" is present, builds
     * the key pair for the SM2Signer. It then registers against the root router. Exceptions are
     * printed and treated as an empty result, which calls JavaScriptEntry.exceptionReturn and
     * returns "".
     */
    public static String registerTest(ScriptObjectMirror obj) {
        JsonObject requestArg = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        StateInfoBase base = JsonUtil.fromJson(requestArg, StateInfoBase.class);
        SM2KeyPair pair = null;
        if (requestArg.has("sm2KeyPair")) {
            pair = SM2KeyPair.fromJson(requestArg.get("sm2KeyPair").getAsJsonObject().toString());
        }
        JsonObject routerInfoJO = Global.config.getRootRouterInfo();
        String stateInfo = null;
        try {
            String url = "tcp://" + routerInfoJO.get("address").getAsString() + ":" + routerInfoJO.get("port").getAsInt();
            IrpRouterClientImpl client = new IrpRouterClientImpl("clientTest", url, new SM2Signer(pair));
            stateInfo = client.register(base);
            LOGGER.info("register:" + stateInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtil.isNullOrEmpty(stateInfo)) {
            LOGGER.info("register failed!");
            JavaScriptEntry.exceptionReturn("register failed!");
            return "";
        } else {
            return stateInfo;
        }
    }

    /**
     * 添加router到otherRouters；
     * @param arg
     * @return
     */
    public static JsonObject addOtherRouter(Object arg) {
        // Accepts either a JSON string or a script mirror. Requires scheme and address and stores
        // the full JSON under the scheme key, so there is at most one entry per scheme and a
        // repeat call replaces it. On success the response is the JsonObject that Global.peekDB
        // returns for the table, with "code" 0 added; "code" 1 and "msg" signal missing arguments.
        JsonObject jsonObject = null;
        if (arg instanceof String) {
            jsonObject = JsonParser.parseString(arg.toString()).getAsJsonObject();
        } else {
            jsonObject = JSONTool.convertMirrorToJson(arg).getAsJsonObject();
        }
        JsonObject ret = new JsonObject();
        if (jsonObject.has("scheme") && jsonObject.has("address")) {
            Global.otherURIRouterStorage.put(jsonObject.get("scheme").getAsString(), jsonObject.toString());
            ret = Global.peekDB(Global.otherURIRouterStorage);
            ret.addProperty("code", 0);
        } else {
            ret.addProperty("code", 1);
            ret.addProperty("msg", "missing arguments");
        }
        return ret;
    }

    /**
     * 删除otherRouter
     * @param arg
     * @return
     */
    public static JsonObject removeOtherRouter(Object arg) {
        // Deletes by scheme alone and reports "code" 0 even if no entry existed for that scheme,
        // returning the table view from Global.peekDB.
        JsonObject jsonObject = null;
        if (arg instanceof String) {
            jsonObject = JsonParser.parseString(arg.toString()).getAsJsonObject();
        } else {
            jsonObject = JSONTool.convertMirrorToJson(arg).getAsJsonObject();
        }
        JsonObject ret = new JsonObject();
        if (!jsonObject.has("scheme")) {
            ret.addProperty("code", 1);
            ret.addProperty("msg", "missing arguments");
        } else {
            Global.otherURIRouterStorage.delete(jsonObject.get("scheme").getAsString());
            ret = Global.peekDB(Global.otherURIRouterStorage);
            ret.addProperty("code", 0);
        }
        return ret;
    }

    /**
     * Goes through listValues, so every stored router entry is parsed back into a JSON object and
     * the response uses "result" and "data" rather than "code".
     */
    public static JsonObject listOtherRouters() {
        return listValues(Global.otherURIRouterStorage);
    }
}
