/*
 * Serves a DOIP repository that gets new identifiers from an identifier service and stores each
 * object's content in a key-value table under the identifier's last path segment. It also
 * announces creations and deletions as events on a per-repository topic. The constructor builds
 * the identifier client from a JSON config and derives repoId and the topic
 * "<repoId>/updateDoMeta". It then opens the event handler over "./brokerDB" and makes sure the
 * topic is registered. handleCreate gets a new identifier and dispatches on the "type" attribute
 * to createSQL, createCSV or createByte; each returns a {code,msg} object that
 * wrapperJOToDoipMessage turns into a response. Retrieval reads content back by suffix or lists
 * keys page by page, deletion removes the entry and publishes a delete event, subscriptions go to
 * the event handler, and hello, list-ops and update return null.
 */
package org.syrorio.sc.repo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.config.TempConfigStorage;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory.DoipMessageBuilder;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.event.EventMessageFactory;
import org.syrorio.doip.endpoint.event.PublishMessageType;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.syrorio.sc.ContractProcess;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.sc.repo.merkel.RepoEventHandler;
import org.syrorio.sc.util.JsonUtil;
import org.rocksdb.RocksIterator;
import org.zz.gmhelper.SM2KeyPair;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class Controller implements RepositoryHandler, TopicHandler {
    static Logger LOGGER = LogManager.getLogger(Controller.class);
    /**
     * The event topic identifier, repoId plus "/updateDoMeta"; every create and delete event is
     * published on it, and it is registered with the identifier service during construction.
     */
    private final String topicId;
    private final String repoId;
    /**
     * Publishes events on the topic and serves subscriptions; it is backed by the "./brokerDB"
     * store.
     */
    RepoEventHandler eventHandler;
    private final AuditIrpClient auditIrpClient;

    /**
     * The same JSON config supplies both the endpoint config and the SM2 key pair. auditIrpClient
     * must exist first because its endpoint DoId becomes repoId, the topic prefix and the identity
     * of the DOA client.
     */
    public Controller(JsonObject jo) {
        TempConfigStorage storage = new TempConfigStorage(jo.toString());
        EndpointConfig config = storage.loadAsEndpointConfig();
        auditIrpClient = new AuditIrpClient(config);

        AuditDoaClient doaClient = new AuditDoaClient(auditIrpClient.getEndpointInfo().getDoId(),
                config, new SM2Signer(SM2KeyPair.fromJson(storage.load().toString())));
        repoId = auditIrpClient.getEndpointInfo().getDoId();
        topicId = auditIrpClient.getEndpointInfo().getDoId() + "/updateDoMeta";
        eventHandler = new RepoEventHandler("./brokerDB", doaClient, topicId);
        // Registration failures are only printed, so construction still succeeds even if the topic
        // could not be registered.
        registerTopicId(topicId);
    }

    /**
     * Registers the topic only when resolve returns null, with handle values pointing back to this
     * repository and marking the record as an event. An existing record is only logged, so
     * repeated starts do not register it twice.
     */
    private void registerTopicId(String topicId) {
        try {
            StateInfoBase stateInfoBase = auditIrpClient.resolve(topicId);
            if (stateInfoBase == null) {
                stateInfoBase = new StateInfoBase();
                stateInfoBase.identifier = topicId;
                stateInfoBase.handleValues = new JsonObject();
                stateInfoBase.handleValues.addProperty("repoId", auditIrpClient.getEndpointInfo().getDoId());
                stateInfoBase.handleValues.addProperty("bdwType", "event");
                String result = auditIrpClient.register(stateInfoBase);
                LOGGER.info("register event:" + result);
            } else {
                LOGGER.info("event exists:" + JsonUtil.toJson(stateInfoBase));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for script code: converts the script object to JSON and passes it to the
     * constructor.
     */
    public static Controller newInstance(ScriptObjectMirror arg) {
        JsonObject jo = JSONTool.convertMirrorToJson(arg).getAsJsonObject();
        return new Controller(jo);
    }

    /**
     * Wraps the metadata in a "create" event carrying the topic, the source repository and the
     * doId, and publishes it as Data on the topic. It also stores the serialized message in
     * doEventTable under the literal key "create".
     */
    public void insertDoMeta(String doId, JsonObject doMeta) {
        JsonObject content = new JsonObject();
        content.addProperty("type", "create");
        content.addProperty("topicId", topicId);
        content.addProperty("fromRepo", auditIrpClient.getEndpointInfo().getDoId());
        content.addProperty("doId", doId);
        content.add("meta", doMeta);

        DoipMessage message =
                EventMessageFactory.publish(repoId, topicId, PublishMessageType.Data,
                        content.toString().getBytes());
        eventHandler.publish(message);
        Storage.doEventTable.put("create", JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(message)));
    }

    /**
     * Works like insertDoMeta but uses type "delete" and carries no metadata; the serialized
     * message is stored under the key "delete".
     */
    private void deleteDoMeta(String doId) {
        JsonObject content = new JsonObject();
        content.addProperty("type", "delete");
        content.addProperty("topicId", topicId);
        content.addProperty("fromRepo", auditIrpClient.getEndpointInfo().getDoId());
        content.addProperty("doId", doId);
        DoipMessage message =
                EventMessageFactory.publish(repoId, topicId, PublishMessageType.Data,
                        content.toString().getBytes());
        eventHandler.publish(message);
        Storage.doEventTable.put("delete", JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(message)));
    }

    @Override
    public DoipMessage handleCreate(DoipMessage doipMessage) {
        DoipMessageBuilder builder = new DoipMessageBuilder();
        // The default reply is Invalid, sent with a text body only on the early-exit paths below.
        DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
        // 向IRS注册以获得doid
        String doid = null;
        try {
            StateInfoBase base = new StateInfoBase();
            base.handleValues = new JsonObject();
            base.handleValues.addProperty("repoId", auditIrpClient.getEndpointInfo().getDoId());
            // A record holding only repoId asks the service to assign a new identifier; a null or
            // empty result means registration failed.
            doid = auditIrpClient.register(base);
            if (doid == null || doid.length() == 0) {
                ret.body.encodedData = "register failed! check IRS!".getBytes(StandardCharsets.UTF_8);
                return ret;
            }
        } catch (Exception e) {
            // After an exception doid stays null, so execution goes on to the type check and then
            // leaves at the "check irpserver" branch, which replaces this message.
            ret.body.encodedData = "register failed! meets exception".getBytes(StandardCharsets.UTF_8);
        }
        try {
            JsonObject jo = doipMessage.header.parameters.attributes;
            if (!jo.has("type")) {
                ret.body.encodedData = "missing arguments: type".getBytes(StandardCharsets.UTF_8);
                return ret;
            }

            String type = jo.get("type").getAsString();
            if (doid == null || doid.length() == 0) {
                ret.body.encodedData = "register failed! check irpserver".getBytes(StandardCharsets.UTF_8);
                return ret;
            }

            // Any type other than SQL or CSV is stored as raw content, with the request body read
            // as a JSON string.
            if (type.equals("SQL"))
                return wrapperJOToDoipMessage(doipMessage, createSQL(jo, doid));
            else if (type.equals("CSV"))
                return wrapperJOToDoipMessage(doipMessage, createCSV(jo, doid));
            else
                return wrapperJOToDoipMessage(doipMessage, createByte(jo, doid, doipMessage.body.getDataAsJsonString()));

        } catch (Exception e) {
            // Failures here, for example from reading the attributes, are returned as code 1 with
            // the stack trace, which wrapperJOToDoipMessage maps to UnKnownError.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            JsonObject result = new JsonObject();
            result.addProperty("code", 1);
            result.addProperty("msg", bo.toString());
            return wrapperJOToDoipMessage(doipMessage, result);
        }
    }

    @Override
    public DoipMessage handleHello(DoipMessage doipMessage) {
        return null;
    }

    @Override
    public DoipMessage handleListOps(DoipMessage doipMessage) {
        return null;
    }

    @Override
    public DoipMessage handleUpdate(DoipMessage doipMessage) {
        return null;
    }

    @Override
    public DoipMessage handleDelete(DoipMessage doipMessage) {
        // The table key is the id's suffix, but the delete event carries the full id; the reply is
        // Success in every case that returns.
        String fullDoid = doipMessage.header.parameters.id;
        String suffix = getSuffix(fullDoid);
        Storage.doTable.delete(suffix);
        deleteDoMeta(fullDoid);
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createResponse(DoipResponseCode.Success, doipMessage);
        return builder.create();
    }

    @Override
    public DoipMessage handleRetrieve(DoipMessage doipMessage) {
        DoipMessageBuilder builder = new DoipMessageBuilder();
        try {
            String fullDoid = doipMessage.header.parameters.id;
            String suffix = getSuffix(fullDoid);
            builder.createResponse(DoipResponseCode.Success, doipMessage);
            // When both offset and count are given, this lists identifiers instead of returning
            // content. It skips offset keys in table order, then collects up to count keys, each
            // prefixed with repoId, and stops early at the end. For example, offset 2 and count 3
            // over keys a,b,c,d give [repoId/c, repoId/d].
            if (doipMessage.header.parameters.attributes.has("offset") &&
                    doipMessage.header.parameters.attributes.has("count")) {
                int offset = doipMessage.header.parameters.attributes.get("offset").getAsInt();
                int count = doipMessage.header.parameters.attributes.get("count").getAsInt();
                RocksIterator iter = Storage.doTable.newIterator();
                iter.seekToFirst();
                for (int i = 0; i < offset; i++) {
                    if (!iter.isValid())
                        break;
                    iter.next();
                }
                JsonArray array = new JsonArray();
                for (int i = 0; i < count; i++) {
                    if (!iter.isValid())
                        break;
                    array.add(repoId + "/" + new String(iter.key()));
                    iter.next();
                }
                iter.close();
                // The list is plain JSON text, so the body is marked as not base64-encoded.
                builder.addAttributes("bodyBase64Encoded", false);
                builder.setBody(array.toString().getBytes());
            } else {
                // Without paging, returns the content stored under the id's suffix.
                builder.setBody(Storage.doTable.get(suffix).getBytes());
            }
            return builder.create();
        } catch (Exception e) {
            // Replaces the Success header with UnKnownError and sends the stack trace as the body.
            builder.createResponse(DoipResponseCode.UnKnownError, doipMessage);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            builder.setBody(bo.toByteArray());
            return builder.create();
        }
    }

    public void test(ScriptObjectMirror scriptObjectMirror) {
        LOGGER.info("test");
    }


    /**
     * Maps the {code,msg} convention to a response: code 0 gives Success, and any other or missing
     * code gives UnKnownError. msg must be present and is sent as UTF-8 text.
     */
    public static DoipMessage wrapperJOToDoipMessage(DoipMessage request, JsonObject jo) {
        DoipMessageBuilder builder = new DoipMessageBuilder();
        boolean succ =
                jo.has("code") && jo.get("code").getAsInt() == 0;
        builder.createResponse(succ ? DoipResponseCode.Success : DoipResponseCode.UnKnownError, request);
        builder.setBody(jo.get("msg").getAsString().getBytes(StandardCharsets.UTF_8));
        return builder.create();
    }

    /**
     * Returns the text after the last slash, so "repo/abc" gives "abc"; with no slash, lastIndexOf
     * is -1 and the whole id comes back.
     */
    public static String getSuffix(String id) {
        int offset = id.lastIndexOf("/");
        return id.substring(offset + 1);
    }

    /**
     * Requires url, user, password, dbname and tablename, while description and owner are
     * optional. The table data is copied before the create event, so a failed query publishes
     * nothing and returns code 1.
     */
    public JsonObject createSQL(JsonObject jo, String fullDoid) {
        JsonObject ret = new JsonObject();

        try {
            String suffix = getSuffix(fullDoid);
            String url = jo.get("url").getAsString();
            String user = jo.get("user").getAsString();
            String password = jo.get("password").getAsString();
            String dbname = jo.get("dbname").getAsString();
            String tablename = jo.get("tablename").getAsString();

            // host, port and database name stay values: encoded, they add no host or driver parameter
            int colon = url.lastIndexOf(':');
            String address = colon < 0 ? URLEncoder.encode(url, StandardCharsets.UTF_8)
                    : URLEncoder.encode(url.substring(0, colon), StandardCharsets.UTF_8) + ":" + Integer.parseInt(url.substring(colon + 1));
            connSQL("jdbc:mysql://" + address + "/" + URLEncoder.encode(dbname, StandardCharsets.UTF_8), user, password, dbname, tablename, suffix);
            JsonObject metaJO = new JsonObject();
            metaJO.addProperty("createTime", System.currentTimeMillis());
            metaJO.addProperty("doId", fullDoid);
            if (jo.get("description") != null)
                metaJO.addProperty("description", jo.get("description").getAsString());
            if (jo.get("owner") != null)
                metaJO.addProperty("owner", jo.get("owner").getAsString());
            metaJO.addProperty("type", "SQL");
            insertDoMeta(fullDoid, metaJO);
            ret.addProperty("code", 0);
            ret.addProperty("msg", fullDoid);
        } catch (Exception e) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            ret.addProperty("code", 1);
            ret.addProperty("msg", bo.toString());
        }

        return ret;
    }

    /**
     * Copies a preview of the table into doTable under suffix, passing user and password as
     * connection properties. Any failure is printed and rethrown as IllegalStateException so that
     * createSQL reports it.
     */
    public static void connSQL(String url, String user, String passwd, String dbname, String tablename, String suffix) {

        Connection conn = null;
        Statement stmt = null;
        try {
            // 注册 JDBC 驱动
            Class.forName("com.mysql.cj.jdbc.Driver");
            Properties prop = new Properties();
            prop.put("user", user);
            prop.put("password", passwd);
            // 打开链接
            conn = DriverManager.getConnection(url, prop);
            stmt = conn.createStatement();

            // 取表中前10行，按列名存入doTable
            List<Object> dataList = new ArrayList<Object>();
            // Backticks inside the table name are doubled so the whole name stays one quoted
            // identifier.
            String sql = "SELECT * FROM `" + tablename.replace("`", "``") + "` LIMIT 10 OFFSET 0";
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int size = rsmd.getColumnCount();
            while (rs.next()) {
                // Each row becomes a map from column name to value (JDBC columns start at 1), and
                // the whole list is stored as one JSON array.
                Map<Object, Object> rowData = new HashMap<Object, Object>();
                for (int i = 0; i < size; i++) {
                    rowData.put(rsmd.getColumnName(i + 1), rs.getObject(i + 1));
                }
                dataList.add(rowData);
            }
            Storage.doTable.put(suffix, JsonUtil.toJson(dataList));

            rs.close();
            stmt.close();
            conn.close();
        } catch (Exception se) {
            se.printStackTrace();
            throw new IllegalStateException(se);
        } finally {
            // 最后是用于关闭资源的块
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException se2) {
            } // 什么都不做
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException se) {
                se.printStackTrace();
            }
        } // 结束 try
    }

    /**
     * Requires url, filename, owner and description. It downloads the file into the contract's
     * directory, converts it to a JSON file with the same base name, and stores that file's lines
     * as the content.
     */
    public JsonObject createCSV(JsonObject jo, String fullDoid) {
        String suffix = getSuffix(fullDoid);

        JsonObject result = new JsonObject();
        try {
            String url = jo.get("url").getAsString();
            String filename = jo.get("filename").getAsString();
            // Drops the last extension, so "data.csv" gives "data"; a name without a dot makes
            // substring throw, giving a code 1 reply.
            String file = filename.substring(0, filename.lastIndexOf("."));

            String dirPath = "./ContractDB/" + ContractProcess.getContractDir() + "/";
            // Both the download target and the derived JSON file must resolve inside dirPath
            // before anything is written.
            checkInsideDir(dirPath, filename);
            checkInsideDir(dirPath, file + ".json");
            HttpDownload.downloadCSV(url, dirPath + filename);
            CSVUtil.convertToJson(dirPath + filename, dirPath + file + ".json");
            Path path = Paths.get(dirPath + file + ".json");
            StringBuilder sb = new StringBuilder();
            try (Stream<String> stream = Files.lines(path)) {
                // Every line, including the last, is followed by "\n".
                stream.forEach(s -> sb.append(s).append("\n"));
            }

            JsonObject metaJO = new JsonObject();
            metaJO.addProperty("doId", fullDoid);
            metaJO.addProperty("createTime", System.currentTimeMillis());
            metaJO.addProperty("owner", jo.get("owner").getAsString());
            metaJO.addProperty("type", "CSV");
            metaJO.addProperty("description", jo.get("description").getAsString());

            Storage.doTable.put(suffix, sb.toString());
            insertDoMeta(fullDoid, metaJO);
            result.addProperty("code", 0);
            result.addProperty("msg", fullDoid);
        } catch (Exception e) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            result.addProperty("code", 1);
            result.addProperty("msg", bo.toString());
        }
        return result;
    }

    /**
     * Normalizing removes "." and ".." segments, so a name such as "../x.csv" resolves outside
     * base and is rejected with IllegalArgumentException.
     */
    private static void checkInsideDir(String dirPath, String name) {
        Path base = Paths.get(dirPath).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("invalid file name: " + name);
        }
    }

    /**
     * owner and description are required here; if one is missing, reading it fails and the reply
     * is code 1 with nothing stored.
     */
    private JsonObject createByte(JsonObject jo, String fullDoid, String content) {
        String suffix = getSuffix(fullDoid);
        JsonObject result = new JsonObject();
        try {
            JsonObject metaJO = new JsonObject();
            metaJO.addProperty("doId", fullDoid);
            metaJO.addProperty("createTime", System.currentTimeMillis());
            metaJO.addProperty("owner", jo.get("owner").getAsString());
            metaJO.addProperty("type", "ByteArray");
            metaJO.addProperty("description", jo.get("description").getAsString());

            Storage.doTable.put(suffix, content);
            insertDoMeta(fullDoid, metaJO);
            result.addProperty("code", 0);
            result.addProperty("msg", fullDoid);

        } catch (Exception e) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            result.addProperty("code", 1);
            result.addProperty("msg", bo.toString());
        }

        return result;
    }

    @Override
    public DoipMessage handlePublish(DoipMessage doipMessage) {
        // Always replies with code 1, and so UnKnownError, with the text "publish not supported".
        return wrapperJOToDoipMessage(
                doipMessage,
                JsonParser.parseString("{\"code\":1,\"msg\":\"publish not supported\"}").getAsJsonObject()
        );
    }

    @Override
    public DoipMessage handleSubscribe(DoipMessage message) {
        // Subscriptions are served by eventHandler, which was built with this repository's topic.
        return eventHandler.handleSubscribe(message);
    }
}
