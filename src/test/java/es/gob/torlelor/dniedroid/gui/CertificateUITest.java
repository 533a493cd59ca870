/*
 * Drives the certificate selection dialog and the no-certificate alert of CertificateUI on a
 * Robolectric activity. Ui.call runs each blocking CertificateUI method on a worker thread while
 * the test thread acts as the user on the dialog it opens. The cert helper builds real self-signed
 * X.509 certificates from an ASN.1 TBS structure, so the dialog has subjects to list. The list
 * test reads every row's text, clicks one row, and then cancels a second dialog from the same
 * CertificateUI; the alert test checks the title and that OK lets the call return.
 */
package es.gob.torlelor.dniedroid.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import es.pelterix.R;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certificate list dialog and no-certificate alert, answered by the user. */
@RunWith(RobolectricTestRunner.class)
public class CertificateUITest {

    /** A self-signed certificate with the given subject. */
    static X509Certificate cert(String dn) throws Exception {
        // Each call generates a fresh RSA key pair, so two certificates with the same subject
        // still differ in their key.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        // Issuer and subject are the same name and the TBS is signed with the certificate's own
        // private key, which makes the certificate self-signed; the tests never compare serial
        // numbers.
        V3TBSCertificateGenerator t = new V3TBSCertificateGenerator();
        t.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        t.setIssuer(new X500Name(dn));
        t.setSubject(new X500Name(dn));
        t.setStartDate(new Time(new Date(0)));
        t.setEndDate(new Time(new Date(4102444800000L)));
        // The algorithm written inside the TBS must match the identifier appended after it and the
        // SHA256withRSA signer below, or the parsed certificate would carry mismatched algorithms.
        t.setSignature(alg);
        t.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = t.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(tbs.getEncoded());
        // An X.509 certificate is the DER sequence of TBS, signature algorithm and signature bit
        // string in that order, and CertificateFactory parses exactly those bytes.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(alg);
        v.add(new DERBitString(s.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
    }

    @Test
    public void listShowsCommonNamesAndReturnsClickedIndexOrMinusOne() throws Exception {
        Activity activity = Ui.activity();
        // The third subject has no CN, to see how a row is labelled when there is no common name.
        X509Certificate[] certs = {cert("CN=Ana Uno, O=Prueba"), cert("CN=Luis Dos, O=Prueba"), cert("O=Prueba, OU=Sin nombre")};
        CertificateUI ui = new CertificateUI(activity);
        String[] names = new String[3];
        // The consumer runs on the test thread while showCertificateSelectionDialog blocks on the
        // worker, and names is an array so the lambda can write into it.
        int picked = Ui.call(() -> ui.showCertificateSelectionDialog(certs), d -> {
            ListView list = d.findViewById(R.id.certificateList);
            for (int i = 0; i < 3; i++) {
                // Rows are taken straight from the adapter, so their certItem text can be read
                // without the list laying itself out.
                names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.certItem)).getText().toString();
            }
            // Clicking position 1 selects the second certificate, so the blocking call is expected
            // to return index 1.
            list.performItemClick(null, 1, 1);
        });
        assertEquals(1, picked);
        assertEquals("Ana Uno", names[0]);
        assertEquals("Luis Dos", names[1]);
        // A subject without CN is expected to get an empty label rather than the full name.
        assertEquals("", names[2]);
        // The same dialog object, cancelled after an earlier pick, selects nothing
        assertEquals(-1, (int) Ui.call(() -> ui.showCertificateSelectionDialog(certs),
                d -> d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));
    }

    @Test
    public void noCertificateAlertReturnsOnOk() throws Exception {
        CertificateUI ui = new CertificateUI(Ui.activity());
        String[] title = new String[1];
        Ui.call(() -> {
            ui.noCertificateAvailableAlert();
            return null;
        }, d -> {
            title[0] = org.robolectric.Shadows.shadowOf(d).getTitle().toString();
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        assertEquals(Ui.activity().getString(R.string.lib_certificate_dialog_no_available_title), title[0]);
    }
}
