package es.gob.ralmetro.jse.provider.asymmetric.rsa;

import lib.common.util.log.core.Logger;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.digest.DigestAlgorithm;
import es.gob.ralmetro.jse.provider.DnieProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Implementación del SPI (Service Provider Interface) para firma RSA con el DNIe.
 * Cada algoritmo (SHA1, SHA256, etc.) se implementa con una subclase.
 * La verificación se delega en otro proveedor.
 */
abstract class DnieRSASignatureSpi extends SignatureSpi {

    /** Firma RSA con SHA-1. */
    public static final class Sha1 extends DnieRSASignatureSpi {
        /** Construye el SPI de firma con el algoritmo SHA-1 y RSA. */
        public Sha1() {
            // Without a DigestInfo wrapper (None), the digest output is signed as is, so the
            // caller must supply any DigestInfo encoding. Here the SHA-1 identifier is wrapped
            // together with the digest before signing.
            super("SHA1withRSA", new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1), DigestAlgorithm.SHA1); //$NON-NLS-1$
        }
    }

    /** Firma RSA con SHA-256. */
    public static final class Sha256 extends DnieRSASignatureSpi {
        /** Construye el SPI de firma con el algoritmo
         * SHA-256 y RSA. */
        public Sha256() {
            super("SHA256withRSA", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), DigestAlgorithm.SHA256); //$NON-NLS-1$
        }
    }

    /** Firma RSA con SHA-384. */
    public static final class Sha384 extends DnieRSASignatureSpi {
        /** Construye el SPI de firma con el algoritmo
         * SHA-384 y RSA. */
        public Sha384() {
            super("SHA384withRSA", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384), DigestAlgorithm.SHA384); //$NON-NLS-1$
        }
    }

    /** Firma RSA con SHA-512. */
    public static final class Sha512 extends DnieRSASignatureSpi {
        /** Construye el SPI de firma con el algoritmo
         * SHA-512 y RSA. */
        public Sha512() {
            super("SHA512withRSA", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512), DigestAlgorithm.SHA512); //$NON-NLS-1$
        }
    }

    /** Firma RSA sin huella previa codificada en DigestInfo. */
    public static final class None extends DnieRSASignatureSpi {
        /** Construye el SPI de firma con el algoritmo
         * NONE y RSA. */
        public None() {
            super("NONEwithRSA", null, DigestAlgorithm.NONE); //$NON-NLS-1$
        }
    }

    private static final Logger logger =  new Logger("DnieRSASignatureSpi"); //$NON-NLS-1$

    private final ByteArrayOutputStream buffer;

    private final AlgorithmIdentifier algorithmId;

    private final DigestAlgorithm hashAlgorithm;

    private final String algorithmName;

    private Signature verifier = null;

    private DnieRSAPrivateKey privateKey = null;

    /**
     * A null algId selects raw signing of the digest output. One buffer collects update data for
     * both signing and verifying.
     */
    private DnieRSASignatureSpi(final String algName, final AlgorithmIdentifier algId, final DigestAlgorithm algorithm) {
        this.buffer = new ByteArrayOutputStream();
        this.algorithmId = algId;
        this.algorithmName = algName;
        this.hashAlgorithm = algorithm;
    }

    @Override
    protected Object engineGetParameter(final String param) {
        // No parameters are supported, so any get or set request fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineInitSign(final PrivateKey key) throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException("La clave proporcionada es nula"); //$NON-NLS-1$
        }
        if (!(key instanceof DnieRSAPrivateKey)) {
            throw new InvalidKeyException("La clave proporcionada no es de un DNIeMrtd: " + key.getClass().getName()); //$NON-NLS-1$
        }

        this.privateKey = (DnieRSAPrivateKey) key;
        // The padding is set on the key object itself, so it stays set for later uses of the same
        // key.
        this.privateKey.setPadding(DnieRSAPrivateKey.Padding.RSA_PKCS1_5);

        // This drops data left from an earlier unfinished operation, so it cannot enter the next
        // digest.
        this.buffer.reset();

        if(privateKey.signatureNotification != null) {
            privateKey.signatureNotification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_INIT);
        }
    }

    @Override
    protected void engineInitVerify(final PublicKey key) throws InvalidKeyException {
        // Reseteamos el buffer
        this.buffer.reset();
        try {
            this.verifier = Signature.getInstance(this.algorithmName);
            try {
                // La verificacion no puede hacerse con este mismo proveedor
                if (this.verifier.getProvider() instanceof DnieProvider) {
                    // If the default provider is DnieProvider, verification would come back to
                    // this class, which has no public-key path. BC is requested by name instead,
                    // and its absence is turned into an IllegalStateException.
                    this.verifier = Signature.getInstance(this.algorithmName, "BC"); //$NON-NLS-1$
                }
            }
            catch(final NoSuchProviderException e) {
                throw new IllegalStateException("No esta instalado el proveedor BC", e); //$NON-NLS-1$
            }
        }
        catch(final NoSuchAlgorithmException e) {
            throw new IllegalStateException(
                "No existe un proveedor para validar firmas con el algoritmo " + this.algorithmName, e //$NON-NLS-1$
            );
        }
        this.verifier.initVerify(key);
    }

    @Override
    protected void engineSetParameter(final String param, final Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // This requires a prior engineInitSign. Without it, privateKey is null and this line
        // throws NullPointerException.
        if(privateKey.signatureNotification != null) {
            privateKey.signatureNotification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_START);
        }

        final byte[] digest;
        try {
            // The whole message is held in memory and hashed in one step here. No hashing happens
            // during update.
            digest = new CryptoHelper().digest(this.hashAlgorithm, this.buffer.toByteArray());
        }
        catch (final IOException e) {
            throw new SignatureException(e);
        }
        // As after initSign, the next message starts from an empty buffer.
        this.buffer.reset();
        byte[] digestInfo = null;
        logger.debug("Signing process with: " + privateKey.toString()); //$NON-NLS-1$
        if (this.algorithmId != null) {
            try {
                // The encoding is a DER SEQUENCE of the AlgorithmIdentifier and an OCTET STRING
                // holding the digest. With no parameters in the identifier, a 32-byte SHA-256
                // digest becomes 49 bytes.
                digestInfo = new DigestInfo(this.algorithmId, digest).getEncoded();
            }
            catch (final IOException e) {
                throw new SignatureException(e);
            }
        }
        else {
            digestInfo = digest;
        }

        final byte[] result = this.privateKey.sign(digestInfo);

        if(privateKey.signatureNotification != null) {
            privateKey.signatureNotification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_DONE);
        }
        return result;
    }

    @Override
    protected void engineUpdate(final byte input) {
        // En verificacion no hay clave privada
        if(privateKey != null && privateKey.signatureNotification != null) {
            privateKey.signatureNotification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE);
        }

        this.buffer.write(input);
    }

    @Override
    protected void engineUpdate(final byte[] input, final int offset, final int len) {
        // En verificacion no hay clave privada
        if(privateKey != null && privateKey.signatureNotification != null) {
            privateKey.signatureNotification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE);
        }

        this.buffer.write(input, offset, len);
    }

    @Override
    protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
        // Calling verify without initVerify is rejected here rather than failing on a null
        // verifier.
        if (this.verifier == null) {
            throw new SignatureException("La verificacion no esta inicializada"); //$NON-NLS-1$
        }
        // The buffered data reaches the verifier only at this point. The buffer is then cleared so
        // the same instance can verify another message.
        this.verifier.update(this.buffer.toByteArray());

        this.buffer.reset();

        return this.verifier.verify(sigBytes);
    }

}
