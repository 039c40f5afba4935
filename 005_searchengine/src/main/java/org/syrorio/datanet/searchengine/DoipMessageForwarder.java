/*
 * Answers DOIP requests for the endpoint that DOIPServer starts. Hello and search get real
 * replies. Search decodes the request body as a UTF-8 JSON object, runs a multi-tag search on the
 * named index and returns the result text. Every other operation goes through onRequest to one
 * shared Invalid reply, whatever the request holds. The class has no fields except a static
 * logger.
 */
package org.syrorio.datanet.searchengine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.server.RegistryHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.sc.engine.JSONTool;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * handle doip messages: search data by doip message filter,
 * other operations are answered with a failure
 */
public class DoipMessageForwarder implements RepositoryHandler, RegistryHandler {
  private static final Logger LOGGER = LogManager.getLogger(DoipMessageForwarder.class);

  /**
   * The channel context is never read, which is why the handlers below pass null.
   */
  public DoipMessage onRequest(ChannelHandlerContext ctx, DoipMessage msg) {
    return handle(msg);
  }

  /**
   * Every handler except hello and search routes here and gets the same Invalid "Failed!!!" reply.
   * The reply ignores the request content; only the request is used to address the response.
   */
  private DoipMessage handle(DoipMessage msg) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, msg).create();
    ret.body.encodedData = "Failed!!!".getBytes(StandardCharsets.UTF_8);
    return ret;
  }

  @Override
  public DoipMessage handleHello(DoipMessage doipMessage) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
    ret.body.encodedData = "Hello".getBytes(StandardCharsets.UTF_8);
    return ret;
  }

  @Override
  public DoipMessage handleListOps(DoipMessage doipMessage) {
    // List ops, create, update, delete and retrieve all get the Invalid reply from handle.
    return onRequest(null, doipMessage);
  }

  /**
   * Carries no override marker. DOIPServer calls it directly to send its create requests.
   */
  public DoipMessage handleCreate(DoipMessage doipMessage) {
    return onRequest(null, doipMessage);
  }

  @Override
  public DoipMessage handleSearch(DoipMessage doipMessage) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    try {
      // If the body is not a JSON object, getAsJsonObject throws and control lands in the Invalid
      // branch below, which carries the exception message.
      JsonObject jo = JsonParser.parseString(new String(doipMessage.body.encodedData, StandardCharsets.UTF_8)).getAsJsonObject();
      // Searches the engine's named index, as DOIPServer.search does.
      SearchEngine se = SearchEngine.createObj("SearchEngineDoMetaIndex");
      String result = se.searchByMultiTag((ScriptObjectMirror) JSONTool.convertJsonElementToMirror(jo));
      // The engine's result text is sent unchanged with a Success code.
      DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
      ret.body.encodedData = result.getBytes(StandardCharsets.UTF_8);
      return ret;
    } catch (Exception e) {
      e.printStackTrace();
      DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
      // An exception without a message answers "null".
      ret.body.encodedData = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
      return ret;
    }
  }

  @Override
  public DoipMessage handleUpdate(DoipMessage doipMessage) {
    return onRequest(null, doipMessage);
  }

  @Override
  public DoipMessage handleDelete(DoipMessage doipMessage) {
    return onRequest(null, doipMessage);
  }

  @Override
  public DoipMessage handleRetrieve(DoipMessage doipMessage) {
    return onRequest(null, doipMessage);
  }
}
