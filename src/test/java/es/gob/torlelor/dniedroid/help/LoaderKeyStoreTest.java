/*
 * Loads a simulated card through Loader.init, with ShadowSimIsoDep replacing the IsoDep link so
 * that SimCard answers the card commands, then inspects the resulting KeyStore and card object.
 * The tests cover trying a list of CANs until one opens the channel, and the two key entries with
 * two-certificate chains. They also check that the store is read-only, a wrong CAN, and a card
 * removed from the field. Finally they cover the EAC keystore type, a certificate whose signature
 * is not its authority's with and without fast mode, and direct queries on the loaded MrtdCard.
 */
package es.gob.torlelor.dniedroid.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.Tag;

import cardsim.ShadowSimIsoDep;
import cardsim.SimCard;

import es.gob.ralmetro.android.nfc.NfcConnection;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.asymmetric.rsa.DnieRSAPrivateKey;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

/** Carga de la tarjeta como almac&eacute;n DNIeKS a trav&eacute;s de {@link Loader#init}. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class LoaderKeyStoreTest {

    private static final String CAN = "123456";

    @Test
    public void initTriesEachCanAndLoadsTheCardCertificatesAndKeys() throws Exception {
        // insert registers the simulated card and returns the Tag that Loader.init receives; the
        // SimCard is built with the CAN the test uses.
        final Tag tag = ShadowSimIsoDep.insert(new SimCard(CAN, "1234"));

        // The wrong CAN comes first, so success shows that init moves on to the next candidate and
        // reports the one that worked through getCan.
        final Loader.InitInfo info = Loader.init(new String[] { "654321", CAN }, tag);

        assertEquals(CAN, info.getCan());
        // With no type given, init is expected to choose the entry at index 2 of
        // KEYSTORE_TYPE_AVAILABLE; the EAC test passes index 3 instead.
        assertEquals(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(2), info.getKeyStoreType());
        final KeyStore ks = info.getKeyStore();
        final List<String> aliases = Collections.list(ks.aliases());
        assertEquals(2, aliases.size());
        assertTrue(aliases.contains("CertAutenticacion") && aliases.contains("CertFirmaDigital"));
        for (final String alias : aliases) {
            assertTrue(ks.isKeyEntry(alias));
            final Certificate[] chain = ks.getCertificateChain(alias);
            assertEquals(2, chain.length);
            // Each leaf must verify under the public key of the second certificate in its chain;
            // verify throws rather than returning false, so a bad chain fails the test.
            chain[0].verify(chain[1].getPublicKey());
            // getKey is called with a null password, and the key returned is the card-backed
            // DnieRSAPrivateKey whose toString is expected to name its alias.
            final DnieRSAPrivateKey key = (DnieRSAPrivateKey) ks.getKey(alias, null);
            assertEquals(((X509Certificate) chain[0]).getPublicKey().getAlgorithm(), key.getAlgorithm());
            assertTrue(key.toString().contains(alias));
        }
        // Any change to the store is expected to throw UnsupportedOperationException.
        try {
            ks.deleteEntry(aliases.get(0));
            fail("El almacen es de solo lectura");
        } catch (final UnsupportedOperationException expected) {
            // Solo lectura
        }
    }

    @Test
    public void initWithNoValidCanThrowsInvalidCan() throws Exception {
        final Tag tag = ShadowSimIsoDep.insert(new SimCard(CAN, "1234"));
        try {
            Loader.init("000000", tag);
            fail("El CAN es incorrecto");
        } catch (final InvalidCanException e) {
            // The InvalidCanException must carry the underlying failure as its cause.
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void lostTagSurfacesAsIoCardException() throws Exception {
        final SimCard card = new SimCard(CAN, "1234");
        final Tag tag = ShadowSimIsoDep.insert(card);
        // Marking the card removed after insert but before init makes it unreachable when init
        // talks to it, which init must report as IOCardException.
        card.setRemoved(true);
        try {
            Loader.init(CAN, tag);
            fail("La tarjeta no esta en el campo");
        } catch (final IOCardException expected) {
            // Tarjeta perdida
        }
    }

    @Test
    public void eacTypeLoadsThroughTheEacChannel() throws Exception {
        final Tag tag = ShadowSimIsoDep.insert(new SimCard(CAN, "1234"));
        final String eacType = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(3);

        final Loader.InitInfo info = Loader.init(new String[] { CAN }, tag, null, eacType);

        assertEquals(eacType, info.getKeyStoreType());
        // The EAC type is expected to mark the NfcConnection as requiring EAC, and the store still
        // holds both entries.
        assertTrue(((NfcConnection) info.getMrtdCardInfo().getConnection()).isEacRequired());
        assertEquals(2, info.getKeyStore().size());
    }

    @Test
    public void certificateNotSignedByItsAuthorityFailsUnlessFastMode() throws Exception {
        final SimCard card = new SimCard(CAN, "1234");
        card.setBadSignature(true);
        final Tag tag = ShadowSimIsoDep.insert(card);
        try {
            Loader.init(CAN, tag);
            fail("La firma del certificado no es de su autoridad");
        } catch (final SecurityException expected) {
            // Firma no valida
        }
        // The fast-mode system property is JVM-wide, so it is cleared in finally to keep it from
        // reaching later tests; while it is set, the same card with a bad signature loads both
        // entries.
        System.setProperty("es.gob.ralmetro.fastmode", "true");
        try {
            assertEquals(2, Loader.init(CAN, tag).getKeyStore().size());
        } finally {
            System.clearProperty("es.gob.ralmetro.fastmode");
        }
    }

    @Test
    public void cardQueriesAnswerThroughTheLoadedCard() throws Exception {
        final SimCard card = new SimCard(CAN, "1234");
        final Loader.InitInfo info = Loader.init(CAN, ShadowSimIsoDep.insert(card));
        final MrtdCard mrtd = info.getMrtdCardInfo();
        final X509Certificate[] chain = (X509Certificate[]) info.getKeyStore().getCertificateChain("CertAutenticacion");

        assertTrue(mrtd.checkAgeOver());
        // Changing the birth date on the live SimCard shows that checkAgeOver asks the card on
        // each call instead of reusing its first answer.
        card.setBirthDate("20150101");
        assertFalse(mrtd.checkAgeOver());

        assertTrue(mrtd.getCardInfo().length > 0);

        final byte[] random = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // The card transforms the random bytes with the authentication private key, so decrypting
        // with the certificate's public key under PKCS#1 padding must give the eight bytes back.
        final byte[] answer = mrtd.internalAuthenticate(random, new byte[] { 0x01 });
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, chain[0].getPublicKey());
        assertArrayEquals(random, rsa.doFinal(answer));

        final Certificate component = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(mrtd.getComponentCertificate()));
        // The component certificate read from the card is expected to equal the issuer certificate
        // in the authentication chain.
        assertEquals(chain[1], component);
    }
}
