/*
 * Builds a short command APDU from header, data and Le, sends it through a CardHandler and keeps
 * the answer's data. Subclasses set the header in their constructor and add data with setData or
 * addDataObject. send splits off the status word and turns anything but 9000 into an exception,
 * with the authentication errors mapped to their own types.
 */
package de.lormevex.androsmex.d.d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import de.lormevex.androsmex.d.CardHandler;
import de.lormevex.androsmex.d.e.StatusWordException;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationFailedException;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

/**
 * An ISO 7816 command APDU (short form) and the answer the card gave to it.
 */
public class CommandApdu {

    private final String name;
    /** CLA INS P1 P2. */
    protected final byte[] header;
    /**
     * Never null: setData and fromBytes replace null or missing data with an empty array, which
     * apdu() then leaves out.
     */
    private byte[] data = new byte[0];
    private final int le;
    private byte[] response;

    /** @param le expected length, 0 for 256, -1 when the command has no Le */
    protected CommandApdu(final String name, final int cla, final int ins, final int p1, final int p2, final int le) {
        this.name = name;
        this.header = new byte[] { (byte) cla, (byte) ins, (byte) p1, (byte) p2 };
        this.le = le;
    }

    /** A command from its raw bytes (cases 1 to 4, short form). */
    public static CommandApdu fromBytes(final byte[] apdu, final String name) {
        // Case 1 (four bytes) keeps no data and Le -1, and case 2 (five bytes) has only Le. Longer
        // input reads Lc at byte 4, and a byte after the data is Le: for 00 A4 04 00 02 AA BB 00,
        // lc is 2, the body is AA BB and Le is 0.
        int le = -1;
        byte[] body = new byte[0];
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            final int lc = apdu[4] & 0xFF;
            body = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length > 5 + lc) {
                le = apdu[5 + lc] & 0xFF;
            }
        }
        final CommandApdu command = new CommandApdu(name, apdu[0], apdu[1], apdu[2], apdu[3], le);
        command.data = body;
        return command;
    }

    /** Sets the command data. */
    public void setData(final byte[] commandData) {
        this.data = commandData == null ? new byte[0] : commandData;
    }

    /** Appends a data object (tag, length, value) to the command data. */
    protected void addDataObject(final int tag, final byte[] value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(this.data, 0, this.data.length);
        out.write(tag);
        // The length goes out as a single byte.
        out.write(value.length);
        out.write(value, 0, value.length);
        this.data = out.toByteArray();
    }

    private byte[] apdu() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(this.header, 0, 4);
        // Lc and the data appear only when there is data, and Le only when it is not -1, so a
        // command with le 0 ends in 00.
        if (this.data.length > 0) {
            out.write(this.data.length);
            out.write(this.data, 0, this.data.length);
        }
        if (this.le >= 0) {
            out.write(this.le);
        }
        return out.toByteArray();
    }

    /** Sends the command through the handler and keeps the answer.
     * @throws StatusWordException if the card answers a status word other than 9000 (63Cx and 6983 have
     *         their own exceptions) */
    public void send(final CardHandler handler) throws IOException, StatusWordException {
        final byte[] answer = handler.transceive(apdu());
        // The last two bytes form the status word; the answer must hold at least those two.
        final int sw = (answer[answer.length - 2] & 0xFF) << 8 | answer[answer.length - 1] & 0xFF;
        // The data is stored before the status checks, so getResponseData still returns it after
        // an exception.
        this.response = Arrays.copyOf(answer, answer.length - 2);
        if (sw == 0x9000) {
            return;
        }
        // 63Cx carries the attempts left in its low nibble: 63C2 throws
        // AuthenticationFailedException with 2.
        if ((sw & 0xFFF0) == 0x63C0) {
            throw new AuthenticationFailedException(sw & 0x0F);
        }
        if (sw == 0x6983) {
            throw new AuthenticationModeLockedException();
        }
        throw new StatusWordException(this.name, sw);
    }

    /** The data of the answer, without the status word. */
    public byte[] getResponseData() {
        return this.response;
    }
}
