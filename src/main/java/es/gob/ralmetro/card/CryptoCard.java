package es.gob.ralmetro.card;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Tarjeta criptogr&aacute;fica tal como la usan el almac&eacute;n de claves y sus claves privadas. */
public interface CryptoCard {

    /** Devuelve los alias de los certificados de la tarjeta.
     * @return Alias (etiquetas) de los certificados. */
    String[] getAliases();

    /** Devuelve un certificado de la tarjeta.
     * @param alias Alias del certificado.
     * @return Certificado, o <code>null</code> si no hay ninguno con ese alias. */
    X509Certificate getCertificate(String alias);

    /** Devuelve la cadena de un certificado de la tarjeta.
     * @param alias Alias del certificado.
     * @return El certificado seguido del de su autoridad, o <code>null</code> si no hay
     *         ninguno con ese alias. */
    X509Certificate[] getCertificateChain(String alias);

    /** Devuelve la clave privada asociada a un certificado.
     * @param alias Alias del certificado.
     * @return Clave privada, o <code>null</code> si el certificado no tiene clave. */
    PrivateKey getPrivateKey(String alias);

    /** Firma unos datos con una clave privada de la tarjeta.
     * @param data Datos a firmar (normalmente un <i>DigestInfo</i>).
     * @param alias Alias de la clave.
     * @return Firma de los datos.
     * @throws CryptoCardException Si la tarjeta no puede firmar. */
    byte[] sign(byte[] data, String alias) throws CryptoCardException;
}
