/*
 * Plain holder pairing a router prefix with its port number.
 */
package org.syrorio.datanet.router.irp;

public class RouterBaseInfo {
  public String prefix;
  public int port;

  public RouterBaseInfo(String prefix, int port) {
    this.prefix = prefix;
    this.port = port;
  }
}
