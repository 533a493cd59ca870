/*
 * Builds the card view used by the key store. loadCertificates reads every certificate listed in
 * the CDF, keeps the authority certificate apart and can verify the user certificates against it.
 * loadKeyReferences then links each PrKdf key to the user certificate with the same identifier.
 * Lookups by alias serve certificates, two-element chains, private key objects and signing.
 * loadCertificates must run before loadKeyReferences, because the matching uses certificateIds.
 */
package es.gob.ralmetro.card.baseCard.mrtd;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.android.AndroidCryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.asn1.der.pkcs15.Cdf;
import es.gob.ralmetro.asn1.der.pkcs15.PrKdf;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.Location;
import es.gob.ralmetro.card.base.BaseCard;
import es.gob.ralmetro.card.base.KeyInfo;
import es.gob.ralmetro.jse.provider.asymmetric.rsa.DnieRSAPrivateKey;

import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Tarjeta de documento de identidad con certificados y claves PKCS#15, accesible por PACE.
 * Al construirla se cargan sus certificados y sus referencias de claves. */
public final class MrtdCard extends BaseCard {

    /** Certificados de usuario por alias. */
    private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();

    /** Identificadores PKCS#15 de los certificados de usuario por alias. */
    private final Map<String, byte[]> certificateIds = new HashMap<>();

    /** Referencias de las claves privadas por alias. */
    private final Map<String, KeyInfo> keys = new HashMap<>();

    /** Indica por alias si la clave es de no repudio (firma) o no (autenticaci&oacute;n). */
    private final Map<String, Boolean> nonRepudiationKeys = new HashMap<>();

    /**
     * Set from CDF entries flagged as authority; when there are several, the last one read is
     * kept, and it is the second element of every chain.
     */
    private X509Certificate authorityCertificate;

    /** Construye la tarjeta y carga sus certificados y referencias de claves.
     * @param conn Conexi&oacute;n PACE abierta con la tarjeta.
     * @param cHelper Utilidad criptogr&aacute;fica (un <code>AndroidCryptoHelper</code>).
     * @param sn Receptor de las notificaciones de firma, o <code>null</code>. */
    public MrtdCard(final ApduConnection conn, final CryptoHelper cHelper, final SignatureNotification sn) {
        super(conn, cHelper, sn);
        // Field initializers of this class run only after super(...) returns, so the maps already
        // exist for the load started here.
        loadCardData();
    }

    @Override
    protected void loadCertificates(final Cdf certDir, final boolean checkSignatures) throws RuntimeException {
        // User certificates are gathered here first and only added to certificates once all are
        // read and, if asked, verified, so a failure adds none of them.
        final Map<String, X509Certificate> read = new LinkedHashMap<>();
        for (int i = 0; i < certDir.getCertificateCount(); i++) {
            final X509Certificate cert;
            try {
                // The file at the CDF path is read, decompressed and parsed; any failure is
                // rethrown as IllegalStateException naming the certificate label.
                cert = ((AndroidCryptoHelper) this.cryptoHelper).generateCertificate(
                    decompressCertificate(readFileChain(new Location(certDir.getCertificatePath(i))))
                );
            }
            catch (final Exception e) {
                throw new IllegalStateException("No se ha podido leer el certificado " + certDir.getCertificateLabel(i) + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (certDir.isAuthority(i)) {
                this.authorityCertificate = cert;
            }
            else {
                // Labels are the keys: a later certificate with the same label replaces the
                // earlier one, and LinkedHashMap keeps CDF order for getAliases.
                read.put(certDir.getCertificateLabel(i), cert);
                this.certificateIds.put(certDir.getCertificateLabel(i), certDir.getCertificateIdentifier(i));
            }
        }
        if (checkSignatures) {
            for (final Map.Entry<String, X509Certificate> entry : read.entrySet()) {
                try {
                    // Each user certificate must verify with the authority's public key; otherwise
                    // a SecurityException stops loading.
                    entry.getValue().verify(this.authorityCertificate.getPublicKey());
                }
                catch (final Exception e) {
                    throw new SecurityException("El certificado " + entry.getKey() + " no esta firmado por su autoridad: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        this.certificates.putAll(read);
    }

    @Override
    protected void loadKeyReferences(final PrKdf prkdir) {
        for (int i = 0; i < prkdir.getKeyCount(); i++) {
            for (final Map.Entry<String, byte[]> cert : this.certificateIds.entrySet()) {
                // Byte arrays are compared by content; a key whose identifier matches no user
                // certificate is dropped, and a key matching several certificates is linked to
                // each of them.
                if (Arrays.equals(cert.getValue(), prkdir.getKeyIdentifier(i))) {
                    this.keys.put(cert.getKey(), new KeyInfo(new Location(prkdir.getKeyPath(i)), prkdir.getKeyReference(i)));
                    this.nonRepudiationKeys.put(cert.getKey(), Boolean.valueOf(prkdir.isNonRepudiation(i)));
                }
            }
        }
    }

    @Override
    public String[] getAliases() {
        return this.certificates.keySet().toArray(new String[0]);
    }

    @Override
    public X509Certificate getCertificate(final String alias) {
        return this.certificates.get(alias);
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        final X509Certificate cert = this.certificates.get(alias);
        if (cert == null) {
            return null;
        }
        return new X509Certificate[] { cert, this.authorityCertificate };
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        // Only aliases linked to a key in loadKeyReferences yield a key.
        if (!this.keys.containsKey(alias)) {
            return null;
        }
        // A new key object is created on each call; the modulus comes from the certificate, whose
        // public key must be RSA for the cast to hold.
        return new DnieRSAPrivateKey(
            this, alias, ((RSAPublicKey) this.certificates.get(alias).getPublicKey()).getModulus(), this.signatureNotification
        );
    }

    @Override
    public byte[] sign(final byte[] data, final String alias) throws CryptoCardException {
        // Passes the key reference and the non-repudiation flag found for this alias in
        // loadKeyReferences on to signData.
        return signData(data, this.keys.get(alias), true, this.nonRepudiationKeys.get(alias).booleanValue());
    }
}
