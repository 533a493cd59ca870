/*
 * Holds what loading the card key store needs, and later what the load produced. A caller creates
 * it through getBuilder, may set a notification receiver and a store type, and then passes it to
 * the load. Code in the same package reads the CANs, the tag and the receiver through the
 * package-private getters and stores the outcome with setLoaded. Until setLoaded runs,
 * getSelectedCan and getMrtdCardInfo return null and getKeyStoreType returns the type chosen on
 * the builder.
 */
package es.gob.ralmetro.jse.provider;

import android.nfc.Tag;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.security.KeyStore;

/** Par&aacute;metros de carga del almac&eacute;n <code>DNIeKS</code>: los CAN a probar y la
 * etiqueta NFC de la tarjeta. Tras la carga contiene el CAN usado, el tipo de almac&eacute;n
 * y la tarjeta. */
public final class DnieLoadParameter implements KeyStore.LoadStoreParameter {

    /**
     * The array is stored as passed, without a copy, so later changes by the caller show here too.
     */
    private final String[] cans;
    private final Tag tag;
    private final SignatureNotification signatureNotification;
    /**
     * Not final because setLoaded overwrites the requested type with the one recorded by the load.
     */
    private String keyStoreType;
    private String selectedCan;
    private MrtdCard mrtdCardInfo;

    /**
     * Copies the builder's current values, so later changes on the builder do not reach an
     * instance that is already built.
     */
    private DnieLoadParameter(final Builder builder) {
        this.cans = builder.cans;
        this.tag = builder.tag;
        this.signatureNotification = builder.signatureNotification;
        this.keyStoreType = builder.keyStoreType;
    }

    /** Crea un constructor de par&aacute;metros.
     * @param cans CAN a probar, en orden.
     * @param tag Etiqueta NFC de la tarjeta.
     * @return Constructor de par&aacute;metros. */
    public static Builder getBuilder(final String[] cans, final Tag tag) {
        return new Builder(cans, tag);
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        // No protection parameter is supplied; access to the card goes through the CANs held here.
        return null;
    }

    /** Devuelve el CAN con el que se abri&oacute; el canal PACE.
     * @return CAN usado, o <code>null</code> antes de la carga. */
    public String getSelectedCan() {
        return this.selectedCan;
    }

    /** Devuelve el tipo de almac&eacute;n (el indicado o, tras la carga, el detectado).
     * @return Uno de <code>DnieProvider.KEYSTORE_TYPE_AVAILABLE</code>. */
    public String getKeyStoreType() {
        return this.keyStoreType;
    }

    /** Devuelve la tarjeta cargada.
     * @return Tarjeta, o <code>null</code> antes de la carga. */
    public MrtdCard getMrtdCardInfo() {
        return this.mrtdCardInfo;
    }

    String[] getCans() {
        return this.cans;
    }

    Tag getTag() {
        return this.tag;
    }

    SignatureNotification getSignatureNotification() {
        return this.signatureNotification;
    }

    /**
     * Package-private, so only loading code in this package records the result; each call replaces
     * all three values at once.
     */
    void setLoaded(final String can, final String type, final MrtdCard card) {
        this.selectedCan = can;
        this.keyStoreType = type;
        this.mrtdCardInfo = card;
    }

    /** Constructor de par&aacute;metros de carga. */
    public static final class Builder {

        private final String[] cans;
        private final Tag tag;
        private SignatureNotification signatureNotification;
        /**
         * Defaults to index 0, DNIeKS-DETECT, so the type is detected from the card unless
         * setKeyStoreType picks another.
         */
        private String keyStoreType = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(0);

        Builder(final String[] cans, final Tag tag) {
            this.cans = cans;
            this.tag = tag;
        }

        /** Establece el receptor de las notificaciones de firma.
         * @param sn Receptor, o <code>null</code>.
         * @return Este constructor. */
        public Builder setSignatureNotification(final SignatureNotification sn) {
            this.signatureNotification = sn;
            return this;
        }

        /** Establece el tipo de almac&eacute;n.
         * @param type Uno de <code>DnieProvider.KEYSTORE_TYPE_AVAILABLE</code>.
         * @return Este constructor. */
        public Builder setKeyStoreType(final String type) {
            // The value is not checked here against KEYSTORE_TYPE_AVAILABLE.
            this.keyStoreType = type;
            return this;
        }

        /** Construye los par&aacute;metros.
         * @return Par&aacute;metros de carga. */
        public DnieLoadParameter build() {
            return new DnieLoadParameter(this);
        }
    }
}
