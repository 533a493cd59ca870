/*
 * Builds the two MSE variants from one constructor: the type picks P1 and P2. Setter calls append
 * data objects in the order they are made, or, for RESTORE, overwrite P2.
 */
package de.lormevex.androsmex.d.d;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** MSE RESTORE (00 22 F3 se) or MSE SET AT (00 22 C1 A4). */
public class MseCommand extends CommandApdu {

    public enum Type { RestoringSessionContext, AuthKey }

    public MseCommand(final Type type) {
        // Neither variant carries Le.
        super(type.name(), 0x00, 0x22, type == Type.AuthKey ? 0xC1 : 0xF3, type == Type.AuthKey ? 0xA4 : 0x00, -1);
    }

    /** MSE RESTORE: number of the security environment to restore (P2). */
    public void setSecurityEnvironment(final int se) {
        // P2 is written straight into the header, replacing the 00 set by the constructor.
        this.header[3] = (byte) se;
    }

    /** MSE SET AT: protocol object identifier (tag 80), dotted text or its encoded value. */
    public void setProtocol(final Object oid) {
        if (oid instanceof byte[]) {
            addDataObject(0x80, (byte[]) oid);
            return;
        }
        try {
            // The DER encoding starts with tag 06 and one length byte; dropping those two leaves
            // the bare value, the same form a byte[] argument takes.
            final byte[] der = new ASN1ObjectIdentifier(oid.toString()).getEncoded();
            addDataObject(0x80, Arrays.copyOfRange(der, 2, der.length));
        } catch (final IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** MSE SET AT: key or password reference (tag 83). */
    public void setReference(final byte[] chr) {
        addDataObject(0x83, chr);
    }

    /** MSE SET AT: auxiliary data (tag 91). */
    public void setAuxiliaryData(final byte[] aux) {
        addDataObject(0x91, aux);
    }
}
