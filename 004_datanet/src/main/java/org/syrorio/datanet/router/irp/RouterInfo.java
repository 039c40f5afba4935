/*
 * Mutable holder of a router's descriptive text fields, such as its name, address, public key and
 * status.
 */
package org.syrorio.datanet.router.irp;

public class RouterInfo {
    public String name;
    public String address; // datanet://20.20-1212/portal
    public String pubKey;
    public String date;
    public String doId;
    public String status;
    public String protocol;
    public RouterInfo(String prefix, int port) {
    }
}
