package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;
import android.util.Log;

import es.gob.torlelor.dniedroid.gui.CertificateUI;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import lib.common.util.log.core.Logger;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * <p>Clase a nivel de paquete que ejerce de gestor de seguridad interactuando con el DNIe.</p>
 *
 */
final class DNIeKeyManager extends X509ExtendedKeyManager{
	
	/**
	 * <p>Definici&oacute;n del objeto 'Logger' para la realizaci&oacute;n de trazas.</p>
	 */
	private final Logger logger = new Logger("DNIeKeyManagerImpl");
	
	/**
	 * <p>Almac&eacute;n de certificados.</p>
	 */
	private final KeyStore keyStore;
	
	/**
	 * <p>Contrase&ntilde;a para acceder al almac&eacute;n de certificados.</p>
	 */
	private final char [] password;
	
	/**
	 * <p>Pol&iacute;tica a aplicar a la hora de cargar certificados.</p>
	 * @see KeyManagerPolicy
	 */
	private final KeyManagerPolicy policy;
	
	/**
	 * <p>Contexto de la aplicaci&oacute;n.</p>
	 * @see Activity
	 */
	private final Activity activity;
	
	/**
	 * <p>Constructor por defecto para instanciar un 'KeyManager' para el DNIe.</p>
	 * @param keyStore Almac&eacute;n de certificados.
	 * @param password Contrase&ntilde;a del almac&eacute;n de certificados. Se ignora: el almac&eacute;n se usa sin contrase&ntilde;a.
	 * @param policy Pol&iacute;tica a aplicar a la hora de cargar certificados.
	 * @param appContext Contexto de la aplicaci&oacute;n.
	 */
	public DNIeKeyManager(KeyStore keyStore, char[] password, KeyManagerPolicy policy, Activity appContext) {
		this.keyStore = keyStore;
		// The password argument is discarded, so entries and keys are always read without a
		// protection parameter.
		this.password = null;
		// A missing policy is replaced by the builder's default, so findCandidates can call
		// doFilter without a null check.
		if (policy == null) {
			policy = KeyManagerPolicy.getBuilder().build();
		}
		this.policy = policy;
		this.activity = appContext;
	}
	
	/**
	 * <p>Encuentra candidatos para interactuar con la tarjeta.</p>
	 * @param keyTypes Tipos de clave.
	 * @param issuers Lista de emisores.
	 * @return Array de alias.
	 * @see CandidateAlias
	 */
	private CandidateAlias [] findCandidates(String [] keyTypes, Principal [] issuers) {
		// Returns null, not an empty array, when no key types are given or when listing the store
		// fails. An empty array means that no alias matched.
		if (keyTypes == null || keyTypes.length == 0) {
			return null;
		}
		List<String> typeList = Arrays.asList(keyTypes);
		List<Principal> issuerList = issuers == null ? null : Arrays.asList(issuers);
		ArrayList<CandidateAlias> candidates = new ArrayList<CandidateAlias>();
		try {
			// A KeyStoreException from getEntry on any alias ends up in the outer catch and aborts
			// the whole search with null. An entry without a private key, NoSuchAlgorithmException
			// and UnrecoverableEntryException skip a single alias.
			for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
				try {
					String alias = e.nextElement();
					if (!keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
						continue;
					}
					KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, password == null ? null : new KeyStore.PasswordProtection(password));
					X509Certificate cert = (X509Certificate) keyEntry.getCertificate();
					if (policy.doFilter(cert, alias)) {
						Certificate [] chain = keyEntry.getCertificateChain();
						// The key type is matched against the leaf certificate's public key
						// algorithm by exact string equality. For example, the type "RSA" matches
						// only a key whose algorithm is "RSA".
						if (typeList.contains(chain[0].getPublicKey().getAlgorithm())) {
							if (issuerList == null || issuerList.isEmpty()) {
								// With no issuer restriction, the leaf certificate represents the
								// alias.
								candidates.add(new CandidateAlias(cert, alias));
							} else {
								// Se toma el primer certificado de la cadena emitido por alguno de los emisores aceptados
								for (Certificate c : chain) {
									if (c instanceof X509Certificate) {
										X509Certificate x = (X509Certificate) c;
										if (issuerList.contains(x.getIssuerX500Principal())) {
											// The stored certificate can be an intermediate rather
											// than the leaf. This is the certificate the selection
											// dialog shows. The break keeps it to at most one
											// candidate per alias.
											candidates.add(new CandidateAlias(x, alias));
											break;
										}
									}
								}
							}
						}
					}
				} catch (NoSuchAlgorithmException | UnrecoverableEntryException ex) {
					Log.e("DNIeSSLSocketFactory", "error: " + ex.getMessage());
				}
			}
		} catch (KeyStoreException ex) {
			logger.error(ex.getMessage());
			return null;
		}
		// Candidates keep the order of keyStore.aliases(), which the first-candidate choosers
		// below rely on.
		return candidates.toArray(new CandidateAlias[candidates.size()]);
	}
	
	/**
	 * <p>Clase que almacena alias de certificados.</p>
	 */
	private static class CandidateAlias {
		/**
		 * <p>Certificado.</p>
		 */
		private X509Certificate certificate;
		
		/**
		 * <p>Alias del certificado.</p>
		 */
		private String alias;

		/**
		 * <p>Constructor por defecto.</p>
		 * @param certificate Certificado.
		 * @param alias Alias del certificado.
		 */
		public CandidateAlias(X509Certificate certificate, String alias) {
			this.certificate = certificate;
			this.alias = alias;
		}
	}
	
	/**
	 * <p>Convierte un array de alias en un array de String.</p>
	 * @param candidates Array de alias.
	 * @return Array de String.
	 */
	private static String [] toAliasArray(CandidateAlias [] candidates) {
		// Preserves candidate order, so index 0 matches candidates[0].
		ArrayList<String> aliases = new ArrayList<>();
		for (CandidateAlias candidateAlias : candidates) {
			aliases.add(candidateAlias.alias);
		}
		return aliases.toArray(new String[aliases.size()]);
	}
	
	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		// -1 means no alias was chosen and makes the method return null.
		int candidateIndex = -1;
		CandidateAlias[] candidates = findCandidates(keyTypes, issuers);
		if (candidates == null) {
			return null;
		}
		// A single match is used without showing any UI.
		if (candidates.length == 1) {
			candidateIndex = 0;
		} else {
			// When there are zero or several matches, an Activity is required to show the UI.
			// Without one, a NullPointerException is thrown.
			if (activity != null) {
				if (candidates.length == 0) {
					// candidateIndex stays -1 after the alert, so the method returns null.
					new CertificateUI(activity).noCertificateAvailableAlert();
				} else {
					CertificateUI certUI = new CertificateUI(activity);
					ArrayList<X509Certificate> certList = new ArrayList<>();
					for (CandidateAlias candidateAlias : candidates) {
						certList.add(candidateAlias.certificate);
					}
					// The index refers to the array built from candidates in the same order, so it
					// maps back to the same alias.
					candidateIndex = certUI.showCertificateSelectionDialog(certList.toArray(new X509Certificate[certList.size()]));
				}
			} else {
				throw new NullPointerException ("Application context (android.content.Context) must not be null! Review object instance.");
			}
		}		
		return candidateIndex != -1? candidates[candidateIndex].alias : null;
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		CandidateAlias [] candidates = findCandidates(new String [] {keyType}, issuers);
		// Takes the first candidate in keystore alias order, with no user interaction.
		return candidates == null || candidates.length == 0 ? null : toAliasArray(candidates)[0];
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@SuppressWarnings("null")
	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		Certificate [] chain = null;
		try {
			// An unknown alias returns null without reading the chain.
			if (keyStore.containsAlias(alias)) {
				chain = keyStore.getCertificateChain(alias);
			}
			else {
				return null;
			}
			// The chain is converted only when its first element is X.509. Otherwise the method
			// falls through to null.
			if (chain[0] instanceof X509Certificate) {
				X509Certificate[] x509Chain = new X509Certificate[chain.length];
				for (int i = 0; i < chain.length; i++) {
					x509Chain[i] = (X509Certificate) chain[i];
				}
				return x509Chain;
			}
		} catch (KeyStoreException ex) {
			logger.error(ex.getMessage());
		}
		return null;
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		CandidateAlias [] candidates = findCandidates(new String [] {keyType}, issuers);
		return candidates == null ? null : toAliasArray(candidates);
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		CandidateAlias [] candidates = findCandidates(new String [] {keyType}, issuers);
		return candidates == null ? null : toAliasArray(candidates);
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@SuppressWarnings("null")
	@Override
	public PrivateKey getPrivateKey(String alias) {
		PrivateKey privateKey = null;
		try {
			// The key is read with the null password. Any failure is logged and results in null.
			if (keyStore.containsAlias(alias))
				privateKey = (PrivateKey) keyStore.getKey(alias, password);
			else
				return null;
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
		return privateKey;
	}
	
	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	public String chooseEngineClientAlias(String [] keyTypes, Principal [] issuers, SSLEngine engine) {
		CandidateAlias [] candidates = findCandidates(keyTypes, issuers);
		// Like chooseServerAlias, this takes the first match in alias order and never opens the
		// selection dialog.
		return candidates == null || candidates.length == 0 ? null : candidates[0].alias;
	}

	/**
	 * <p>{@inheritDoc}</p>
	 */
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		CandidateAlias [] candidates = findCandidates(new String [] {keyType}, issuers);
		return candidates == null || candidates.length == 0 ? null : candidates[0].alias;
	}

}
