package org.syrorio.doip.audit.writer;

/**
 * Protocol-level audit record of one exchange: when, which DOID, which protocol and operation, the
 * status, the hashes of request and response, and both ends' keys, addresses and DOIDs.
 */
public class AuditProtocalLog extends AuditLog {
    /**
     * These field names are the JSON keys of the record; the tests read eventType, op, status_code
     * and the hashes under exactly these names.
     */
    long time;
    DoidInfo doid;
    String eventType;
    String op;
    String status_code;
    String request_hash;
    String response_hash;
    String clientPubkey;
    String clientIP;
    String clientDoId;
    String serverPubkey;
    String serverIP;
    String serverDoId;

    /**
     * A DOID split into its prefix (before the first "/") and suffix (after the last "/").
     */
    public static class DoidInfo {
        String doid;
        String prefix;
        /**
         * Stays null when the DOID has no "/", since only prefix is set then.
         */
        String suffix;
    }

    void setClientPubkey(String clientPubkey) {
        this.clientPubkey = clientPubkey;
    }

    void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    void setClientDoId(String clientDoId) {
        this.clientDoId = clientDoId;
    }

    void setServerPubkey(String serverPubkey) {
        this.serverPubkey = serverPubkey;
    }

    void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    void setServerDoId(String serverDoId) {
        this.serverDoId = serverDoId;
    }
}
