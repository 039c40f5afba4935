// Stand-in for the DOIP library's kinds of published payload.
package org.syrorio.doip.endpoint.event;

public enum PublishMessageType {
    Data
}
