/*
 * Opens a DNIe key store over an NFC tag and reports what the load selected. The static block
 * creates a single DnieProvider and registers it when the class loads. Each shorter init overload
 * passes null for what it lacks and delegates to the four-argument form. That form builds the load
 * parameters, loads a "DNIeKS" key store and copies the chosen CAN, key store type and card info
 * into an InitInfo. saveCan2DB persists a CANSpecDO on its own, apart from init.
 */
package es.gob.torlelor.dniedroid.help;

import android.content.Context;
import android.nfc.Tag;

import de.lormevex.androsmex.data.CANSpecDO;
import de.lormevex.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

public class Loader {

	private static final DnieProvider provider;

	static { 
		provider = new DnieProvider();
		// Position 1 makes this provider the most preferred one for lookups by algorithm name.
		Security.insertProviderAt(provider, 1);
	}

	/**
	 * Holds the result of init; its fields are set only by Loader and never change.
	 */
	public static class InitInfo {
		private final KeyStore keyStore;
		private final String can;
		private final String keyStoreType;
		private final MrtdCard mrtdCardInfo;

		private InitInfo( KeyStore keyStore, String can, String keyStoreType, MrtdCard mrtdCardInfo ) {
			this.can = can;
			this.keyStore = keyStore;
			this.keyStoreType = keyStoreType;
			this.mrtdCardInfo = mrtdCardInfo;
		}

		public String getCan() {
			return can;
		}

		public KeyStore getKeyStore() {
			return this.keyStore;
		}

		public String getKeyStoreType() {
			return this.keyStoreType;
		}
		public MrtdCard getMrtdCardInfo() {
			return this.mrtdCardInfo;
		}
	}

	public static InitInfo init( final String can, final Tag tag ) throws GeneralSecurityException, IOException {
		// The single CAN is wrapped in a one-element array for the array-based overloads.
		return init(new String[]{can}, tag, null);
	}

	public static InitInfo init( final String[] can, final Tag tag ) throws GeneralSecurityException, IOException {
		return init(can, tag, null);
	}

	public static InitInfo init( final String[] can, final Tag tag, final SignatureNotification sn ) throws GeneralSecurityException, IOException {
		return init(can, tag, sn, null);
	}
		
	public static InitInfo init( final String[] can, final Tag tag, final SignatureNotification sn, final String keyStoreType ) throws GeneralSecurityException, IOException {
		// Each call gets a new key store bound to the provider registered above.
		final KeyStore ks = KeyStore.getInstance("DNIeKS", provider);

		final DnieLoadParameter.Builder builder = DnieLoadParameter.getBuilder(can, tag)
				.setSignatureNotification(sn);

		// When null, the builder keeps its default type, and getKeyStoreType later reports
		// whichever type was used.
		if ( keyStoreType != null ) {
			builder.setKeyStoreType(keyStoreType);
		}

		final DnieLoadParameter param = builder.build();

		// Any failure while loading propagates to the caller, so no InitInfo is built.
		ks.load(param);
		
		return new InitInfo(ks, param.getSelectedCan(), param.getKeyStoreType(), param.getMrtdCardInfo());
	}
	
	public static void saveCan2DB ( CANSpecDO anotherDNI, Context context ) {
		// We store the CANSpecDO instance into the BD
		final CANSpecDOStore store = new CANSpecDOStore(context);
		store.save(anotherDNI);
	}
}
