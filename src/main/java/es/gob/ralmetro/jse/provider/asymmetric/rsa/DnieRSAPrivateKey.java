/*
 * Lets JCA code handle an RSA private key that lives on the card as an ordinary PrivateKey. It
 * holds only the card handle, the alias of the key's certificate and the modulus. sign passes the
 * data and the alias to the card and turns card errors into SignatureException. Signature code in
 * the same package reads the notification receiver.
 */
package es.gob.ralmetro.jse.provider.asymmetric.rsa;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.CryptoCard;
import es.gob.ralmetro.card.CryptoCardException;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;

/** Clave privada RSA que reside en la tarjeta. No contiene el material de la clave:
 * las firmas las hace la tarjeta. */
public final class DnieRSAPrivateKey implements PrivateKey, RSAKey {

    /** Relleno de la firma. */
    public enum Padding {
        /** PKCS#1 v1.5. */
        RSA_PKCS1_5
    }

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serialization never carries the card connection.
     */
    private final transient CryptoCard card;

    private final String alias;

    /**
     * Comes from the certificate, so RSAKey users can learn the key size without the private
     * material. For example, a 2048-bit modulus means 256-byte signatures.
     */
    private final BigInteger modulus;

    private Padding padding = Padding.RSA_PKCS1_5;

    /** Receptor de las notificaciones del proceso de firma, o <code>null</code>. */
    final transient SignatureNotification signatureNotification;

    /** Construye una clave privada de la tarjeta.
     * @param cryptoCard Tarjeta que contiene la clave.
     * @param keyAlias Alias de la clave (el de su certificado).
     * @param keyModulus M&oacute;dulo de la clave, tomado de su certificado.
     * @param sn Receptor de las notificaciones de firma, o <code>null</code>. */
    public DnieRSAPrivateKey(final CryptoCard cryptoCard, final String keyAlias, final BigInteger keyModulus, final SignatureNotification sn) {
        this.card = cryptoCard;
        this.alias = keyAlias;
        this.modulus = keyModulus;
        this.signatureNotification = sn;
    }

    @Override
    public String getAlgorithm() {
        return "RSA"; //$NON-NLS-1$
    }

    @Override
    public String getFormat() {
        // No format is given because no encoding can be exported; see getEncoded.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        // Returns null instead of bytes because the key material stays on the card.
        return null;
    }

    @Override
    public BigInteger getModulus() {
        return this.modulus;
    }

    /** Establece el relleno de las firmas.
     * @param pad Relleno. */
    public void setPadding(final Padding pad) {
        this.padding = pad;
    }

    /** Firma unos datos en la tarjeta.
     * @param data Datos a firmar (un <i>DigestInfo</i>, o la huella tal cual).
     * @return Firma PKCS#1 v1.5 de los datos.
     * @throws SignatureException Si la tarjeta no puede firmar. */
    public byte[] sign(final byte[] data) throws SignatureException {
        try {
            // The alias selects which key the card uses. The data goes through unchanged, so any
            // DigestInfo wrapping must already be done by the caller.
            return this.card.sign(data, this.alias);
        }
        catch (final CryptoCardException e) {
            // Keeps the card error as the cause and reuses its message, so Signature API callers
            // see only SignatureException.
            throw new SignatureException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "Clave privada RSA de la tarjeta (" + this.padding + "): " + this.alias; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
