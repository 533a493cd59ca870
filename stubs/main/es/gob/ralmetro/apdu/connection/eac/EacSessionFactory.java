// Stand-in: terminal authentication (EAC) needs the terminal certificates the card maker issues, and none can be had;
// the "EAC" session handed back is the connection's PACE session.
package es.gob.ralmetro.apdu.connection.eac;

import de.lormevex.androsmex.d.e.SecureMessagingSession;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.android.nfc.NfcConnection;
import es.gob.ralmetro.card.base.BaseCard;
import es.gob.ralmetro.card.base.ChannelState;

/** Sustituto de la f&aacute;brica de sesiones EAC: devuelve la sesi&oacute;n PACE de la conexi&oacute;n. */
public final class EacSessionFactory {

    private EacSessionFactory() {
    }

    public static SecureMessagingSession createSession(final BaseCard card, final CryptoHelper helper,
                                                       final ChannelState state) {
        return ((NfcConnection) card.getConnection()).getSession();
    }

    public static SecureMessagingSession createSession(final BaseCard card, final CryptoHelper helper,
                                                       final ChannelState state, final Object callback) {
        return createSession(card, helper, state);
    }
}
