/*
 * Tests the secure channel of an NfcConnection against a simulated card, which is installed
 * through a Robolectric shadow of IsoDep. setUp creates the card, connects with the CAN it expects
 * and opens the connection, which runs PACE. The tests then check that wrapped commands work, that
 * a wrong CAN or a tampered MAC fails, and that MSE restore keeps the host and the card in step.
 */
package es.gob.ralmetro.card.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cardsim.ShadowSimIsoDep;
import cardsim.SimCard;
import de.lormevex.androsmex.d.d.MseCommand;
import es.gob.ralmetro.android.nfc.NfcConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;
import es.gob.ralmetro.apdu.connection.secure.SecureChannelException;
import es.gob.ralmetro.jse.provider.DnieProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class SecureChannelTest {

    private SimCard card;
    private Tag tag;
    private NfcConnection conn;

    @Before
    public void setUp() throws Exception {
        card = new SimCard("123456", "1234");
        tag = ShadowSimIsoDep.insert(card);
        // Uses the same CAN as the simulated card's first argument, so PACE succeeds;
        // paceWithWrongCanFails uses a different one.
        conn = new NfcConnection(tag, "123456", false);
        conn.open();
    }

    /** Lee los 4 primeros bytes del certificado de componente (601F), que es DER. */
    private byte[] readComponentHead() throws Exception {
        BaseCard.selectById(BaseCard.ciaPath, conn);
        return BaseCard.readBinary((byte) 0, (byte) 0, (byte) 4, conn);
    }

    @Test
    public void paceWithRightCanGivesWrappedChannel() throws Exception {
        // Index 2 is DNIeKS-PACE.
        assertEquals(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(2), BaseCard.detectCardType(conn));
        assertEquals(0x30, readComponentHead()[0]);
        // La tarjeta rechaza una orden en claro tras PACE, y el canal queda roto
        conn.cardHandler.setPaceSession(null);
        final byte[] plain = conn.cardHandler.transceive(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00, 0x04 });
        assertArrayEquals(new byte[] { 0x69, (byte) 0x87 }, plain);
        // The host session is restored, but the card side no longer matches it, so the next
        // wrapped read must throw.
        conn.cardHandler.setPaceSession(conn.getSession());
        assertThrows(ApduConnectionException.class, this::readComponentHead);
    }

    @Test
    public void paceWithWrongCanFails() {
        final ApduConnectionException e = assertThrows(ApduConnectionException.class,
            () -> new NfcConnection(tag, "654321", false).open());
        // A PACE failure reaches the caller as ApduConnectionException, with the channel error as
        // its cause.
        assertTrue(e.getCause() instanceof SecureChannelException);
    }

    @Test
    public void tamperedMacIsRefused() throws Exception {
        card.setTamperNextMac(true);
        // SELECT by name with Lc 0x0B, the 11 characters of Master.File, followed by Le 00. The
        // response MAC is tampered with, so the exception message must name MAC.
        final SecureChannelException e = assertThrows(SecureChannelException.class,
            () -> conn.cardHandler.transceive(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, 0x0B,
                'M', 'a', 's', 't', 'e', 'r', '.', 'F', 'i', 'l', 'e', 0x00 }));
        assertTrue(e.getMessage().contains("MAC"));
    }

    @Test
    public void mseRestoreBringsBothSidesBackInStep() throws Exception {
        final byte[] head = readComponentHead();
        // SE 1: no hay sesion EAC, ambos lados siguen con la actual
        final MseCommand restoreEac = new MseCommand(MseCommand.Type.RestoringSessionContext);
        restoreEac.setSecurityEnvironment(1);
        restoreEac.send(conn.cardHandler);
        assertArrayEquals(head, readComponentHead());
        // SE 0: vuelta a la sesion tal y como quedo tras PACE
        final MseCommand restorePace = new MseCommand(MseCommand.Type.RestoringSessionContext);
        restorePace.setSecurityEnvironment(0);
        restorePace.send(conn.cardHandler);
        // The card has returned to its post-PACE state, so the host session is reset to match; the
        // read afterwards shows both sides agree again.
        conn.getSession().reset();
        assertArrayEquals(head, readComponentHead());
    }
}
