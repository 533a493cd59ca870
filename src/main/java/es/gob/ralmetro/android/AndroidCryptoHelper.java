/*
 * Adds certificate parsing to CryptoHelper's digest support, using the platform's X.509
 * CertificateFactory.
 */
package es.gob.ralmetro.android;

import es.gob.ralmetro.CryptoHelper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Funcionalidades criptogr&aacute;ficas para Android. */
public class AndroidCryptoHelper extends CryptoHelper {

    /** Construye un certificado X.509 a partir de su codificaci&oacute;n DER.
     * @param encoded Certificado codificado.
     * @return Certificado X.509.
     * @throws CertificateException Si los datos no son un certificado. */
    public X509Certificate generateCertificate(final byte[] encoded) throws CertificateException {
        // A factory is fetched on each call. The cast holds because an X.509 factory yields
        // X509Certificate, and malformed bytes surface as CertificateException. The input must be
        // non-null.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)); //$NON-NLS-1$
    }
}
