/*
 * Callback through which signing code reports each step of a card signature, from SIGNATURE_INIT
 * through SIGNATURE_DONE.
 */
package es.gob.torlelor.dniedroid.gui;

/**
 * Receives the steps of a signature made with the card.
 */
public interface SignatureNotification {

    /** The steps of a signature, in the order they happen. */
    enum sign_callback_notify {
        SIGNATURE_INIT,
        SIGNATURE_UPDATE,
        SIGNATURE_START,
        SIGNATURE_DONE
    }

    /**
     * Called at each step of the signature.
     *
     * @param action the step reached
     */
    void doNotify(sign_callback_notify action);
}
