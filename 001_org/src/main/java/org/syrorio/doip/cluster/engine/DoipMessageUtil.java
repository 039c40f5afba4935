package org.syrorio.doip.cluster.engine;

import com.google.gson.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;
import wrp.jdk.nashorn.internal.runtime.ScriptFunction;

public class DoipMessageUtil {
    static Logger LOGGER = LogManager.getLogger(DoipMessageUtil.class);

    NashornScriptEngineUtil engine;

    public DoipMessageUtil(NashornScriptEngineUtil engineUtil) {
        this.engine = engineUtil;
    }

    public DoipMessageFactory.DoipMessageBuilder builder() {
        return new DoipMessageFactory.DoipMessageBuilder();
    }

    /**
     * Names equal to a BasicOperations constant are sent as that constant's getName(). Any other
     * name, including "Unknown", is sent exactly as given.
     */
    public DoipMessage createRequest(String id, String op) {
        BasicOperations operation;
        try {
            operation = BasicOperations.valueOf(op);
        } catch (IllegalArgumentException e) {
            // custom operation names are passed through as given
            operation = BasicOperations.Unknown;
        }
        DoipMessageFactory.DoipMessageBuilder builder =
                new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(id, operation == BasicOperations.Unknown ? op : operation.getName());
        return builder.create();
    }

    /**
     * Goes through JSON, so the script receives a converted mirror of the message.
     */
    public Object toJSObject(DoipMessage message) {
        JsonObject jo = toJsonObject(message);
        return JSONTool.convertJsonElementToMirror(jo);
    }

    public JsonObject toJsonObject(DoipMessage message) {
        JsonDoipMessage jsonDoipMessage = JsonDoipMessage.fromDoipMessage(message);
        return org.syrorio.sc.util.JsonUtil.parseObjectAsJsonObject(jsonDoipMessage);
    }

    /**
     * The script function is called with the result first, followed by appendArgs in order. A null
     * or empty appendArgs passes only the result.
     */
    public DoipMessageCallback wrapCallback(ScriptFunction scriptFunction, Object ... appendArgs) {
        return new DoipMessageCallback() {
            @Override
            public void onResult(DoipMessage result) {
                Object[] newArr;
                if(appendArgs ==null||appendArgs.length <= 0){
                    newArr = new Object[]{result};
                }else{
                    newArr = new Object[appendArgs.length + 1];
                    newArr[0] = result;
                    System.arraycopy(appendArgs, 0, newArr, 1, appendArgs.length);
                }
                engine.invokeFunctionWithObject(scriptFunction, Object.class, newArr);
            }
        };
    }

    public DoipResponseCode getResponseCode(String respCode) {
        return DoipResponseCode.getDoResponse(respCode);
    }
}
