/*
 * Thin wrapper that sends messages to android.util.Log under the tag fixed at construction, with
 * one method per level.
 */
package lib.common.util.log.core;

import android.util.Log;

/** Registro de mensajes sobre {@link Log} con una etiqueta fija. */
public class Logger {

    private final String tag;

    public Logger(final String tag) {
        this.tag = tag;
    }

    /** Mensaje informativo. */
    public void info(final String msg) {
        Log.i(this.tag, msg);
    }

    /** Mensaje de depuraci&oacute;n. */
    public void debug(final String msg) {
        Log.d(this.tag, msg);
    }

    public void warn(final String msg) {
        Log.w(this.tag, msg);
    }

    /** Mensaje de error. */
    public void error(final String msg) {
        Log.e(this.tag, msg);
    }

    /** Fallo de una operaci&oacute;n. */
    public void failure(final String msg) {
        // Logs at error level, exactly as error does; failures have no level of their own.
        error(msg);
    }
}
