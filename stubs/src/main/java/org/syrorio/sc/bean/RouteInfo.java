// Stand-in for the contract engine's route rule of a DDO operation, read by Gson from the
// "routeInfo" access rules: a built-in mode (useDefault) or a script function (funcName), with an
// optional dotted JSON property path (param); broadcast sends to every member.
package org.syrorio.sc.bean;

public class RouteInfo {
    public enum RouteType { byRequester, byArgHash, byJsonPropHash, broadcast }

    public RouteType useDefault;
    public String funcName;
    public String param;
}
