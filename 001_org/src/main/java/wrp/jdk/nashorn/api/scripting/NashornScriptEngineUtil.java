/*
 * Wraps one Nashorn script engine and calls its script functions from Java. The engine's bindings
 * hold cluster helper objects plus the functions taken from a DDO entity's access rules. The
 * constructor fills the bindings and evaluates every rule script into them, so the invoke methods
 * can later look functions up there by name. Each name-based call takes a class-wide lock,
 * switches the thread's Nashorn global to the bindings' home global, converts the arguments, and
 * restores the global afterwards. Results come back as JSON read into the requested Java type,
 * while the async variants pass a RouteResultCallback as the last script argument and return
 * nothing.
 */
package wrp.jdk.nashorn.api.scripting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.net.URLClassLoader;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.syrorio.doip.cluster.callback.RouteResultCallback;
import org.syrorio.doip.cluster.engine.DigestUtil;
import org.syrorio.doip.cluster.engine.DoaClientUtil;
import org.syrorio.doip.cluster.engine.DoipMessageUtil;
import org.syrorio.doip.cluster.engine.IdentifierUtil;
import org.syrorio.doip.cluster.engine.JsonUtil;
import org.syrorio.doip.cluster.entity.DDOEntity;
import org.syrorio.sc.engine.JSONTool;

import wrp.jdk.nashorn.internal.objects.Global;
import wrp.jdk.nashorn.internal.runtime.Context;
import wrp.jdk.nashorn.internal.runtime.ScriptFunction;
import wrp.jdk.nashorn.internal.runtime.ScriptRuntime;

public class NashornScriptEngineUtil {

    /**
     * Evaluates the rule scripts and runs invokeMethod against the bindings.
     */
    public NashornScriptEngine engine;

    /**
     * Holds both the helper objects and every evaluated function. It is passed to each eval and
     * invoke, and cast to ScriptObjectMirror to reach its home global.
     */
    public Bindings functionBindings;

    /**
     * Kept as a field so that route can read the member list directly from Java.
     */
    public IdentifierUtil identifierUtil;


    public NashornScriptEngineUtil(DDOEntity ddoEntity) {
        // --loader-per-compile=false reuses one class loader across compilations instead of
        // creating one per eval. -strict=false runs the scripts in non-strict mode.
        String[] args = {"--loader-per-compile=false", "-strict=false"};
        // The URLClassLoader has no URLs of its own and the factory's loader as parent, so script
        // class lookups resolve through that parent.
        ClassLoader cl = new URLClassLoader(new URL[0], NashornScriptEngineFactory.class.getClassLoader());
        this.engine = (NashornScriptEngine) (new NashornScriptEngineFactory()).getScriptEngine(args, cl);
        this.functionBindings = engine.createBindings();
        identifierUtil = new IdentifierUtil(ddoEntity);
        // Scripts reach these helpers as globals under these names, so renaming a key breaks any
        // script that uses it.
        functionBindings.put("IdentifierUtil", identifierUtil);
        functionBindings.put("DigestUtil", new DigestUtil());
        functionBindings.put("DoipMessageUtil", new DoipMessageUtil(this));
        functionBindings.put("DoaClient", new DoaClientUtil(ddoEntity.getDoaClient()));
        functionBindings.put("JsonUtil", new JsonUtil());
        // If one script fails, the error is printed and the constructor still finishes; functions
        // evaluated before it stay registered.
        try {
            registerAccessRuleFunctionsToEngineUtil(ddoEntity.getAccessRules());
        } catch (ScriptException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an object under "functions" that maps a name to script source. The keys are only
     * iterated, so each script must itself define the function under the name callers use. A
     * missing, null or non-object entry registers nothing.
     */
    public void registerAccessRuleFunctionsToEngineUtil(JsonObject bcoAccessRules) throws ScriptException {
        // 保存脚本中定义的函数
        JsonElement functions = bcoAccessRules.get("functions");
        if (functions != null && !functions.isJsonNull() && functions.isJsonObject()) {
            JsonObject functionsObj = functions.getAsJsonObject();

            for (String funcName : functionsObj.keySet()) {
                String funcScript = functionsObj.get(funcName).getAsString();
                evalFunction(funcScript);
            }
        }
    }

    public void evalFunction(String funcScript) throws ScriptException {
        // Evaluating into functionBindings, not the engine's default scope, makes top-level
        // function declarations visible to invokeMethod on the same bindings.
        engine.eval(funcScript, functionBindings);
    }

    /**
     * Arguments are converted to script mirrors inside the lock because the conversion needs the
     * home global set. The result is serialized to JSON text and parsed as t. For example, a
     * script returning 3, read as Integer.class, gives 3; getJoinCount relies on this.
     */
    public <T> T invokeFunction(String funcName, Class<T> t, JsonElement... args) throws ScriptException, NoSuchMethodException {
        assert args != null;
        Object scriptRes = null;
        int length = args.length;
        Object[] funcArgs = new Object[length];
        // The lock is held on the class, not the instance, so script calls are serialized across
        // all engines. The thread's global is switched to the bindings' home global for the
        // duration of the call and then restored, also when the call throws.
        synchronized (NashornScriptEngineUtil.class) {
            Global previousGlobal = Context.getGlobal();
            Context.setGlobal(((ScriptObjectMirror) (functionBindings)).getHomeGlobal());
            try {
                for (int i = 0; i < length; i++) {
                    funcArgs[i] = JSONTool.convertJsonElementToMirror(args[i]);
                }
                scriptRes = engine.invokeMethod(functionBindings, funcName, funcArgs);
                scriptRes = JSONTool.convertMirrorToJson(scriptRes);
            } finally {
                Context.setGlobal(previousGlobal);
            }
        }
        String engineRes = org.syrorio.sc.util.JsonUtil.toJson(scriptRes);
        return org.syrorio.sc.util.JsonUtil.fromJson(engineRes, t);
    }

    /**
     * The Java arguments reach the script unconverted, so scripts see the objects themselves, such
     * as the DoipMessage that route passes in.
     */
    public <T> T invokeFunctionWithObject(String funcName, Class<T> t, Object... args) throws ScriptException, NoSuchMethodException {
        assert args != null;
        Object scriptRes = null;
        synchronized (NashornScriptEngineUtil.class) {
            Global previousGlobal = Context.getGlobal();
            Context.setGlobal(((ScriptObjectMirror) (functionBindings)).getHomeGlobal());
            try {
                scriptRes = engine.invokeMethod(functionBindings, funcName, args);
                scriptRes = JSONTool.convertMirrorToJson(scriptRes);
            } finally {
                Context.setGlobal(previousGlobal);
            }
        }
        // The script result, converted to a JsonElement above, is read as type t.
        return org.syrorio.sc.util.JsonUtil.fromJson((JsonElement) scriptRes, t);
    }

    // 这里不需要onResult返回值，而是一个RouteResultCallback类型，让脚本调用回调，展示routeResult。
    public <T> void invokeFunctionAsync(String funcName, RouteResultCallback<T> rcb, JsonElement... args) throws ScriptException, NoSuchMethodException {

        assert args != null;
        int length = args.length;
        // The extra slot carries the callback as the final argument, after the converted
        // JsonElements. The function's return value is discarded.
        Object[] funcArgs = new Object[length + 1];

        synchronized (NashornScriptEngineUtil.class) {
            Global previousGlobal = Context.getGlobal();
            Context.setGlobal(((ScriptObjectMirror) (functionBindings)).getHomeGlobal());
            try {
                for (int i = 0; i < length; i++) {
                    funcArgs[i] = JSONTool.convertJsonElementToMirror(args[i]);
                }
                funcArgs[length] = rcb;
                engine.invokeMethod(functionBindings, funcName, funcArgs);
            } finally {
                Context.setGlobal(previousGlobal);
            }
        }
    }

    /**
     * route uses this variant. The args are copied unchanged into the first slots and rcb goes
     * last, so a script declared as f(msg, cb) gets the message and the callback. Exceptions from
     * the script reach the caller after the global is restored.
     */
    public <T> void invokeFunctionWithObjectAsync(String funcName, RouteResultCallback<T> rcb, Object... args) throws ScriptException, NoSuchMethodException {
        assert args != null;
        int length = args.length;
        Object[] funcArgs = new Object[length + 1];
        synchronized (NashornScriptEngineUtil.class) {
            Global previousGlobal = Context.getGlobal();
            Context.setGlobal(((ScriptObjectMirror) (functionBindings)).getHomeGlobal());
            System.arraycopy(args, 0, funcArgs, 0, args.length);
            funcArgs[length] = rcb;
            try {
                engine.invokeMethod(functionBindings, funcName, funcArgs);
            } finally {
                Context.setGlobal(previousGlobal);
            }
        }
    }


    /**
     * Runs an already compiled function object with the home global as this. Unlike the name-based
     * methods, it takes no class-wide lock; it only swaps and restores the thread's global around
     * the conversion and the call.
     */
    public <T> T invokeFunction(ScriptFunction scriptFunction, Class<T> t, JsonElement... params) {

        Global previousGlobal = Context.getGlobal();
        Context.setGlobal(((ScriptObjectMirror) (functionBindings)).getHomeGlobal());
        Object[] funcArgs = new Object[params.length];
        Object result;
        try {
            for (int i = 0; i < params.length; i++) {
                funcArgs[i] = JSONTool.convertJsonElementToMirror(params[i]);
            }
            result = ScriptRuntime.apply(scriptFunction, ((ScriptObjectMirror) (functionBindings)).getHomeGlobal(), funcArgs);
            result = JSONTool.convertMirrorToJson(result);
        } finally {
            Context.setGlobal(previousGlobal);
        }
        String resultStr = org.syrorio.sc.util.JsonUtil.toJson(result);
        return org.syrorio.sc.util.JsonUtil.fromJson(resultStr, t);
    }


    /**
     * Works like the ScriptFunction overload above, but hands params through unconverted. The
     * result still goes through the JSON round trip into t.
     */
    public <T> T invokeFunctionWithObject(ScriptFunction scriptFunction, Class<T> t, Object... params) {
        Global previousGlobal = Context.getGlobal();
        Context.setGlobal(((ScriptObjectMirror) (functionBindings)).getHomeGlobal());
        Object result;
        try {
            result = ScriptRuntime.apply(scriptFunction, ((ScriptObjectMirror) (functionBindings)).getHomeGlobal(), params);
            result = JSONTool.convertMirrorToJson(result);
        } finally {
            Context.setGlobal(previousGlobal);
        }
        String resultStr = org.syrorio.sc.util.JsonUtil.toJson(result);
        return org.syrorio.sc.util.JsonUtil.fromJson(resultStr, t);
    }


}
