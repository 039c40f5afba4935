// Stand-in for the IRP library's request of a child router (or endpoint) to be verified: its
// public key, name and the signature of "name|pubkey".
package org.syrorio.irp.irplib.core;

public class IrpForRouterRequest extends IrpRequest {
    public String pubkey;
    public String name;
    public String signInfo;

    public IrpForRouterRequest(String name, String pubkey, String signInfo) {
        super(IrpMessageCode.OC_VERIFY_ROUTER, name);
        this.name = name;
        this.pubkey = pubkey;
        this.signInfo = signInfo;
    }
}
