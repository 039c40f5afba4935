// Stand-in for the IRP library's server description; the router hands it to its handler, which
// reads none of it.
package org.syrorio.irp.irpserver;

public class IrpServerInfo {
    public IrpServerInfo(String prefix, int port) {
    }
}
