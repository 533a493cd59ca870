/*
 * Unchecked, so callers of send() need not declare it; the message is the command name followed by
 * the word in four hex digits, such as SELECT (SW 6A82).
 */
package de.lormevex.androsmex.d.e;

/**
 * The card answered with a status word other than 9000.
 */
public class StatusWordException extends RuntimeException {

    private final int sw;

    public StatusWordException(final String msg, final int sw) {
        super(msg + String.format(" (SW %04X)", sw)); //$NON-NLS-1$
        this.sw = sw;
    }

    public int getStatusWord() {
        return this.sw;
    }
}
