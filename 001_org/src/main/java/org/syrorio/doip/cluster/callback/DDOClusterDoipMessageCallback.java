/*
 * Collects the replies to a request that was fanned out to several cluster nodes and merges them
 * into one reply for the caller. Each reply is sorted by its nodeID attribute into successes keyed
 * by node, problem replies without a node, or dropped duplicates. Each reply also updates
 * reconnect bookkeeping for the target DOIDs. When the number of replies reaches the join count,
 * the merge runs once. With join info and no problem replies it uses a script function or a
 * built-in add or multiply rule; otherwise it passes a single reply through or packs all replies
 * into one aggregate response.
 */
package org.syrorio.doip.cluster.callback;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.cluster.util.ConnectionUtil;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.util.JsonUtil;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class DDOClusterDoipMessageCallback implements DoipMessageCallback {
    static Logger LOGGER = LogManager.getLogger(DDOClusterDoipMessageCallback.class);
    private final DoipMessage request;
    /**
     * Number of replies to wait for before merging; count below tracks how many have arrived.
     */
    int joinCount;
    AtomicInteger count = new AtomicInteger(0);
    DoipMessageCallback originalCallback;
    /**
     * Replies from nodes that identified themselves, one per nodeID.
     */
    Map<String, DoipMessage> successResMap = new HashMap<>();
    /**
     * Replies that carried no nodeID.
     */
    Set<DoipMessage> problemResult = new HashSet<>();
    /**
     * NodeIDs already seen, used to drop repeated replies from the same node.
     */
    Set<String> nodeIDs = new HashSet<>();
    NashornScriptEngineUtil engineUtil;
    JoinInfo joinInfo;
    String[] targetDOIDs;
    DoipClientImpl doipClientImpl;
    JsonObject appendixes;
    public DDOClusterDoipMessageCallback(
            DoipClientImpl doipClientImpl,
            String[] targetDOIDs,
            DoipMessage msg,
            DoipMessageCallback cb,
            int count,
            NashornScriptEngineUtil engineUtil, JoinInfo joinInfo, JsonObject appendixes) {
        this.request = msg;
        this.originalCallback = cb;
        this.joinCount = count;
        this.engineUtil = engineUtil;
        this.joinInfo = joinInfo;
        this.targetDOIDs = targetDOIDs;
        this.doipClientImpl = doipClientImpl;
        this.appendixes = appendixes;
    }

    @Override
    public void onResult(DoipMessage msg) {
        logDoipMsgInfo(msg);
        String nodeID = getNodeID(msg);
        // Replies arrive on several threads; the sets are read and written under this lock.
        synchronized (this) {
            if (nodeID == null) {
                problemResult.add(msg);
            } else if (nodeIDs.contains(nodeID)) {
                LOGGER.info("Receive Duplicated Msg");
            } else {
                nodeIDs.add(nodeID);
                addDoipResult(nodeID, msg);
            }
        }

        // Every reply advances the counter, including duplicates and replies without a nodeID.
        // Only the reply that makes it equal joinCount starts the merge, so the merge runs at most
        // once. For example, with joinCount 3 the third reply triggers the merge and a fourth does
        // nothing.
        int curCount = count.incrementAndGet();
        if (curCount == joinCount) {
            // The last reply received is passed in as the request argument of executeJoinFunc.
            executeJoinFunc(msg, originalCallback);
        }
    }

    /**
     * A reply with a nodeID clears any pending reconnect request for the target DOIDs. A reply
     * without one logs an error and queues a reconnect request along with the appendixes. Failures
     * here are printed and do not stop the reply from being counted.
     */
    public void logDoipMsgInfo(DoipMessage msg) {
        try {
            String nodeID = getNodeID(msg);
            if (nodeID != null) {
                ConnectionUtil.popReconnectRequest(targetDOIDs);
            } else {
                LOGGER.error("收到错误的节点回复 : Something wrong happens in" + new Gson().toJson(targetDOIDs) + " msg:" + new Gson().toJson(msg.header.parameters));
                //           需要进行重连
                ConnectionUtil.pushReconnectRequest(targetDOIDs, this.appendixes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void addDoipResult(String nodeID, DoipMessage msg) {
        successResMap.put(nodeID, msg);
    }

    /**
     * Returns null when the message, header, parameters or attributes are missing, or when there
     * is no nodeID attribute; a null result marks the reply as a problem.
     */
    public String getNodeID(DoipMessage msg) {
        String nodeID = null;
        if (msg != null && msg.header != null && msg.header.parameters != null &&
                msg.header.parameters.attributes != null &&
                msg.header.parameters.attributes.get("nodeID") != null) {
            nodeID = msg.header.parameters.attributes.get("nodeID").getAsString();
        }
        return nodeID;
    }

    public void executeJoinFunc(
            DoipMessage request,
            DoipMessageCallback originalCallback) {
        // Join info is applied only when every reply carried a nodeID.
        if (joinInfo != null && problemResult.size() == 0) {
            handleJoinInfo(joinInfo, originalCallback);
        } else if (successResMap.size() + problemResult.size() == 1) {
            problemResult.addAll(successResMap.values());
            for (DoipMessage message : problemResult) {
                originalCallback.onResult(message);
            }
        } else {
            // Otherwise one aggregate response is built on the last reply: UnKnownError if any
            // reply lacked a nodeID, else Success. For example, replies from nodes A and B plus
            // one without a nodeID give UnKnownError, with successResponses holding A and B and
            // problemResponses holding one entry.
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            if (problemResult.size() > 0) {
                builder.createResponse(DoipResponseCode.UnKnownError, request);
            } else {
                builder.createResponse(DoipResponseCode.Success, request);
            }
            JsonObject successResponses = new JsonObject();
            for (String key : successResMap.keySet()) {
                successResponses.add(
                        key,
                        JsonUtil.parseObject(
                                JsonDoipMessage.fromDoipMessage(successResMap.get(key))));
            }
            JsonArray problemResponses = new JsonArray();
            for (DoipMessage msg : problemResult) {
                problemResponses.add(
                        JsonUtil.parseObject(JsonDoipMessage.fromDoipMessage(msg)));
            }
            builder.addAttributes("successResponses", successResponses);
            builder.addAttributes("problemResponses", problemResponses);
            // The nodeID attribute carries, as a string, the requestID of the message passed in.
            builder.addAttributes("nodeID", String.valueOf(request.requestID));
            originalCallback.onResult(builder.create());
        }
    }

    private void handleJoinInfo(
            JoinInfo joinInfo,
            DoipMessageCallback originalCallback) {
        try {
            // Without a default rule, the named script function receives the success map and the
            // problem set, and its asynchronous result goes straight to the caller. A missing
            // function name is reported as a Declined reply by the catch below.
            if (joinInfo.useDefault == null) {
                if (joinInfo.joinFuncName != null) {
                    engineUtil.invokeFunctionWithObjectAsync(
                            joinInfo.joinFuncName,
                            new RouteResultCallback<DoipMessage>() {
                                @Override
                                public void onResult(DoipMessage result) {
                                    originalCallback.onResult(result);
                                }
                            },
                            successResMap,
                            problemResult);
                } else {
                    throw new IllegalArgumentException("missing joinFuncName");
                }
            } else {
                DoipMessage returnedMsg = null;
                switch (joinInfo.useDefault) {
                    case add:
                        // Each success body is parsed as a number and summed. The sum is written
                        // as text into the body of the last message iterated, and that message is
                        // returned. For example, bodies 2 and 3 give 5.0.
                        double val = 0;
                        for (DoipMessage msg : successResMap.values()) {
                            val += Double.parseDouble(msg.body.getDataAsJsonString());
                            returnedMsg = msg;
                        }
                        assert returnedMsg != null;
                        returnedMsg.body.encodedData = (val + "").getBytes();
                        originalCallback.onResult(returnedMsg);
                        break;
                    case multiply:
                        // The product starts from 1; for example, bodies 2 and 3 give 6.0.
                        val = 1;
                        for (DoipMessage msg : successResMap.values()) {
                            val *= Double.parseDouble(msg.body.getDataAsJsonString());
                            returnedMsg = msg;
                        }
                        if (returnedMsg != null) {
                            returnedMsg.body.encodedData = (val + "").getBytes();
                        }
                        originalCallback.onResult(returnedMsg);
                        break;
                    default:
                        throw new IllegalArgumentException("missing default merge rule");
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric body, becomes a Declined reply to the original
            // request, with the stack trace text as its body.
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.Declined, request);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            builder.setBody(bo.toByteArray());
            e.printStackTrace();
            originalCallback.onResult(builder.create());
        }
    }
}
