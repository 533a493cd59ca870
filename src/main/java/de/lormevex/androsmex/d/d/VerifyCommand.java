/*
 * For PIN the constructor sets no data and no Le, so callers add the PIN with setData. For AGE it
 * fills in the date itself and expects one byte back with Le 00.
 */
package de.lormevex.androsmex.d.d;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** VERIFY: the PIN given (00 20 00 00), or the age (00 20 80 00), sending the date 18 years before today as
 * YYYYMMDD; the card then answers one byte, 01 when the holder was born on or before that date. */
public class VerifyCommand extends CommandApdu {

    public enum Type { PIN, AGE }

    /** @param pace whether the PIN travels in the PACE channel (the command is the same) */
    public VerifyCommand(final Type type, final boolean pace) {
        super(type.name(), 0x00, 0x20, type == Type.AGE ? 0x80 : 0x00, 0x00, type == Type.AGE ? 0 : -1);
        if (type == Type.AGE) {
            final Calendar date = Calendar.getInstance();
            // Uses the default time zone; going back 18 years from a leap day lands on the 28th of
            // February.
            date.add(Calendar.YEAR, -18);
            // Locale.US keeps the digits ASCII, giving eight bytes.
            setData(new SimpleDateFormat("yyyyMMdd", Locale.US).format(date.getTime()).getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
        }
    }
}
