/*
 * Turns search and update requests into JSON objects and passes them to a MetaIndex, which holds
 * the index state shared by every method here. Requests come either as script objects, which are
 * converted to JSON, or as plain strings and ints. The search paths fill in a count of 10 and an
 * offset of 0 when either is absent. Results are the strings MetaIndex returns, or the literals
 * "success" and "failed".
 */
package org.syrorio.datanet.searchengine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.queryparser.classic.ParseException;
import org.syrorio.sc.engine.JSONTool;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class SearchEngine {
    private final Logger LOGGER = LogManager.getLogger(SearchEngine.class);

    /**
     * The directory name goes straight to MetaIndex; the no-argument form uses MetaIndex's own
     * default.
     */
    public SearchEngine(String Dirname) {
        metaIndex = new MetaIndex(Dirname);
    }

    public SearchEngine() {
        metaIndex = new MetaIndex();
    }

    public static SearchEngine createObj(String Dirname) {
        return new SearchEngine(Dirname);
    }

    public static SearchEngine createObj() {
        return new SearchEngine();
    }

    public String test() {
        return "success";
    }

    /**
     * @param o :an object contains type, keyword ,offset, and count
     */
    public String search(ScriptObjectMirror o) {
        // Only a JSON object is accepted; any other converted shape returns "failed" without
        // touching the index.
        if (JSONTool.convertMirrorToJson(o).isJsonObject()) {

            JsonObject jo = JSONTool.convertMirrorToJson(o).getAsJsonObject();
            System.out.println("search:  " + jo);
            // Gson's get returns null only for a missing key, so an explicit JSON null is kept and
            // not replaced by the default.
            if (jo.get("count") == null) {
                jo.addProperty("count", 10);
            }
            if (jo.get("offset") == null) {
                jo.addProperty("offset", 0);
            }
            return metaIndex.search(jo);
        }
        return "failed";
    }

    /**
     * Applies the same defaults as search before the range query, so a bare range request reads
     * the first 10 hits.
     */
    public String searchByRange(ScriptObjectMirror o) {
        if (JSONTool.convertMirrorToJson(o).isJsonObject()) {
            JsonObject jo = JSONTool.convertMirrorToJson(o).getAsJsonObject();
            if (jo.get("count") == null) {
                jo.addProperty("count", 10);
            }
            if (jo.get("offset") == null) {
                jo.addProperty("offset", 0);
            }
            return metaIndex.searchByRange(jo);
        }
        return "failed";
    }

    public String search(String type, String keyword, int count, int offset) {
        JsonObject jo = new JsonObject();
        jo.addProperty("type", type);
        jo.addProperty("keyword", keyword);
        jo.addProperty("offset", offset);
        jo.addProperty("count", count);

        return metaIndex.search(jo);
    }

    /**
     * Here count and offset are stored as JSON strings, whereas the int overload stores them as
     * numbers.
     */
    public String search(String type, String keyword, String count, String offset) {
        JsonObject jo = new JsonObject();
        jo.addProperty("type", type);
        jo.addProperty("keyword", keyword);
        jo.addProperty("offset", offset);
        jo.addProperty("count", count);
        return metaIndex.search(jo);
    }

    public String searchByMultiTag(ScriptObjectMirror o) {
        // Unlike search, there is no object check; Gson's getAsJsonObject throws if the converted
        // value is not an object.
        JsonElement je = JSONTool.convertMirrorToJson(o);
        JsonObject jo = je.getAsJsonObject();
        return metaIndex.searchByMultiTag(jo);
    }

    public String deleteRepo(String repoDoId){
        // "success" is returned whenever deleteRepo returns normally; an exception from it
        // propagates to the caller.
        metaIndex.deleteRepo(repoDoId);
        return "success";

    }

    public String search(String type, String keyword) {
        JsonObject jo = new JsonObject();
        jo.addProperty("type", type);
        jo.addProperty("keyword", keyword);
        jo.addProperty("offset", 0);
        jo.addProperty("count", 10);
        return metaIndex.search(jo);
    }

    public int count() {
        return 0;
    }

    public ArrayList<String> getSEList(ArrayList<String> list) {
        return list;
    }

    /**
     * @param map : the metadata of a digital object to add to the index
     */
    public String update(ScriptObjectMirror map) throws IOException, ParseException {
        // A JSON object is wrapped in DoMeta and handed to updateRepo; any other shape returns
        // "failed".
        JsonElement je = JSONTool.convertMirrorToJson(map);
        if (je.isJsonObject()) {
            DoMeta r = new DoMeta(je.getAsJsonObject());
            metaIndex.updateRepo(r);
            return "success";
        }
        return "failed";
    }

    /**
     * Both constructors assign this field, and each search, update and delete method reads it.
     */
    public MetaIndex metaIndex;

}
