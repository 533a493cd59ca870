package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;

import lib.common.util.log.core.Logger;

/**
 * <b>File:</b><p>Clase con variables y constantes a utilizar por los DialogStyle's.</p>
 * The type Dialog style.
 */
class DialogStyle {

    /**
     * -1 means no resource is set. The dialog tasks apply backgroundResource to the window only
     * when it differs from -1.
     */
    protected static int themeResource = -1;
    /**
     * The Background resource.
     */
    protected static int backgroundResource = -1;
    /**
     * The App context.
     */
    protected static Activity appContext;
    /**
     * The Logger.
     */
    protected Logger logger = null;
    /**
     * The Text color.
     */
    protected int textColor = Color.BLACK;
    /**
     * The Background color.
     */
    protected int backgroundColor = Color.WHITE;
    /**
     * The Text typeface.
     */
    protected Typeface textTypeface = null;

    /**
     * Instantiates a new Dialog style.
     *
     * @param logTag the log tag
     */
    DialogStyle(String logTag) {
        this.logger = new Logger(logTag);
    }

    /**
     * Set app context.
     *
     * @param appContext the app context
     */
    public static void setAppContext(Activity appContext) {
        // Static and shared by every style. The dialog tasks load their strings through it, so it
        // must be set before any of them runs.
        DialogStyle.appContext = appContext;
    }

    /**
     * Get app context activity.
     *
     * @return the activity
     */
    public static Activity getAppContext() {
        return appContext;
    }

    /**
     * Set text color.
     *
     * @param textColor the text color
     */
    public void setTextColor(String textColor) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a named color, and throws
        // IllegalArgumentException for anything else.
        this.setTextColor(Color.parseColor(textColor));
    }

    /**
     * Set text color.
     *
     * @param textColor the text color
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Set background color.
     *
     * @param backgroundColor the background color
     */
    public void setBackgroundColor(String backgroundColor) {
        // Same parsing rule as setTextColor(String).
        this.setBackgroundColor(Color.parseColor(backgroundColor));
    }

    /**
     * Set background color.
     *
     * @param backgroundColor the background color
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Set text type face.
     *
     * @param textTypeFace the text type face
     */
    public void setTextTypeFace(Typeface textTypeFace) {
        this.textTypeface = textTypeFace;
    }
}
