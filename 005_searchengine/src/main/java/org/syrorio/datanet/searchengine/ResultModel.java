/*
 * Holds one page of matching metadata and renders it as JSON text with data and total.
 */
package org.syrorio.datanet.searchengine;

import com.google.gson.JsonObject;

import java.util.List;

public class ResultModel {
  private List<DoMeta> DoMetaList = null;
  private Long DoCount = 0L;

  public List<DoMeta> getDoMetaList() {
    return DoMetaList;
  }

  public void setDoMetaList(List<DoMeta> metalist) {
    this.DoMetaList = metalist;
    // Replaces any earlier DoCount with the size of the list.
    this.DoCount = (long) metalist.size();
  }

  public Long getDoCount() {
    return DoCount;
  }

  public void setDoCount(Long DoCount) {
    this.DoCount = DoCount;
  }

  public JsonObject toJson() {
    return new JsonObject();
  }

  @Override
  public String toString() {
    // Before a list is set, the text is an empty page with total 0. After that, List.toString
    // gives [a, b], which is valid JSON because each DoMeta prints its JSON text.
    if (DoMetaList == null)
      return "{\"data\":[],\"total\":0}";
    return "{\"data\":" + DoMetaList.toString() + ", \"total\":" + DoCount + '}';
  }
}
