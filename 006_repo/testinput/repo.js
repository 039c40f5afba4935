// Contract of the digital-object repository: onCreate creates the Controller and an
// AuditDoipServer for the same EndpointConfig (createParam) with the Controller as its handler;
// the functions show the repository's tables.
var Controller = Java.type("org.syrorio.sc.repo.Controller");
var AuditDoipServer = Java.type("org.syrorio.doip.audit.server.AuditDoipServer");
var TempConfigStorage = Java.type("org.syrorio.doip.audit.config.TempConfigStorage");
var DebugMain = Java.type("org.syrorio.sc.repo.DebugMain");
var Storage = Java.type("org.syrorio.sc.repo.Storage");
var RocksDBUtil = Java.type("org.syrorio.sc.boundry.utils.RocksDBUtil");

function onCreate(arg) {
    var controller = Controller.newInstance(arg);
    var server = new AuditDoipServer(new TempConfigStorage(JSON.stringify(arg)).loadAsEndpointConfig());
    server.setRepositoryHandler(controller);
    server.start();
}

function peekDoTable() { return DebugMain.peekDB(Storage.doTable); }
function peekBrokerDB() { return DebugMain.peekDB(RocksDBUtil.loadDB("./brokerDB", false)); }
