/*
 * A map from keys to nested causal CRDTs that shares one DotContext at map level. The remove and
 * reset methods return a delta map whose context gathers the contexts of the children's reset
 * deltas. Join merges the children key by key and then merges the contexts. A child missing on one
 * side is joined with an empty instance built on the other side's context, so removals seen by
 * that side can take effect.
 */
package org.syrorio.crdt.map;

import java.util.HashMap;
import java.util.Map;

import org.syrorio.crdt.basic.CausalCRDT;
import org.syrorio.crdt.basic.DotContext;
import org.syrorio.crdt.basic.Identity;

public class OrMap<KeyType, CRDTType extends CausalCRDT> extends Identity
    implements CausalCRDT {
  /**
   * The map is held directly, so get, put and read expose the live children and their changes skip
   * the map's context.
   */
  private final Map<KeyType, CRDTType> m;
  private DotContext<String> c;

  public OrMap(String nodeId, String paramId) {
    this(nodeId, paramId, new HashMap<>(), new DotContext<>());
  }

  public OrMap(
      String nodeId, String paramId, Map<KeyType, CRDTType> m, DotContext<String> c) {
    super(nodeId, paramId);
    this.m = m;
    this.c = c;
  }

  @Override
  public DotContext<String> context() {
    return c;
  }

  public Map<KeyType, CRDTType> read() {
    return m;
  }

  public CRDTType get(KeyType key) {
    return m.get(key);
  }

  public CRDTType put(KeyType key, CRDTType crdt) {
    return m.put(key, crdt);
  }

  public OrMap<KeyType, CRDTType> remove(KeyType key) {
    // The delta map starts with a fresh context. When the key is absent, the delta is empty but
    // the key still counts as removed locally.
    OrMap<KeyType, CRDTType> map = new OrMap<>(null, paramId);
    if (m.containsKey(key)) {
      CausalCRDT delta = m.get(key).reset();
      map.c = delta.context();
      m.remove(key);
    }
    return map;
  }

  @Override
  public OrMap<KeyType, CRDTType> reset() {
    // The contexts of the children's reset deltas are joined into one context. An empty map
    // returns a delta with an empty context.
    OrMap<KeyType, CRDTType> map = new OrMap<>(null, paramId);
    if (!m.isEmpty()) {
      for (Map.Entry<KeyType, CRDTType> entry : m.entrySet()) {
        CausalCRDT delta = entry.getValue().reset();
        map.c.join(delta.context());
      }
      m.clear();
    }
    return map;
  }

  @Override
  public void join(Object other) {
    @SuppressWarnings("unchecked") OrMap<KeyType, CRDTType> o = (OrMap<KeyType, CRDTType>) other;
    // A snapshot of the context, restored after each child join, so child joins cannot change the
    // map's context before the final merge with the other map's context.
    DotContext<String> ic = c.clone();
    // Keys missing from the other map are joined with an empty instance under its context
    for (Map.Entry<KeyType, CRDTType> entry : m.entrySet()) {
      if (!o.m.containsKey(entry.getKey())) {
        CausalCRDT empty = entry.getValue().newEmptyInstance(nodeId, o.context());
        entry.getValue().join(empty);
        c.loadFrom(ic);
      }
    }
    // A key not held here is joined into an empty instance on this map's node id and context.
    for (Map.Entry<KeyType, CRDTType> entry : o.m.entrySet()) {
      // A key held only by the other map first gets an empty child on this node's id and context.
      // merge then finds an existing value and calls the lambda, which joins the other child into
      // it and keeps the same object.
      m.computeIfAbsent(
          entry.getKey(), k -> (CRDTType) entry.getValue().newEmptyInstance(nodeId, c));
      m.merge(
          entry.getKey(),
          entry.getValue(),
          (v1, v2) -> {
            v1.join(v2);
            c.loadFrom(ic);
            return v1;
          });
    }
    // Merging the contexts last makes the map's context cover what both sides have seen.
    c.join(o.c);
  }

  @Override
  public OrMap<KeyType, CRDTType> newEmptyInstance(String nodeId, DotContext<String> dc) {
    return new OrMap<>(nodeId, paramId, new HashMap<>(), dc);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("OrMap{");
    for (Map.Entry<KeyType, CRDTType> entry : m.entrySet()) {
      result.append(entry.getKey()).append("->").append(entry.getValue()).append("\n");
    }
    result.append("}");
    return result.toString();
  }
}
