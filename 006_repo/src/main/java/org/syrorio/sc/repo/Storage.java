/*
 * Holds two shared stores, opened when the class first loads: a table under ./doTable and an event
 * index under ./doEvent.
 */
package org.syrorio.sc.repo;

import org.syrorio.sc.boundry.utils.MultiTagIndexDBUtil;
import org.syrorio.sc.boundry.utils.RocksDBUtil;

public class Storage {
  public static RocksDBUtil doTable = RocksDBUtil.loadDB("./doTable", false);
  public static MultiTagIndexDBUtil doEventTable =
      MultiTagIndexDBUtil.loadDB("./doEvent", "events");
}
