/*
 * Computes message digests in software through the standard MessageDigest lookup by the
 * algorithm's JCE name; the NONE algorithm passes the data through unchanged.
 */
package es.gob.ralmetro;

import es.gob.ralmetro.digest.DigestAlgorithm;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Funcionalidades criptogr&aacute;ficas de utilidad que no se realizan en la tarjeta. */
public class CryptoHelper {

    /** Calcula la huella digital de unos datos.
     * @param algorithm Algoritmo de huella; con <code>NONE</code> se devuelven los datos tal cual.
     * @param data Datos de entrada.
     * @return Huella digital de los datos.
     * @throws IOException Si el algoritmo no est&aacute; disponible. */
    public byte[] digest(final DigestAlgorithm algorithm, final byte[] data) throws IOException {
        // Returns the same array, not a copy.
        if (algorithm == DigestAlgorithm.NONE) {
            return data;
        }
        try {
            // A new MessageDigest is created on each call, so no state is shared between calls.
            return MessageDigest.getInstance(algorithm.getJceName()).digest(data);
        }
        catch (final NoSuchAlgorithmException e) {
            // An unavailable algorithm becomes an IOException whose message names it.
            throw new IOException("Algoritmo de huella no soportado: " + algorithm, e); //$NON-NLS-1$
        }
    }
}
