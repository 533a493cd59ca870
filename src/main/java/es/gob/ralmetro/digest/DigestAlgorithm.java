/*
 * Lists the supported digest algorithms with their JCA names; NONE has a null name, so callers
 * must check for it before using the name.
 */
package es.gob.ralmetro.digest;

/** Algoritmos de huella digital soportados. */
public enum DigestAlgorithm {
    SHA1("SHA-1"), //$NON-NLS-1$
    SHA256("SHA-256"), //$NON-NLS-1$
    SHA384("SHA-384"), //$NON-NLS-1$
    SHA512("SHA-512"), //$NON-NLS-1$
    NONE(null);

    private final String jceName;

    DigestAlgorithm(final String name) {
        this.jceName = name;
    }

    /** Nombre JCA del algoritmo, o <code>null</code> si no hay huella. */
    public String getJceName() {
        return this.jceName;
    }
}
