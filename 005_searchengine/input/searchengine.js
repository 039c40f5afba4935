// Contract of the metadata search engine: onCreate opens the index "SearchEngineDoMetaIndex" and
// starts the DOIP server with the EndpointConfig in createParam; the functions are the SearchEngine
// and DOIPServer methods a user calls.
var SearchEngine = Java.type("org.syrorio.datanet.searchengine.SearchEngine");
var DOIPServer = Java.type("org.syrorio.datanet.searchengine.DOIPServer");
var JSONTool = Java.type("org.syrorio.sc.engine.JSONTool");
var engine;
var server;

function onCreate(arg) {
    engine = SearchEngine.createObj("SearchEngineDoMetaIndex");
    server = DOIPServer.createObj(arg);
}

function update(arg) { return engine.update(arg); }
function search(arg) { return engine.search(arg); }
function searchByRange(arg) { return engine.searchByRange(arg); }
function searchByMultiTag(arg) { return engine.searchByMultiTag(arg); }
function deleteRepo(repoDoId) { return engine.deleteRepo(repoDoId); }

function hello() { return server.hello(); }
function doipSearch(arg) { return server.search(JSONTool.convertMirrorToJson(arg)); }
