// Stand-in for the IRP library's server description.
package org.syrorio.irp.irpserver;

public class IrpServerInfo {
    public String prefix;
    public int port;

    public IrpServerInfo(String prefix, int port) {
        this.prefix = prefix;
        this.port = port;
    }
}
