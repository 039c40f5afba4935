/*
 * Immutable holder of the client's and server's address and DOID for one exchange. It is passed to
 * a writer's extract method so that the record can name both ends; no argument is checked, so any
 * of the four may be null.
 */
package org.syrorio.doip.audit.writer;

/**
 * Both ends of an audited exchange: the client's and the server's address and DOID.
 */
public class EndpointContext {
    private final String clientIP;
    private final String clientDoId;
    private final String serverIP;
    private final String serverDoId;

    public EndpointContext(String clientIP, String clientDoId, String serverIP, String serverDoId) {
        this.clientIP = clientIP;
        this.clientDoId = clientDoId;
        this.serverIP = serverIP;
        this.serverDoId = serverDoId;
    }

    public String getClientIP() {
        return clientIP;
    }

    public String getClientDoId() {
        return clientDoId;
    }

    public String getServerIP() {
        return serverIP;
    }

    public String getServerDoId() {
        return serverDoId;
    }
}
