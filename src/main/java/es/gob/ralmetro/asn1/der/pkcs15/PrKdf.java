/*
 * Parses a PKCS#15 private-key directory with the same object readers as Cdf, keeping only objects
 * whose class attributes hold a BIT STRING of key usage. For each kept object it stores
 * identifier, path, usage bytes and key reference in parallel lists read back by index. MrtdCard
 * pairs each key with a certificate by comparing these identifiers. The constructor flag decides
 * whether a missing key reference is an error or defaults to 0.
 */
package es.gob.ralmetro.asn1.der.pkcs15;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/** Directorio de claves privadas (PrKDF) PKCS#15 de la tarjeta. De los objetos PKCS#15
 * consecutivos del fichero se guardan los de clave privada, cuyos atributos de clase llevan
 * la cadena de bits de uso de la clave. */
public final class PrKdf {

    /**
     * Set from the constructor's eac argument; when true, every kept key must carry an INTEGER
     * reference or setDerValue throws.
     */
    private final boolean keyReferenceRequired;

    private final List<byte[]> identifiers = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final List<byte[]> usages = new ArrayList<>();
    /**
     * Parallel to the other three lists: index i names the same key in all four, and setDerValue
     * only appends.
     */
    private final List<Byte> references = new ArrayList<>();

    /** Construye el directorio de claves privadas.
     * @param eac Indica si la tarjeta usa canal EAC, en el que las claves se referencian
     *            por su referencia de clave adem&aacute;s de por su ruta. */
    public PrKdf(final boolean eac) {
        this.keyReferenceRequired = eac;
    }

    /** Establece el contenido DER del directorio.
     * @param data Objetos PKCS#15 codificados en DER, uno tras otro.
     * @throws IOException Si los datos no son objetos PKCS#15 v&aacute;lidos o falta
     *                     una referencia de clave necesaria. */
    public void setDerValue(final byte[] data) throws IOException {
        for (final ASN1Sequence object : Cdf.readObjects(data)) {
            byte[] usage = null;
            Byte reference = null;
            for (final ASN1Encodable attribute : (ASN1Sequence) object.getObjectAt(1)) {
                if (attribute instanceof ASN1BitString) {
                    usage = ((ASN1BitString) attribute).getBytes();
                }
                else if (attribute instanceof ASN1Integer) {
                    // BigInteger.byteValue keeps only the low 8 bits, so a reference of 0x181
                    // would be stored as 0x81.
                    reference = Byte.valueOf(((ASN1Integer) attribute).getValue().byteValue());
                }
            }
            // Objects without a usage BIT STRING are certificate entries and are skipped here.
            if (usage != null) {
                if (reference == null) {
                    if (this.keyReferenceRequired) {
                        throw new IOException("Clave sin referencia: " + Cdf.getLabel(object)); //$NON-NLS-1$
                    }
                    // Without EAC, a key lacking a reference is kept with reference 0.
                    reference = Byte.valueOf((byte) 0);
                }
                this.identifiers.add(Cdf.getIdentifier(object));
                this.paths.add(Cdf.getPath(object));
                this.usages.add(usage);
                this.references.add(reference);
            }
        }
    }

    /** Devuelve el n&uacute;mero de claves del directorio.
     * @return N&uacute;mero de claves. */
    public int getKeyCount() {
        return this.identifiers.size();
    }

    /** Devuelve el identificador PKCS#15 de una clave.
     * @param index &Iacute;ndice de la clave.
     * @return Identificador de la clave, el mismo que el de su certificado. */
    public byte[] getKeyIdentifier(final int index) {
        return this.identifiers.get(index);
    }

    /** Devuelve la ruta de una clave.
     * @param index &Iacute;ndice de la clave.
     * @return Ruta en hexadecimal. */
    public String getKeyPath(final int index) {
        return this.paths.get(index);
    }

    /** Devuelve la referencia de una clave en la tarjeta.
     * @param index &Iacute;ndice de la clave.
     * @return Referencia de la clave. */
    public byte getKeyReference(final int index) {
        return this.references.get(index).byteValue();
    }

    /** Indica si el uso de una clave incluye el no repudio (bit 9 de <i>KeyUsageFlags</i>).
     * @param index &Iacute;ndice de la clave.
     * @return <code>true</code> si la clave es de no repudio. */
    public boolean isNonRepudiation(final int index) {
        final byte[] usage = this.usages.get(index);
        // Bits are counted from the most significant bit of the first byte, so bit 9 is mask 0x40
        // of the second byte. Usage {0x20, 0x40} gives true, and a one-byte usage string always
        // gives false.
        return usage.length > 1 && (usage[1] & 0x40) != 0;
    }
}
