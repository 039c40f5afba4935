/*
 * Describes an endpoint by name, doId, address, public key, version and date, filled by Gson from
 * JSON text in fromJson. Keys absent from the JSON leave their fields null, and getURI returns the
 * address.
 */
package org.syrorio.doip.audit;

import com.google.gson.Gson;

public class EndpointInfo {
    String date;
    String name;
    String doId;
    String address;
    String pubKey;
    String version;

    public static EndpointInfo fromJson(String json) {
        return new Gson().fromJson(json, EndpointInfo.class);
    }

    public String getDoId() {
        return doId;
    }

    public String getName() {
        return name;
    }

    public String getURI() {
        return address;
    }

    public String getVersion() {
        return version;
    }

    public String getPubKey() {
        return pubKey;
    }
}
