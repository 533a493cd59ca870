package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.pelterix.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.IOException;

import lib.common.util.log.core.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * <pre>
 * Generic fragment for hidding communication with server and simplify access to SSL connections.
 * </pre>
 */
@Deprecated
public final class NetworkCommunicationFragment extends Fragment implements SignatureNotification
{
    ///////////////////////////////////////////////////////////////////
    // CONFIGURATION VARIABLES
    private Logger logger = null;

    /**
     * Created in onCreateView; the task and doNotify post through it, so both need the view to
     * exist first.
     */
    private UiHelper uiHelper = null;
    /**
     * Applied only in onCreateView, so setTextColor must be called before the view is created to
     * take effect.
     */
    private int textColor = Color.BLACK;
    /**
     * Null falls back to a normal sans-serif face when the view is created.
     */
    private Typeface typeface = null;

    /**
     * Read by the UiHelper constructor to decide whether the progress bar view is looked up, and
     * again each time progress is shown or hidden.
     */
    boolean progressBarEnabled = true;
    /**
     * When false, a failure changes nothing on screen; it only reaches the listener as
     * netConnDone(true) and the log.
     */
    private boolean errorStatusEnabled = true;

    ///////////////////////////////////////////////////////////////////
    // UI ELEMENTS
    TextView title = null;
    TextView description = null;
    private ImageView resultImage = null;
    ProgressDialogUI progressDialog = null;
    /**
     * When true, status titles and messages are written into the dialog; otherwise only its
     * visibility is managed.
     */
    boolean defaultMessages = false;

    ///////////////////////////////////////////////////////////////////
    // CALLBACKS AND TASKS
    private NetCommFragmentListener listener = null;
    /**
     * Replaced on every onStart, so only the most recent task can be cancelled.
     */
    private NetCommTask task = null;

    ///////////////////////////////////////////////////////////////////
    // CALLBACK DEFINITION
    /**
     * <pre>
     * Interface definition for a callback to be invoked when network communication is done.
     * </pre>
     */
    public interface NetCommFragmentListener
    {
        /**
         * <pre>
         * Method invoked on asynchronous task execution for downloading data throw remote connection.
         * </pre>
         *
         * @throws IOException
         */
        void netConnDownload() throws IOException;

        /**
         * <pre>
         * Method to be invoked for communicating when background task is done.
         * </pre>
         *
         * @param error Indicates if some error was throw.
         */
        void netConnDone(boolean error);
    }

    /**
     * <pre>
     * Set the callback method to receive asinctom operation result.
     * </pre>
     *
     * @param listener NetCommFragmentListener callback.
     */
    public void setNetListener (NetCommFragmentListener listener)
    {
        // A listener set here before onCreateView takes precedence over the parent activity
        // fallback.
        this.listener = listener;
    }

    ///////////////////////////////////////////////////////////////////
    // IMPLEMENTATION OF FRAGMENT LIFECYCLE METHODS
    /**
     * <pre>
     * Main configuration method.
     * </pre>
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        logger = new Logger(NetworkCommunicationFragment.class.getSimpleName());

        // FALL BACK TO PARENT ACTIVITY IF NO LISTENER WAS SET.
        if (this.listener == null)
        {
            // Only used when no listener was set; otherwise the task runs with a null listener and
            // nothing is downloaded or reported.
            if (this.getActivity() instanceof NetCommFragmentListener)
            {
                this.listener = (NetCommFragmentListener) getActivity();
            }
            else
            {
                logger.error("CALLBACK IS LOST! 'setNetListener()' is not used and parent activity does not implement 'NetCommFragmentListener' interface.");
            }
        }

        // CREATE LOYOUT AND INITIALIZE UI ELEMENTS
        View view = inflater.inflate(R.layout.lib_sslconnection_manager, container, false);
        // Must follow inflation, and must follow any setProgressBarEnabled or setDialog call that
        // should affect the progress bar lookup.
        this.uiHelper = new UiHelper(view);

        this.title = view.findViewById(R.id.sslConnTitle);
        this.description = view.findViewById(R.id.sslConnDescription);
        // Title and description share one typeface and one color.
        Typeface baseTypeface = this.typeface != null ? this.typeface : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        this.title.setTypeface(baseTypeface);
        this.title.setTextColor(this.textColor);
        this.description.setTypeface(baseTypeface);
        this.description.setTextColor(this.textColor);

        this.resultImage = view.findViewById(R.id.sslConnResultImg);

        // Return view when fragment UI is ready to launch operations
        return view;
    }

    /**
     * <pre>
     * Method for default configuration using built-in progress dialog.
     * </pre>
     *
     * @param progressDialog ProgressDialogUI
     * @param defaultMessages boolean
     */
    public void setDialog (ProgressDialogUI progressDialog, boolean defaultMessages)
    {
        // The dialog is used only while progressBarEnabled is false, which setDialog also sets.
        this.progressDialog = progressDialog;
        this.defaultMessages = defaultMessages;

        // If dialog will be configured, progress bar is not necessary.
        setProgressBarEnabled(false);
    }

    /**
     * <pre>
     * Use of built-in progress bar.
     * </pre>
     *
     * @param enabled True for using built-in progress bar, False for using the progress dialog.
     */
    public void setProgressBarEnabled (boolean enabled)
    {
        this.progressBarEnabled = enabled;
    }

    /**
     * <pre>
     * Setting enabled or disabled for using built-in error status panel.
     * </pre>
     *
     * @param enabled boolean
     */
    public void setErrorStatusEnabled (boolean enabled)
    {
        this.errorStatusEnabled = enabled;
    }

    /**
     * <pre>
     * Launch activity process.
     * </pre>
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // An AsyncTask can run only once, so a new one is built each time the fragment starts, and
        // the download repeats on every start.
        this.task = new NetCommTask(this.uiHelper, listener);
        this.task.execute();
    }

    /**
     * <pre>
     * Attempt to stop running asynchronous network task.
     * </pre>
     *
     * @return boolean
     */
    public boolean cancelNetworkTask ()
    {
        // Returns true when no task exists. After a successful cancel, AsyncTask calls onCancelled
        // instead of onPostExecute, so netConnDone is not delivered.
        return this.task != null ? this.task.cancel(true) : true;
    }

    /**
     * <pre>
     * Method for configuring application colors before UI creation.
     * </pre>
     *
     * @param color String Chars sequence according with Colors usage.
     */
    public void setTextColor (String color)
    {
        // Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a color name, e.g.
        // "#FF0000" for red, and throws IllegalArgumentException for anything else.
        this.setTextColor(Color.parseColor(color));
    }

    /**
     * <pre>
     * Method for configuring application colors before UI creation.
     * </pre>
     *
     * @param color int Color number.
     */
    public void setTextColor (int color)
    {
        this.textColor = color;
    }

    /**
     * <pre>
     * Method for applying a Typeface before using UI elements for controlling custom text fonts.
     * </pre>
     *
     * @param typeFace Typeface Typeface to be used in application.
     */
    public void setTextTypeFace (Typeface typeFace)
    {
        this.typeface = typeFace;
    }

    /**
     * <pre>
     * Class implementation of the notifications methods provided by SignatureNotification interfaces.
     * </pre>
     *
     * @param action sign_callback_notify Action type in execution to be notified.
     * @see SignatureNotification
     */
    @Override
    public void doNotify(sign_callback_notify action)
    {
        // A null title or message is skipped by the progress bar view, but in dialog mode with
        // defaultMessages a null message is still passed to setMessage.
        String title = null;
        String message = null;

        switch (action)
        {
            case SIGNATURE_INIT:
                title = getString(R.string.lib_netcomm_secure);
                message = this.getString(R.string.lib_sign_process_init);
                break;

            case SIGNATURE_UPDATE:
                message = this.getString(R.string.lib_sign_process_update);
                break;

            case SIGNATURE_START:
                message = this.getString(R.string.lib_sign_process_start);
                break;

            case SIGNATURE_DONE:
                title = getString(R.string.lib_netcomm_downloading);
                message = this.getString(R.string.lib_sign_process_done);
                break;

            // Any other action posts a null title and message, so the view text stays as it was.
            default:
                break;
        }

        // Posted through the handler, so this may be called from a background thread.
        UiHelper.postStatus(uiHelper, title, message);
    }

    ///////////////////////////////////////////////////////////////////
    // THREAD TASK AND ELEMENTS
    /**
     * <pre>
     * Class for execution of asynchronous tasks for network tasks.
     * All status are controlled and show on view.
     * </pre>
     */
    private static class NetCommTask extends AsyncTask<Void, Integer, Void>
    {
        ///////////////////////////////////////////////////////////////////
        // ATTRIBUTES
        private final UiHelper uiHelper;
        /**
         * Captured at construction; a later setNetListener does not reach a task that is already
         * running.
         */
        private final NetCommFragmentListener listener;
        /**
         * Non-null means the download failed; written in doInBackground and read in onPostExecute.
         */
        private String errorMessage = null;

        /**
         * <pre>
         * Constructor for initializing object.
         * </pre>
         *
         * @param uiHelper UiHelper
         * @param listener NetCommFragmentListener
         */
        private NetCommTask(UiHelper uiHelper, NetCommFragmentListener listener)
        {
            super();
            this.uiHelper = uiHelper;
            this.listener = listener;
        }

        ///////////////////////////////////////////////////////////////////
        // ASYNCHRONOUS TASK LIFECYCLE.
        /**
         * <pre>
         * Configuration of environment for endup operation.
         * </pre>
         */
        @Override
        protected void onPreExecute()
        {
            // Even though this runs on the main thread, the update is posted, so it appears after
            // this callback returns.
            this.uiHelper.showProgress();
        }

        /**
         * <pre>
         * Check the error message and returns obtained result.
         * </pre>
         *
         * @param result Void
         */
        @Override
        protected void onPostExecute(Void result)
        {
            // Called directly rather than posted, relying on onPostExecute running on the main
            // thread.
            this.uiHelper.hideProgress();

            if (this.errorMessage != null)
            {
                if (this.uiHelper.fragment.errorStatusEnabled)
                {
                    // Set ERROR text.
                    this.uiHelper.fragment.title.setText(R.string.lib_result_fail_title);
                    this.uiHelper.fragment.title.setVisibility(View.VISIBLE);

                    // SHOW ERROR MESSAGE.
                    this.uiHelper.fragment.description.setText(this.errorMessage);
                    this.uiHelper.fragment.description.setVisibility(View.VISIBLE);

                    // SET FAIL IMAGE
                    this.uiHelper.fragment.resultImage.setImageResource(R.drawable.warning_ico);
                    this.uiHelper.fragment.resultImage.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // On success the title, description and result image are hidden.
                this.uiHelper.hideResult();
            }

            // Call to callback result method
            if (this.listener != null)
            {
                // True reports a failure.
                this.listener.netConnDone(this.errorMessage != null);
            }
        }

        /**
         * <pre>
         * Execution of network operations
         * </pre>
         *
         * @param params Void ...
         * @return Void
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // MESSAGES
                UiHelper.postStatus(uiHelper, uiHelper.getContext().getString(R.string.lib_netcomm_downloading), null);

                // CALLBACK EXECUTION FOR LAUNCH NETWORK OPERATION
                NetCommFragmentListener listener = this.listener;
                if (listener != null)
                {
                    // Any exception from the download, checked or runtime, is turned into
                    // errorMessage below.
                    listener.netConnDownload();
                }
            }
            catch (Exception e)
            {
                // Built as the generic error line, a line separator, then the detail. Example:
                // "<lib_netcomm_error>\n<exception message>". With a null exception message the
                // text ends at the separator.
                this.errorMessage = this.uiHelper.getContext().getString(R.string.lib_netcomm_error)
                    + System.lineSeparator();

                if(e.getMessage() != null)
                {
                    // Matched by substring in this order, so a message containing both "Illegal
                    // character" and "Attempt" gets the first text.
                    if (e.getMessage().contains("Illegal character"))
                    {
                        this.errorMessage += this.uiHelper.getContext().getString(R.string.lib_netcomm_errorResult);
                    }
                    else if (e.getMessage().contains("Attempt"))
                    {
                        this.errorMessage += this.uiHelper.getContext().getString(R.string.lib_netcomm_errorTry);
                    }
                    else
                    {
                        this.errorMessage += e.getMessage();
                    }
                }

                // The logger is created in onCreateView, so it exists whenever a task is running.
                this.uiHelper.fragment.logger.failure(this.errorMessage);
            }

            return null;
        }
    }

    /**
     * <pre>
     * Helper class for operations updating UI elements.</pre>
     */
    class UiHelper
    {
        final NetworkCommunicationFragment fragment;
        private final Context context;
        private final Handler handler;

        // UI ELEMENTS.
        ProgressBar progressBar;

        /**
         * <pre>
         * Constructor.
         * </pre>
         *
         * @param view View
         */
        UiHelper(View view)
        {
            this.fragment = NetworkCommunicationFragment.this;
            this.context = view.getContext();
            // Binds to the looper of the constructing thread; built in onCreateView, so posted
            // work runs on the UI thread.
            this.handler = new Handler();

            // When disabled at this point, progressBar stays null.
            if (NetworkCommunicationFragment.this.progressBarEnabled)
            {
                this.progressBar = view.findViewById(R.id.progressRead);
            }
        }

        /**
         * <pre>
         * Method for posting messages into ui.
         * </pre>
         *
         * @param fragment UiHelper
         * @param type String Title to publish.
         * @param message String
         */
        static void postStatus (final UiHelper fragment, String type, String message)
        {
            // The parameter named fragment is the UiHelper whose handler receives the runnable.
            fragment.handler.post(new NetProgressRunnable(fragment, type, message));
        }

        /**
         * <pre>
         * Configuration of UI elements to show running application.
         * </pre>
         */
        void hideResult()
        {
            // Posted, so it runs after any status update already queued by the background task.
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hide Title and Description in case they are no used.
                    fragment.title.setVisibility(View.GONE);
                    fragment.description.setVisibility(View.GONE);

                    // HIDE RESULT IMAGES.
                    fragment.resultImage.setImageResource(R.drawable.checked_false);
                    fragment.resultImage.setVisibility(View.GONE);
                }
            });
        }

        /**
         * <pre>
         * Configuration of progress bar for downloading task.
         * </pre>
         */
        void showProgress()
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked when the runnable executes, not when it is posted.
                    if (NetworkCommunicationFragment.this.progressBarEnabled)
                    {
                        // Creates and show progress bar
                        progressBar.setVisibility(View.VISIBLE);
                        fragment.title.setText(getString(R.string.lib_netcomm_downloading));
                        fragment.title.setVisibility(View.VISIBLE);
                    }
                    else if (fragment.progressDialog != null)
                    {
                        // Shows Dialog Progress
                        fragment.progressDialog.show();

                        if (fragment.defaultMessages)
                        {
                            fragment.progressDialog.setTitle(getString(R.string.lib_netcomm_downloading));
                            // Restarts the dialog at 0 for each run.
                            fragment.progressDialog.setProgress(0);
                        }
                    }
                }
            });
        }

        /**
         * <pre>
         * Hide downloading progress indicator.
         * </pre>
         */
        void hideProgress()
        {
            // The progress bar mode takes precedence over the dialog, matching showProgress.
            if (fragment.progressBarEnabled)
            {
                progressBar.setVisibility(View.GONE);
            }
            else if (fragment.progressDialog != null)
            {
                // Shown through progressDialog.show() but dismissed through the dialog it wraps.
                fragment.progressDialog.getProgressDialog().dismiss();
            }
        }

        /**
         * <pre>
         * Method for returning the current UI context
         * </pre>
         *
         * @return Context
         */
        public Context getContext()
        {
            return context;
        }
    }
}
