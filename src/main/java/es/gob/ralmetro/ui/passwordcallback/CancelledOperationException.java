/*
 * Unchecked exception that reports a user cancellation, so it can pass through methods that
 * declare no exceptions.
 */
package es.gob.ralmetro.ui.passwordcallback;

/** El usuario ha cancelado la operaci&oacute;n. */
public class CancelledOperationException extends RuntimeException {

    public CancelledOperationException() {
        super();
    }

    public CancelledOperationException(final String msg) {
        super(msg);
    }
}
