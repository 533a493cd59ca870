/*
 * Runs, inside Robolectric with the IsoDep shadow, the whole flow a host app follows. A card built
 * in memory is inserted to get a Tag, and Loader.init opens it with a list of candidate CANs and
 * returns a KeyStore. The aliases and subjects are printed, a SHA256withRSA signature is made on
 * the card while two dialog handlers answer the prompts, and the signature is then checked in
 * software. The UI helpers are set up first, before any card access.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.nfc.Tag;
import android.widget.EditText;

import cardsim.ShadowSimIsoDep;
import cardsim.SimCard;

import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.Ui;
import es.gob.torlelor.dniedroid.help.Loader;
import es.pelterix.R;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.function.Consumer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What a host app does: read the card with the CANs it knows, list its certificates, sign and verify. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class Example {

    @Test
    public void readSignVerify() throws Exception {
        final Activity activity = Ui.activity();
        PasswordUI.setPasswordDialog(new PasswordUI(activity, false));
        Ui.nfcHardware();

        // The tag the NFC adapter hands over when the card touches the phone (the stand-in card: CAN 123456, PIN 1234)
        final Tag tag = ShadowSimIsoDep.insert(new SimCard("123456", "1234"));
        // Only the second candidate equals the card's CAN, so a run that succeeds here has got
        // past the wrong first one.
        final Loader.InitInfo info = Loader.init(new String[] { "111111", "123456" }, tag);
        System.out.println("CAN used: " + info.getCan() + ", keystore type: " + info.getKeyStoreType());

        final KeyStore ks = info.getKeyStore();
        for (final String alias : Collections.list(ks.aliases())) {
            System.out.println("  " + alias + ": " + ((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal());
        }

        final String alias = "CertFirmaDigital";
        final byte[] data = "Hola, DNIe".getBytes("UTF-8");
        // typePin fills the password field of a dialog with the card's PIN and presses the
        // positive button; confirm only presses that button.
        final Consumer<AlertDialog> typePin = d -> {
            ((EditText) d.findViewById(R.id.password_edit)).setText("1234");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        };
        final Consumer<AlertDialog> confirm = d -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing runs inside Ui.call, which receives both dialog handlers.
        final byte[] signature = Ui.call(() -> {
            final Signature signer = Signature.getInstance("SHA256withRSA");
            // No password is passed to getKey; the PIN reaches the card through the dialog that
            // typePin fills.
            signer.initSign((PrivateKey) ks.getKey(alias, null));
            signer.update(data);
            return signer.sign();
        }, typePin, confirm);
        System.out.println("SHA256withRSA signature: " + Hex.toHexString(signature));

        // Verification uses the BouncyCastle provider and the certificate's public key, so it
        // checks the card's signature without touching the card.
        final Signature verifier = Signature.getInstance("SHA256withRSA", new BouncyCastleProvider());
        verifier.initVerify(ks.getCertificate(alias).getPublicKey());
        verifier.update(data);
        System.out.println("Verifies with the certificate's public key: " + verifier.verify(signature));
    }
}
