/*
 * Signs through the standard Signature API with a private key taken from a simulated card, and
 * checks the signatures with BouncyCastle against the card certificate's public key. setUp
 * installs the PasswordUI on a Robolectric activity and loads the card through Loader.init with a
 * SignatureNotification that records each step. It also reorders the JVM-wide provider list. sign
 * runs the signature on a worker through Ui.call, while the given consumers answer, in order, the
 * PIN dialog and the confirmation dialog after it. The tests cover several digests, NONEwithRSA
 * over a DigestInfo and over 245 raw bytes, reusing one Signature, cancelling the confirmation,
 * and wrong PINs.
 */
package es.gob.torlelor.dniedroid.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import cardsim.ShadowSimIsoDep;
import cardsim.SimCard;

import de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.torlelor.dniedroid.gui.SignatureNotification.sign_callback_notify;
import es.gob.torlelor.dniedroid.gui.Ui;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.pelterix.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Firma JCA con la clave de la tarjeta: PIN tecleado en el di&aacute;logo real de PasswordUI en el
 * hilo principal mientras la firma se hace en otro hilo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class LoaderSignatureTest {

    private static final String ALIAS = "CertFirmaDigital";
    private static final byte[] DATA = "Datos a firmar".getBytes(StandardCharsets.UTF_8);

    private Activity activity;
    /**
     * Filled by the SignatureNotification passed to Loader.init, in the order steps are reported,
     * and compared whole in the first test.
     */
    private final List<sign_callback_notify> notified = new ArrayList<>();
    private PrivateKey key;
    private PublicKey publicKey;

    @Before
    public void setUp() throws Exception {
        this.activity = Ui.activity();
        // The PasswordUI is set before the card is loaded so that every PIN and confirmation
        // dialog opens on this test's activity.
        PasswordUI.setPasswordDialog(new PasswordUI(this.activity, false));
        final SignatureNotification sn = this.notified::add;
        final KeyStore ks = Loader.init(new String[] { "123456" }, ShadowSimIsoDep.insert(new SimCard("123456", "1234")), sn)
            .getKeyStore();
        this.key = (PrivateKey) ks.getKey(ALIAS, null);
        this.publicKey = ks.getCertificate(ALIAS).getPublicKey();
        // Cada sandbox de Robolectric carga sus propias clases y anade Conscrypt, pero la lista de
        // proveedores es de toda la JVM: se deja primero el DnieProvider de esta sandbox, como lo
        // deja Loader en una aplicacion.
        final String name = new DnieProvider().getName();
        // Removing by name before inserting at position 1 drops any instance left by an earlier
        // sandbox, so the first provider in the list is always this sandbox's instance.
        Security.removeProvider(name);
        Security.insertProviderAt(new DnieProvider(), 1);
        // BC is added only when absent, because the verifier below asks for it by name.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private static Consumer<AlertDialog> type(final String pin) {
        return d -> {
            ((EditText) d.findViewById(R.id.password_edit)).setText(pin);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        };
    }

    private static Consumer<AlertDialog> press(final int button) {
        return d -> d.getButton(button).performClick();
    }

    @SafeVarargs
    private final byte[] sign(final String algorithm, final byte[] data, final Consumer<AlertDialog>... user) throws Exception {
        return Ui.call(() -> {
            final Signature signature = Signature.getInstance(algorithm);
            // The callable captures this.key, so the worker thread signs with the card key loaded
            // in setUp.
            signature.initSign(this.key);
            signature.update(data);
            return signature.sign();
        }, user);
    }

    /** Verifica con BC, que admite el DigestInfo sin par&aacute;metros NULL que firma el SPI. */
    private boolean verifies(final String algorithm, final byte[] signature) throws Exception {
        // Verification always goes through the BC provider named here, never through the card
        // provider.
        final Signature verifier = Signature.getInstance(algorithm, "BC");
        verifier.initVerify(this.publicKey);
        verifier.update(DATA);
        return verifier.verify(signature);
    }

    @Test
    public void sha256SignatureVerifiesAndNotifiesEachStep() throws Exception {
        // Two answers are given: the PIN typed into the password dialog, then OK on the
        // confirmation dialog.
        final byte[] signature = sign("SHA256withRSA", DATA, type("1234"), press(DialogInterface.BUTTON_POSITIVE));

        assertTrue(verifies("SHA256withRSA", signature));
        // A single signature must report all four steps exactly once, in init, update, start, done
        // order, and nothing else reaches the list.
        assertEquals(Arrays.asList(sign_callback_notify.SIGNATURE_INIT, sign_callback_notify.SIGNATURE_UPDATE,
            sign_callback_notify.SIGNATURE_START, sign_callback_notify.SIGNATURE_DONE), this.notified);

        // La verificacion con el propio SPI del proveedor se delega en BC
        final Signature verifier = Signature.getInstance("SHA256withRSA", Security.getProvider(new DnieProvider().getName()));
        verifier.initVerify(this.publicKey);
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void sha512AndNoneOverDigestInfoVerify() throws Exception {
        assertTrue(verifies("SHA512withRSA", sign("SHA512withRSA", DATA, type("1234"), press(DialogInterface.BUTTON_POSITIVE))));

        // NONEwithRSA signs the given bytes as they are, so a DER DigestInfo for the SHA-256 of
        // DATA gives the same value as SHA256withRSA over DATA, which the SHA256withRSA verifier
        // therefore accepts.
        final byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
            MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded();
        assertTrue(verifies("SHA256withRSA", sign("NONEwithRSA", digestInfo, type("1234"), press(DialogInterface.BUTTON_POSITIVE))));
    }

    @Test
    public void noneOver245BytesGoesAsExtendedApduAndTheChannelStays() throws Exception {
        final byte[] raw = new byte[245];
        Arrays.fill(raw, (byte) 0x5A);
        final Cipher open = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        open.init(Cipher.DECRYPT_MODE, this.publicKey);
        // Decrypting the signature with the public key under PKCS#1 padding must give back all 245
        // input bytes unchanged.
        assertArrayEquals(raw, open.doFinal(sign("NONEwithRSA", raw, type("1234"), press(DialogInterface.BUTTON_POSITIVE))));
        // A normal signature right afterwards checks that the card channel still answers after the
        // long command.
        assertTrue(verifies("SHA256withRSA", sign("SHA256withRSA", DATA, type("1234"), press(DialogInterface.BUTTON_POSITIVE))));
    }

    @Test
    public void theSameSignatureSignsASecondMessageAlone() throws Exception {
        final byte[] second = Ui.call(() -> {
            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(this.key);
            // The first sign() completes a signature and resets the object, so the second covers
            // only DATA; each sign() asks for the PIN and confirmation again, hence four answers.
            signature.update("Primer mensaje".getBytes(StandardCharsets.UTF_8));
            signature.sign();
            signature.update(DATA);
            return signature.sign();
        }, type("1234"), press(DialogInterface.BUTTON_POSITIVE), type("1234"), press(DialogInterface.BUTTON_POSITIVE));
        assertTrue(verifies("SHA256withRSA", second));
    }

    @Test
    public void cancelledConfirmationCancelsTheSignature() {
        // The PIN is accepted, but Cancel on the confirmation dialog makes the signature end with
        // CancelledOperationException.
        assertThrows(CancelledOperationException.class,
            () -> sign("SHA256withRSA", DATA, type("1234"), press(DialogInterface.BUTTON_NEGATIVE)));
    }

    @Test
    public void wrongPinAsksAgainWithTheTriesLeft() throws Exception {
        final String[] message = new String[1];
        // The first consumer types a wrong PIN; the second receives the repeated PIN dialog and
        // reads its message before typing the right one.
        final byte[] signature = sign("SHA1withRSA", DATA, type("0000"), d -> {
            message[0] = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            type("1234").accept(d);
        }, press(DialogInterface.BUTTON_POSITIVE));

        // After one wrong PIN the dialog reports two tries left through the n-tries string.
        assertEquals(this.activity.getString(R.string.lib_dni_password_msg_n_tries).replace("#NUMBER", "2"), message[0]);
        assertTrue(verifies("SHA1withRSA", signature));
    }

    @Test
    public void threeWrongPinsLockTheCard() {
        // Three wrong PINs in a row are expected to surface as AuthenticationModeLockedException
        // from the signature; no confirmation consumer is given because no PIN is ever accepted.
        assertThrows(AuthenticationModeLockedException.class,
            () -> sign("SHA384withRSA", DATA, type("0000"), type("0000"), type("0000")));
    }
}
