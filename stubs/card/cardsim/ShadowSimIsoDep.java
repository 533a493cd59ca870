/*
 * Stand-in (tests only): a Robolectric shadow of android.nfc.tech.IsoDep whose transceive hands each APDU to the
 * SimCard inserted for the tag. Name it in @Config(shadows = ShadowSimIsoDep.class): it then replaces Robolectric's
 * own ShadowIsoDep.
 */
package cardsim;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(IsoDep.class)
public class ShadowSimIsoDep extends ShadowBasicTagTechnology {

    private static final Map<String, SimCard> CARDS = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private Tag tag;
    private boolean connected;
    private int timeout = 300;

    /** Puts the card in the field: a Tag with the IsoDep technology whose APDUs go to {@code card}. */
    public static Tag insert(final SimCard card) {
        final int n = COUNTER.incrementAndGet();
        final byte[] id = { 0x53, (byte) (n >> 16), (byte) (n >> 8), (byte) n };
        CARDS.put(Hex.toHexString(id), card);
        return Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
    }

    private SimCard card() {
        return CARDS.get(Hex.toHexString(tag.getId()));
    }

    @Implementation
    protected void __constructor__(final Tag t) {
        this.tag = t;
    }

    @Implementation
    protected Tag getTag() {
        return tag;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (card().isRemoved()) {
            throw new TagLostException("Tag was lost.");
        }
        connected = true;
    }

    @Implementation
    protected void reconnect() throws IOException {
        close();
        connect();
    }

    @Override
    @Implementation
    protected void close() {
        // Como en Android, cerrar reactiva el campo: la tarjeta pierde su sesion
        connected = false;
        card().powerUp();
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected byte[] transceive(final byte[] apdu) throws IOException {
        if (!connected) {
            throw new IllegalStateException("Call connect() first!");
        }
        if (card().isRemoved()) {
            connected = false;
            throw new TagLostException("Tag was lost.");
        }
        return card().transceive(apdu);
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        return card().getHistoricalBytes();
    }

    @Implementation
    protected byte[] getHiLayerResponse() {
        return null;
    }

    @Implementation
    protected void setTimeout(final int ms) {
        timeout = ms;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        // Fixed at 65279 in this stub; on a device IsoDep asks the NFC service, so the value
        // depends on the controller.
        return 65279;
    }

    @Implementation
    protected boolean isExtendedLengthApduSupported() {
        // Always true in this stub, while on a device IsoDep reports whether the NFC controller
        // supports extended-length APDUs.
        return true;
    }
}
