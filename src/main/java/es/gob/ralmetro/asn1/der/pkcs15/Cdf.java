/*
 * Parses a PKCS#15 certificate directory. readObjects splits the DER bytes into top-level
 * sequences, and setDerValue keeps those whose class attributes hold no BIT STRING. For each kept
 * object it appends label, identifier, path and authority flag to four parallel lists, which are
 * read back by index. The static helpers are shared with PrKdf, which applies the opposite filter
 * to the same layout. Entries keep file order, and each call to setDerValue appends to what is
 * already stored.
 */
package es.gob.ralmetro.asn1.der.pkcs15;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.util.encoders.Hex;

/** Directorio de certificados (CDF) PKCS#15 de la tarjeta. De los objetos PKCS#15
 * consecutivos del fichero se guardan los de certificado, que se distinguen de los de
 * clave privada porque sus atributos de clase no llevan la cadena de bits de uso. */
public final class Cdf {

    /**
     * The four lists are filled together, so index i refers to the same certificate in each; valid
     * indices run from 0 to getCertificateCount() - 1.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<byte[]> identifiers = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final List<Boolean> authorities = new ArrayList<>();

    /** Establece el contenido DER del directorio.
     * @param data Objetos PKCS#15 codificados en DER, uno tras otro.
     * @throws IOException Si los datos no son objetos PKCS#15 v&aacute;lidos. */
    public void setDerValue(final byte[] data) throws IOException {
        for (final ASN1Sequence object : readObjects(data)) {
            // Element 1 of every object must be a SEQUENCE of class attributes for this cast to
            // hold.
            final ASN1Sequence classAttributes = (ASN1Sequence) object.getObjectAt(1);
            boolean authority = false;
            boolean keyObject = false;
            for (final ASN1Encodable attribute : classAttributes) {
                // A BIT STRING (key usage) marks a key object, which is skipped; a BOOLEAN sets
                // the authority flag, and if several appear the last one decides.
                if (attribute instanceof ASN1BitString) {
                    keyObject = true;
                }
                else if (attribute instanceof ASN1Boolean) {
                    authority = ((ASN1Boolean) attribute).isTrue();
                }
            }
            // Example: class attributes {OCTET STRING id, BOOLEAN TRUE} give a certificate entry
            // with authority true, while {OCTET STRING id, BIT STRING usage} give no entry.
            if (!keyObject) {
                this.labels.add(getLabel(object));
                this.identifiers.add(getIdentifier(object));
                this.paths.add(getPath(object));
                this.authorities.add(Boolean.valueOf(authority));
            }
        }
    }

    /** Devuelve el n&uacute;mero de certificados del directorio.
     * @return N&uacute;mero de certificados. */
    public int getCertificateCount() {
        return this.labels.size();
    }

    /** Devuelve la etiqueta de un certificado.
     * @param index &Iacute;ndice del certificado.
     * @return Etiqueta del certificado. */
    public String getCertificateLabel(final int index) {
        return this.labels.get(index);
    }

    /** Devuelve el identificador PKCS#15 de un certificado.
     * @param index &Iacute;ndice del certificado.
     * @return Identificador del certificado. */
    public byte[] getCertificateIdentifier(final int index) {
        return this.identifiers.get(index);
    }

    /** Devuelve la ruta del fichero de un certificado.
     * @param index &Iacute;ndice del certificado.
     * @return Ruta en hexadecimal. */
    public String getCertificatePath(final int index) {
        return this.paths.get(index);
    }

    /** Indica si un certificado es de autoridad.
     * @param index &Iacute;ndice del certificado.
     * @return <code>true</code> si es un certificado de autoridad. */
    public boolean isAuthority(final int index) {
        return this.authorities.get(index).booleanValue();
    }

    /** Lee los objetos DER consecutivos de un fichero PKCS#15. */
    static List<ASN1Sequence> readObjects(final byte[] data) throws IOException {
        final List<ASN1Sequence> objects = new ArrayList<>();
        try (ASN1InputStream in = new ASN1InputStream(data)) {
            ASN1Primitive object;
            // readObject returns null at the end of the data, so empty input yields an empty list;
            // the try block closes the stream.
            while ((object = in.readObject()) != null) {
                if (!(object instanceof ASN1Sequence)) {
                    // Any top-level object that is not a SEQUENCE rejects the whole directory,
                    // with that object's encoding in hexadecimal in the message.
                    throw new IOException("Objeto PKCS#15 no valido: " + Hex.toHexString(object.getEncoded())); //$NON-NLS-1$
                }
                objects.add((ASN1Sequence) object);
            }
        }
        return objects;
    }

    /** Etiqueta de los atributos comunes del objeto. */
    static String getLabel(final ASN1Sequence object) {
        // Takes element 0 of element 0 (the common attributes), which must be one of the ASN.1
        // string types.
        return ((ASN1String) ((ASN1Sequence) object.getObjectAt(0)).getObjectAt(0)).getString();
    }

    /** Identificador de los atributos de clase del objeto. */
    static byte[] getIdentifier(final ASN1Sequence object) {
        return ((ASN1OctetString) ((ASN1Sequence) object.getObjectAt(1)).getObjectAt(0)).getOctets();
    }

    /** Ruta de los atributos de tipo [1] del objeto: la primera OCTET STRING dentro de
     * ellos (el <i>Path</i> de sus atributos de certificado o de clave). */
    static String getPath(final ASN1Sequence object) {
        // The last element of the object must be a tagged object. Its content is descended through
        // first elements until something that is not a SEQUENCE is reached, and that must be an
        // OCTET STRING.
        ASN1Encodable path = ((ASN1TaggedObject) object.getObjectAt(object.size() - 1)).getObject();
        while (path instanceof ASN1Sequence) {
            path = ((ASN1Sequence) path).getObjectAt(0);
        }
        // Hex.toHexString gives lowercase digits, so the result is uppercased: octets 3F 00 60 04
        // become "3F006004".
        return Hex.toHexString(((ASN1OctetString) path).getOctets()).toUpperCase();
    }
}
