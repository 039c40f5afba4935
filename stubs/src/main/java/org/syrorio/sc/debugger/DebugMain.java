// Stand-in for the contract engine that hosts the router, the repository and the search engine.
// It does the host's part only: reads the JSON conf (script, contractName, publicKey, privateKey,
// createParam), evaluates the contract script in the relocated Nashorn engine, calls its onCreate
// with createParam, then runs typed commands from standard input, one a line:
// "<function> [<JSON argument>]", printing each result as one line of JSON (or the error's
// message) on standard output; what the contract itself prints goes to standard error. Servers the contract started keep the process alive after the input ends.
package org.syrorio.sc.debugger;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.syrorio.sc.ContractProcess;
import org.syrorio.sc.boundry.JavaScriptEntry;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.sc.util.JsonUtil;
import org.zz.gmhelper.SM2KeyPair;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngine;
import wrp.jdk.nashorn.api.scripting.NashornScriptEngineFactory;
import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class DebugMain {
    public static void main(String[] args) {
        runWithConf(args[0]);
    }

    public static void runWithConf(String confPath) {
        PrintStream results = System.out;
        System.setOut(System.err);
        try {
            File confFile = new File(confPath);
            JsonObject conf = JsonUtil.parseStringAsJsonObject(
                    new String(Files.readAllBytes(confFile.toPath()), StandardCharsets.UTF_8));
            File script = new File(confFile.getParentFile(), conf.get("script").getAsString());
            ContractProcess.contractDir = conf.has("contractName")
                    ? conf.get("contractName").getAsString() : script.getName().replaceAll("\\.js$", "");
            if (conf.has("publicKey")) {
                JavaScriptEntry.keyPair = SM2KeyPair.fromJson(conf.toString());
            }
            NashornScriptEngine engine = (NashornScriptEngine) new NashornScriptEngineFactory().getScriptEngine();
            try (FileReader reader = new FileReader(script, StandardCharsets.UTF_8)) {
                engine.eval(reader);
            }
            ScriptObjectMirror json = (ScriptObjectMirror) engine.eval("JSON");
            if (conf.has("createParam")) {
                engine.invokeFunction("onCreate", json.callMember("parse", conf.get("createParam").toString()));
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] parts = line.split("\\s+", 2);
                results.println(call(engine, json, parts[0], parts.length > 1 ? parts[1] : null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String call(NashornScriptEngine engine, ScriptObjectMirror json, String function, String arg) {
        try {
            Object result;
            if (arg == null) {
                result = engine.invokeFunction(function);
            } else {
                Object value;
                try {
                    value = json.callMember("parse", arg);
                } catch (RuntimeException notJson) {
                    value = arg;
                }
                result = engine.invokeFunction(function, value);
            }
            return result instanceof String ? (String) result : JSONTool.convertMirrorToJson(result).toString();
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            return "error: " + cause.getMessage();
        }
    }
}
