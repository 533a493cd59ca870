package de.lormevex.androsmex.d.d;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** VERIFY: the PIN given (00 20 00 00), or the age (00 20 80 00), sending the date 18 years before today as
 * YYYYMMDD; the card then answers one byte, 01 when the holder was born on or before that date. */
public class k extends de.lormevex.androsmex.d.d.a_2 {

    public enum a_2 { PIN, AGE }

    /** @param pace whether the PIN travels in the PACE channel (the command is the same) */
    public k(final a_2 type, final boolean pace) {
        super(type.name(), 0x00, 0x20, type == a_2.AGE ? 0x80 : 0x00, 0x00, type == a_2.AGE ? 0 : -1);
        if (type == a_2.AGE) {
            final Calendar date = Calendar.getInstance();
            date.add(Calendar.YEAR, -18);
            a(new SimpleDateFormat("yyyyMMdd", Locale.US).format(date.getTime()).getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
        }
    }
}
