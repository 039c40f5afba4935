// Stand-in for the contract engine's tag-indexed append store: each put appends a value under its
// tag, numbered in order, in a RocksDB folder (keys "<table>/<tag>/<number>").
package org.syrorio.sc.boundry.utils;

public class MultiTagIndexDBUtil {
    private final RocksDBUtil db;
    private final String tableName;

    private MultiTagIndexDBUtil(RocksDBUtil db, String tableName) {
        this.db = db;
        this.tableName = tableName;
    }

    public static MultiTagIndexDBUtil loadDB(String path, String tableName) {
        return new MultiTagIndexDBUtil(RocksDBUtil.loadDB(path, false), tableName);
    }

    public synchronized void put(String tag, String value) {
        String countKey = tableName + "/" + tag;
        String count = db.get(countKey);
        long next = count == null ? 0 : Long.parseLong(count);
        db.put(countKey + "/" + String.format("%019d", next), value);
        db.put(countKey, String.valueOf(next + 1));
    }
}
