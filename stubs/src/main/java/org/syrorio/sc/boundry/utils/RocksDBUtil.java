// Stand-in for the contract engine's key/value table: String keys and values in a RocksDB folder.
// A folder is opened once per process; later loads of the same path share it.
package org.syrorio.sc.boundry.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

public class RocksDBUtil {
    private static final Map<String, RocksDBUtil> OPENED = new ConcurrentHashMap<>();
    private final RocksDB db;

    static {
        RocksDB.loadLibrary();
    }

    private RocksDBUtil(RocksDB db) {
        this.db = db;
    }

    /** Opens (creating it if missing) the table at path, read-only when readOnly is true. */
    public static RocksDBUtil loadDB(String path, boolean readOnly) {
        return OPENED.computeIfAbsent(new java.io.File(path).getAbsolutePath(), p -> {
            try {
                new java.io.File(p).getParentFile().mkdirs();
                Options options = new Options().setCreateIfMissing(true);
                return new RocksDBUtil(readOnly ? RocksDB.openReadOnly(options, p) : RocksDB.open(options, p));
            } catch (RocksDBException e) {
                throw new IllegalStateException("cannot open " + p, e);
            }
        });
    }

    public String get(String key) {
        try {
            byte[] value = db.get(key.getBytes(StandardCharsets.UTF_8));
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        } catch (RocksDBException e) {
            return null;
        }
    }

    public void put(String key, String value) {
        try {
            db.put(key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns "success", or the literal "failed" on error. */
    public String delete(String key) {
        try {
            db.delete(key.getBytes(StandardCharsets.UTF_8));
            return "success";
        } catch (Exception e) {
            return "failed";
        }
    }

    public RocksIterator newIterator() {
        return db.newIterator();
    }

    public void clean() {
        try (RocksIterator it = db.newIterator()) {
            for (it.seekToFirst(); it.isValid(); it.next()) {
                db.delete(it.key());
            }
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    public long estimateKeySize() {
        try {
            return db.getLongProperty("rocksdb.estimate-num-keys");
        } catch (RocksDBException e) {
            return -1;
        }
    }
}
