package es.gob.ralmetro.card.base;

import de.lormevex.androsmex.d.ApduHelper;
import de.lormevex.androsmex.d.Fcp;
import de.lormevex.androsmex.d.d.CommandApdu;
import de.lormevex.androsmex.d.d.GetCardInfoCommand;
import de.lormevex.androsmex.d.d.InternalAuthenticateCommand;
import de.lormevex.androsmex.d.d.MseCommand;
import de.lormevex.androsmex.d.d.MseSetCommand;
import de.lormevex.androsmex.d.d.MseSetDstCommand;
import de.lormevex.androsmex.d.d.PsoCommand;
import de.lormevex.androsmex.d.d.SelectCommand;
import de.lormevex.androsmex.d.d.VerifyCommand;
import de.lormevex.androsmex.d.e.SecureMessagingSession;
import de.lormevex.androsmex.d.e.StatusWordException;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationFailedException;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.android.AndroidCryptoHelper;
import es.gob.ralmetro.android.nfc.NfcConnection;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;
import es.gob.ralmetro.apdu.connection.eac.EacSessionFactory;
import es.gob.ralmetro.apdu.connection.secure.SecureChannelException;
import es.gob.ralmetro.apdu.connection.wrapped.WrappedApduConnectionException;
import es.gob.ralmetro.asn1.der.pkcs15.Cdf;
import es.gob.ralmetro.asn1.der.pkcs15.PrKdf;
import es.gob.ralmetro.card.Atr;
import es.gob.ralmetro.card.CryptoCard;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.Location;
import es.gob.ralmetro.card.channel.SecureChannelCard;
import es.gob.ralmetro.card.files.FileNotFoundException;
import es.gob.ralmetro.command.data.DataObjectCommands;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.dialog.DialogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.security.auth.callback.PasswordCallback;

import org.bouncycastle.util.encoders.Hex;

/** Tarjeta criptografica soporta por esta libreria.
 * Herramienta con las comunicaciones de la logica de las tarjetas conocidas.
 */
public abstract class BaseCard implements CryptoCard, SecureChannelCard {

    /*
     * Rutas basicas de datos.
     */

    protected static final byte[] ciaPath = {
        (byte) 0x60, (byte) 0x1f
    };
    protected static final byte[] authCertPath = {
        (byte) 0x60, (byte) 0x20
    };
    protected static final byte[] identityFilePath = {
        (byte) 0x2f, (byte) 0x03
    };

    protected static final byte[] masterFileName = "Master.File".getBytes(); //$NON-NLS-1$

    protected static final Location emptyPath = new Location(""); //$NON-NLS-1$

    // Instancia sin uso posterior
    static {
        new Location(""); //$NON-NLS-1$
    }

    protected static final Location rootPath= new Location(""); //$NON-NLS-1$

    private final static byte[] fixedMask = new byte[] { (byte)0xff, (byte)0xff, (byte)0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
				          (byte)0xff, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xff, (byte)0xff };

    // Instancias sin uso posterior
    static {
        new Atr(new byte[] { }, fixedMask);
        new Atr(new byte[] { }, fixedMask);
    }

    protected static final byte[] emptyBytes = new byte[] { };

    protected X509Certificate componentCertificate;

    protected ApduConnection connection;

    protected ChannelState channelState;

    protected SignatureNotification signatureNotification;

    private SecureMessagingSession eacSession;

    protected final lib.common.util.log.core.Logger logger = new lib.common.util.log.core.Logger("BaseCard"); //$NON-NLS-1$

    protected CryptoHelper cryptoHelper;

    protected BaseCard(final ApduConnection conn, final CryptoHelper cHelper, final SignatureNotification sn) {
        this.connection = conn;
        this.channelState = ChannelState.PACE;
        this.signatureNotification = sn;
        if(cHelper != null) {
            this.cryptoHelper = cHelper;
        } else {
            throw new IllegalArgumentException("El CryptoHelper no puede ser nula"); //$NON-NLS-1$
        }
    }

    protected static byte[] readBinaryChunks(final int length, final ApduConnection conn) throws IOException {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int pos = 0;
        while (pos < length) {
            final byte pHigh = (byte) (pos >> 8);
            final byte pLow = (byte) (pos & 0xff);
            byte[] apduResponse;
            if (length - pos < 0xef) {
                apduResponse = readBinary(pHigh, pLow, (byte) (length - pos), conn);
            } else {
                apduResponse = readBinary(pHigh, pLow, (byte) 0xef, conn);
            }
            baos.write(apduResponse);
            pos += 0xef;
        }

        return baos.toByteArray();

    }

    /** Realiza una operaci&oacute;n READ BINARY.
     * @param pHigh Byte alto del desplazamiento.
     * @param pLow Byte bajo del desplazamiento.
     * @param pLen Longitud a leer.
     * @param conn Conexi&oacute;n con la tarjeta.
     * @return Datos le&iacute;dos.
     * @throws ApduConnectionException
     */
    public static byte[] readBinary(final byte pHigh, final byte pLow, final byte pLen, final ApduConnection conn)
    throws ApduConnectionException {
        CommandApdu apdu;
        try {
            apdu = CommandApdu.fromBytes(ApduHelper.readBinary(pHigh, pLow, pLen), "CardCommands"); //$NON-NLS-1$
            apdu.send(((NfcConnection)conn).cardHandler);
            return apdu.getResponseData();
        } catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }
    }

    /**
     * Lee los objetos ASN1 (TLV) consecutivos de un fichero de la tarjeta.
     * @param fileSize Tama&ntilde;o total del fichero.
     * @param conn Conexi&oacute;n con la tarjeta.
     * @return Datos le&iacute;dos.
     * @throws IOException
     */
    private static byte[] readTlvChunks(final int fileSize, final ApduConnection conn) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte pHigh = 0;
        byte pLow = 0;
        int leidos = 0;
        byte[] apduResponse;

        while (leidos < fileSize) {
            // Para determinar el tamanio de un objeto ASN1 basta con leer los primeros bytes y calcular el TLV
            apduResponse = readBinary(pHigh, pLow, (byte) 0x04, conn);
            final ByteArrayInputStream bais = new ByteArrayInputStream(apduResponse);
            final byte first = (byte) (bais.read());
            if (first != 0x30 && first != (byte) 0xA0) {
                // No es una secuencia de datos
                break;
            }
            // Etiqueta y primer byte de longitud
            int headerLength = 2;
            int dataLength = bais.read() & 0xFF;
            if (dataLength == 0x80) {
                // La longitud indefinida solo se admite en datos construidos
                if ((first & 0x20) == 0) {
                    throw new IOException("Longitud del TLV invalida"); //$NON-NLS-1$
                }
            } else if (dataLength >= 0x80) {
                // Hay que obtener la longitud de los siguientes bytes
                int lengthLength = dataLength - 0x80;
                if (lengthLength > 3) {
                    throw new IOException("TLV demasiado largo"); //$NON-NLS-1$
                }
                dataLength = 0;
                while (lengthLength > 0) {
                    dataLength = (dataLength << 8) + (bais.read() & 0xFF);
                    lengthLength--;
                    headerLength++;
                }
            }

            final int tlvLength = dataLength + headerLength;
            int pos = 0;
            // Solicitando el objeto completo desde la tarjeta
            while (pos < tlvLength) {
                if ((tlvLength - pos) < 0xef) {
                    apduResponse = readBinary(pHigh, pLow, (byte) (tlvLength - pos), conn);
                    // Leemos lo que quedaba por leer de la secuencia TLV y acabamos
                    leidos += (tlvLength - pos);
                    pos = tlvLength;
                } else {
                    apduResponse = readBinary(pHigh, pLow, (byte) 0xef, conn);
                    pos += 0xef;
                    leidos += 0xef;
                }

                baos.write(apduResponse);

                pHigh = (byte) (leidos >> 8);
                pLow = (byte) (leidos & 0xff);
            }
        }

        return baos.toByteArray();

    }

    /** Selecciona un fichero por su nombre (DF name).
     * @param name Nombre del fichero.
     * @param conn Conexi&oacute;n con la tarjeta.
     * @throws ApduConnectionException
     * @throws FileNotFoundException
     */
    protected static void selectByName(final byte[] name, final ApduConnection conn)
    		throws ApduConnectionException, FileNotFoundException {
        CommandApdu mfSelect;
        byte[] selectResult;
        try {
            mfSelect = new SelectCommand(SelectCommand.Type.BY_NAME, name);
            mfSelect.send(((NfcConnection)conn).cardHandler);
            selectResult = mfSelect.getResponseData();
        } catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }
        if ((selectResult != null) && Arrays.equals(selectResult, new byte[]{})) {
            throw new FileNotFoundException(name);
        }
    }

    /** Selecciona un fichero por su ID.
     * @param fileId Identificador del fichero.
     * @param conn Conexi&oacute;n con la tarjeta.
     * @return Longitud del fichero seleccionado.
     * @throws ApduConnectionException
     */
    protected static int selectById(final byte[] fileId, final ApduConnection conn) throws ApduConnectionException {
        CommandApdu fileSelect;
        byte[] selectResult;
        try {
            fileSelect = new SelectCommand(SelectCommand.Type.BY_ID, fileId);
            fileSelect.send(((NfcConnection)conn).cardHandler);
            selectResult = fileSelect.getResponseData();
        } catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }
        return new Fcp(selectResult).getFileSize();
    }

    /** Verifica el PIN de la tarjeta.
     * @param attemptsLeft Intentos restantes, o <code>Integer.MAX_VALUE</code> si no se conocen.
     * @throws ApduConnectionException */
    private void verifyPin(final int attemptsLeft) throws ApduConnectionException {

        final PasswordCallback pinPc;

        if (attemptsLeft < Integer.MAX_VALUE) {
            pinPc = DialogHelper.getPinCallback(attemptsLeft);
        } else {
            pinPc = DialogHelper.getPinCallback();
        }

        try {
            final char[] pin = pinPc.getPassword();
            if (pin == null) {
                return;
            }
            final VerifyCommand verifyPinCommand = new VerifyCommand(VerifyCommand.Type.PIN, channelState == ChannelState.PACE);
            verifyPinCommand.setData(new String(pin).getBytes());

            try {
                verifyPinCommand.send(((NfcConnection)this.connection).cardHandler);
            } catch (final AuthenticationFailedException e) {
            	verifyPin(e.getAttemptsLeft());
            } finally {
            	pinPc.clearPassword();
            	System.gc();
            }
        } catch (final ApduConnectionException e) {
            throw e;
        } catch (final AuthenticationModeLockedException | CancelledOperationException pe) {
        	throw pe;
        }
        catch (final Exception e) {
            throw new ApduConnectionException("Error en la presentacion del PIN: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    /** Descomprime un certificado.
     * @param bs Datos del certificado a descomprimir
     * @return Certificado descomprimido
     * @throws IOException En cualquier problema de cualquier tipo en la descompresion */
    protected static byte[] decompressCertificate(final byte[] bs) throws IOException {
        try {
            final int lenr = ((bs[3] & 0xff) << 24) + ((bs[2] & 0xff) << 16) + ((bs[1] & 0xff) << 8) + (bs[0] & 0xff);
            final int leni = ((bs[7] & 0xff) << 24) + ((bs[6] & 0xff) << 16) + ((bs[5] & 0xff) << 8) + (bs[4] & 0xff);

            final byte[] resultado = new byte[lenr];
            final byte[] temp = new byte[leni];
            System.arraycopy(bs,8, temp, 0, leni);

            if (lenr == leni) {
                return temp;
            }

            final Inflater decompresser = new Inflater();
            decompresser.setInput(temp);
            try {
                decompresser.inflate(resultado);
            } catch (final DataFormatException e) {
                throw new IOException("Error al descomprimir el certificado: " + e.getMessage()); //$NON-NLS-1$
            } finally {
                decompresser.end();
            }

            return resultado;
        }
        catch (final Exception e) {
            throw new IOException("Error al descomprimir el certificado: " + e); //$NON-NLS-1$
        }

    }

    /** Detecta el tipo de tarjeta a partir de su fichero de identificaci&oacute;n.
     * @param connection Conexi&oacute;n con la tarjeta.
     * @return Tipo de almac&eacute;n correspondiente a la tarjeta, de entre los de
     *         <code>DnieProvider.KEYSTORE_TYPE_AVAILABLE</code>. */
    public static String detectCardType(final ApduConnection connection) {

        final lib.common.util.log.core.Logger logger = new lib.common.util.log.core.Logger("BaseCard"); //$NON-NLS-1$

        try {
            logger.info("--Getting SCard type--"); //$NON-NLS-1$

            // Selecciona el MF
            selectByName(masterFileName, connection);

            // Detectamos que tipo de tarjeta es
            final byte[] identityFileContent = readBinaryChunks(selectById(identityFilePath, connection), connection);
            final String identityHex = (Hex.toHexString(identityFileContent)).toUpperCase();
            final String id;
            if (identityHex.contains("")) { //$NON-NLS-1$
                id = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(2);
            } else if (identityHex.contains("")){ //$NON-NLS-1$
                id = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(3);
            }
            else {
                // Tipo de tarjeta no detectada
                id = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(1);
            }
            return id;
        } catch (final FileNotFoundException fnfe) {
            throw new IllegalStateException("No se ha encontrado el fichero de identificaci\u00f3n 2F03."); //$NON-NLS-1$
        }
        catch (final Exception e) {
            final String message;
            if (String.valueOf(e.getMessage()).toLowerCase().contains("tag was lost")) { //$NON-NLS-1$
                message = "Se ha perdido la conexi\u00f3n con la tcfnmt."; //$NON-NLS-1$
            } else {
                message = "No se ha podido comprobar el tipo de tarjeta: " + e.getMessage(); //$NON-NLS-1$
            }
            throw new IllegalStateException(message);
        } finally {
            logger.info("--End of SCard type--"); //$NON-NLS-1$
        }
    }

    /** Devuelve la conexi&oacute;n APDU con la tarjeta.
     * @return Conexi&oacute;n APDU */
    public ApduConnection getConnection() {
        return this.connection;
    }

    /** Carga las estructuras CDF y PrKDF de la tarjeta. */
    protected void loadCardData() {

        final boolean checkSignatures = !Boolean.getBoolean("es.gob.ralmetro.fastmode"); //$NON-NLS-1$
        final Cdf certDir = new Cdf();

        byte[] cdfFile;

        logger.info("--Loading CDF--"); //$NON-NLS-1$
        try {
            if (((NfcConnection) connection).isEacRequired()) {
                establishChannel(ChannelState.EAC_ST, false);
            }
            cdfFile = readFileByPath(emptyPath);
            if (cdfFile.length > 0) {
                logger.info(ApduHelper.toHex(cdfFile));
                certDir.setDerValue(cdfFile);
                logger.info("--" + certDir.getCertificateCount() +" certificate references found--"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (final IOException e) {
            throw new IllegalStateException("No se ha podido cargar el CDF de la tarjeta: " + e.getMessage()); //$NON-NLS-1$
        } catch (final Exception e) {
            final String message;
            if (String.valueOf(e.getMessage()).toLowerCase().contains("tag was lost")) { //$NON-NLS-1$
                message = "Se ha perdido la conexi\u00f3n con el DNIe."; //$NON-NLS-1$
            } else {
                message = "No se han podido cargar los certificados de la tarjeta: " + e.getMessage(); //$NON-NLS-1$
            }
            throw new IllegalStateException(message);
        } finally {
            logger.info("--End loading CDF--"); //$NON-NLS-1$
        }

        loadCertificates(certDir, checkSignatures);

        logger.info(""); //$NON-NLS-1$

        final PrKdf prkdir;
        try {
            final byte[] prkdFile = readFileByPath(rootPath);
            if (prkdFile.length > 0) {
                logger.info(ApduHelper.toHex(prkdFile));
                prkdir = new PrKdf(((NfcConnection) connection).isEacRequired());
                prkdir.setDerValue(prkdFile);
                logger.info("--" + prkdir.getKeyCount() +" key references found--"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                logger.info("--no key references found!!!--"); //$NON-NLS-1$
                return;
            }
        } catch (final Exception e) {
            throw new IllegalStateException("No se ha podido cargar el PrKDF de la tarjeta: " + e.getMessage()); //$NON-NLS-1$
        } finally {
            logger.info("--End loading PRKDF--"); //$NON-NLS-1$
        }

        loadKeyReferences(prkdir);

    }

    /**
     * Lee un fichero de la tarjeta especificado mediante su identificador.
     * @param path Identificador del fichero.
     * @return El fichero le&iacute;do.
     * @throws IOException */
    protected byte[] readFileById(final byte[] path) throws IOException {
        final int fileSize = selectById(path, connection);
        return readTlvChunks(fileSize, connection);
    }

    /**
     * Lee un fichero de la tarjeta especificado mediante una ruta dentro del sistema
     * de ficheros.
     * @param path Ruta del lugar de lectura.
     * @return El fichero le&iacute;do.
     * @throws IOException */
    protected byte[] readFileByPath(Location path) throws IOException {
        int fileSize = 0;

        selectMasterFile();

        while (path != null) {
            fileSize = selectById(path.getFile(), connection);

            path = path.getChild();
        }

        return readTlvChunks(fileSize, connection);

    }

    /**
     * Lee un fichero de la tarjeta especificado mediante una ruta dentro del sistema
     * de ficheros, tomando su longitud de la cabecera del propio fichero.
     * @param path Ruta del lugar de lectura.
     * @return El fichero le&iacute;do.
     * @throws IOException */
    protected byte[] readFileChain(Location path) throws IOException {

        int fileSize = 0;

        selectMasterFile();

        while (path != null) {
            fileSize = selectById(path.getFile(), connection);

            path = path.getChild();
        }

        final ApduConnection conn = connection;

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int pos = 0;
        byte pHigh = 0;
        byte pLow = 0;
        int leidos = 0;
        byte[] apduResponse = readBinary(pHigh, pLow, (byte) 0x04, conn);
        final byte[] fileHeader = readBinary(pHigh, (byte) 0x04, (byte) 0x04, conn);
        int dataLength = 0;
        dataLength = fileHeader[0] & 0xff | ((fileHeader[1] & 0xff) << 8) | ((fileHeader[2] & 0xff) << 16) | ((fileHeader[3] & 0xff) << 24);
        dataLength = dataLength + 8; // El calculo no incluye la cabecera en sí
        while (pos < dataLength && dataLength <= fileSize) {
            if ((dataLength - pos) < 0xef) {
                apduResponse = readBinary(pHigh, pLow, (byte) (dataLength - pos), conn);
                // Leemos lo que quedaba por leer y acabamos
                leidos += (dataLength - pos);
                pos = dataLength;
            } else {
                apduResponse = readBinary(pHigh, pLow, (byte) 0xef, conn);
                pos += 0xef;
                leidos += 0xef;
            }
            baos.write(apduResponse);
            pHigh = (byte) (leidos >> 8);
            pLow = (byte) (leidos & 0xff);
        }

        return baos.toByteArray();
    }

    /** Env&iacute;a una plantilla DST de verificaci&oacute;n a la tarjeta.
     * @param crt Datos de la plantilla.
     * @throws ApduConnectionException */
    protected void setDstTemplate(final byte[] crt) throws WrappedApduConnectionException, ApduConnectionException, IOException {

        MseSetDstCommand setDstCommand;

        try {
            setDstCommand = new MseSetDstCommand(MseSetDstCommand.Type.DST_V);
            setDstCommand.setControlReferenceTemplate(crt);
            setDstCommand.send(((NfcConnection)this.connection).cardHandler);
        } catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }

    }

    /** Obtiene informaci&oacute;n sobre la tarjeta.
     * @return Array de bytes que representa la informaci&oacute;n original de la tarjeta.
     * @throws ApduConnectionException */
    public byte[] getCardInfo() throws ApduConnectionException{
        byte[] info;
        CommandApdu cardInfoCommand;
        try {
            cardInfoCommand = new GetCardInfoCommand();
            cardInfoCommand.send(((NfcConnection)this.connection).cardHandler);
            info = cardInfoCommand.getResponseData();
        } catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }
        return info;
    }

    /** Verifica si el usuario de la tarjeta es mayor de edad.
     * @return {@code true} si mayor de edad, {@code false} en caso contrario.
     * @throws ApduConnectionException */
    public boolean checkAgeOver() throws ApduConnectionException {
    	byte[]		response;
    	final CommandApdu	ageCommand  = new VerifyCommand(VerifyCommand.Type.AGE, false);

    	try {
    		ageCommand.send(((NfcConnection)this.connection).cardHandler);
    	} catch (final IOException | StatusWordException e) {
    		throw new ApduConnectionException(e.getMessage());
    	}
    	response = ageCommand.getResponseData();
    	if (response != null && response.length == 1) {
        	return response[0] == 1;
        }

    	throw new ApduConnectionException("Error, respuesta no esperada"); //$NON-NLS-1$
    }

    /** Carga las referencias a las claves.
     * @param prkdir Estructura PrKDF de la tarjeta. */
    protected abstract void loadKeyReferences(PrKdf prkdir);

    /** Carga los certificados.
     * @param certDir Estructura CDF de la tarjeta.
     * @param checkSignatures Indica si se deben comprobar las firmas de los certificados.
     * @throws RuntimeException */
    protected abstract void loadCertificates(Cdf certDir, boolean checkSignatures) throws RuntimeException;

    /** Lee un objeto de datos.
     * @param dataId Identificador del objeto.
     * @return Contenido binario del objeto.
     * @throws ApduConnectionException Si hay problemas en el env&iacute;o de ordenes a la tarjeta. */
    protected byte[] readDataObject(final int dataId) throws ApduConnectionException {

        try {
            final CommandApdu dataCommand = DataObjectCommands.create(dataId);

            dataCommand.send(((NfcConnection)connection).cardHandler);

            return dataCommand.getResponseData();
        } catch (final SecureChannelException e) {
            try {
                connection.close();
                return readDataObject(dataId);
            }
            catch(final Exception e2) {
                throw new ApduConnectionException("Error reestableciendo el canal de comunicacion", e2); //$NON-NLS-1$
            }
        }
        catch (final Exception e) {
            throw new ApduConnectionException("Error al obtener n\u00famero de serie", e); //$NON-NLS-1$
        }
    }

    protected void selectMasterFile() throws ApduConnectionException, FileNotFoundException {
        selectByName(masterFileName, connection);
    }

    /** Establece un canal seguro.
     * @param newState Nuevo estado que debe adoptar el canal.
     * @param restore Indica si el canal debe ser restaurado y no abierto desde cero.
     * @throws CryptoCardException Si hay problemas de cualquier tipo durante el proceso. */
    protected void establishChannel(final ChannelState newState, final boolean restore) throws CryptoCardException {

        if (this.channelState == newState) {
        	logger.error("--Channel " + newState.toString() + " already established--"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
	        final long start  = System.currentTimeMillis();

	        logger.info("--Start of " + newState.toString() + " channel--"); //$NON-NLS-1$ //$NON-NLS-2$

	        try {
	        	if (newState == ChannelState.PIN || newState == ChannelState.USER) {
	        		selectMasterFile();
	        		eacSession = EacSessionFactory.createSession(this, cryptoHelper, newState, null);
	        		((NfcConnection)this.connection).cardHandler.setSession(eacSession);
	        	}
	        	else if (newState == ChannelState.EAC_ST) {
	        		if (restore) {
	        			final MseCommand restoreCommand = new MseCommand(
	        					MseCommand.Type.RestoringSessionContext);
	        			restoreCommand.setSecurityEnvironment(0x01);
	        			restoreCommand.send(((NfcConnection)this.connection).cardHandler);
	        		}
	        		else {
	        			eacSession = EacSessionFactory.createSession(this, cryptoHelper, newState);
	        		}
	        		((NfcConnection)this.connection).cardHandler.setSession(eacSession);
	        	}
	        	else if (newState == ChannelState.PACE) {
	        		if (restore) {
	        			final MseCommand restoreCommand = new MseCommand(
	        					MseCommand.Type.RestoringSessionContext);
	        			restoreCommand.setSecurityEnvironment(0x00);
	        			restoreCommand.send(((NfcConnection)this.connection).cardHandler);
	        			((NfcConnection)this.connection).getSession().reset();
	        		}
	        	}

	        	channelState = newState;
	        }
	        catch (final IOException | StatusWordException e) {
	        	throw new CryptoCardException("Error en el establecimiento del canal seguro", e); //$NON-NLS-1$
	        }
	        finally {
	        	logger.info("--End of " + newState.toString() + " channel " + (System.currentTimeMillis() - start) + " ms lapse--"); //$NON-NLS-1$ //$NON-NLS-2$
	        }
        }

    }

    /** Firma unos datos.
     * @param data Datos a firmar.
     * @param keyInfo Informaci&oacute;n de la clave de firma.
     * @param confirm Indica si se debe pedir confirmaci&oacute;n al usuario antes de firmar.
     * @param confirmOption Opci&oacute;n pasada al di&aacute;logo de confirmaci&oacute;n.
     * @return Firma de lo datos proporcionados.
     * @throws CryptoCardException */
    protected byte[] signData(final byte[] data, final KeyInfo keyInfo, final boolean confirm, final boolean confirmOption) throws CryptoCardException {
    	try {
    		if (channelState == ChannelState.EAC_ST) {
        	    establishChannel(ChannelState.PACE, true);
        	    selectByName(emptyBytes, connection);
    		}
	    	verifyPin(Integer.MAX_VALUE);
	    	if (channelState == ChannelState.PACE) {
	    	    establishChannel(ChannelState.EAC_ST, true);
	    	}
	    	else if (channelState == ChannelState.PIN) {
	    		establishChannel(ChannelState.USER, false);
	    	}

	    	if (confirm) {
	    		if (DialogHelper.showConfirmation(confirmOption) == 1) {
	    			throw new CancelledOperationException("Operacion de firma no autorizada por el usuario"); //$NON-NLS-1$
	    		}
	    	}

	    	// Enviando la plantilla de firma al DNIe
	    	final MseSetDstCommand setDstCommand = new MseSetDstCommand(MseSetDstCommand.Type.DST_C);
	        setDstCommand.setKeyPath(keyInfo.getKeyPath().getPathBytes());
	        if (((NfcConnection)this.connection).isEacRequired()) {
	        	setDstCommand.setKeyReference(keyInfo.getKeyIdentifier());
	        }
	        setDstCommand.send(((NfcConnection)this.connection).cardHandler);

	        // Enviando la orden de firma
	        final PsoCommand signCommand = new PsoCommand(PsoCommand.Type.Compute_Digital_Signature, false);
	        signCommand.setData(data);
	        signCommand.send(((NfcConnection)connection).cardHandler);

	        return signCommand.getResponseData();
		}
		catch (final AuthenticationModeLockedException | CancelledOperationException e) {
    		throw e;
    	}
		catch (final Exception e) {
	        throw new SignatureOperationException("Error en la operaci\u00f3n de firma", e); //$NON-NLS-1$
	    }

    }

    /** Env&iacute;a un certificado que no es de autoridad para que se verifique en la tarjeta.
     * @param certBytes Datos del certificado en formato ISO 7816.
     * @throws ApduConnectionException */
    protected void verifyCertificate(final byte[] certBytes) throws ApduConnectionException {
        sendVerifyCertificate(certBytes, false);
    }

    /** Env&iacute;a un certificado para que se almacene en la tarjeta.
     * @param certBytes Datos del certificado en formato ISO 7816.
     * @param authorityCertificate Indica si se debe tratar como un certificado de una autoridad
     * @throws ApduConnectionException */
    protected void sendVerifyCertificate(final byte[] certBytes, final boolean authorityCertificate) throws ApduConnectionException {
        try {
            final PsoCommand verifyCommand = new PsoCommand(PsoCommand.Type.Verify_Certificate, authorityCertificate);
            verifyCommand.setData(certBytes);
            verifyCommand.send(((NfcConnection)connection).cardHandler);
        } catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }

    }

    /** Realiza una autenticaci&oacute;n interna con la tarjeta.
     * @param random Desaf&iacute;o aleatorio.
     * @param keyRef Referencia de la clave.
     * @return Respuesta de la tarjeta.
     * @throws ApduConnectionException */
    public byte[] internalAuthenticate(final byte[] random, final byte[] keyRef) throws ApduConnectionException {
    	byte[]		res;
        try {
	        final CommandApdu authCommand = new InternalAuthenticateCommand(random, keyRef);
	        authCommand.send(((NfcConnection)this.connection).cardHandler);
	        res = authCommand.getResponseData();
        } catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }

        return res;
    }

    /** Env&iacute;a una orden MSE SET con los datos indicados.
     * @param certBytes Datos de la orden.
     * @return <code>true</code> si la orden se ha enviado.
     * @throws ApduConnectionException */
    public boolean performMseSet(final byte[] certBytes) throws ApduConnectionException {
        try {
        	final CommandApdu mseSetCommand = new MseSetCommand(certBytes);
        	mseSetCommand.send(((NfcConnection)this.connection).cardHandler);
        	return true;
        }
        catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }
    }

    /** Establece la clave de autenticaci&oacute;n en la tarjeta.
     * @throws ApduConnectionException */
    public void setAuthKey(final byte[] type, final byte[] chr, final byte[] iav) throws ApduConnectionException {
        try {
        	final MseCommand authKeyCommand = new MseCommand(MseCommand.Type.AuthKey);

        	authKeyCommand.setProtocol(type);
        	authKeyCommand.setReference(chr);
        	authKeyCommand.setAuxiliaryData(iav);
        	authKeyCommand.send(((NfcConnection)this.connection).cardHandler);
        }
        catch (final IOException | StatusWordException e) {
            throw new ApduConnectionException(e.getMessage());
        }
    }

    public byte[] getComponentCertificate() throws IOException {

    	byte[]	certificate;

    	try {
    		final int fileSize = selectById(ciaPath, connection);
    		certificate = readTlvChunks(fileSize, connection);
    	} catch (final ApduConnectionException e) {
    		throw new IOException("Error en el envio de APDU para la seleccion del certificado de componente de la tarjeta: " + e); //$NON-NLS-1$
    	}

    	return certificate;
    }

    /** Verifica la firma del certificado de componente de la tarjeta.
     * @throws IOException */
    public void verifyIccComponentCertificate() throws IOException {

    	try {
    		final PublicKey publicKey = componentCertificate.getPublicKey();

    		final int fileSize = selectById(ciaPath, connection);
			final byte[] componentCert = readTlvChunks(fileSize, connection);

			((AndroidCryptoHelper)cryptoHelper).generateCertificate(componentCert).verify(publicKey);
    	} catch(final Exception e) {
    		throw new WrappedApduConnectionException("Error al verificar certificado ICC de componentes", e);
    	}

    }

}
