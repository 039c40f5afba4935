// Stand-in for the DOIP library's connection failure.
package org.syrorio.doip.codec.exception;

public class DoipConnectException extends Exception {
    public DoipConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
