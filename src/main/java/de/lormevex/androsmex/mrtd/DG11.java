/*
 * Parses a BER-encoded object whose application-specific contents are read as a sequence, and
 * keeps each recognised field as raw bytes. Element 0 of that sequence is a list of 2-byte tags,
 * and the n-th tag names element n, so the constructor walks both in step. Each getter decodes a
 * stored field into a String with the platform default charset. Absent fields give "" from the
 * getters, except getAddress, which gives null. toString builds its text from these getters.
 */
package de.lormevex.androsmex.mrtd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ApplicationSpecific;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.util.encoders.Hex;

public class DG11 {

    /**
     * Holds a clone of the constructor input, so later changes to the caller's array do not reach
     * it.
     */
    private byte[]  rawBytes;
    private byte[]  name;
    private byte[]  icaoName;
    private byte[]  personalNumber;
    private byte[]  birthDate;
    private byte[]  birthPlace;
    private byte[]  address;
    private byte[]  phone;
    private byte[]  profession;
    private byte[]  title;
    private byte[]  summary;
    private byte[]  otherInfo;
    private byte[]  custodyInfo;

    /**
     * Selectors for getAddress; any other value makes it return the whole address string.
     */
    public static final int ADDR_DIRECCION = 1;
    public static final int ADDR_LOCALIDAD = 2;
    public static final int ADDR_PROVINCIA = 3;


    public DG11(byte[] content) throws IOException {
        this.rawBytes = content.clone();

        // getObject(BERTags.SEQUENCE) reads the application-specific contents as a universal SEQUENCE.
        ASN1Sequence dg11Sequence = ASN1Sequence.getInstance(
                ASN1ApplicationSpecific.getInstance(new ASN1InputStream(content).readObject()).getObject(BERTags.SEQUENCE));

        // pos is a byte offset into the tag list, and index is a position in the sequence. index
        // starts at 1 because element 0 is the tag list itself.
        int pos = 0;
        int index = 1;
        // The first element holds the list of 2-byte tags of the following elements
        byte[] tagList = ASN1ApplicationSpecific.getInstance(dg11Sequence.getObjectAt(0)).getContents();

        while (pos < tagList.length) {
            // The start argument reads pos before the compound assignment adds 2, so pos=0 copies
            // bytes [0,2) and leaves pos at 2 for the next tag.
            ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(tagList, pos, (pos += 2)));

            // Read big-endian, so bytes 5F 0E give 0x5F0E; that value is negative as a short,
            // which is why each case constant is cast to short.
            short tag = bb.getShort();
            // An element is consumed for every tag, whether or not the tag is matched below, which
            // keeps tags and elements aligned.
            ASN1ApplicationSpecific val = ASN1ApplicationSpecific.getInstance(dg11Sequence.getObjectAt(index++));
            byte[] valBytes = val.getContents();

            // Unmatched tags are ignored. If a tag repeats, the later value overwrites the earlier
            // one.
            switch (tag) {
                // ICAO TAGS
                case (short)0x5F0E: name = valBytes; break; //full Name
                case (short)0x5F0F: icaoName = valBytes; break; //other valid names
                case (short)0x5F10: personalNumber = valBytes; break;
                case (short)0x5F11: birthPlace = valBytes; break;
                case (short)0x5F2B: birthDate = valBytes; break; //full Date of birth
                case (short)0x5F42: address = valBytes; break; //Permanent address
                case (short)0x5F12: phone = valBytes; break;
                case (short)0x5F13: profession = valBytes;break;
                case (short)0x5F14: title = valBytes; break;
                case (short)0x5F15: summary = valBytes; break;
                case (short)0x5F17: otherInfo = valBytes; break;
                case (short)0x5F18: custodyInfo = valBytes; break;
            }

        }
    }


    /**
     * new String(byte[]) decodes with the platform default charset; a missing field gives ""
     * rather than null.
     */
    public String getName() {
        if (name != null) {return new String(name);}
        return "";
    }


    public String getIcaoName() {
        if (icaoName != null) {return new String(icaoName);}
        return "";
    }


    public String getPersonalNumber() {
        if (personalNumber != null) {return new String(personalNumber);}
        return "";
    }


    public String getBirthDate() {
        if (birthDate != null) {return new String(birthDate);}
        return "";
    }


    public String getBirthPlace() {
        if (birthPlace != null) {return new String(birthPlace);}
        return "";
    }


    /**
     * Devuelve una componente de la direccion
     *
     * @param component <p>Indica que componente se devuelve:
     *   <ul>
     *     <li>ADDR_DIRECCION = 1</li>
     *     <li>ADDR_LOCALIDAD = 2</li>
     *     <li>ADDR_PROVINCIA = 3</li>
     *   </ul>
     *
     * @return <b>Direccion:</b> String con una componente de la direccion:
     *   <ul>
     *     <li>Devuelve <b>null</b> si no hay direccion</li>
     *     <li><b>(Componente sin indicar)</b>: Devuelve el String completo de la direccion</li>
     *   </ul>
     */
    public String getAddress(int component) {
        // Returns null rather than "", unlike the other getters.
        if (address == null) {return null;}
        String fullAddress = new String(address);
        // Parts are split on '<', and split drops trailing empty strings. So "A<B<" gives
        // ["A","B"], component 3 returns "", and "A<B<C" gives "C".
        String[] addressParts = fullAddress.split("<");
        switch (component) {
            case ADDR_DIRECCION: return addressParts[0];
            case ADDR_LOCALIDAD: return addressParts.length > 1 ? addressParts[1] : "";
            case ADDR_PROVINCIA: return addressParts.length > 2 ? addressParts[2] : "";
        }

        // Reached for any component other than 1–3, such as the 0 that toString passes.
        return fullAddress;
    }


    public String getPhone() {
        if (phone != null) {return new String(phone);}
        return "";
    }


    public String getProfession() {
        if (profession != null) {return new String(profession);}
        return "";
    }


    public String getTitle() {

        if (title != null) {return new String(title);}
        return "";
    }


    public String getSummary() {

        if (summary != null) {return new String(summary);}
        return "";
    }


    public String getOtherInfo() {

        if (otherInfo != null) {return new String(otherInfo);}
        return "";
    }


    public String getCustodyInfo() {

        if (custodyInfo != null) {return new String(custodyInfo);}
        return "";
    }


    /**
     * Returns the stored clone itself, not a fresh copy, so a caller's changes show in later
     * calls.
     */
    public byte[] getBytes() {
        return rawBytes;
    }

    public String getDateOfBirth() {
        return getBirthDate();
    }

    /**
     * Returns null when the field is absent, whereas getDateOfBirth returns "".
     */
    public byte[] getDateOfBirthBytes() {
        return birthDate;
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("DG11{");
        sb.append("holderName=").append(getName());
        sb.append(", holderIcaoName=").append(getIcaoName());
        sb.append(", holderPersonalNumber=").append(getPersonalNumber());
        // The birth date is printed as hex of its raw bytes, not as decoded text like the other
        // fields.
        sb.append(", holderBirthDate=").append(birthDate != null ? Hex.toHexString(birthDate) : "");
        sb.append(", holderBirthPlace=").append(getBirthPlace());
        sb.append(", holderAddress=").append(getAddress(0));
        sb.append(", holderPhone=").append(getPhone());
        sb.append(", holderProfession=").append(getProfession());
        sb.append(", holderTitle=").append(getTitle());
        sb.append(", holderSummary=").append(getSummary());
        sb.append(", holderOther=").append(getOtherInfo());
        sb.append(", holderCustodyInfo=").append(getCustodyInfo());
        sb.append('}');
        return sb.toString();
    }

}
