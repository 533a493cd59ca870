package es.gob.torlelor.dniedroid.policy;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * <p>
 *     Clase que define la política de filtrado de los certificados.
 * </p>
 */
public class KeyManagerPolicy {
    /**
     * Each list empty means that criterion is not checked. Several values within one list are
     * alternatives, and each non-empty list must be satisfied.
     */
    private final List< KeyUsage > keyUsages = new ArrayList<>();
    private final List< String > extendedKeyUsages = new ArrayList<>();
    private final List< String > aliases = new ArrayList<>();
    /**
     * <p>
     *     Devuelve un constructor de la clase.
     * </p>
     * @return Constructor de la clase
     */
    public static Builder getBuilder() {
        return new Builder();
    }
    /**
     * <p>
     *     Constructor de clase.
     * </p>
     */
    private KeyManagerPolicy() {
    }

    /**
     * <p>
     *     Reinicia las propiedades de la clase.
     * </p>
     */
    public void reset() {
        // Clears every criterion, so afterwards doFilter accepts every certificate. The builder
        // hands out this same instance, so every holder sees the change.
        this.keyUsages.clear();
        this.extendedKeyUsages.clear();
        this.aliases.clear();
    }

    /**
     * <p>
     *     Determina si el certificado queda filtrado
     * </p>
     * @param certificado Certificado que se comprueba
     * @param alias Alias
     * @return resultado filtro.
     */
    public boolean doFilter( final X509Certificate certificado, final String alias ) {
        // Comprobamos cada filtro y nos quedamos con el primero que detecte un error
        boolean resultadoFiltro = true;
        // Primero comprobamos la política de usos del certificado
        if( !this.keyUsages.isEmpty() ) {
            // Once key usages are required, a certificate passes only if at least one of its
            // declared usages is in the list.
            resultadoFiltro = false;
            // Un certificado sin extensión de usos no tiene ningún uso declarado
            final boolean[] usos = certificado.getKeyUsage() != null ? certificado.getKeyUsage() : new boolean[ 9 ];
            final List< KeyUsage > listaUsos = new ArrayList<>();
            // The indices follow the X.509 KeyUsage bit order, which the KeyUsage enum declaration
            // mirrors.
            if ( usos[ 0 ] ) {
                listaUsos.add( KeyUsage.digitalSignature );
            }
            if ( usos[ 1 ] ) {
                listaUsos.add( KeyUsage.nonRepudiation );
            }
            if ( usos[ 2 ] ) {
                listaUsos.add( KeyUsage.keyEncipherment );
            }
            if ( usos[ 3 ] ) {
                listaUsos.add( KeyUsage.dataEncipherment );
            }
            if ( usos[ 4 ] ) {
                listaUsos.add( KeyUsage.keyAgreement );
            }
            if ( usos[ 5 ] ) {
                listaUsos.add( KeyUsage.keyCertSign );
            }
            if ( usos[ 6 ] ) {
                listaUsos.add( KeyUsage.cRLSign );
            }
            if ( usos[ 7 ] ) {
                listaUsos.add( KeyUsage.encipherOnly );
            }
            if ( usos[ 8 ] ) {
                listaUsos.add( KeyUsage.decipherOnly );
            }
            // With no usage bit set, the result stays false and the certificate is rejected.
            if ( !listaUsos.isEmpty() ) {
                for( final KeyUsage uso : listaUsos ) {
                    if ( this.keyUsages.contains( uso ) ) {
                        resultadoFiltro = true;
                        break;
                    }
                }
            }
        }
        // A failed criterion returns at once, so the later checks never run.
        if( !resultadoFiltro ) {
            return false;
        }
        // Después comprobamos la política de usos extendidos del certificado
        if( !this.extendedKeyUsages.isEmpty() ) {
            // A certificate without the extended usage extension (null list) is rejected whenever
            // extended usages are required.
            resultadoFiltro = false;
            try {
                final List< String > usosExtendidos = certificado.getExtendedKeyUsage();
                if ( usosExtendidos != null ) {
                    for( final String usoExtendido : usosExtendidos ) {
                        if ( this.extendedKeyUsages.contains( usoExtendido ) ) {
                            resultadoFiltro = true;
                            break;
                        }
                    }
                }
            }
            catch ( final CertificateParsingException e ) {
                // En caso de error lo damos por bueno
                resultadoFiltro = true;
            }
        }
        if( !resultadoFiltro ) {
            return false;
        }
        // Por último comprobamos la política de alias
        if( !this.aliases.isEmpty() ) {
            // The alias must equal a listed value exactly. A null alias matches only if null was
            // added.
            resultadoFiltro = this.aliases.contains( alias );
        }
        return resultadoFiltro;
    }
    /**
     * <p>
     *     Constructor de la clase KeyManagerPolicy.
     * </p>
     */
    public static final class Builder {
        /**
         * All add calls mutate this single instance. Calling build again returns the same object,
         * so later additions also change policies already built.
         */
        private final KeyManagerPolicy policy;
        /**
         * <p>
         *     Constructor de clase.
         * </p>
         */
        private Builder() {
            this.policy = new KeyManagerPolicy();
        }
        /**
         * <p>
         *     Añade un uso al filtro.
         * </p>
         * @param keyUsage Uso añadido.
         * @return Constructor de la clase.
         */
        public Builder addKeyUsage( final KeyUsage keyUsage ) {
            this.policy.keyUsages.add( keyUsage );
            return this;
        }
        /**
         * <p>
         *     Añade un uso extendido al filtro.
         * </p>
         * @param extendedkeyUsage Uso extendido añadido.
         * @return Constructor de la clase.
         */
        public Builder addExtendedKeyUsage( final ExtendedKeyUsage extendedkeyUsage ) {
            // A null argument throws NullPointerException from the switch. The default branch is
            // reached by no current constant.
            switch( extendedkeyUsage ) {
                case clientAuth:
                    // Stores the dotted OID string, the form returned by getExtendedKeyUsage, so
                    // that contains() can compare them.
                    this.policy.extendedKeyUsages.add( KeyPurposeId.id_kp_clientAuth.getId() );
                    break;
                case emailProtection:
                    this.policy.extendedKeyUsages.add( KeyPurposeId.id_kp_emailProtection.getId() );
                    break;
                case smartcardlogon:
                    this.policy.extendedKeyUsages.add( KeyPurposeId.id_kp_smartcardlogon.getId() );
                    break;
                default:
                    break;
            }
            return this;
        }
        /**
         * <p>
         *     Añade un alias al filtro.
         * </p>
         * @param alias Alias añadido.
         * @return Constructor de la clase.
         */
        public Builder addAlias( final String alias ) {
            this.policy.aliases.add( alias );
            return this;
        }
        /**
         * <p>
         *     Devuelve un filtro con la política indicada.
         * </p>
         * @return Filtro de certificados con la política indicada.
         */
        public KeyManagerPolicy build() {
            return this.policy;
        }
    }
    /**
     * <p>
     *     Usos del certificado.
     * </p>
     */
    public enum KeyUsage {
        /**
         * Declaration order must keep matching the bit indices used in doFilter.
         */
        digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment,
        keyAgreement, keyCertSign, cRLSign, encipherOnly, decipherOnly
    }
    /**
     * <p>
     *     Usos extendidos del certificado.
     * </p>
     */
    public enum ExtendedKeyUsage {
        clientAuth, emailProtection, smartcardlogon
    }
}
