/*
 * Holds router settings as string values in a key-value store that is opened once per process and
 * shared by every Config instance, so the settings outlive restarts. Getters fall back to fixed
 * defaults when a key is absent, and numeric or JSON values are parsed on each read. Base info
 * (prefix and port) is stored as one JSON document. The prefix is cached per instance after its
 * first read or write, while the cluster list and current node ID live only in memory.
 */
package org.syrorio.datanet.router;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.syrorio.datanet.router.irp.RouterBaseInfo;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.sc.util.JsonUtil;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.zz.gmhelper.BCECUtil;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class Config {
    public static RocksDBUtil configStorage = RocksDBUtil.loadDB("./configStorage", false);
    private String prefixCache;
    private String currentNodeID;

    List<NodeInfo> cluster = null;

    public static String[] appendixes = {"repoId", "bcoId", "clusterIds", "bdoList"};
    private String strategy;

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public JsonObject setRouterBaseInfo(JsonObject jo, boolean restart) {
        RouterBaseInfo base = JsonUtil.fromJson(jo, RouterBaseInfo.class);
        return setRouterBaseInfo(base, restart);
    }

    public JsonObject setRouterBaseInfo(RouterBaseInfo baseInfo, boolean restart) {
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        // Rejects a missing prefix or a non-positive port before storage is touched, reporting
        // failed with the reason in data.
        if (baseInfo.prefix == null || baseInfo.port <= 0) {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments");
        } else {
            configStorage.delete("RouterBaseInfo");
            configStorage.put("RouterBaseInfo", new Gson().toJson(baseInfo));
            // Keeps the cached prefix in step with the new record, so getPrefix need not reread
            // storage.
            prefixCache = baseInfo.prefix;
            if (restart)
                Global.restartIfNecessary();
        }
        return ret;
    }

    public JsonObject getRouterBaseInfo() {
        return JsonUtil.parseStringAsJsonObject(configStorage.get("RouterBaseInfo"));
    }

    public Object setRootRouterInfo(JsonObject jo) {
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (!jo.has("routerInfo")) {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments");
        } else {
            configStorage.delete("routerInfo");
            // The value must be a JSON string; getRootRouterInfo later parses its contents as a
            // JSON object, so the string itself should hold object text.
            String routerInfo = jo.get("routerInfo").getAsString();
            configStorage.put("routerInfo", routerInfo);
        }
        return ret;
    }

    public JsonObject getRootRouterInfo() {
        return JsonUtil.parseStringAsJsonObject(configStorage.get("routerInfo"));
    }

    /**
     * Falls back to "syrorioDefault" when nothing is stored, without caching it, so a later
     * setRouterBaseInfo still takes effect.
     */
    public String getPrefix() {
        if (prefixCache != null)
            return prefixCache;
        else if (configStorage.get("RouterBaseInfo") == null)
            return "syrorioDefault";
        else {
            String info = configStorage.get("RouterBaseInfo");
            // Once read, the prefix is cached for this instance, so a later write made through
            // another Config instance is not seen here.
            RouterBaseInfo baseInfo = new Gson().fromJson(info, RouterBaseInfo.class);
            prefixCache = baseInfo.prefix;
            return prefixCache;
        }
    }

    public void resetUpperIRS(String arg) {
        // TODO
    }

    public String getMeta() {
        //TODO
        return "{}";
    }

    public String getPubKey() {
        // With no stored key, a fixed built-in hex key is returned; it is not written to storage.
        if (configStorage.get("pubKey") == null) {
            return "04da01345770b7e09d4774bf6c0395399b18814aa0b7b158f64b634b8f3d628d9964af6523835225af11e467271f4969d67bf90b32eaa09f517c79b2d1f9b8a926";
        }
        return configStorage.get("pubKey");
    }

    public void setPubKey(String pubKey) {
        configStorage.put("pubKey", pubKey);
    }

    public void setScheme(String scheme) {
        configStorage.put("scheme", scheme);
    }

    /**
     * With no scheme stored this router has none: "://", which no scheme-qualified DOID starts with.
     */
    public String getScheme() {
        String scheme = configStorage.get("scheme");
        if (scheme == null)
            scheme = "";
        if (!scheme.contains("://"))
            return scheme + "://";
        return scheme;
    }

    public String getName() {
        String routerName = configStorage.get("name");
        if (routerName == null) {
            // Default name used when none has been stored.
            return "router1";
        }
        return routerName;
    }

    public void setName(String name) {
        configStorage.put("name", name);
    }


    public JsonObject getSM2Key() {
        if (configStorage.get("SM2Key") == null) {
            return null;
        }

        String SM2Key = configStorage.get("SM2Key");

        return JsonUtil.parseStringAsJsonObject(SM2Key);
    }

    public Object setSM2Key(ScriptObjectMirror obj) {
        // The script object is converted to JSON; SM2Key must be a string member, and it is echoed
        // back in data after being stored.
        JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
        JsonObject ret = new JsonObject();
        ret.addProperty("result", "success");
        if (!jo.has("SM2Key")) {
            ret.addProperty("result", "failed");
            ret.addProperty("data", "missing arguments SM2Key");
        } else {
            String SM2Key = jo.get("SM2Key").getAsString();
            ret.addProperty("data", SM2Key);
            configStorage.put("SM2Key", SM2Key);
        }
        return ret;
    }

    public String getSignature() {
        String signature = configStorage.get("signature");
        if (signature == null) {
            // An absent signature reads as "0".
            return "0";
        }
        return signature;
    }

    public void setSignature(String signature) {
        configStorage.put("signature", signature);
    }

    public String getUpperIP() {
        String upperIP = configStorage.get("upperIP");
        if (upperIP == null) {
            return "127.0.0.1";
        }
        return upperIP;
    }

    public void setUpperIP(String upperIP) {
        configStorage.put("upperIP", upperIP);
    }

    public int getUpperPort() {
        try {
            // An absent or non-numeric value throws here, so the stack trace is printed and the
            // default port 2641 is returned.
            return Integer.parseInt(configStorage.get("upperPort"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2641;
    }


    public void setUpperPort(String upperPort) {
        configStorage.put("upperPort", upperPort);
    }

    public void setUpperRouterInfo(String upperRouterInfo) {
        // A null argument leaves any earlier stored value in place.
        if (upperRouterInfo != null)
            configStorage.put("upperRouterInfo", upperRouterInfo);
    }

    public int getPort() {
        try {
            // The port comes from the same base-info JSON as the prefix; no record, or one that
            // fails to parse, yields 2641.
            if (configStorage.get("RouterBaseInfo") == null)
                return 2641;
            String info = configStorage.get("RouterBaseInfo");
            RouterBaseInfo baseInfo = new Gson().fromJson(info, RouterBaseInfo.class);
            return baseInfo.port;
        } catch (Exception e) {
            return 2641;
        }
    }

    public static boolean verify(String pubKeyStr, String info, String signature) {
        try {
            // Key and signature are both hex strings. The message is checked as info.getBytes() in
            // the platform default charset, and any parse or curve error counts as a failed check.
            ECPublicKeyParameters pubKey = BCECUtil.createECPublicKeyFromStrParameters(pubKeyStr, SM2Util.CURVE,
                    SM2Util.DOMAIN_PARAMS);
            return SM2Util.verify(pubKey, info.getBytes(), ByteUtils.fromHexString(signature));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * @return 返回 pubKey + signature
     */
    public static String[] getPubkeyAndLoginSign() {
        // TODO
        String[] ret = new String[2];
        ret[0] = "aa";
        ret[1] = "aa";
        return ret;
    }

    public void setEnableFlex(boolean b) {
        try {
            // Stored as the text "true" or "false".
            configStorage.put("enableFlex", b + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean enableFlex() {
        try {
            String enabled = configStorage.get("enableFlex");
            // Absent means disabled; Boolean.parseBoolean accepts only "true", ignoring case, so
            // any other text is also false.
            return enabled != null && Boolean.parseBoolean(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean enableBindRepo() {
        try {
            String enabled = configStorage.get("enableBindRepo");
            return enabled != null && Boolean.parseBoolean(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setEnableBindRepo(boolean enableBindRepo) {
        try {
            configStorage.put("enableBindRepo", enableBindRepo + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SM2Signer getNodeKeyPair() {
        try {
            String key = configStorage.get("nodeKeyPair");
            // On first use a key pair is generated and persisted, so later calls and later runs
            // sign with the same key; any failure yields null.
            if (key == null || key.length() == 0) {
                key = SM2Util.generateSM2KeyPair().toJson();
                configStorage.put("nodeKeyPair", key);
            }
            return new SM2Signer(SM2KeyPair.fromJson(key));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCluster(String currentNodeID, JsonArray cluster) {
        // A null cluster changes nothing, leaving the node ID and list from an earlier call.
        if (cluster != null) {
            this.currentNodeID = currentNodeID;
            // The anonymous TypeToken subclass keeps the List<NodeInfo> element type that erasure
            // would drop, so Gson builds NodeInfo objects rather than maps.
            this.cluster = new Gson().fromJson(cluster, new TypeToken<List<NodeInfo>>() {
            }.getType());
        }
    }

    /**
     * One cluster member as read from the cluster JSON array: its node ID and its router URI.
     */
    public static class NodeInfo {
        public String nodeID;
        public String routerURI;
    }

    public String getCurrentNodeID() {
        return currentNodeID;
    }

    public List<NodeInfo> getCluster() {
        return cluster;
    }

}
