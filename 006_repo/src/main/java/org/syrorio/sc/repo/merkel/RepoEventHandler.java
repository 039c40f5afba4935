/*
 * Binds one fixed topic to a persistent publisher over a RocksDB store opened at the given path.
 * Subscribe requests are stamped with that topic before the event message parser handles them.
 * Published messages go to the same topic, so callers never pass a topic themselves.
 */
package org.syrorio.sc.repo.merkel;

import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.event.EventMessageParser;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.syrorio.sc.repo.PersistencePublisher;

public class RepoEventHandler {

  EventMessageParser messageParser;
  PersistencePublisher publisher;
  String topicId;

  public RepoEventHandler(String path, AuditDoaClient client, String myTopic) {
    RocksDBUtil storageManager = RocksDBUtil.loadDB(path, false);
    publisher = new PersistencePublisher(storageManager, client);
    topicId = myTopic;
    messageParser = new EventMessageParser(publisher, null);
  }

  public DoipMessage handleSubscribe(DoipMessage request) {
    // Gson's addProperty replaces any topicId the client sent.
    request.header.parameters.attributes.addProperty("topicId", topicId);
    return messageParser.handleSubscribe(request);
  }

  public void publish(DoipMessage message) {
    publisher.publish(topicId, message);
  }
}
