/*
 * Opens an IsoDep link to the card and runs PACE with the CAN over it. The resulting secure
 * messaging session goes to the shared CardHandler, so the APDUs it sends afterwards go through
 * that session. open must succeed before the handler is used for anything else. reset closes and
 * reopens, which repeats PACE and produces a new session. The EAC flag is only stored here for
 * callers to read.
 */
package es.gob.ralmetro.android.nfc;

import java.io.IOException;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import de.lormevex.androsmex.d.CardHandler;
import de.lormevex.androsmex.d.e.Pace;
import de.lormevex.androsmex.d.e.SecureMessagingSession;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;

/** Conexi&oacute;n NFC (IsoDep) con la tarjeta, con canal seguro PACE establecido a partir del CAN. */
public class NfcConnection implements ApduConnection {

    private final IsoDep isoDep;
    private final String can;
    private final boolean eacRequired;
    private SecureMessagingSession session;

    /** Gestor de APDU de la conexi&oacute;n: env&iacute;a las &oacute;rdenes cifradas con la sesi&oacute;n vigente. */
    public final CardHandler cardHandler;

    /** Crea la conexi&oacute;n con una tarjeta.
     * @param tag Etiqueta NFC de la tarjeta.
     * @param can CAN de la tarjeta.
     * @param eacRequired Indica si el tipo de almac&eacute;n necesita canal EAC. */
    public NfcConnection(final Tag tag, final String can, final boolean eacRequired) {
        // IsoDep.get returns null for a tag without ISO-DEP support, so the tag must support it
        // for any later call to work.
        this.isoDep = IsoDep.get(tag);
        this.can = can;
        this.eacRequired = eacRequired;
        this.cardHandler = new CardHandler(this.isoDep);
    }

    /** Conecta con la tarjeta y establece el canal PACE con el CAN.
     * @throws ApduConnectionException Si falla la conexi&oacute;n o PACE (la causa indica el motivo). */
    @Override
    public void open() throws ApduConnectionException {
        try {
            if (!this.isoDep.isConnected()) {
                this.isoDep.connect();
            }
            // The previous session is removed first so that the PACE exchange is not sent through
            // the channel of an earlier open; only a successful establish installs the new one.
            this.cardHandler.setPaceSession(null);
            this.session = Pace.establish(this.cardHandler, this.can);
            this.cardHandler.setPaceSession(this.session);
        } catch (final IOException | RuntimeException ex) {
            // Runtime failures from PACE are wrapped as well, so callers only ever see
            // ApduConnectionException, with the original exception kept as cause (DnieKeyStore
            // inspects that chain for a lost tag).
            throw new ApduConnectionException("Error estableciendo el canal PACE: " + ex.getMessage(), ex); //$NON-NLS-1$
        }
    }

    @Override
    public void close() throws ApduConnectionException {
        try {
            this.isoDep.close();
        } catch (final IOException ex) {
            throw new ApduConnectionException("Error cerrando la conexion NFC", ex); //$NON-NLS-1$
        }
    }

    /** Reconecta con la tarjeta y vuelve a establecer el canal PACE.
     * @return Bytes hist&oacute;ricos de la tarjeta. */
    @Override
    public byte[] reset() throws ApduConnectionException {
        close();
        open();
        return this.isoDep.getHistoricalBytes();
    }

    @Override
    public boolean isOpen() {
        return this.isoDep.isConnected();
    }

    /** @return Sesi&oacute;n de mensajer&iacute;a segura obtenida con PACE. */
    public SecureMessagingSession getSession() {
        return this.session;
    }

    /** @return <code>true</code> si el tipo de almac&eacute;n necesita canal EAC. */
    public boolean isEacRequired() {
        return this.eacRequired;
    }
}
