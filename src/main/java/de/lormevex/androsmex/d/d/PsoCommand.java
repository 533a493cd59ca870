/*
 * The type picks P1, P2 and Le: signature computation ends with Le 00 to receive the signature,
 * while certificate verification has no Le. The authority flag is ignored, and the constructor
 * sets no data, which callers add with setData.
 */
package de.lormevex.androsmex.d.d;

/** PERFORM SECURITY OPERATION: compute digital signature (00 2A 9E 9A) or verify certificate (00 2A 00 BE). */
public class PsoCommand extends CommandApdu {

    public enum Type { Compute_Digital_Signature, Verify_Certificate }

    /** @param authority whether the certificate is an authority's (the APDU is the same) */
    public PsoCommand(final Type type, final boolean authority) {
        super(type.name(), 0x00, 0x2A, type == Type.Compute_Digital_Signature ? 0x9E : 0x00,
            type == Type.Compute_Digital_Signature ? 0x9A : 0xBE, type == Type.Compute_Digital_Signature ? 0 : -1);
    }
}
