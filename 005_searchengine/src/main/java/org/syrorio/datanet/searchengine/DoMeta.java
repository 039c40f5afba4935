/*
 * Wraps one JSON metadata object in a deep copy that prints as its JSON text.
 */
package org.syrorio.datanet.searchengine;

import com.google.gson.JsonObject;

public class DoMeta {
  JsonObject metadata;

  DoMeta(JsonObject jo) {
    metadata = jo.deepCopy();
  }

  @Override
  public String toString() {

    return metadata.toString();

  }
}
