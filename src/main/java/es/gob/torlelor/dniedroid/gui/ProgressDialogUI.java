/*
 * Wraps a ProgressDialog so callers update progress, title and message the same way whether it
 * uses built-in views or a custom layout. Each operation checks whether the Builder set a content
 * layout id plus the matching view id. If so, it finds that view in the dialog by id; otherwise it
 * calls the ProgressDialog's own method. show() installs the custom layout right after showing, so
 * the id lookups only find views once show() has run. Instances come only from getBuilder, which
 * configures a single object in place.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * <p>
 * Class for managing a custom progress dialog used when DNIe comunication.
 * </p>
 */
@Deprecated
public class ProgressDialogUI {

    public static final int DEFAULT_MAX_PROGRESS_SIZE = 100;
    private ProgressDialog progressDialog = null;
    private Integer contentLayoutId = null;
    private Integer progressBarId = null;
    private Integer titleId = null;
    private Integer descriptionId = null;
    /**
     * Returned by getMaxSize only; it is not applied to any progress bar here.
     */
    private int maxSize = DEFAULT_MAX_PROGRESS_SIZE;
    public static final int DEFAULT_JUMP_PROGRESS_SIZE = 15;
    /**
     * Step used by incrementProgress; with the default 15, a bar at 0 reaches 15, 30, 45 on
     * successive calls.
     */
    private int jumpSize = DEFAULT_JUMP_PROGRESS_SIZE;
    private Typeface typeface = null;

    public static Builder getBuilder(ProgressDialog progressDialog) {
        return new Builder(progressDialog);
    }

    private ProgressDialogUI() {
        // Use the builder
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void incrementProgressBy(int diff) {
        // A progress bar id set without a content layout is ignored, and the dialog's built-in bar
        // is used instead.
        if (contentLayoutId != null && progressBarId != null) {
            final ProgressBar pb = progressDialog.findViewById(progressBarId);
            pb.incrementProgressBy(diff);
        } else {
            progressDialog.incrementProgressBy(diff);
        }
    }

    public void incrementProgress() {
        incrementProgressBy(jumpSize);
    }

    public void show() {
        progressDialog.show();
        // Content is replaced after show(), so the custom views can be looked up only from this
        // point on.
        if (contentLayoutId != null) {
            progressDialog.setContentView(contentLayoutId);
        }
    }

    public boolean isShowing() {
        return progressDialog.isShowing();
    }

    public void setProgress(int i) {
        if (contentLayoutId != null && progressBarId != null) {
            final ProgressBar pb = progressDialog.findViewById(progressBarId);
            pb.setProgress(i);
        } else {
            progressDialog.setProgress(i);
        }
    }

    public void setMax(int i) {
        if (contentLayoutId != null && progressBarId != null) {
            final ProgressBar pb = progressDialog.findViewById(progressBarId);
            pb.setMax(i);
        } else {
            progressDialog.setMax(i);
        }
    }

    public int getMax() {
        if (contentLayoutId != null && progressBarId != null) {
            final ProgressBar pb = progressDialog.findViewById(progressBarId);
            return pb.getMax();
        } else {
            return progressDialog.getMax();
        }
    }

    public void setTitle(String title) {
        // The custom title needs both the layout and its own id; a configured typeface is
        // reapplied on every call.
        if (contentLayoutId != null && titleId != null) {
            ((TextView) progressDialog.findViewById(titleId)).setText(title);
            if (typeface != null) {
                ((TextView) progressDialog.findViewById(titleId)).setTypeface(typeface);
            }
        } else {
            progressDialog.setTitle(title);
        }
    }

    public void setMessage(String message) {
        // Same rule as setTitle: without a description id, the message goes to the dialog's
        // built-in message.
        if (contentLayoutId != null && descriptionId != null) {
            ((TextView) progressDialog.findViewById(descriptionId)).setText(message);
            if (typeface != null) {
                ((TextView) progressDialog.findViewById(descriptionId)).setTypeface(typeface);
            }
        } else {
            progressDialog.setMessage(message);
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getJumpSize() {
        return jumpSize;
    }

    /**
     * Each setter writes straight into the one ProgressDialogUI created in the constructor, and
     * build() returns that same instance, so setters called after build() still change it.
     */
    public static final class Builder {
        private ProgressDialogUI ui;

        private Builder(ProgressDialog progressDialog) {
            ui = new ProgressDialogUI();
            ui.contentLayoutId = null;
            ui.progressBarId = null;
            ui.titleId = null;
            ui.descriptionId = null;
            ui.progressDialog = progressDialog;
            ui.typeface = null;
        }

        public Builder contentLayout(int contentLayoutID) {
            ui.contentLayoutId = contentLayoutID;
            return this;
        }

        public Builder progressBar(int progressBarID) {
            ui.progressBarId = progressBarID;
            return this;
        }

        public Builder title(int titleID) {
            ui.titleId = titleID;
            return this;
        }

        public Builder description(int descriptionID) {
            ui.descriptionId = descriptionID;
            return this;
        }

        public Builder max(int size) {
            ui.maxSize = size;
            return this;
        }

        public Builder jump(int jump) {
            ui.jumpSize = jump;
            return this;
        }

        public Builder typeface(Typeface tf) {
            ui.typeface = tf;
            return this;
        }

        public ProgressDialogUI build() {
            return ui;
        }
    }
}
