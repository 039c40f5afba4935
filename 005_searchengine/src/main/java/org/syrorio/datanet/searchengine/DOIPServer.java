/*
 * Runs one process-wide DOIP endpoint and offers helpers around it that take script objects or
 * plain arguments. createObj builds the single instance and starts an AuditDoipServer whose
 * repository handler is the instance's DoipMessageForwarder. It then stores the instance in a
 * static field that getInstance reads. retrieve, createSQL and the createCSV overloads build DOIP
 * requests and pass them straight to that forwarder object. search skips the forwarder and queries
 * the search engine directly. Request bodies are JSON text encoded as UTF-8, which is what the
 * forwarder decodes.
 */
package org.syrorio.datanet.searchengine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.server.AuditDoipServer;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.sc.util.JsonUtil;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class DOIPServer {
  static Logger LOGGER = LogManager.getLogger(DOIPServer.class);
  public DoipMessageForwarder forwarder = new DoipMessageForwarder();
  /**
   * Set only after start returns, so a failed start leaves it null. getInstance reads it without
   * locking and returns null until the first successful createObj.
   */
  public static DOIPServer doipServerInstance = null;

  /**
   * Only the first call that starts its server keeps the instance; later calls return it and
   * ignore their argument. A call that fails leaves none, so the next call tries again.
   */
  public static synchronized DOIPServer createObj(ScriptObjectMirror obj) {
    if (doipServerInstance == null) {
      DOIPServer server = new DOIPServer();
      JsonObject jo = JSONTool.convertMirrorToJson(obj).getAsJsonObject();
      EndpointConfig config = JsonUtil.fromJson(jo, EndpointConfig.class);
      // The audit mode is forced to OnlyHash whatever the script config says. The EndpointConfig
      // overload keeps the caller's setting instead.
      config.auditType = AuditType.OnlyHash;
      server.start(config);
      doipServerInstance = server;
    }
    return doipServerInstance;
  }

  /**
   * Follows the same single-instance rule as the script overload, but uses the config as given.
   */
  public static synchronized DOIPServer createObj(EndpointConfig config) {
    if (doipServerInstance == null) {
      DOIPServer server = new DOIPServer();
      server.start(config);
      doipServerInstance = server;
    }
    return doipServerInstance;
  }

  public static DOIPServer getInstance() {
    return doipServerInstance;
  }

  /**
   * Joins prefix and suffix with one slash into the target id, so "p" and "x" give "p/x". The
   * forwarder's retrieve handler answers every request with its Invalid reply, so the returned
   * text is that reply's body.
   */
  public String retrieve(String prefix, String suffix) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    DoipMessage requestRetrieve = builder.createRequest(prefix + '/' + suffix, "op.Retrive").create();
    DoipMessage response = forwarder.handleRetrieve(requestRetrieve);
    // Decodes UTF-8, as the forwarder encodes.
    return new String(response.body.encodedData, StandardCharsets.UTF_8);
  }

  /**
   * Converts the query to a script object and runs the same multi-tag search as the forwarder's
   * search handler. The result text is returned directly.
   */
  public String search(JsonObject jo) {
    SearchEngine se = SearchEngine.createObj("SearchEngineDoMetaIndex");
    return se.searchByMultiTag((ScriptObjectMirror) JSONTool.convertJsonElementToMirror(jo.getAsJsonObject()));
  }

  public String hello() {
    return "hello";
  }

  public void createSQL(ScriptObjectMirror so) {
    JsonElement je = JSONTool.convertMirrorToJson(so);
    JsonObject jo = je.getAsJsonObject();
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    // Each of prefix, dbname and tablename must be present; if one is missing, get returns null
    // and getAsString throws. With prefix "p", dbname "d" and tablename "t", the target id is
    // "p/do.d.t".
    String prefix = jo.get("prefix").getAsString();
    String dbname = jo.get("dbname").getAsString();
    String tablename = jo.get("tablename").getAsString();

    DoipMessage requestCreate = builder
        .createRequest(prefix + "/do." + dbname + "." + tablename, "op.Create").create();

    // The whole input object, with type SQL added, becomes the request body. The forwarder's
    // create handler replies Invalid, and that reply is only logged.
    jo.addProperty("type", "SQL");
    System.out.println(jo.toString());
    requestCreate.body.encodedData = jo.toString().getBytes(StandardCharsets.UTF_8);
    DoipMessage response = forwarder.handleCreate(requestCreate);
    LOGGER.info(new String(response.body.encodedData));
  }

  public void createCSV(ScriptObjectMirror so) {
    JsonElement je = JSONTool.convertMirrorToJson(so);
    JsonObject jo = je.getAsJsonObject();
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    DoipMessage requestCreate = builder
        .createRequest("prefix.example/do.3f9c41e6-9f8e-48a0-9220-53f438d40e43", "op.Create").create();
    // Sends the script object, with type CSV added, to a fixed target id. The forwarder's reply is
    // only logged.
    jo.addProperty("type", "CSV");
    requestCreate.body.encodedData = jo.toString().getBytes(StandardCharsets.UTF_8);
    DoipMessage response = forwarder.handleCreate(requestCreate);
    LOGGER.info(new String(response.body.encodedData));
  }

  /**
   * Builds the same kind of body from the three arguments instead of from a script object. Nothing
   * is returned, and the reply is only logged.
   */
  public void createCSV(String prefix, String url, String filename) throws Exception {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    DoipMessage requestCreate = builder
        .createRequest("prefix.example/do.3f9c41e6-9f8e-48a0-9220-53f438d40e43", "op.Create").create();
    JsonObject jo = new JsonObject();
    jo.addProperty("prefix", prefix);
    jo.addProperty("url", url);
    jo.addProperty("filename", filename);
    jo.addProperty("type", "CSV");
    requestCreate.body.encodedData = jo.toString().getBytes(StandardCharsets.UTF_8);
    DoipMessage response = forwarder.handleCreate(requestCreate);
    LOGGER.info(new String(response.body.encodedData));
  }

  /**
   * Cuts at the last slash, so "a/b/c" gives "a/b". For an id with no slash, lastIndexOf returns
   * -1 and substring throws.
   */
  public static String parseFullDoipID(String id) {
    int offset = id.lastIndexOf("/");
    return id.substring(0, offset);
  }

  /**
   * The forwarder becomes the handler for incoming requests, so network clients and the helper
   * methods above reach the same object.
   */
  public void start(EndpointConfig config) {
    AuditDoipServer server = new AuditDoipServer(config);
    server.setRepositoryHandler(forwarder);
    server.start();
  }
}
