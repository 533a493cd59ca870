package es.gob.torlelor.dniedroid.nfc;

import lib.common.util.log.core.Logger;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.lormevex.androsmex.data.CANSpecDO;
import de.lormevex.androsmex.data.CANSpecDOStore;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.pelterix.R;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

/**
 * NFC callback handler for using DI from a Fragment.
 */
@Deprecated
public class NFCCommReaderFragment extends Fragment implements NfcAdapter.ReaderCallback {

    /**
     * Manejo de los eventos ocurridos en la NFCCallback
     *
     */
    public interface NFCCommReaderFragmentListener {

        /**
         * Acciones que se pueden desencadenar.
         * @param event Tipo de mensaje a enviar
         * @param msg A mostrar
         */
        void doNotify(NFC_callback_notify event, String msg);

        /**
         * Tipos de eventos que se pueden producir.
         *
         */
        enum NFC_callback_notify {
            /**
             * Habilitar interfaz nfc.
             */
            ENABLE_NFC_READER,
            /**
             * Cerrar interfaz.
             */
            READER_CLOSE,
            /**
             * Se ha producido un error.
             */
            ERROR,
            /**
             * Inicio de la operación NFC.
             */
            NFC_TASK_INIT,
            /**
             * Progreso de la operación NFC.
             */
            NFC_TASK_UPDATE,
            /**
             * Finalización de operación NFC.
             */
            NFC_TASK_DONE,
            /**
             * Finalización de la operación con el DNIe.
             */
            NFC_TASK_FINISHED,
            /**
             * Inicio de la tarea final.
             */
            FINAL_TASK_INIT,
            /**
             * Operación del listener finalizada.
             */
            FINAL_TASK_DONE
        }


        /**
         * Devuelve el CAN a almacenar tras la lectura.
         * @param keyStore Almacen de claves
         * @param can Número CAN
         * @param mrtdCardInfo Información del DNIe
         * @param keyStoreType Tipo de almacen
         * @return CAN a almacenar, o null para no almacenar ninguno
         * @throws KeyStoreException en caso de error.
         */
        CANSpecDO getCanToStore(KeyStore keyStore, String can, MrtdCard mrtdCardInfo, String keyStoreType) throws KeyStoreException;
    }


    /** Nombre clave que almacena la cadena estática "CAN". */
    public static final String CAN_ARGUMENT_KEY_STRING = "CAN";

    /** Nombre clave que almacena la cadena estática "KSTYPE". */
    public static final String KEYSTORETYPE_ARGUMENT_KEY_STRING = "KSTYPE";

    /** Constante sobre error de PIN bloqueado. */
    public static final String ERROR_PIN_LOCKED = "DNI_PASSWORD_ERROR_PIN_LOCKED";


    private static Logger logger;
    private NfcAdapter nfcAdapter;
    private KeyStore keyStore = null;
    private boolean loadSucceeded = false;
    private boolean readerEnabled = false;
    private String[] cans = null;
    private CANSpecDOStore canStore;
    private String keyStoreType = null;
    protected Activity activity = null;
    protected NFCCommReaderFragmentListener readerListener = null;
    protected SignatureNotification signatureNotification = null;

    private static final DnieProvider dnieProvider = new DnieProvider();
    static {
        // Position 1 gives this provider the highest preference for lookups by name. It runs once,
        // when the class loads.
        Security.insertProviderAt(dnieProvider, 1);
    }

    /**
     * Llamada directa llama a la función, enableReaderMode.
     * @param readerNfcEventDelay Intervalo de comprobación de presencia de la tarjeta.
     */
    static void startReaderMode(NFCCommReaderFragment fragment, int readerNfcEventDelay) {
        Bundle options = new Bundle();
        // Delay in milliseconds: 1000 when enabled from onResume, 250 when enabled from the read
        // task.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, readerNfcEventDelay);   // in msec

        // Reads NFC-A and NFC-B cards only. Skipping the NDEF check hands the tag over without the
        // platform probing it first. The activity must be non-null and in the foreground.
        fragment.nfcAdapter.enableReaderMode(fragment.activity,
                fragment,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options);
    }


    /**
     * Establece la actividad asociada.
     * @param activity Actividad a usar
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * Establece el receptor de los eventos de lectura.
     * @param readerListener Receptor de eventos
     */
    public void setReaderListener(NFCCommReaderFragmentListener readerListener) {
        this.readerListener = readerListener;
    }


    /**
     * Lee el DNIe en segundo plano a partir de la etiqueta NFC detectada.
     *
     */
    private static class NfcReadTask extends AsyncTask<Void, Integer, Void> {

        public NfcReadTask(Tag tag, NFCCommReaderFragment fragment) {
            super();
            this.fragment = fragment;
            this.logger = new Logger("TaskDNIe");
            this.tag = tag;
        }

        private String resultMessage;
        private boolean success;
        private final Tag tag;
        final private NFCCommReaderFragment fragment;
        final private Logger logger;

        @Override
        protected void onPreExecute() {
            this.success = true;

            // Reset before each read so that a success from an earlier tag is not taken for this
            // one.
            this.fragment.loadSucceeded = false;

            if (this.fragment.readerListener != null)
                this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_INIT, null);
        }

        /**
         * {@inheritDoc}
         * Mediante DnieProvider intenta cargar el KeyStore. En caso de error, guarda el mensaje a notificar.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // This notification is sent from the worker thread, unlike the others in this
                // task, so the listener must not touch views directly when it handles
                // NFC_TASK_UPDATE.
                if (this.fragment.readerListener != null)
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_UPDATE, this.fragment.getString(R.string.lib_nfc_device_access));

                // A new key store replaces the previous one on every read, so getKeyStore returns
                // this instance even when load then fails and leaves it unloaded.
                this.fragment.keyStore = KeyStore.getInstance("DNIeKS", NFCCommReaderFragment.dnieProvider);

                DnieLoadParameter.Builder builder = DnieLoadParameter.getBuilder(this.fragment.cans, this.tag)
                        .setSignatureNotification(this.fragment.signatureNotification);
                // A null type leaves the builder's default in place.
                if (this.fragment.keyStoreType != null) {
                    builder.setKeyStoreType(this.fragment.keyStoreType);
                }
                DnieLoadParameter dnieLoadParameter = builder.build();

                this.fragment.keyStore.load(dnieLoadParameter);

                // Without a listener no CAN is stored. A null result from the listener also means
                // nothing is stored.
                if (this.fragment.readerListener != null) {
                    CANSpecDO result;
                    String can = dnieLoadParameter.getSelectedCan();
                    result = this.fragment.readerListener.getCanToStore(this.fragment.keyStore, can, dnieLoadParameter.getMrtdCardInfo(), dnieLoadParameter.getKeyStoreType());
                    if(result != null) {
                        // The entry deleted is built from the CAN that opened the card, with empty
                        // extra fields. The entry returned by the listener is saved after it.
                        this.fragment.canStore.delete(new CANSpecDO(can, "", ""));
                        this.fragment.canStore.save(result);
                    }
                }
                // Set only after both the load and the CAN storage have finished, so an exception
                // thrown by getCanToStore also counts as a failed read.
                this.fragment.loadSucceeded = true;
            } catch (AuthenticationModeLockedException e) {
                this.logger.warn("--> " + this.fragment.getString(R.string.lib_dni_password_error_pin_locked));
                // A constant rather than a localized text, so the listener can compare the ERROR
                // message against ERROR_PIN_LOCKED.
                this.resultMessage = ERROR_PIN_LOCKED;
            } catch (InvalidCanException e) {

                this.resultMessage = this.fragment.getString(R.string.lib_nfc_device_error_pace);
            } catch (IOCardException e) {
                this.logger.warn("--> " + e.getMessage());
                this.resultMessage = this.fragment.getString(R.string.lib_nfc_device_error) + System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_lost);
            } catch (final Exception e) {
                this.logger.warn("--> " + e.getMessage());

                this.resultMessage = this.fragment.getString(R.string.lib_nfc_device_error);
                if (e instanceof CryptoCardException) {
                    // The card's own message follows the generic text on a new line, for example
                    // "<generic error>" + line separator + "<card message>".
                    this.resultMessage += System.lineSeparator() + e.getMessage();
                }
                else if (e instanceof CancelledOperationException) {
                    this.resultMessage += System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_canceled);
                }
                else if (e.getMessage() != null && e.getMessage().contains("lost")) {
                    // Replaces the generic text instead of appending to it. The null check keeps
                    // contains from being called on a missing message.
                    this.resultMessage = this.fragment.getString(R.string.lib_nfc_device_error_lost);
                }
            } finally {
                this.success = false;
            }

            return null;
        }


        /**
         * Función post ejecución de KeyStore.
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Void result) {
            if (this.fragment.readerListener != null) {
                this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_DONE, null);
            }

            if (this.success) {
                if (this.fragment.readerListener != null)
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.READER_CLOSE, null);
                try {
                    startReaderMode(this.fragment, 250);
                    this.fragment.readerEnabled = true;
                } catch (Exception e) {
                    this.logger.warn("--> " + e.getMessage());
                    if (this.fragment.readerListener != null) {
                        this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
                    }
                }
            }
            else if (!this.fragment.loadSucceeded) {
                // Reached when an exception was caught, so resultMessage holds the text chosen in
                // doInBackground.
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, resultMessage);
                }
            }
            else {
                // The load succeeded. Without a final task, NFC_TASK_FINISHED ends the sequence.
                // Otherwise FinalTask sends FINAL_TASK_INIT followed by either ERROR or
                // FINAL_TASK_DONE.
                if (this.fragment.finalTask == null) {
                    if (this.fragment.readerListener != null) {
                        this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_FINISHED, null);
                    }
                }
                else {
                    // Started from onPostExecute, which runs on the UI thread.
                    new FinalTask(this.fragment).execute();
                }
            }
        }
    }


    /**
     *
     * Inicializa el fragmento: adaptador NFC, CAN y tipo de almacén a partir de los argumentos.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new Logger("NFCCommReaderFragment");

        // An activity given through setActivity takes precedence over the host activity.
        if (this.activity == null)
            this.activity = this.getActivity();

        // An explicit listener wins. Otherwise the activity is used if it implements the
        // interface. If neither applies, the problem is only logged, and every notification is
        // then skipped by the null checks.
        if (this.readerListener == null) {
            if (this.activity instanceof NFCCommReaderFragmentListener)
                this.readerListener = (NFCCommReaderFragmentListener)this.activity;
            else
                logger.error("CALLBACK IS LOST! 'setReaderListener()' is not used and parent activity does not implement 'NFCCommReaderFragmentListener' interface.");
        }

        // The password UI receives its context before any tag can be read.
        PasswordUI.setAppContext(this.activity);

        /* La aplicación requiere del uso de NFC. */
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.activity);

        Bundle b = this.getArguments();
        if (b != null) {
            if (b.get(CAN_ARGUMENT_KEY_STRING) != null) {
                Object o = b.get(CAN_ARGUMENT_KEY_STRING);
                // A single String becomes a one-element array. Values of any other type are
                // ignored, and cans stays null.
                if (o instanceof String) {
                    this.cans = new String[]{(String)o};
                }
                else if (o instanceof String[]) {
                    this.cans = (String[])o;
                }
            }

            if (this.cans == null) {
                logger.error("--> CAN is null!");
            }

            /* Tipo de almacén indicado en los argumentos; si no es válido se usa el de por defecto. */
            if (b.get(KEYSTORETYPE_ARGUMENT_KEY_STRING) != null) {
                this.keyStoreType = (String) b.get(KEYSTORETYPE_ARGUMENT_KEY_STRING);
                if (!DnieProvider.KEYSTORE_TYPE_AVAILABLE.contains(this.keyStoreType)) {
                    this.keyStoreType = null;
                }
            }
        }

        // The CAN store is created here, and reader mode is only enabled later in onResume, so no
        // read task can reach the store before it exists.
        this.canStore = new CANSpecDOStore(this.activity);
    }


    /**
     * Establece la notificación de firma.
     * @param signatureNotification Notificación a usar al firmar
     */
    public void setSignatureNotification(SignatureNotification signatureNotification) {
        this.signatureNotification = signatureNotification;
    }


    /**
     * Establece la tarea a realizar tras la lectura del DNIe.
     * @param finalTaskListener Tarea final
     */
    public void setFinalTask(FinalTaskListener finalTaskListener) {
        this.finalTask = finalTaskListener;
    }



    /** Tarea a realizar tras la confirmación de la finalización del proceso de NFC.
     * Patrón Listener.
     * Método a implementar:
     *
     *      - doFinalTask:  Se ejecuta en segundo plano tras la lectura correcta del DNIe.
     *      - finalTaskDone: Se llama cuando doFinalTask termina sin error.
     *
     */
    public interface FinalTaskListener {

        /**
         * Tarea a realizar en segundo plano.
         */
        void doFinalTask();

        /**
         * Tarea realizada sin error.
         */
        void finalTaskDone();
    }


    /** Tarea a realizar tras el proceso de lectura del DNIe. */
    public FinalTaskListener finalTask = null;


    /**
     * {@inheritDoc}
     * @param tag {@inheritDoc}
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        // Each discovered tag starts a new read task. With the default serial executor, these
        // tasks run one at a time. The platform calls here on a binder thread, so the task is
        // started on the UI thread, where its onPreExecute must run.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new NfcReadTask(tag, NFCCommReaderFragment.this).execute();
            }
        });

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // A device without an NFC adapter cannot use this fragment at all.
        if (this.nfcAdapter == null) {
            throw new RuntimeException("NFC is not available!.");
        }
        else {
            try {
                // Guards against enabling reader mode a second time when the fragment resumes
                // again.
                if (!this.readerEnabled) {
                    startReaderMode(this, 1000);
                    this.readerEnabled = true;
                }
            }
            catch (Exception e) {
                if (this.readerListener != null) {
                    this.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
                }
            }

            // Reader mode can be enabled while NFC is switched off. The listener is asked to have
            // the user turn it on.
            if (!this.nfcAdapter.isEnabled() && this.readerListener != null) {
                this.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ENABLE_NFC_READER, null);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Reader mode is disabled only while the activity still exists and NFC is on.
        if (!this.activity.isDestroyed() && this.nfcAdapter.isEnabled()) {
            logger.debug("NFC reader disabled.");
            this.nfcAdapter.disableReaderMode(this.activity);
        }
    }


    /** Almacén de claves del DNIe cargado en la lectura. */
    public KeyStore getKeyStore() {
        return keyStore;
    }


    /**
     * Ejecuta en segundo plano la tarea final tras la lectura del DNIe y notifica su resultado.
     */
    private static class FinalTask extends AsyncTask<Void, Integer, Void> {


        private final NFCCommReaderFragment fragment;
        private String errorMessage = null;

        private FinalTask(NFCCommReaderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            if (this.fragment.readerListener != null) {
                this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_INIT, null);
            }
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs on the worker thread. Any exception is caught here and reported by its
                // message.
                this.fragment.finalTask.doFinalTask();
            }
            catch (Exception e) {
                this.fragment.logger.warn(e.getMessage());
                this.errorMessage = e.getMessage();
            }

            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Void result) {
            if (this.errorMessage != null) {
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, this.errorMessage);
                }
            }
            else {
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_DONE, null);
                }
                // Called on the UI thread, after the listener has received FINAL_TASK_DONE.
                this.fragment.finalTask.finalTaskDone();
            }
        }
    }
}
