package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Clase para realizar operaciones gen&eacute;ricas.</p>
 *
 */
public class ToolBox {
	
	/**
	 * <p>Formato de almacenaje de las entidades de confianza.</p>
	 * 
	 * @see KeyStore
	 */
	public static final String DEFAULT_TRUSTED_KEYSTORE_TYPE		= "BKS";
	
	/**
	 * <p>Proveedor de seguridad bouncycastle.</p>
	 */
	public static final String DEFAUTL_TRUSTED_KEYSTORE_PROVIDER	= "BC";
	
	/**
	 * <p>Constructor por defecto. No tiene ninguna funcionalidad.</p>
	 */
	private ToolBox(){
		// Never instantiated: every member is static.
	}
	
	/**
	 * <p>Obtiene un 'KeyStore' a partir de un recurso del proyecto.</p>
	 * @param trustKeyStoreResource Recurso.
	 * @param appContext Contexto de la aplicaci&oacute;n que hace uso de esta clase.
	 * @return Un 'KeyStore' a partir de un recurso del proyecto.
	 * @throws java.security.NoSuchProviderException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.KeyStoreException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.cert.CertificateException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.NoSuchAlgorithmException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws IOException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @see KeyStore
	 */
	public static KeyStore getKeyStoreFromResource(int trustKeyStoreResource, Context appContext) throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		// Defaults to the BKS format through the BC provider, which must be registered or a
		// NoSuchProviderException is raised.
		return getKeyStoreFromResource(trustKeyStoreResource, "", DEFAULT_TRUSTED_KEYSTORE_TYPE, DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, appContext);
	}
	
	/**
	 * <p>Obtiene un 'KeyStore' a partir de un recurso del proyecto y su correspondiente contrase&ntilde;a.</p>
	 * @param trustKeyStoreResource Recurso. No debe ser {@code null}
	 * @param appContext Contexto de la aplicaci&oacute;n que hace uso de esta clase. No debe ser {@code null}
	 * @param keyStorePassword Contrase&ntilde;a del KeyStore. No debe ser {@code null}
	 * @return Un 'KeyStore' a partir de un recurso del proyecto y su correspondiente contrase&ntilde;a.
	 * @throws java.security.NoSuchProviderException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.KeyStoreException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.cert.CertificateException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.NoSuchAlgorithmException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws IOException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @see KeyStore
	 */
	public static KeyStore getKeyStoreFromResource(int trustKeyStoreResource, String keyStorePassword, Context appContext) throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		return getKeyStoreFromResource(trustKeyStoreResource, keyStorePassword, DEFAULT_TRUSTED_KEYSTORE_TYPE, DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, appContext);
	}
	
	/**
	 * <p>Obtiene un 'KeyStore' a partir de un recurso del proyecto, un formato de almacenaje, un proveedor de seguridad y una
	 * contrase&ntilde;a.</p>
	 * @param trustKeyStoreResource Recurso. No debe ser {@code null}
	 * @param appContext Contexto de la aplicaci&oacute;n que hace uso de esta clase. No debe ser {@code null}
	 * @param keyStoreType Formato de almacenaje.
	 * @param provider Proveedor de seguridad.
	 * @param keyStorePassword Contrase&ntilde;a del KeyStore. No debe ser {@code null}
	 * @return Un 'KeyStore' a partir de un recurso del proyecto, un formato de almacenaje, un proveedor de seguridad y una
	 * contrase&ntilde;a. 
	 * @throws java.security.NoSuchProviderException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.KeyStoreException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.cert.CertificateException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws java.security.NoSuchAlgorithmException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @throws IOException Si falla la obtenci&oacute;n del almac&eacute;n.
	 * @see KeyStore
	 */
	public static KeyStore getKeyStoreFromResource(int trustKeyStoreResource, String keyStorePassword, String keyStoreType, String provider, Context appContext) throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		ToolBox.notNull(appContext);
		try {
			KeyStore ks;
			// A null provider lets KeyStore pick the first installed provider that supports the
			// type.
			if (provider == null) {
				ks = KeyStore.getInstance(keyStoreType);
			}
			else {
				ks = KeyStore.getInstance(keyStoreType, provider);

			} 

			InputStream inputStream = appContext.getResources().openRawResource(trustKeyStoreResource);
			// keyStorePassword is dereferenced without a check, so it must not be null.
			try {
				ks.load(inputStream, keyStorePassword.toCharArray());
			} finally {
				inputStream.close();
			}
			return ks;
		} catch (NoSuchProviderException ex) {
			// The message gains a hint that the BC provider must be added. Every other exception
			// propagates unchanged.
			throw new NoSuchProviderException("BC JCE provider must be added. " + ex.getMessage());
		}
	}
	
	/**
	 * <p>Obtiene la cadena en formato String para un objeto de flujo de entrada.</p>
	 * @param is El flujo de entrada. No debe ser {@code null}
	 * @return La cadena en formato String para un objeto de flujo de entrada.
	 * @throws IOException Si falla la obtenci&oacute;n del String.
	 * @throws IllegalArgumentException Si el argumento es un puntero nulo.
	 */
	public static String streamToString(InputStream is) throws IOException{
		return streamToString(is, StandardCharsets.UTF_8);
	}
	
	/**
	 * <p>Obtiene la cadena en formato String para un objeto de flujo de entrada con el juego de caracteres dado.</p>
	 * @param is Flujo de entrada. No pue ser {@code null}
	 * @param charset Conjunto de caracteres. No puede ser {@code null}
	 * @return La cadena en formato String para un objeto de flujo de entrada con el juego de caracteres dado.
	 * @throws IOException Si falla la obtenci&oacute;n del String.
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static String streamToString(InputStream is, Charset charset) throws IOException {
		ToolBox.notNull(is, charset);
		StringBuilder sb = new StringBuilder();
		char[] aux = new char[4096];
		int read;
		try ( BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset))) {
			// Read in blocks, so line terminators are kept as they come.
			while ((read = reader.read(aux)) != -1) {
				sb.append(aux, 0, read);
			}
			// This method takes ownership of the caller's stream. It is closed here, and closing
			// the reader closes it too.
			is.close();
		}
		return sb.toString();
	}
	
	/**
	 * <p>Obtiene un array de bytes del flujo de entrada.</p>
	 * @param is Flujo de entrada. No debe ser {@code null}
	 * @return Un array de bytes del flujo de entrada
	 * @throws IOException Si falla la obtenci&oacute;n de la cadena
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static byte[] streamToByteArray(InputStream is) throws IOException{
		ToolBox.notNull(is);
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			// Reads in 4096-byte chunks until read returns -1. The whole stream is held in memory.
			byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = is.read(buffer))) {
				output.write(buffer, 0, n);
			}
			
			// Consumes and closes the caller's stream. Closing a ByteArrayOutputStream has no
			// effect, so toByteArray still returns the collected bytes.
			is.close();
			output.flush();
			output.close();
			
			return output.toByteArray();
		}
		
	}
	
	/**
	 * <p>Escribe datos POST en un flujo de salida.</p>
	 * @param os Flujo de salida. No puede ser {@code null}.
	 * @param params Tabla Hash de clave/valor con los datos POST a escribir. No puede ser {@code null}.
	 * @throws IOException Cuando no se produce correctamente la escritura de los datos.
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static void writePostDataToStream(OutputStream os, Map<String, String> params) throws IOException {
		writePostDataToStream(os, params, StandardCharsets.UTF_8);
	}
	
	/**
	 * <p>Escribe datos POST en un flujo de salida.</p>
	 * @param os Flujo de salida. No puede ser {@code null}
	 * @param params Tabla Hash de clave/valor con los datos POST a escribir. No puede ser {@code null}
	 * @param charset Conjunto de caracteres. No puede ser {@code null}
	 * @throws UnsupportedEncodingException Si se produce un error al realizar la codificaci&oacute;n.
	 * @throws IOException Cuando no se produce correctamente la escritura de los datos.
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static void writePostDataToStream(OutputStream os, Map<String, String> params, Charset charset) throws UnsupportedEncodingException, IOException {
		ToolBox.notNull(os, params, charset);
		String strData = getURLEncodedStringData(params, charset);
		// The encoded string is written with the same charset used for URL encoding.
		writePostDataToStream(os, strData, charset);
	}
	
	/**
	 * <p>Escribe datos POST en un flujo de salida.</p>
	 * @param os Flujo de salida. No puede ser {@code null}.
	 * @param urlEncodedparams Par&aacute;metros de solicitud codificados en UTF-8. No puede ser {@code null}
	 * @throws IOException Cuando no se produce correctamente la escritura de los datos.
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static void writePostDataToStream(OutputStream os, String urlEncodedparams) throws IOException {
		writePostDataToStream(os, urlEncodedparams, StandardCharsets.UTF_8);
	}
	
	/**
	 * <p>Escribe datos POST en un flujo de salida.</p>
	 * @param os Flujo de salida. No puede ser {@code null}
	 * @param urlEncodedparams Par&aacute;metros de solicitud codificados. No puede ser {@code null}
	 * @param charset Conjunto de caracteres. No puede ser {@code null}
	 * @throws IOException Cuando no se produce correctamente la escritura de los datos.
	 * @throws UnsupportedEncodingException Si se produce un error al realizar la codificaci&oacute;n.
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static void writePostDataToStream(OutputStream os, String urlEncodedparams, Charset charset) throws UnsupportedEncodingException, IOException {
		ToolBox.notNull(os, urlEncodedparams, charset);
		BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os,charset));
		wr.write(urlEncodedparams);
		wr.flush();
		// Closing the writer also closes os, so the stream cannot be written to afterwards.
		wr.close();
		os.flush();
		os.close();
	}
	
	/**
	 * <p>Codifica la matriz clave/valor (Par&aacute;metros POST) con el juego de caracteres dado en una
	 * cadena con formato &lt;key1&gt;=&lt;value1&gt;&amp;...&amp;&lt;keyN&gt;=&lt;valueN&gt;</p>
	 * @param params Matriz clave/valor podr&aacute;n contener valores vac&iacute;os. No puede ser {@code null}
	 * @param charset Conjunto de caracteres. No puede ser {@code null}
	 * @return Cadena codificada con los par&aacute;metros.
	 * @throws IOException Si se produce un error de escritura.
	 * @throws UnsupportedEncodingException Si se produce un error al realizar la codificaci&oacute;n.
	 * @throws NullPointerException {@code params} puede tener valores vac&iacute;os, pero no debe ser nulo.
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static String getURLEncodedStringData(Map<String, String> params, Charset charset) throws IOException {
		ToolBox.notNull(params, charset);
		StringBuilder sbParams = new StringBuilder();
		boolean first = true;
		// Pairs follow the map's iteration order. For example, {a="x y", b=""} yields "a=x+y&b=",
		// because URLEncoder turns a space into '+'.
		for (Map.Entry<String, String> data : params.entrySet()) {
			if (first) {
				first = false;
			} else {
				sbParams.append("&");
			}
			
			sbParams.append(URLEncoder.encode(data.getKey(), charset.name()));
			sbParams.append("=");
			// An empty value produces "key=" with nothing after it. Values must not be null
			// because isEmpty is called on them.
			if (!data.getValue().isEmpty()) {
				sbParams.append(URLEncoder.encode(data.getValue(), charset.name()));
			}
			
		}
		return sbParams.toString();
	}
	
	/**
	 * <p>Comprueba si alguno de los objetos dados son nulos.</p> 
	 * @param objects Objetos de los que comprobar.
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static void notNull(Object... objects) {
		// Stops at the first null. The message does not say which argument was null.
		for (Object o : objects) {
			if (o == null) {
				throw new IllegalArgumentException("Argument == null");
			}
		}
	}
	
	/**
	 * <p>Comprueba la disponibilidad de un nombre del host dado en un plazo de tiempo.</p>
	 * @param host Nombre del host.
	 * @param timeout Tiempo para realizar la prueba, en segundos. Con 0 se esperan 10 segundos.
	 * @throws UnknownHostException Si no se puede alcanzar el nodo en el tiempo establecido.
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public static void checkHostAvailable(String host, int timeout) throws UnknownHostException {
		notNull(host);
		// Resolution runs on its own thread so the wait can be bounded. On timeout the thread is
		// not stopped and keeps running until the lookup ends.
		HostResolver resolver = new HostResolver(host);
		Thread resolverThread = new Thread(resolver);
		resolverThread.start();
		// Converts seconds to milliseconds: 0 gives 10000 and 5 gives 5000. The product is
		// computed in int, so values above 2147483 wrap before widening. A negative result makes
		// join throw IllegalArgumentException.
		long timeoutMillis = timeout == 0 ? 10000 : timeout * 1000;
		
		try {
			// join returns either when the lookup finishes or when the time runs out. Both cases
			// are decided by the address check below.
			resolverThread.join(timeoutMillis);
		} catch (InterruptedException ex)  {
			throw new UnknownHostException("Host resolution was interrupted." + (ex.getMessage() == null ? "" : " " + ex.getMessage()));
		}
		
		// A null address means the lookup failed or had not finished within the timeout.
		if (resolver.getAddress() == null) {
			throw new UnknownHostException("Host is not reachable.");
		}		
	}
	
	/**
	 * <p>Clase para la resoluci&oacute;n de un Host.</p>
	 */
	private static class HostResolver implements Runnable {
		/**
		 * <p>Nombre del host.</p>
		 */
		private final String host;
		
		/**
		 * <p>Direcci&oacute;n IP.</p>
		 * @see InetAddress
		 */
		private InetAddress address;
		
		/**
		 * <p>Constructor por defecto.</p>
		 * @param host Nombre del host.
		 */
		public HostResolver(String host) {
			this.host = host;
		}
		
		/**
		 * <p>Implementaci&oacute;n del método heredado {@code run} que define un hilo de ejecuci&oacute;n y
		 * almacena la direcci&oacute;n del Host.</p>
		 */
		@Override
		public void run() {
			InetAddress inetAddr = null;
			try {
				inetAddr = InetAddress.getByName(host);
				// This write is synchronized to pair with the synchronized getAddress, so the
				// waiting thread sees the resolved address.
				synchronized (this) {
					this.address = inetAddr;
				}
			} catch (UnknownHostException ex) {
				address = null;
			}
		}

		/**
		 * <p>Obtiene la direcci&oacute;n del Host.</p>
		 * @return Direcci&oacute;n del Host.
		 * @see InetAddress
		 */
		public synchronized InetAddress getAddress() {
			return this.address;
		}
		
	}
	
	/**
	 * Método para extraer la codificación de un conjunto de headers de una conexión HTTP
	 * @param headers Headers HTTP de los que extraer el encoding
	 * @return <code>Charset</code> con el encoding indicado en los headers.
	 */
	
	public static Charset getEncondingFromHeaders(Map<String,List<String>> headers){
		// Looks up exactly the key "Content-Type" in the given map.
		List<String> contentTypeList = headers.get("Content-Type");
		String contentType;
		
		if(contentTypeList != null && ! contentTypeList.isEmpty()){
			for(Iterator<String> it = contentTypeList.iterator(); it.hasNext();){
				if((contentType = it.next()).toLowerCase().contains("charset=")){					
					int index;
					String charset = contentType.substring(contentType.toLowerCase().indexOf("charset="));
					if( (index = charset.indexOf(";")) == -1)
						index = charset.length();
					
					// 8 is the length of "charset=". For example, "text/html; charset=UTF-8; x=y"
					// gives "charset=UTF-8; x=y", the ';' is at index 13, and substring(8, 13) is
					// "UTF-8".
					charset = charset.substring(8, index).trim().replace("\"", "");
					// Charset.forName throws for names that are unknown or syntactically illegal.
					return Charset.forName(charset);
				}
			}
		}
		
		// Returns null when there is no Content-Type header or it has no charset. Callers must
		// choose their own default.
		return null;
	}

}
