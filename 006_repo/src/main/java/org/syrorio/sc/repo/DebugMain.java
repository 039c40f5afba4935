/*
 * Starts the shared debugger with a local config file and provides a helper that dumps a key-value
 * table as a JSON object.
 */
package org.syrorio.sc.repo;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.rocksdb.RocksIterator;

public class DebugMain {
    /**
     * When true, the config file name gets a "-docker" suffix.
     */
    static boolean inDocker = false;

    public static void main(String[] args) {
        String docker = "-docker";
        if (!inDocker)
            docker = "";
        File f = new File("./testinput/debugconfig" + docker + ".json");
        // Falls back to the same file under "./iod-repo-backend/" when it is not in the working
        // directory.
        if (!f.exists())
            f = new File("./iod-repo-backend/testinput/debugconfig" + docker + ".json");
        org.syrorio.sc.debugger.DebugMain.runWithConf(f.getAbsolutePath());
    }

    /**
     * Reads every key and value as strings into one object. On an exception it keeps the entries
     * read so far and adds "result" and "errorMessage"; the iterator is closed in every case.
     */
    public static JsonObject peekDB(RocksDBUtil table) {
        RocksIterator iter = table.newIterator();
        JsonObject ret = new JsonObject();
        try {
            iter.seekToFirst();
            while (iter.isValid()) {
                String jsonStr = new String(iter.value());
                ret.addProperty(new String(iter.key()), jsonStr);
                iter.next();
            }
        } catch (Exception e) {
            ret.addProperty("result", "failed");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            ret.addProperty("errorMessage", bo.toString());
        } finally {
            iter.close();
        }
        return ret;
    }
}
