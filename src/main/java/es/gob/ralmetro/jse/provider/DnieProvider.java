/*
 * Registers a JCA provider that maps the DNIeKS key store and five RSA signature algorithms to
 * implementation class names. Every signature entry points at a nested class of one SPI and is
 * tied to the card's private key class. It also publishes the store type names that load
 * parameters and card detection use.
 */
package es.gob.ralmetro.jse.provider;

import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Proveedor de seguridad JCA del almac&eacute;n de claves de la tarjeta y de sus firmas RSA. */
public final class DnieProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** Tipos de almac&eacute;n: 0 detectar el tipo de la tarjeta, 1 tarjeta no reconocida,
     * 2 y 3 los dos tipos de tarjeta que distingue su fichero de identificaci&oacute;n
     * (el 3 necesita canal EAC). */
    public static final List<String> KEYSTORE_TYPE_AVAILABLE = Collections.unmodifiableList(Arrays.asList(
        "DNIeKS-DETECT", //$NON-NLS-1$
        "DNIeKS-UNKNOWN", //$NON-NLS-1$
        "DNIeKS-PACE", //$NON-NLS-1$
        "DNIeKS-EAC" //$NON-NLS-1$
    ));

    /**
     * Ends in '$' so that appending a suffix names a nested class: Sha256 gives
     * DnieRSASignatureSpi$Sha256.
     */
    private static final String SIGNATURE_SPI = "es.gob.ralmetro.jse.provider.asymmetric.rsa.DnieRSASignatureSpi$"; //$NON-NLS-1$

    private static final String KEY_CLASS = "es.gob.ralmetro.jse.provider.asymmetric.rsa.DnieRSAPrivateKey"; //$NON-NLS-1$

    /** Construye el proveedor y registra sus servicios. */
    public DnieProvider() {
        super("DNIeJCAProvider", 1.0, "Proveedor del almacen de claves DNIeKS y de firmas RSA con la tarjeta"); //$NON-NLS-1$ //$NON-NLS-2$

        // The class is given only by name, so the JCA framework loads it when a DNIeKS key store
        // is requested.
        put("KeyStore.DNIeKS", "es.gob.ralmetro.jse.provider.DnieKeyStore"); //$NON-NLS-1$ //$NON-NLS-2$

        putSignature("SHA1withRSA", "Sha1"); //$NON-NLS-1$ //$NON-NLS-2$
        putSignature("SHA256withRSA", "Sha256"); //$NON-NLS-1$ //$NON-NLS-2$
        putSignature("SHA384withRSA", "Sha384"); //$NON-NLS-1$ //$NON-NLS-2$
        putSignature("SHA512withRSA", "Sha512"); //$NON-NLS-1$ //$NON-NLS-2$
        putSignature("NONEwithRSA", "None"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Writes two entries per algorithm: the SPI class, and a SupportedKeyClasses attribute naming
     * DnieRSAPrivateKey, which JCA checks when it picks a provider for a given key.
     */
    private void putSignature(final String algorithm, final String spiClass) {
        put("Signature." + algorithm, SIGNATURE_SPI + spiClass); //$NON-NLS-1$
        put("Signature." + algorithm + " SupportedKeyClasses", KEY_CLASS); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
