// Contract of the identifier router: onCreate applies createParam (scheme, name, pubKey,
// signature, upperIP, upperPort, prefix and port, routerInfo) and calls init; the functions are
// Router's public methods and the Global.config settings a user sets.
var Router = Java.type("org.syrorio.datanet.router.Router");
var Global = Java.type("org.syrorio.datanet.router.Global");
var JSONTool = Java.type("org.syrorio.sc.engine.JSONTool");

function onCreate(arg) {
    if (arg.scheme) Global.config.setScheme(arg.scheme);
    if (arg.name) Router.setName(arg);
    if (arg.pubKey) Router.setPubKey(arg);
    if (arg.signature) Router.setSignature(arg);
    if (arg.upperIP) Router.setUpperIP(arg);
    if (arg.upperPort) Router.setUpperPort(arg);
    if (arg.prefix) Router.setRouterBaseInfo(arg);
    if (arg.routerInfo) Router.setRootRouterInfo(arg);
    return Router.init();
}

var global = this;
["clear", "clearConfig", "clearProxy", "clearDoStorage",
    "listLRS", "createLRS", "updateLRS", "deleteLRS", "getLRS",
    "listRepo", "createRepo", "updateRepo", "deleteRepo", "getRepo", "setRepoProxy",
    "setPubKey", "setSignature", "setUpperIP", "getUpperIP", "setUpperPort", "getUpperPort",
    "setName", "getName", "getPrefix", "getRouterInfo", "setRootRouterInfo", "setRouterBaseInfo",
    "init", "reInit", "startServer", "stopServer",
    "resolveDoId", "resolveDoIdTest", "resolveTest", "registerTest",
    "addOtherRouter", "removeOtherRouter", "listOtherRouters"].forEach(function (name) {
    global[name] = function (arg) {
        return arg === undefined ? Router[name]() : Router[name](arg);
    };
});

function getRouterBaseInfo() { return Global.config.getRouterBaseInfo(); }
function setScheme(arg) { Global.config.setScheme(arg.scheme); return Global.config.getScheme(); }
function getScheme() { return Global.config.getScheme(); }
function setEnableFlex(arg) { Global.config.setEnableFlex(arg.enableFlex); return Global.config.enableFlex(); }
function setEnableBindRepo(arg) { Global.config.setEnableBindRepo(arg.enableBindRepo); return Global.config.enableBindRepo(); }
function setCluster(arg) { Global.config.setCluster(arg.currentNodeID, JSONTool.convertMirrorToJson(arg.cluster)); return "success"; }
function setSM2Key(arg) { return Global.config.setSM2Key(arg); }
function getSM2Key() { return Global.config.getSM2Key(); }
