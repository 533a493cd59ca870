/*
 * Sends every command over one IsoDep, either in the clear or through a secure messaging session.
 * An override set with setSession is used first, then the session from setPaceSession. Installing
 * a new PACE session clears the override, so a later setSession call is needed to route through
 * another session again.
 */
package de.lormevex.androsmex.d;

import java.io.IOException;

import android.nfc.tech.IsoDep;

import de.lormevex.androsmex.d.e.SecureMessagingSession;

/**
 * Sends APDUs over the IsoDep; with a session, each command is wrapped and each answer unwrapped in secure messaging.
 */
public class CardHandler {

    private final IsoDep isoDep;
    private SecureMessagingSession paceSession;
    private SecureMessagingSession session;

    public CardHandler(final IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /** Sets the session PACE gave, and drops any other. */
    public void setPaceSession(final SecureMessagingSession pace) {
        this.paceSession = pace;
        this.session = null;
    }

    /** Sets the session that overrides the PACE one; null goes back to the PACE session. */
    public void setSession(final SecureMessagingSession override) {
        this.session = override;
    }

    /** Sends the command (wrapped when there is a session) and returns the answer's data and status word. */
    public byte[] transceive(final byte[] apdu) throws IOException {
        // Passing null to setSession falls back to the PACE session, whose counter keeps the value
        // it had reached.
        final SecureMessagingSession current = this.session != null ? this.session : this.paceSession;
        if (current == null) {
            return this.isoDep.transceive(apdu);
        }
        // Wrap and unwrap each advance the session's counter, so every command must be unwrapped
        // through the same session that wrapped it.
        return current.unwrap(this.isoDep.transceive(current.wrap(apdu)));
    }
}
