// Stand-in for the IRP library's op codes and response codes.
package org.syrorio.irp.irplib.core;

public class IrpMessageCode {
    public static final int OC_RESOLUTION = 11;
    public static final int OC_CREATE_DOID = 12;
    public static final int OC_UPDATE_DOID = 13;
    public static final int OC_DELETE_DOID = 14;
    public static final int OC_BATCH_CREATE_DOID = 15;
    public static final int OC_VERIFY_ROUTER = 800;
    public static final int OC_QUERY_BY_OFFSET = 802;

    public static final int RC_SUCCESS = 1;
    public static final int RC_ERROR = 2;
    public static final int RC_DELEGATE = 3;

    public static String toOpStr(int opCode) {
        switch (opCode) {
            case OC_RESOLUTION: return "resolve";
            case OC_CREATE_DOID: return "createDOID";
            case OC_UPDATE_DOID: return "updateDOID";
            case OC_DELETE_DOID: return "deleteDOID";
            case OC_BATCH_CREATE_DOID: return "batchCreateDOID";
            case OC_VERIFY_ROUTER: return "verifyChildRouter";
            case OC_QUERY_BY_OFFSET: return "queryIdentifierByOffset";
            default: return "unknown(" + opCode + ")";
        }
    }

    public static String getResponseCodeInfo(int responseCode) {
        switch (responseCode) {
            case RC_SUCCESS: return "success";
            case RC_ERROR: return "error";
            case RC_DELEGATE: return "delegate to another router";
            default: return "unknown(" + responseCode + ")";
        }
    }
}
