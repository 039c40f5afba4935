/*
 * Keeps a Lucene index of JSON metadata on disk and answers term, range and multi-field queries
 * over it. initIndex opens one IndexWriter per instance. indexRepo, updateRepo, updateRepoList and
 * deleteRepo share that writer and commit after each change. Each search opens a fresh
 * DirectoryReader, so it sees the latest commit. Each flat JSON object's keys become stored
 * fields, and doId is the identity used to skip duplicates and to delete. Searches page through
 * hits by offset and count and return ResultModel text; errors come back as stack-trace text
 * instead of exceptions.
 */
package org.syrorio.datanet.searchengine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.syrorio.sc.ContractProcess;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class MetaIndex {
    private final Logger LOGGER = LogManager.getLogger(MetaIndex.class);
    public FSDirectory indexDir;
    /**
     * True only when initIndex had to create the directory, and only until a document is indexed.
     * While it is true, the update methods index without checking for duplicates.
     */
    public boolean isEmpty = false;
    private IndexWriter indexWriter;
    /**
     * COUNT is the page size when count is absent or negative. OFFSET is the start when offset is
     * absent.
     */
    private static final int COUNT = 20;
    private static final int OFFSET = 0;

    MetaIndex(String name) {
        initIndex(name);
    }

    MetaIndex() {
        // The timestamp suffix gives each instance built this way its own directory, normally a
        // new one that starts empty.
        initIndex("SearchEngineIndex" + System.currentTimeMillis());
    }

    public void initIndex(String Dirname) {
        try {
            // The index lives under ./ContractDB/<contract dir>/<name>, relative to the working
            // directory.
            File dir = new File(new File("./ContractDB/" + ContractProcess.getContractDir()), Dirname);
            if (!dir.exists()) {
                LOGGER.info("make metaIndex dir ");
                dir.mkdirs();
                // Only a directory created here marks the index empty. An existing directory
                // counts as holding documents even if it has none.
                isEmpty = true;
            }
            indexDir = FSDirectory.open(Paths.get(dir.toURI()));
            Analyzer analyzer = new IKAnalyzer();
            this.indexWriter = new IndexWriter(indexDir, new IndexWriterConfig(analyzer));
            // The first commit writes a commit point, so DirectoryReader.open works before any
            // document is added.
            indexWriter.commit();
        } catch (Exception e) {
            // Errors are only printed. The instance is still built, with whatever fields were set
            // before the error.
            e.printStackTrace();
        }
    }

    public void indexRepo(DoMeta meta) throws IOException {
        try {
            // Builds one document per metadata object, with one stored field per top-level key, so
            // paginate can rebuild the object later.
            Document document = new Document();
            for (Map.Entry<String, JsonElement> entry : meta.metadata.entrySet()) {
                String key = entry.getKey();
                System.out.println(entry.getValue());
                // A string value is unquoted by dropping the first and last character of its JSON
                // text, e.g. "\"abc\"" gives abc; any other value (a number) keeps its JSON text.
                String val = entry.getValue().toString();
                if (entry.getValue() instanceof JsonPrimitive && ((JsonPrimitive) entry.getValue()).isString()) {
                    val = val.substring(1, val.length() - 1);
                }
                System.out.println(key + "    " + val);
                // createTime, createDate and doId are stored as single untokenized terms, so they
                // match only whole values and sort as strings for searchByRange. IKAnalyzer splits
                // the values of other keys into words.
                if (key.equals("createTime") || key.equals("createDate")) {
                    document.add(new StringField(key, val, Field.Store.YES));
                } else if (key.equals("doId")) {
                    document.add(new StringField(key, val, Field.Store.YES));
                } else {
                    document.add(new TextField(key, val, Field.Store.YES));
                }
            }
            // Committing each document makes it visible to readers opened later, and the duplicate
            // checks in the update methods depend on that.
            this.indexWriter.addDocument(document);
            indexWriter.commit();
            isEmpty = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateRepoList(List<DoMeta> DoRepos) throws IOException, ParseException {
        IndexReader indexReader = null;
        for (DoMeta r : DoRepos) {

            // Each object needs a string doId. If it is missing, get returns null and the call
            // throws.
            String doId = r.metadata.get("doId").getAsString();
            // Only the first object on an empty index skips the check. indexRepo then clears
            // isEmpty, so later objects in the same list are compared against it. For example,
            // with two objects sharing a doId on a new index, the first is indexed and the second
            // is found and skipped.
            if (isEmpty) {
                indexRepo(r);
                LOGGER.info("--> index when dir is not empty");
                LOGGER.info("contract " + doId + " --> actually to index");

            } else {
                try {
                    // A new reader is opened per record so it sees documents committed in earlier
                    // iterations; the previous one is closed first, the last one after the loop.
                    if (indexReader != null)
                        indexReader.close();
                    indexReader = DirectoryReader.open(indexDir);
                    IndexSearcher indexSearcher = new IndexSearcher(indexReader);
                    LOGGER.debug(doId + "--> try to index");
                    Query query = new TermQuery(new Term("doId", doId));
                    TopDocs docs = indexSearcher.search(query, 10);
                    LOGGER.debug(docs.scoreDocs);
                    // An object is added only when no document has exactly this doId. Existing
                    // documents are left as they are, not replaced.
                    if (docs.scoreDocs == null || docs.scoreDocs.length == 0) {
                        indexRepo(r);
                        LOGGER.info("--> index when dir is not empty");
                        LOGGER.info("contract " + doId + " --> actually to index");
                    }
                } catch (Exception e) {
                    LOGGER.warn("getting index failed! " + e.getMessage());
                }
            }
        }
        if (null != indexReader)
            indexReader.close();
    }

    public void updateRepo(DoMeta DoRepo) throws IOException, ParseException {
        IndexReader indexReader = null;
        // Reading doId first means an object without one throws before any index work.
        String doId = DoRepo.metadata.get("doId").getAsString();
        if (isEmpty) {
            indexRepo(DoRepo);
            LOGGER.info("--> index when dir is not empty");
            LOGGER.info("contract " + doId + " --> actually to index");
        } else {
            try {
                // Runs the same duplicate check as updateRepoList for a single object; the one
                // reader is closed after the check.
                indexReader = DirectoryReader.open(indexDir);
                IndexSearcher indexSearcher = new IndexSearcher(indexReader);
                LOGGER.debug(doId + "--> try to index");
                Query query = new TermQuery(new Term("doId", doId));
                TopDocs docs = indexSearcher.search(query, 10);
                LOGGER.debug(docs.scoreDocs);
                System.out.println("bb" + docs.scoreDocs.length);
                if (docs.scoreDocs == null || docs.scoreDocs.length == 0) {
                    indexRepo(DoRepo);
                    LOGGER.info("--> index when dir is not empty");
                    LOGGER.info("contract " + doId + " --> actually to index");
                }
            } catch (Exception e) {
                LOGGER.warn("getting index failed! " + e.getMessage());
            }
        }

        if (null != indexReader)
            indexReader.close();
    }

    public void deleteRepo(String doId) {
        try {
            // The doId itself and every doId under it: deleting "a" removes "a/b" but not "ab".
            Query query = new PrefixQuery(new Term("doId", doId + "/"));
            indexWriter.deleteDocuments(new TermQuery(new Term("doId", doId)), query);
            indexWriter.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String search(JsonObject jo) {
        try {
            // Needs type, the field name, and keyword. If either is missing, a plain message is
            // returned instead of JSON.
            if (!jo.has("type")) return "missing arguments";
            String type = jo.get("type").getAsString();
            if (!jo.has("keyword")) return "missing arguments: keyword";
            int offset = OFFSET;
            if (jo.has("offset")) offset = jo.get("offset").getAsInt();
            // A negative offset is clamped to 0. A negative count falls back to COUNT, while a
            // count of 0 is kept and yields an empty page.
            offset = Math.max(offset, 0);
            int count = COUNT;
            if (jo.has("count")) count = jo.get("count").getAsInt();
            count = count < 0 ? COUNT : count;
            String keyword = jo.get("keyword").getAsString();
            System.out.println(type + "  " + keyword);
            DirectoryReader indexReader = DirectoryReader.open(indexDir);
            IndexSearcher indexSearcher = new IndexSearcher(indexReader);
            // The keyword is not analyzed here, so it must equal one whole indexed term. For doId
            // and the date keys that is the full value; for other fields it is one analyzer token.
            Query query = new TermQuery(new Term(type, keyword));
            // The hits up to offset plus count are fetched (at least one), so the page is complete.
            TopDocs docs = indexSearcher.search(query, Math.max(offset + count, 1));
            System.out.println("length   " + docs.scoreDocs.length);
            ResultModel resultModel = null;
            // With offset 5 and count 20, 25 hits are fetched and paginate keeps hits 5 through
            // 24. If fewer hits exist, the page is simply shorter.
            if (docs.scoreDocs != null && docs.scoreDocs.length > 0) {
                resultModel = paginate(docs, indexReader, count, offset);
            }
            indexReader.close();
            if (null != resultModel) {
                return resultModel.toString();
            } else {
                // No hits gives {"data":[],"total":0}.
                return new ResultModel().toString();
            }
        } catch (Exception e) {
            // Any error, such as a non-numeric offset, returns the printed stack trace as the
            // result.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            return bo.toString();
        }
    }

    public String searchByRange(JsonObject jo) {
        try {
            if (!jo.has("type")) return "missing arguments";
            if (!jo.has("from")) return "missing arguments: from";
            if (!jo.has("to")) return "missing arguments: to";

            String type = jo.get("type").getAsString();
            String from = jo.get("from").getAsString();
            String to = jo.get("to").getAsString();
            int offset = OFFSET;
            if (jo.has("offset")) offset = jo.get("offset").getAsInt();
            offset = Math.max(offset, 0);
            int count = COUNT;
            if (jo.has("count")) count = jo.get("count").getAsInt();
            count = count < 0 ? COUNT : count;
            DirectoryReader indexReader = DirectoryReader.open(indexDir);
            IndexSearcher indexSearcher = new IndexSearcher(indexReader);
            // Both bounds are inclusive and compared byte by byte as strings, so "10" sorts before
            // "9".
            Query query = new TermRangeQuery(type, new BytesRef(from), new BytesRef(to), true, true);
            TopDocs docs = indexSearcher.search(query, Math.max(offset + count, 1));
            ResultModel resultModel = null;
            if (docs.scoreDocs != null && docs.scoreDocs.length > 0) {
                resultModel = paginate(docs, indexReader, count, offset);
                indexReader.close();
                if (null != resultModel) {
                    return resultModel.toString();
                } else {
                    return new ResultModel().toString();
                }
            }
            indexReader.close();

        } catch (Exception e) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            return bo.toString();
        }
        // Reached when nothing matches, and returns the empty result.
        return new ResultModel().toString();
    }

    public String searchByMultiTag(JsonObject jo) {
        try {
            int offset = OFFSET;
            if (jo.has("offset")) offset = jo.get("offset").getAsInt();
            offset = Math.max(offset, 0);
            int count = COUNT;
            if (jo.has("count")) count = jo.get("count").getAsInt();
            count = count < 0 ? COUNT : count;
            // params must be a non-empty array of objects, each with a type and a keyword.
            JsonArray params = jo.get("params").getAsJsonArray();
            // Reading the first entry makes an empty array fail here, which returns the
            // stack-trace text.
            params.get(0).getAsJsonObject().get("keyword");
            String[] type = new String[params.size()];
            String[] keyword = new String[params.size()];
            BooleanClause.Occur[] flags = new BooleanClause.Occur[params.size()];
            for (int i = 0; i < params.size(); i++) {
                type[i] = params.get(i).getAsJsonObject().get("type").getAsString();
                keyword[i] = params.get(i).getAsJsonObject().get("keyword").getAsString();
                // Every clause is SHOULD, so a document matching any one type and keyword pair is
                // a hit, and documents matching more pairs score higher.
                flags[i] = BooleanClause.Occur.SHOULD;
            }
            DirectoryReader indexReader = DirectoryReader.open(indexDir);
            IndexSearcher indexSearcher = new IndexSearcher(indexReader);
            // Unlike search, the keywords here go through the query parser and IKAnalyzer. Free
            // text is split into words, and query syntax in it is interpreted.
            Query query = MultiFieldQueryParser.parse(keyword, type, flags, new IKAnalyzer());
            TopDocs docs = indexSearcher.search(query, Math.max(offset + count, 1));
            ResultModel resultModel = null;
            if (docs.scoreDocs != null && docs.scoreDocs.length > 0) {
                resultModel = paginate(docs, indexReader, count, offset);
                indexReader.close();
                if (null != resultModel) {
                    return resultModel.toString();
                } else {
                    return new ResultModel().toString();
                }
            }
            indexReader.close();

        } catch (Exception e) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            return bo.toString();
        }
        return new ResultModel().toString();
    }

    public ResultModel paginate(TopDocs docs, IndexReader reader, int count, int offset) throws IOException {
        ResultModel resultModel = new ResultModel();
        // setDoMetaList later replaces this total hit count with the page size, so the reported
        // total is the number of documents returned.
        resultModel.setDoCount(docs.totalHits.value);
        ScoreDoc[] scoreDocs = docs.scoreDocs;
        DoMeta repometa;
        List<DoMeta> doMetaList = new ArrayList<DoMeta>();
        if (scoreDocs != null) {
            // Indices run from offset to offset + count - 1 within the fetched hits. An offset
            // past the fetched hits gives an empty list.
            for (int i = offset; i < scoreDocs.length && i < offset + count; i++) {

                Document document = reader.document(scoreDocs[i].doc);
                JsonObject jo = new JsonObject();
                // Every stored field comes back as a string property, so values indexed from JSON
                // numbers return as strings.
                for (IndexableField in : document) {
                    String key = in.name();
                    String val = in.stringValue();
                    jo.addProperty(key, val);
                }
                repometa = new DoMeta(jo);
                doMetaList.add(repometa);
            }
        }

        resultModel.setDoMetaList(doMetaList);
        return resultModel;
    }
}
