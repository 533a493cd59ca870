/*
 * Serves a read-only KeyStore backed by the card. engineLoad tries the CANs from a
 * DnieLoadParameter until PACE succeeds, then resolves the key store type. It builds an MrtdCard
 * on the open connection and reports the result back through the parameter. All read methods
 * delegate to that card, so engineLoad must succeed before any of them is called. Write methods
 * and stream loading throw UnsupportedOperationException.
 */
package es.gob.ralmetro.jse.provider;

import android.nfc.Tag;
import android.nfc.TagLostException;

import es.gob.ralmetro.android.AndroidCryptoHelper;
import es.gob.ralmetro.android.nfc.NfcConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;
import es.gob.ralmetro.card.base.BaseCard;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/** Almac&eacute;n de claves <code>DNIeKS</code>, de s&oacute;lo lectura, sobre los certificados
 * y claves de la tarjeta. Se carga con un {@link DnieLoadParameter}. */
public final class DnieKeyStore extends KeyStoreSpi {

    /**
     * Null until engineLoad completes; every read method dereferences it.
     */
    private MrtdCard card;

    @Override
    public void engineLoad(final KeyStore.LoadStoreParameter param) throws IOException {
        final DnieLoadParameter parameter = (DnieLoadParameter) param;
        final Tag tag = parameter.getTag();
        // The type may be replaced below when detection is requested, and its final value is what
        // setLoaded reports.
        String type = parameter.getKeyStoreType();

        // Se prueba CAN tras CAN hasta que se establece el canal PACE
        NfcConnection connection = null;
        String selectedCan = null;
        Exception lastCause = null;
        for (final String can : parameter.getCans()) {
            // The EAC flag is true only when the requested type is the one at position 3 of
            // KEYSTORE_TYPE_AVAILABLE; with detection it starts false, and the connection is
            // rebuilt below if needed.
            final NfcConnection conn = new NfcConnection(tag, can, DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(3).equals(type));
            try {
                conn.open();
                connection = conn;
                selectedCan = can;
                break;
            }
            catch (final ApduConnectionException e) {
                // A lost tag ends the search at once, since no other CAN can succeed without the
                // card; any other failure is remembered, the connection is closed and the next CAN
                // is tried.
                if (isTagLost(e)) {
                    throw new IOCardException("Se ha perdido la conexion con la tarjeta: " + e.getMessage()); //$NON-NLS-1$
                }
                lastCause = e;
                conn.close();
            }
        }
        if (connection == null) {
            // Reached when no CAN opened the channel; with an empty CAN list the cause is null.
            throw new InvalidCanException(lastCause);
        }

        try {
            // The type at position 0 of KEYSTORE_TYPE_AVAILABLE asks for the type to be detected
            // from the card over the open channel.
            if (DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(0).equals(type)) {
                type = BaseCard.detectCardType(connection);
                if (DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(3).equals(type)) {
                    // El canal debe abrirse de nuevo indicando que se necesita EAC
                    connection.close();
                    // The EAC flag of NfcConnection is fixed at construction, so a new connection
                    // is built with the same working CAN and PACE runs again.
                    connection = new NfcConnection(tag, selectedCan, true);
                    connection.open();
                }
            }
            this.card = new MrtdCard(connection, new AndroidCryptoHelper(), parameter.getSignatureNotification());
        }
        catch (final IllegalStateException e) {
            // An IllegalStateException whose message reports a lost connection becomes
            // IOCardException; any other one is rethrown unchanged.
            if (e.getMessage() != null && e.getMessage().startsWith("Se ha perdido la conexi")) { //$NON-NLS-1$
                throw new IOCardException(e.getMessage());
            }
            throw e;
        }
        catch (final ApduConnectionException e) {
            // Uses the same cause-chain check as the CAN loop, so a lost tag during detection or
            // card loading is reported as IOCardException.
            if (isTagLost(e)) {
                throw new IOCardException("Se ha perdido la conexion con la tarjeta: " + e.getMessage()); //$NON-NLS-1$
            }
            throw e;
        }

        // Records the working CAN, the resolved type and the card in the parameter for the caller.
        parameter.setLoaded(selectedCan, type, this.card);
    }

    private static boolean isTagLost(final Throwable e) {
        // Walks the whole cause chain, because NfcConnection.open wraps IOExceptions such as
        // TagLostException inside an ApduConnectionException.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof TagLostException) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void engineLoad(final InputStream stream, final char[] password) {
        throw new UnsupportedOperationException("El almacen DNIeKS se carga con un DnieLoadParameter"); //$NON-NLS-1$
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(Arrays.asList(this.card.getAliases()));
    }

    @Override
    public boolean engineContainsAlias(final String alias) {
        return this.card.getCertificate(alias) != null;
    }

    @Override
    public int engineSize() {
        return this.card.getAliases().length;
    }

    @Override
    public Certificate engineGetCertificate(final String alias) {
        return this.card.getCertificate(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(final String alias) {
        return this.card.getCertificateChain(alias);
    }

    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        for (final String alias : this.card.getAliases()) {
            // Aliases are scanned in card order and the first certificate equal to the given one
            // wins; null is returned if none matches.
            if (this.card.getCertificate(alias).equals(cert)) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public Key engineGetKey(final String alias, final char[] password) {
        // The password is ignored; null is returned for aliases without a key.
        return this.card.getPrivateKey(alias);
    }

    /** {@inheritDoc}
     * Las claves de la tarjeta no necesitan contrase&ntilde;a (el PIN se pide al firmar). */
    @Override
    public KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        final PrivateKey key = this.card.getPrivateKey(alias);
        if (key == null) {
            // Aliases without a key fall back to the default KeyStoreSpi handling.
            return super.engineGetEntry(alias, protParam);
        }
        return new KeyStore.PrivateKeyEntry(key, this.card.getCertificateChain(alias));
    }

    @Override
    public boolean engineIsKeyEntry(final String alias) {
        return this.card.getPrivateKey(alias) != null;
    }

    @Override
    public boolean engineIsCertificateEntry(final String alias) {
        // A certificate entry is an alias that has a certificate but no linked private key.
        return engineContainsAlias(alias) && !engineIsKeyEntry(alias);
    }

    @Override
    public Date engineGetCreationDate(final String alias) {
        // No creation date is kept for card entries, so null is always returned.
        return null;
    }

    @Override
    public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(final String alias, final Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(final String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(final OutputStream stream, final char[] password) {
        throw new UnsupportedOperationException();
    }
}
