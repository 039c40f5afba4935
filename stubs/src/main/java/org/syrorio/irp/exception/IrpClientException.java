// Stand-in for the IRP library's resolution failure.
package org.syrorio.irp.exception;

public class IrpClientException extends Exception {
    public IrpClientException(String message) {
        super(message);
    }
}
