// Stand-in for the contract engine's converter between script objects (Nashorn, relocated to
// wrp.jdk.nashorn) and Gson JSON trees.
package org.syrorio.sc.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.script.ScriptException;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngine;
import wrp.jdk.nashorn.api.scripting.NashornScriptEngineFactory;
import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;
import wrp.jdk.nashorn.internal.objects.Global;
import wrp.jdk.nashorn.internal.objects.NativeJSON;
import wrp.jdk.nashorn.internal.runtime.Context;
import wrp.jdk.nashorn.internal.runtime.ScriptObject;
import wrp.jdk.nashorn.internal.runtime.Undefined;

public class JSONTool {
    private static NashornScriptEngine engine;

    public static JsonElement convertMirrorToJson(Object o) {
        if (o == null || o instanceof Undefined) {
            return JsonNull.INSTANCE;
        }
        if (o instanceof JsonElement) {
            return (JsonElement) o;
        }
        if (o instanceof ScriptObject) {
            o = ScriptObjectMirror.wrap(o, Context.getGlobal());
        }
        if (o instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) o;
            if (mirror.isArray()) {
                JsonArray array = new JsonArray();
                for (Object value : mirror.values()) {
                    array.add(convertMirrorToJson(value));
                }
                return array;
            }
            JsonObject object = new JsonObject();
            for (String key : mirror.keySet()) {
                object.add(key, convertMirrorToJson(mirror.get(key)));
            }
            return object;
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
        }
        if (o instanceof Boolean) {
            return new JsonPrimitive((Boolean) o);
        }
        if (o instanceof CharSequence || o instanceof Character) {
            return new JsonPrimitive(o.toString());
        }
        return org.syrorio.sc.util.JsonUtil.parseObject(o);
    }

    /** Builds the script value in the current script global, or in a shared engine's without one. */
    public static Object convertJsonElementToMirror(JsonElement je) {
        Global global = Context.getGlobal();
        if (global == null) {
            synchronized (JSONTool.class) {
                try {
                    if (engine == null) {
                        engine = (NashornScriptEngine) new NashornScriptEngineFactory().getScriptEngine();
                    }
                    return ((ScriptObjectMirror) engine.eval("JSON")).callMember("parse", je.toString());
                } catch (ScriptException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return ScriptObjectMirror.wrap(NativeJSON.parse(global, je.toString(), Undefined.getUndefined()), global);
    }
}
