/*
 * Handles IRP requests for digital object identifiers: it resolves them, creates them one at a
 * time or in batches, updates and deletes them, pages through stored identifiers and verifies
 * child routers. Each record is a JSON string in Global.doStorage, keyed by identifier. putDO and
 * removeDO keep Global.doidIndex in step with that store; the index maps "millis_hash" keys back
 * to identifiers and is used for time-ordered listing. A write is allowed when the signer owns the
 * repository named in the record's repoId, or the signer's credential equals the pubKey of the
 * identifier's repository prefix, or the signer equals the stored owner.
 */
package org.syrorio.datanet.router.irp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.util.internal.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.datanet.router.Config;
import org.syrorio.datanet.router.Global;
import org.syrorio.doip.auditrepo.AutoAuditDO;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpForRouterResponse;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.util.EncoderUtils;
import org.syrorio.irp.irpserver.IrpHandler;
import org.syrorio.irp.irpserver.IrpServerInfo;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.syrorio.sc.util.JsonUtil;
import org.rocksdb.RocksIterator;

public class IrsHandlerImpl implements IrpHandler {
  static Logger LOGGER = LogManager.getLogger(IrsHandlerImpl.class);
  IrpServerInfo serverInfo;
  public Config config;

  public IrsHandlerImpl(IrpServerInfo info, Config config) {
    this.serverInfo = info;
    this.config = config;
  }

  public IrpMessage resolveDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    String doi = req.getDoid();
    return CommonServerHandler.resolve(doi, request.header.getRecursiveFlag());
  }

  static Random random = new SecureRandom();


  /**
   * Builds count identifiers of the form repoID/random-UUID and stores each through putDO. Each
   * record gets its own deep copy of the template, because putDO writes _updateTimestamp into the
   * object it is given; the copy keeps the caller's template free of that field. A count of 0 or
   * less returns an empty list and stores nothing.
   */
  private List<String> batchGenerateDOID(int count, JsonObject handleValue, String repoID) {
    String prefix = repoID + "/";
    List<String> ret = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      String doid = prefix + UUID.randomUUID().toString();
      ret.add(doid);
      putDO(doid, handleValue.deepCopy());
    }
    return ret;
  }

  /**
   * Creates createNumber identifiers under the repository named in the request's repoId, after
   * first storing the request's own identifier with the signer as owner. Counts above 128 are
   * refused. If the signer passes the repository check but the identifier already exists under
   * another owner, the request is refused; an existing identifier with the same owner is
   * overwritten. If the signer does not own the repository, the reply is "no such repo".
   */
  public IrpMessage batchCreateDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    StateInfoBase stateInfoBase = request2StateInfo(req.getDoid(), req.getDoidValues());
    // A count of exactly 128 passes and 129 is refused; a negative count passes and yields an
    // empty batch.
    if (req.createNumber > 128) {
      IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 2;
      resp.responseMessage =
          EncoderUtils.encodeString("createNumber must < IrpCommon.MAX_ARRAY_LENGTH_SIZE");
      resp.result = "failed";
      return resp;
    }
    // Null unless the handle values carry a repoId whose registered repository info contains the
    // signer's identifier.
    String repoId =
        getRepoIdFromDOHandle(
            stateInfoBase.handleValues,
            EncoderUtils.decodeString(request.credential.signerDoid));
    if (repoId != null
        && isExistedDoid(stateInfoBase.identifier)
        && !matchOwner(
            stateInfoBase.identifier, EncoderUtils.decodeString(request.credential.signerDoid))) {
      IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 2;
      resp.responseMessage =
          EncoderUtils.encodeString("existed doid:" + stateInfoBase.identifier);
      resp.result = "failed, existed doid";
      return resp;
    }
    if (repoId != null) {
      // 需要有签名人，否则无法判断拥有权
      stateInfoBase.handleValues.addProperty(
          "owner", new String(request.credential.signerDoid, StandardCharsets.UTF_8));
      // The request's own identifier is written directly rather than through putDO, so it gets no
      // _updateTimestamp and no time-index entry.
      Global.doStorage.put(stateInfoBase.identifier, stateInfoBase.handleValues.toString());
      // The template now includes the owner, so every generated record inherits it.
      List<String> batch =
          batchGenerateDOID(req.createNumber, stateInfoBase.handleValues, repoId);
      IrpResponse resp = IrpResponse.newIrsBatchCreateDoidResponse(batch);
      resp.header.responseCode = 1;
      resp.responseMessage = EncoderUtils.encodeString("success");
      resp.result = "success";
      return resp;
    }
    IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
    resp.header.responseCode = 2;
    resp.responseMessage = EncoderUtils.encodeString("no such repo");
    resp.result = "failed";
    return resp;
  }

  // Stores the DO and indexes it by update time so it can be listed in time order
  public static void putDO(String doid, JsonObject jo) {
    // Millisecond time plus the identifier's hash, for example "1000_42", lets two records written
    // in the same millisecond get distinct keys unless their hashes collide. The index is ordered
    // by these key strings.
    String timestamp = System.currentTimeMillis() + "_" + doid.hashCode();
    // Storing the key inside the record lets removeDO find and delete the matching index entry
    // later.
    jo.addProperty("_updateTimestamp", timestamp);
    Global.doidIndex.put(timestamp, doid);
    Global.doStorage.put(doid, jo.toString());
  }

  /**
   * Deletes the record, then its time-index entry, located through the record's own
   * _updateTimestamp. Any failure, such as unparseable content, is printed and swallowed, so
   * callers get no signal that it failed.
   */
  public static void removeDO(String doid) {
    try {
      JsonObject jsonObject =
          JsonParser.parseString(Global.doStorage.get(doid)).getAsJsonObject();
      Global.doStorage.delete(doid);
      if (jsonObject.has("_updateTimestamp")) {
        Global.doidIndex.delete(jsonObject.get("_updateTimestamp").getAsString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Chooses the new identifier by the first rule that applies. With flexible naming on and a
   * requested identifier under this router's prefix, the requested name is used. With repository
   * binding on and a signer who owns the repoId's repository, the name is repoID/UUID. Otherwise
   * it is prefix/UUID. The signer becomes owner, and an identifier that is already stored is
   * refused rather than overwritten.
   */
  public IrpMessage createDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    StateInfoBase stateInfoBase = request2StateInfo(req.getDoid(), req.getDoidValues());
    UUID uuid = UUID.randomUUID();
    String repoID =
        getRepoIdFromDOHandle(
            stateInfoBase.handleValues,
            EncoderUtils.decodeString(request.credential.signerDoid));
    // 规则：如果开放了创建自定义DOID信息的配置，并且如果创建请求中的doid为指定router前缀可以进行创建
    if (Global.config.enableFlex()
        && request.getDoid().startsWith(Global.config.getPrefix() + "/")) {
      stateInfoBase.identifier = request.getDoid();
    } else if (Global.config.enableBindRepo() && repoID != null) {
      stateInfoBase.identifier = repoID + "/" + uuid;
    } else {
      stateInfoBase.identifier = Global.config.getPrefix() + "/" + uuid;
    }
    // 需要有签名人，否则无法判断拥有权
    stateInfoBase.handleValues.addProperty(
        "owner", new String(request.credential.signerDoid, StandardCharsets.UTF_8));
    if (isExistedDoid(stateInfoBase.identifier)) { // doid存在不允许创建
      IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 2;
      resp.responseMessage =
          EncoderUtils.encodeString(
              "existed doid:" + stateInfoBase.identifier + ", use update/delete instead!");
      resp.result = "failed, existed doid";
      return resp;
    }
    putDO(stateInfoBase.identifier, stateInfoBase.handleValues);
    IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
    resp.header.responseCode = 1;
    resp.responseMessage = EncoderUtils.encodeString("success");
    resp.result = "success";
    return resp;
  }

  /**
   * Returns repoId only when handleValues names one and the info returned by Global.getRepo
   * contains the owner string. A null owner, a failed repository lookup or any other exception
   * yields null.
   */
  public static String getRepoIdFromDOHandle(JsonObject handleValues, String owner) {
    try {
      if (handleValues == null || !handleValues.has("repoId")) {
        return null;
      }
      String repoId = handleValues.get("repoId").getAsString();
      String repoInfo = Global.getRepo(repoId);
      // 判断仓库存在，并且创建的用户是仓库的归属人
      if (repoInfo.indexOf(owner) == -1 || repoInfo == null) {
        return null;
      }
      return repoId;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Replaces a stored record only if it exists and one of three checks passes, tried in order: the
   * stored record's repoId belongs to the signer, the signer's credential equals the pubKey of the
   * identifier's two-segment prefix, or the signer is the stored owner. The checks read the stored
   * record, not the new values, so a repoId sent in the request does not count. An identifier that
   * is not stored gets "invalid doid".
   */
  public IrpMessage updateDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    StateInfoBase stateInfoBase = request2StateInfo(req.getDoid(), req.getDoidValues());
    if (isExistedDoid(stateInfoBase.identifier)) {
      // New values without an owner keep the stored owner, so the owner can still update or delete.
      JsonObject stored = getStoredHandleValues(stateInfoBase.identifier);
      if (stored != null && stored.has("owner") && !stateInfoBase.handleValues.has("owner")) {
        stateInfoBase.handleValues.add("owner", stored.get("owner"));
      }
      // 仓库具有该更新权限，直接进行更新
      if (getRepoIdFromDOHandle(
              getStoredHandleValues(stateInfoBase.identifier),
              EncoderUtils.decodeString(request.credential.signerDoid))
          != null) {
        // removeDO must run before putDO; run afterwards, it would delete the freshly written
        // record. The pair also drops the old index entry and issues a new timestamp.
        removeDO(stateInfoBase.identifier);
        putDO(stateInfoBase.identifier, stateInfoBase.handleValues);
        IrpResponse resp = IrpResponse.newIrsUpdateDoidResponse(stateInfoBase.identifier);
        resp.header.responseCode = 1;
        resp.responseMessage = EncoderUtils.encodeString("success");
        resp.result = "success";
        return resp;
      }
      // 需要检查repoid和doid是否匹配
      if (hasCorrectRepo(
          getRepoId(stateInfoBase.identifier),
          EncoderUtils.decodeString(request.credential.signerDoid))) {
        removeDO(stateInfoBase.identifier);
        putDO(stateInfoBase.identifier, stateInfoBase.handleValues);
        IrpResponse resp = IrpResponse.newIrsUpdateDoidResponse(stateInfoBase.identifier);
        resp.header.responseCode = 1;
        resp.responseMessage = EncoderUtils.encodeString("success");
        resp.result = "success";
        return resp;
      }
      // 需要判断是否是拥有者
      if (matchOwner(stateInfoBase.identifier, EncoderUtils.decodeString(request.credential.signerDoid))) {
        removeDO(stateInfoBase.identifier);
        putDO(stateInfoBase.identifier, stateInfoBase.handleValues);
        IrpResponse resp = IrpResponse.newIrsUpdateDoidResponse(stateInfoBase.identifier);
        resp.header.responseCode = 1;
        resp.responseMessage = EncoderUtils.encodeString("success");
        resp.result = "success";
        return resp;
      }
      IrpResponse resp = IrpResponse.newIrsUpdateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 2;
      resp.responseMessage = EncoderUtils.encodeString("permission denied or no such repo");
      resp.result = "failed";
      return resp;
    }
    IrpResponse resp = IrpResponse.newIrsUpdateDoidResponse(stateInfoBase.identifier);
    resp.header.responseCode = 2;
    resp.responseMessage = EncoderUtils.encodeString("invalid doid");
    resp.result = "failed";
    return resp;
  }

  /**
   * Null for a missing or empty record, or for content that is not a JSON object.
   */
  private JsonObject getStoredHandleValues(String identifier) {
    try {
      String content = Global.doStorage.get(identifier);
      if (StringUtil.isNullOrEmpty(content)) {
        return null;
      }
      return JsonParser.parseString(content).getAsJsonObject();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * True only when the stored record has an owner equal to signerDoid. A missing record, empty
   * content or a parse failure gives false.
   */
  private boolean matchOwner(String identifier, String signerDoid) {
    String content = Global.doStorage.get(identifier);
    try {
      if (StringUtil.isNullOrEmpty(content)) {
        return false;
      }
      JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
      return jo.has("owner") && jo.get("owner").getAsString().equals(signerDoid);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Keeps the first two slash-separated segments: "a/b/c" gives "a/b", while "a" is returned
   * unchanged.
   */
  private String getRepoId(String input) {
    String[] parts = input.split("/");
    if (parts.length > 1) {
      return parts[0] + "/" + parts[1];
    } else {
      return input;
    }
  }

  /**
   * True when repoStorage holds the repository and credential equals its pubKey field; an absent
   * repository or a null credential gives false.
   */
  private boolean hasCorrectRepo(String repoId, String credential) {
    if (Global.repoStorage.get(repoId) != null) {
      JsonObject result =
          JsonParser.parseString(Global.repoStorage.get(repoId)).getAsJsonObject();
      if (credential == null || !credential.equals(result.get("pubKey").getAsString())) {
        return false;
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Existence only means doStorage returns non-null, so a stored empty string still counts as
   * existing.
   */
  private boolean isExistedDoid(String identifier) {
    return Global.doStorage.get(identifier) != null;
  }

  /**
   * Same three checks as updateDOID, but the repository prefix comes from the request's identifier
   * and the owner from the given content. Any exception means no permission.
   */
  private boolean hasPermission(IrpMessage request, JsonObject content) {
    try {
      if (getRepoIdFromDOHandle(
              content, EncoderUtils.decodeString(request.credential.signerDoid))
          != null) {
        return true;
      }
      // 需要检查repoid和doid是否匹配
      if (hasCorrectRepo(
          getRepoId(request.getDoid()),
          EncoderUtils.decodeString(request.credential.signerDoid))) {
        return true;
      }

      if (content.has("owner")
          && content.get("owner")
          .getAsString()
          .equals(EncoderUtils.decodeString(request.credential.signerDoid))) {
        return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Deletes an existing record only when its stored content passes hasPermission. A missing record
   * gets "no such do"; a record that fails the check gets "permission denied".
   */
  public IrpMessage deleteDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    String doId = req.getDoid();
    if (isExistedDoid(doId)) {
      JsonObject content =
          JsonParser.parseString(Global.doStorage.get(req.getDoid())).getAsJsonObject();
      if (hasPermission(request, content)) {
        removeDO(doId);
        IrpResponse resp = IrpResponse.newIrsDeleteDoidResponse(doId);
        resp.header.responseCode = 1;
        resp.result = "success";
        return resp;
      }
      IrpResponse resp = IrpResponse.newIrsDeleteDoidResponse(doId);
      resp.header.responseCode = 2;
      resp.responseMessage = EncoderUtils.encodeString("permission denied");
      resp.result = "failed";
      return resp;
    }
    IrpResponse resp = IrpResponse.newIrsDeleteDoidResponse(doId);
    resp.header.responseCode = 2;
    resp.responseMessage = EncoderUtils.encodeString("no such do");
    resp.result = "failed";
    return resp;
  }

  public static StateInfoBase request2StateInfo(String identifier, JsonObject doidValues) {
    StateInfoBase stateInfoBase = new StateInfoBase();
    stateInfoBase.setIdentifier(identifier);
    stateInfoBase.setHandleValues(doidValues);
    return stateInfoBase;
  }

  /**
   * Accepts the child router when Config.verify confirms signInfo for pubkey over "name|pubkey",
   * then looks up the registered prefix under that same string in indexStorage. A prefix without a
   * slash is read from lRSStorage as a router; a prefix with a slash is read from repoStorage as a
   * repository. The reply carries the prefix, the port taken from the info's address and the info
   * itself.
   */
  public IrpMessage verifyChildRouter(IrpMessage request) {
    IrpForRouterRequest req = (IrpForRouterRequest) request;
    IrpMessage res;
    LOGGER.info("req.pubkey:" + req.pubkey);
    LOGGER.info("req.name:" + req.name);
    LOGGER.info("req.signInfo:" + req.signInfo);
    LOGGER.info("verify result: " + verifySignInfo(req.pubkey, req.name, req.signInfo));
    if (verifySignInfo(req.pubkey, req.name, req.signInfo)) {
      String prefix = Global.indexStorage.get(req.name + "|" + req.pubkey);
      LOGGER.info("req prefix: " + prefix);
      String routerInfo = null;
      if (prefix != null) {
        if (!prefix.contains("/")) {
          routerInfo = Global.lRSStorage.get(prefix);
        } else {
          routerInfo = Global.repoStorage.get(prefix);
        }
      }
      LOGGER.info("req routerInfo: " + routerInfo);
      // A known prefix still gets a verify-router response even when no info is stored for it.
      if (prefix != null) {
        res =
            IrpForRouterResponse.newVerifyRouterAuthResponse(
                prefix, getPortInAddress(routerInfo), routerInfo);
      } else {
        res =
            IrpResponse.newErrorResponse(
                800,
                2,
                Global.config.getPrefix() + ": no such " + req.name + " -> " + req.pubkey);
      }

    } else {
      res =
          IrpResponse.newErrorResponse(
              800,
              2,
              Global.config.getPrefix() + ": verify the router signInfo failed!");
    }
    return res;
  }

  /**
   * Answers one of three queries from doidValues. With routerInfo present, it returns the root
   * router info and, when stored, the audit proxy's repository info. Otherwise it pages through
   * identifiers by offset and count, in time-index order when queryByCreateTime is true and in
   * doStorage key order otherwise. Any exception, such as a non-numeric offset, becomes an error
   * reply carrying its message.
   */
  public IrpMessage queryIdentifierByOffset(IrpMessage request) {
    try {
      JsonObject value = ((IrpRequest) request).getDoidValues();
      if (value.has("routerInfo")) {
        IrpResponse res = new IrpResponse(802, 1);
        res.requestDigestNeeded = false;
        JsonObject arg = new JsonObject();
        arg.add("routerInfo", Global.config.getRootRouterInfo());
        String auditProxy = AutoAuditDO.getAuditProxyDoid(Global.config.getPrefix());
        String auditProxyInfo = Global.repoStorage.get(auditProxy);
        if (auditProxyInfo != null) {
          arg.addProperty("AuditProxy", auditProxyInfo);
        }
        res.doidValues = IrpMessage.fromJson2Byte(arg);
        return res;
      }
      if (!value.has("count")) {
        return IrpResponse.newErrorResponse(
            802,
            2,
            "missing argument -- count");
      }
      if (!value.has("offset")) {
        return IrpResponse.newErrorResponse(
            802,
            2,
            "missing argument -- offset");
      }

      int offset = value.get("offset").getAsInt();
      int count = value.get("count").getAsInt();
      if (offset < 0) {
        return IrpResponse.newErrorResponse(
            802,
            2,
            "offset >=0");
      }
      // count may be at most 127. A count of 0 or less is accepted and returns no data, but still
      // reports the total.
      if (count >= 128) {
        return IrpResponse.newErrorResponse(
            802,
            2,
            "count <128");
      }
      JsonObject arg;
      if (value.has("queryByCreateTime") && value.get("queryByCreateTime").getAsBoolean()) {
        arg = queryIdentifierByOffsetByTimeIndex(offset, count);
      } else {
        arg = queryIdentifierByOffsetByRocksDB(offset, count);
      }
      IrpResponse res = new IrpResponse(802, 1);
      res.requestDigestNeeded = false;
      res.doidValues = IrpMessage.fromJson2Byte(arg);
      return res;
    } catch (Exception e) {
      e.printStackTrace();
      return IrpResponse.newErrorResponse(
          802,
          2,
          "Exception: " + e.getMessage());
    }
  }

  /**
   * Walks the whole index whatever the offset, so the cost grows with the number of records; the
   * values are identifiers in index-key order. With offset 2, count 3 and 10 entries, it returns
   * the zero-based entries 2 to 4, with count 3 and total 10.
   */
  private JsonObject queryIdentifierByOffsetByTimeIndex(int offset, int count) {
    RocksIterator iter = Global.doidIndex.newIterator();
    iter.seekToFirst();
    // An empty index is rebuilt from doStorage once and the scan restarts. If doStorage is also
    // empty, the result reports total 0.
    if (!iter.isValid()) {
      iter.close();
      tryReIndex();
      iter = Global.doidIndex.newIterator();
      iter.seekToFirst();
    }
    int total = 0;
    JsonArray array = new JsonArray();
    JsonObject arg = new JsonObject();
    int ccount = 0;
    while (iter.isValid()) {
      if (total >= offset && total < offset + count) {
        ccount++;
        array.add(new String(iter.value(), StandardCharsets.UTF_8));
      }
      total++;
      iter.next();
    }
    iter.close();
    arg.addProperty("total", total);
    arg.addProperty("count", ccount);
    arg.addProperty("status", "success");
    arg.add("data", array);
    return arg;
  }

  /**
   * Re-puts each stored record through putDO, giving it a new _updateTimestamp and index entry.
   * Listing order then follows the rebuild rather than the original creation. The first record
   * that fails to parse ends the rebuild, and the records after it stay unindexed.
   */
  private void tryReIndex() {
    try (RocksIterator iter = Global.doStorage.newIterator()) {
      LOGGER.info("tryReIndex, estimate key size:" + Global.doStorage.estimateKeySize());
      iter.seekToFirst();
      while (iter.isValid()) {
        String doid = new String(iter.key(), StandardCharsets.UTF_8);
        JsonObject jo =
            JsonParser.parseString(new String(iter.value(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        putDO(doid, jo);
        iter.next();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same paging as the time-index scan, but over doStorage keys, so identifiers come in the
   * store's key order.
   */
  private JsonObject queryIdentifierByOffsetByRocksDB(int offset, int count) {
    RocksIterator iter = Global.doStorage.newIterator();
    iter.seekToFirst();
    int total = 0;
    JsonArray array = new JsonArray();
    JsonObject arg = new JsonObject();
    int ccount = 0;
    while (iter.isValid()) {
      if (total >= offset && total < offset + count) {
        ccount++;
        array.add(new String(iter.key(), StandardCharsets.UTF_8));
      }
      total++;
      iter.next();
    }
    iter.close();
    arg.addProperty("total", total);
    arg.addProperty("count", ccount);
    arg.addProperty("status", "success");
    arg.add("data", array);
    return arg;
  }

  private int getPortInAddress(String routerInfo) {
    try {
      JsonObject jo = JsonUtil.parseStringAsJsonObject(routerInfo);
      String address = jo.get("address").getAsString();
      String[] port = address.split(":");
      return Integer.valueOf(port[port.length - 1]);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 2641;
  }

  /**
   * The signed text "name|pubkey" is the same string verifyChildRouter uses as its indexStorage
   * key.
   */
  public boolean verifySignInfo(String pubkey, String name, String signInfo) {
    return Config.verify(pubkey, name + "|" + pubkey, signInfo);
  }

  /**
   * This operation and the prefix operations below are not served by this handler and return null.
   */
  @Override
  public IrpMessage verifyIrs(IrpMessage request) {
    return null;
  }

  @Override
  public IrpMessage resolvePrefix(IrpMessage request) {
    return null;
  }

  @Override
  public IrpMessage createPrefix(IrpMessage request) {
    return null;
  }

  @Override
  public IrpMessage updatePrefix(IrpMessage request) {
    return null;
  }

  @Override
  public IrpMessage deletePrefix(IrpMessage request) {
    return null;
  }
}
