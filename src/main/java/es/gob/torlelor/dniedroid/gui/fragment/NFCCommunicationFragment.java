package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.pelterix.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Class with the UI shown when a communication with the DNIe is started.
 * </p>
 * <p>
 * This is a default graphic progress using an instance of <a>ProgressDialog</a>.
 * </p>
 *
 */
@Deprecated
public final class NFCCommunicationFragment extends NFCCommReaderFragment implements SignatureNotification {

    /**
     * The Progress helper.
     */
    private ProgressHelper progressHelper = null;
    /**
     * The Progress dialog helper.
     */
    ProgressDialogUI progressDialog = null;
    private int textColor = Color.BLACK;
    private Typeface textTypeface = null;
    /**
     * The Progress Bar Visibility.
     */
    boolean progressBarEnabled = true;
    /**
     * The Text Messages Visibility.
     */
    boolean textMessagesEnabled = true;
    /**
     * The Title view.
     */
    TextView titleView = null;
    /**
     * The Message view.
     */
    TextView messageView = null;
    /**
     * The Result image.
     */
    ImageView resultImage = null;
    /**
     * The Dnie image.
     */
    ImageView dnieImage = null;
    /**
     * The DNIe image animation.
     */
    Animation dnieAnimation = null;
    /**
     * When true, missing titles and messages in updateInfo are replaced by built-in strings. When
     * false they stay null, and the views are hidden or left as they are.
     */
    private boolean defaultMessages = false;

    /**
     * Asocia un <code>ProgressDialogUI</code> a este Fragment.
     *
     * @param progressDialog   Objeto del tipo <code>ProgressDialogUI</code> con el progressDialog.
     * @param defaultMessages  Indicador de presentacion de mensajes por defecto. TRUE son mnesajes por defecto FALSE son sin mensajes
     * @param textMessagesView Indicación de vista de mensaje por pantalla, true
     *                         para mostrar el texto por pantalla, false para ignorar
     *                         texto por pantalla
     */
    public void setDialog(ProgressDialogUI progressDialog, boolean defaultMessages, boolean textMessagesView) {
        // Attaching a dialog turns the inline progress bar off, so updates and hiding go to the
        // dialog instead. Call this before onCreateView, because the helper decides there whether
        // the bar exists.
        this.progressDialog = progressDialog;
        this.defaultMessages = defaultMessages;
        this.setProgressBarEnabled(false);
        this.showTextMessages(textMessagesView);
    }

    /**
     * Sets progress dialog.
     *
     * @param progressDialog  the progress dialog
     * @param defaultMessages the default messages
     */
    public void setDialog(ProgressDialogUI progressDialog, boolean defaultMessages) {
        this.progressDialog = progressDialog;
        this.defaultMessages = defaultMessages;
        this.setProgressBarEnabled(false);
    }

    /**
     * Habilita barra de progreso.
     *
     * @param enable indicación para habilitar o deshabilitar la barra de progreso
     */
    public void setProgressBarEnabled(boolean enable) {
        this.progressBarEnabled = enable;
    }

    /**
     * Make visible the text messages
     *
     * @param enable indicación para mostrar u ocultar los mensajes de texto
     */
    public void showTextMessages(boolean enable) {
        this.textMessagesEnabled = enable;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Metodo de Maneja la pantalla para los casos de error.
     *
     * @param titulo  Titulo a mostrar en la alerta de error.
     * @param mensaje Mensaje a mostrar en la alerta de error.
     */
    public void HandleError(String titulo, String mensaje) {
        // Dismisses the dialog only while it is showing. A null title or message hides its view
        // instead of showing empty text. The views come from onCreateView, so that must have run.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.getProgressDialog().dismiss();
        if (titulo != null) {
            titleView.setText(titulo);
            titleView.setVisibility(View.VISIBLE);
        }
        else
            titleView.setVisibility(View.GONE);

        resultImage.setVisibility(View.VISIBLE);

        if (mensaje != null) {
            messageView.setText(mensaje);
            messageView.setVisibility(View.VISIBLE);
        }
        else
            messageView.setVisibility(View.GONE);

        // The DNIe image switches to the grey variant and is animated to mark the failure.
        dnieImage.setImageResource(R.drawable.dni30_grey_peq);
        dnieImage.setVisibility(View.VISIBLE);
        dnieImage.startAnimation(dnieAnimation);
    }

    /**
     * Sets additional text message color.
     *
     * @param textColor message color as a string. parsed with {@link Color#parseColor(String)}
     */
    public void setTextColor(String textColor) {
        this.setTextColor(Color.parseColor(textColor));
    }

    /**
     * Sets additional text message color.
     *
     * @param textColor the text color
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Sets additional text typeface.
     *
     * @param textTypeFace the text type face
     */
    public void setTextTypeFace(Typeface textTypeFace) {
        this.textTypeface = textTypeFace;
    }

    /**
     * Shows the message matching the current step of the signing process.
     *
     * @param status Use this status to inform user about the progress.
     */
    @Override
    public void doNotify(sign_callback_notify status) {
        // A status not listed below posts null. That changes no text but still advances the
        // progress.
        String msg = null;
        switch (status) {
            case SIGNATURE_INIT:
                msg = getString(R.string.lib_sign_process_init);
                break;

            case SIGNATURE_UPDATE:
                msg = getString(R.string.lib_sign_process_update);
                break;

            case SIGNATURE_START:
                msg = getString(R.string.lib_sign_process_start);
                break;

            case SIGNATURE_DONE:
                msg = getString(R.string.lib_sign_process_done);
                break;
            default:
                break;
        }
        progressHelper.postStatus(msg);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View contentView = inflater.inflate(R.layout.lib_nfc_communication, container, false);
        progressHelper = new ProgressHelper(contentView);
        titleView = contentView.findViewById(R.id.nfcCommTitle);
        messageView = contentView.findViewById(R.id.nfcCommDescription);

        Typeface textTypeFace = this.textTypeface;

        // Without a configured typeface, sans-serif normal is used.
        if (textTypeFace == null)
            textTypeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        titleView.setTypeface(textTypeFace);
        titleView.setTextColor(this.textColor);
        messageView.setTypeface(textTypeFace);
        messageView.setTextColor(this.textColor);
        resultImage = contentView.findViewById(R.id.nfcCommResultImg);
        dnieImage = contentView.findViewById(R.id.dnieImg);

        // Loaded through the activity, so the fragment must be attached at this point.
        dnieAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.dnie30_grey);
        // Posted to the handler, so it runs after the view returned here is in place.
        progressHelper.startProgress();

        return contentView;
    }

    /**
     * Update information dialog.
     *
     * @param callback_status the callback status
     */
    public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify callback_status) {
        updateInfo(callback_status, null);
    }

    /**
     * Update information dialog.
     *
     * @param callback_status the callback status
     * @param info            the info about the process, what's the action doing
     */
    public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify callback_status, String info) {
        updateInfo(callback_status, null, info);
    }

    /**
     * Update information dialog.
     *
     * @param callback_status the callback status
     * @param title           the title about the process, the title of the diferents steps of the process
     * @param info            the info about the process, what's the action doing
     */
    public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify callback_status, String title, String info) {
        switch (callback_status) {
            case ENABLE_NFC_READER:
                progressHelper.postNfcDisabledDialog();
                break;

            case READER_CLOSE:
                progressHelper.startProgress();
                break;

            case ERROR:
                String message = info;
                // The PIN-locked code is matched ignoring case and replaced by its localized
                // message. Any other info text passes through unchanged.
                if (info != null && info.equalsIgnoreCase(ERROR_PIN_LOCKED))
                    message = getString(R.string.lib_dni_password_error_pin_locked);

                String errorTitle = title;
                if (errorTitle == null && defaultMessages)
                    errorTitle = getString(R.string.lib_result_fail_title);

                if (message == null && defaultMessages)
                    message = getString(R.string.lib_result_fail_description);
                // With defaultMessages false, a null title or message reaches HandleError as null
                // and its view is hidden.
                this.HandleError(errorTitle, message);

                break;

            case NFC_TASK_INIT:
                progressHelper.postReading();
                String processTitle = title;
                if (processTitle == null && defaultMessages)
                    processTitle = getString(R.string.lib_process_title);
                // Uses the default process title only when no title was given and defaultMessages
                // is true.
                progressHelper.postTitle(processTitle, info);
                break;

            case NFC_TASK_UPDATE:
                // Title and info pass through as given, with no defaults.
                progressHelper.postProgressText(title, info);
                break;

            // NFC_TASK_DONE and FINAL_TASK_DONE both hide the progress directly instead of posting,
            // so they must be called on the thread that owns the views.
            case NFC_TASK_DONE:
                progressHelper.hideProgress();
                break;

            case NFC_TASK_FINISHED:
                progressHelper.postHideAll();
                break;

            case FINAL_TASK_INIT:
                String finalTitle = title;
                if (finalTitle == null && defaultMessages)
                    finalTitle = getString(R.string.lib_final_process);
                // Posted with completed false, so the inline bar advances one step rather than
                // filling.
                progressHelper.postUpdate(finalTitle, info, false);
                break;

            case FINAL_TASK_DONE:
                progressHelper.hideProgress();
                break;

            default:
                break;
        }
    }

    /**
     * The Class ProgressHelper.
     */
    class ProgressHelper {
        /**
         * The Context.
         */
        final Context context;
        /**
         * The NFC Progress Bar.
         */
        ProgressBar progressBar;
        private final Handler handler;
        final NFCCommunicationFragment fragment;

        private ProgressHelper(View contentView) {
            fragment = NFCCommunicationFragment.this;
            context = contentView.getContext();
            // Handler() binds to the looper of the creating thread, the one running onCreateView,
            // so every posted runnable runs there in post order.
            handler = new Handler();
            // The bar is looked up only if it is enabled at this moment. Enabling it after the
            // view is created leaves progressBar null.
            if (progressBarEnabled)
                progressBar = contentView.findViewById(R.id.progressRead);
        }

        /**
         * Start progress.
         */
        void startProgress() {
            handler.post(new NfcDeviceCloseRunnable(this));
        }

        /**
         * Post status.
         *
         * @param additionalInfo the additional info
         */
        void postStatus(final String additionalInfo) {
            // Status messages carry no title, so only the description line changes.
            postMessage(null, additionalInfo, false);
        }

        /**
         * Post title.
         *
         * @param mTitle       the m title
         * @param mDescription the m description
         */
        void postTitle(String mTitle, String mDescription) {
            handler.post(new NfcProgressRunnable(this, mTitle, mDescription));
        }

        /**
         * Post update.
         *
         * @param title           the title
         * @param additionalInfo  the additional info
         * @param completed       the completed
         */
        void postUpdate(String title, String additionalInfo, boolean completed) {
            handler.post(new UpdateRunnable(this, title, additionalInfo, completed));
        }

        private void postMessage(String title, String additionalInfo, boolean completed) {
            handler.post(new UpdateRunnable(this, title, additionalInfo, completed));
        }


        /**
         * Post progress text.
         *
         * @param mTitle       the m title
         * @param mDescription the m description
         */
        void postProgressText(String mTitle, String mDescription) {
            handler.post(new UpdateRunnable(this, mTitle, mDescription, false));
        }

        /**
         * Post the reading view.
         */
        void postReading() {
            handler.post(new NfcReadingRunnable(this));
        }

        /**
         * Post the NFC disabled dialog.
         */
        void postNfcDisabledDialog() {
            handler.post(new NfcDisabledDialogRunnable(this));
        }

        /**
         * Hide progress.
         */
        void hideProgress() {
            if (progressBarEnabled) {
                // Filled to its max before being hidden.
                progressBar.setProgress(progressBar.getMax());
                progressBar.setVisibility(View.GONE);
            } else if (fragment.progressDialog != null) {
                fragment.progressDialog.getProgressDialog().dismiss();
            }
        }

        /**
         * Post hiding every view.
         */
        void postHideAll() {
            handler.post(new NfcHideRunnable(this));
        }
    }
}
