package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>Clase para la creaci&oacute;n de Socket SSL/TLS con soporte DNIeKeyManager.</p>
 *
 */
public final class DNIeSSLSocketFactory {

	/**
	 * <p>Protocolo SSL/TLS por defecto.</p>
	 */
	public static final String DEFAULT_SSL_PROTOCOL = "TLS";
	

	/**
	 * <p>Constructor por defecto. No tiene funcionalidad</p>
	 */
	private DNIeSSLSocketFactory () {
		// Never instantiated: the class exposes only static factory methods.
	}

  /**	
   * <p>Obtiene una instancia del factor&iacute;a SSL inicializada con el protocolo {@code "TLS"}, 
   * utilizando el proveedor de seguridad por defecto y el gestor de clave privada para el 
   * uso del DNI&#441;.</p>
   * @param keyStore Almac&eacute;n con el que obtener la clave privada del DNIe.
   * @param trustStore Instancia con los certificados de confianza cargados para que se pueda aceptar
   * en la negociaci&oacute;n SSL el servidor remoto. Establecer <code>null</code> si se desea usar 
   * los certificados de confianza del sistema.
   * @param keyManagerPolicy Determinar las restricciones que se deben aplicar a la hora de cargar certificados 
   * en el almac&eacute;n.
   * @param appContext Contexto de la aplicaci&oacute;n que hace uso de esta clase.
   * @return Instancia para el uso y creaci&oacute;n de Socket SSL/TLS.
   * @throws GeneralSecurityException Cuando se produce un error al obtener la instancia SSL.
   */
	public static SSLSocketFactory getInstance(KeyStore keyStore, KeyStore trustStore, KeyManagerPolicy keyManagerPolicy, Activity appContext) throws GeneralSecurityException {
		// Delegates through the protocol overload, which passes a null provider, so the default
		// "TLS" context comes from the platform's preferred provider.
		return getInstance(keyStore, trustStore, keyManagerPolicy, DEFAULT_SSL_PROTOCOL, appContext);
	}

  /**	
   * <p>Obtiene una instancia del factor&iacute;a SSL inicializada con el protocolo proporcionado por argumento, 
   * utilizando el proveedor de seguridad por defecto y el gestor de clave privada para el 
   * uso del DNI&#441;.</p>
   * @param keyStore Almac&eacute;n con el que obtener la clave privada del DNIe
   * @param trustStore Instancia con los certificados de confianza cargados para que se pueda aceptar
   * en la negociaci&oacute;n SSL el servidor remoto. Establecer <code>null</code> si se desea usar 
   * los certificados de confianza del sistema.
   * @param keyManagerPolicy Determinar las restricciones que se deben aplicar a la hora de cargar certificados 
   * en el almac&eacute;n.
   * @param protocol Protocolo SSL/TLS.
   * @param appContext Contexto de la aplicaci&oacute;n que hace uso de esta clase.
   * @return Instancia para el uso y creaci&oacute;n de Socket SSL/TLS.
   * @throws GeneralSecurityException Cuando se produce un error al obtener la instancia SSL.
   */
	public static SSLSocketFactory getInstance(KeyStore keyStore, KeyStore trustStore, KeyManagerPolicy keyManagerPolicy, String protocol, Activity appContext) throws GeneralSecurityException {
		// A null provider makes the full overload fall back to SSLContext.getInstance(protocol)
		// without a provider argument.
		return getInstance(keyStore, trustStore, keyManagerPolicy, protocol, null, appContext);
	}

  /**	
   * <p>Obtiene una instancia del factor&iacute;a SSL inicializada con el protocolo {@code "TLS"} y un 
   * proveedor de seguridad especifico, utilizando el gestor de clave privada para el uso del DNI&#441;.</p>
   * @param keyStore Almac&eacute;n con el que obtener la clave privada del DNIe.
   * @param trustStore Instancia con los certificados de confianza cargados para que se pueda aceptar
   * en la negociaci&oacute;n SSL el servidor remoto. Establecer <code>null</code> si se desea usar 
   * los certificados de confianza del sistema.
   * @param keyManagerPolicy Determinar las restricciones que se deben aplicar a la hora de cargar certificados en el almac&eacute;n.
   * @param jsseProvider Proveedor de seguridad.
   * @param appContext Contexto de la aplicaci&oacute;n que hace uso de esta clase.
   * @return Instancia para el uso y creaci&oacute;n de Socket SSL/TLS.
   * @throws GeneralSecurityException Cuando se produce un error al obtener la instancia SSL.
   */
	public static SSLSocketFactory getInstance(KeyStore keyStore, KeyStore trustStore, KeyManagerPolicy keyManagerPolicy, Provider jsseProvider, Activity appContext) throws GeneralSecurityException {
		// Same as the default overload, but the "TLS" context is taken from the given provider.
		return getInstance(keyStore, trustStore, keyManagerPolicy, DEFAULT_SSL_PROTOCOL, jsseProvider, appContext);
	}
	
  /**	
   * <p>Obtiene una instancia del factor&iacute;a SSL inicializada con el protocolo proporcionado por argumento y
   * un proveedor de seguridad especifico, utilizando el gestor de clave privada para el uso del DNI&#441;.</p>
   * @param keyStore Almac&eacute;n con el que obtener la clave privada del DNIe.
   * @param trustStore Instancia con los certificados de confianza cargados para que se pueda aceptar
   * en la negociaci&oacute;n SSL el servidor remoto. Establecer <code>null</code> si se desea usar 
   * los certificados de confianza del sistema.
   * @param keyManagerPolicy Determinar las restricciones que se deben aplicar a la hora de cargar certificados en el almac&eacute;n.
   * @param protocol Protocolo SSL/TLS.
   * @param jsseProvider Proveedor de seguridad.
   * @param appContext Contexto de la aplicaci&oacute;n que hace uso de esta clase.
   * @return Instancia para el uso y creaci&oacute;n de Socket SSL/TLS.
   * @throws GeneralSecurityException Cuando se produce un error al obtener la instancia SSL.
   */
	public static SSLSocketFactory getInstance(KeyStore keyStore, KeyStore trustStore, KeyManagerPolicy keyManagerPolicy, String protocol, Provider jsseProvider, Activity appContext) throws GeneralSecurityException {
		// Fails with IllegalArgumentException before any security object is built. keyStore and
		// trustStore are not checked here, and a null trustStore is allowed.
		ToolBox.notNull(protocol, appContext);
		// Exactly one key manager is installed, so client certificate selection always goes
		// through DNIeKeyManager. The password is passed as null because the key manager ignores
		// it. A null policy is replaced by a default one inside the key manager.
		KeyManager[] keyManagers = new KeyManager[]{new DNIeKeyManager(keyStore, null, keyManagerPolicy, appContext)};
		ToolBox.notNull(protocol);
		TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialising with a null KeyStore makes the factory use the platform's default trusted
		// certificates, as the parameter documentation states.
		tmFactory.init(trustStore);
		SSLContext sslContext;
		// With no provider given, the platform picks the first installed provider that supports
		// the protocol.
		if (jsseProvider != null){
			sslContext = SSLContext.getInstance(protocol, jsseProvider);
		}
		else{
			sslContext = SSLContext.getInstance(protocol);
		}
		// The context must be initialised before getSocketFactory is called. Each call builds a
		// fresh context, so no state is shared between factories.
		sslContext.init(keyManagers, tmFactory.getTrustManagers(), new SecureRandom());
		return sslContext.getSocketFactory();
		
	}
	
}
