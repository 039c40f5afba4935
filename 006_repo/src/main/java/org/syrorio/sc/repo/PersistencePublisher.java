/*
 * Stores published DOIP messages in a RocksDB-backed store under sequential keys "pfe_0", "pfe_1"
 * and so on. It also keeps each topic's subscribers as a JSON array stored under the topic id, and
 * forwards each published message to those subscribers on a separate thread. A key scan started by
 * the constructor restores the event count, and publish and subscribe wait for that scan before
 * using the count. Subscribing can replay every stored event to the new subscriber, and its
 * response body carries the event total. Range, list and Merkle requests are answered with an
 * IllegalStateException.
 */
package org.syrorio.sc.repo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.PublishMessageType;
import org.syrorio.doip.endpoint.event.Publisher;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.rocksdb.RocksIterator;

public class PersistencePublisher implements Publisher {
  private static final Gson GSON = new Gson();
  RocksDBUtil storageManager;
  AuditDoaClient client;

  /**
   * Number of stored events and also the index the next publish writes, so after three publishes
   * keys pfe_0 to pfe_2 exist and this holds 3.
   */
  final AtomicInteger count = new AtomicInteger(0);
  final static String prefixOfEvent = "pfe_";
  /**
   * Becomes true only after the startup scan has walked every key; until then count may be
   * partial.
   */
  private final AtomicBoolean initialized = new AtomicBoolean(false);

  public PersistencePublisher(RocksDBUtil storageManager, AuditDoaClient client) {
    this.storageManager = storageManager;
    this.client = client;
    // The key scan runs on its own thread so construction does not wait for it; publish() and
    // subscribe() spin until it finishes.
    new Thread(() -> initializeCount()).start();
  }

  static Logger LOGGER = LogManager.getLogger(PersistencePublisher.class);

  /**
   * Walks the whole store from the first key and counts keys with the event prefix, so the count
   * continues from pfe_0, pfe_1 and onward as publish writes them.
   */
  private void initializeCount() {
    RocksIterator iter = storageManager.newIterator();
    iter.seekToFirst();
    while (iter.isValid()) {
      String key = new String(iter.key());
      if (key.startsWith(prefixOfEvent)) {
        count.incrementAndGet();
        LOGGER.info("Value:" + new String(iter.value()));
      }
      iter.next();
    }
    // Closing releases the iterator's native resources, and the flag is set only after the full
    // scan so waiters never see a partial count.
    iter.close();
    initialized.set(true);
  }

  /** Waits until the stored event count has been restored. */
  private void awaitCount() {
    // Busy-waits while yielding the thread; once the scan has finished this returns at once.
    while (!initialized.get()) {
      Thread.yield();
    }
  }

  /**
   * Synchronized with removeSubscribers so the read-modify-write of a topic's list is not
   * interleaved; a missing or unparseable entry starts from an empty array, and an id already
   * present causes no write.
   */
  private synchronized void addSubscribers(String topicId, String subscriberId) {
    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
    JsonPrimitive sid = new JsonPrimitive(subscriberId);
    if (!subscribers.contains(sid)) {
      subscribers.add(sid);
      storageManager.put(topicId, subscribers.toString());
    }
  }

  /**
   * An id that is not in the list causes no write.
   */
  private synchronized void removeSubscribers(String topicId, String subscriberId) {
    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
    JsonPrimitive sid = new JsonPrimitive(subscriberId);
    if (subscribers.contains(sid)) {
      subscribers.remove(sid);
      storageManager.put(topicId, subscribers.toString());
    }
  }

  /**
   * Falls back to the default when the key is absent, its value is empty, or parsing throws; the
   * exception is printed, not rethrown.
   */
  private JsonElement getAsJson(String key, JsonElement defaultValue) {
    String content = storageManager.get(key);
    try {
      if (null == content || content.isEmpty()) {
        return defaultValue;
      }
      return JsonParser.parseString(content);
    } catch (Exception e) {
      e.printStackTrace();
      return defaultValue;
    }
  }

  private AuditDoipClient getOrCreateConnection(String subscriberId) {
    return client.convertDoidToRepo(subscriberId);
  }

  @Override
  public DoipMessage subscribe(String topicId, String subscriberId, boolean needReplay,
                               DoipMessage request) {
    // The subscriber is stored before the count is read.
    addSubscribers(topicId, subscriberId);
    awaitCount();
    // The total is read once, so the replay covers only events pfe_0 to pfe_(total-1) present at
    // this moment.
    int total = count.get();
    if (needReplay) {
      new Thread(() -> {
        AuditDoipClient client = getOrCreateConnection(subscriberId);
        // A failure in any lookup, parse or send ends the rest of the replay, since the try wraps
        // the whole loop.
        try {
          for (int i = 0; i < total; i++) {
            String msg = storageManager.get(prefixOfEvent + i);
            DoipMessage message = GSON.fromJson(msg, DoipMessage.class);
            client.sendMessage(message, null);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }).start();
    }
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    // The body is the total as decimal text, for example "3" when three events are stored.
    builder.createResponse(DoipResponseCode.Success, request).setBody((total + "").getBytes());
    return builder.create();
  }

  @Override
  public DoipMessage unsubscribe(String topicId, String subscriberId, DoipMessage request) {
    removeSubscribers(topicId, subscriberId);
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createResponse(DoipResponseCode.Success, request)
        .setBody("success".getBytes(StandardCharsets.UTF_8));
    return builder.create();
  }

  @Override
  public DoipMessage sendDataInRange(String topicId, String subscriberId, long offset, long count,
                                     DoipMessage request) {
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public DoipMessage sendDataInList(String topicId, String subscriberId, JsonArray indexList,
                                    DoipMessage request) {
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public DoipMessage verifyMerkelInRange(String topicId, String subscriberId, DoipMessage request) {
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public DoipMessage sendMerkelInRange(String topicId, String subscriberId, DoipMessage request) {
    throw new IllegalStateException("unsupported message type");
  }

  @Override
  public void publish(String topicId, DoipMessage request) {
    awaitCount();
    // The subscriber list is read before the message is stored, so only ids listed at this moment
    // receive it.
    JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
    // Both attributes are added before serialization, so the stored copy and the forwarded message
    // carry the same topic and type.
    request.header.parameters.attributes.addProperty("topicId", topicId);
    request.header.parameters.attributes.addProperty("publishType", PublishMessageType.Data.name());
    // getAndIncrement hands concurrent publishers distinct indexes.
    String key = prefixOfEvent + count.getAndIncrement();
    storageManager.put(key, GSON.toJson(request));
    new Thread(() -> {
      // A duplicate id in the list gets the message once, though a connection is still looked up
      // for every entry before the check.
      Set<String> sent = new HashSet<>();
      subscribers.forEach(je -> {
        String id = je.getAsString();
        AuditDoipClient client = getOrCreateConnection(id);

        if (!sent.contains(id)) {
          sent.add(id);
          client.sendMessage(request, null);
        }
      });
    }).start();
  }
}
