package es.gob.torlelor.dniedroid.net.http;

import lib.common.util.log.core.Logger;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

/**
 * Clase abstracta que describe los metodos necesarios para una clase cliente HTTP.
 */
public abstract class HTTPBase {
	/**
	 * Public, mutable and shared by every client in the process.
	 */
	public static boolean ShowConnectionTrace = false;
	protected static final Logger logger = new Logger("HTTPClient");
	/**
	 * Default charset for subclasses when none is given explicitly.
	 */
	protected Charset charset = StandardCharsets.UTF_8;
	
	/**
	 * -1 means no response has been obtained yet.
	 */
	protected int responseCode = -1;
	protected Map<String, List<String>> responseHeaders = null;
	
	public abstract String getStringResponse() throws IOException;
	
	/**
	 * Devuelve los datos de la respuesta decodificados con el juego de caracteres indicado.
	 * @throws IOException Si ocurre un error leyendo los datos de la respuesta
	 */
	public abstract String getStringResponse( Charset charset ) throws IOException;
	
	public abstract InputStream getStreamResponse() throws IOException;	
	
	public abstract byte[] getByteArrayResponse() throws IOException;
	
	/**
	 * Devuelve el codigo de respuesta de la peticion realizada.
	 * @return C&oacute;digo de respuesta HTTP.
	 * @throws IOException Si ocurre alg&uacute;n error.
	 */
	public abstract int getResponse() throws IOException;
	
	/**
	 * Devuelve el codigo de respuesta de la llamada anterior (si se ha hecho)
	 * @return C&oacute;digo de respuesta HTTP. Si a&uacute;n no se ha realizado
	 * peticion devolver&aacute; {@code -1} (salvo en <code>HTTPClient</code>, que lanza excepci&oacute;n).
	 * @throws IOException Si es un <code>HTTPClient</code> y no se ha ejecutado a&uacute;n alguna petici&oacute;n.
	 */
	public int getLastResponse() throws IOException {
		// Only HTTPClient treats a missing response as an error. Other subclasses return -1 here
		// before any request.
		if (this.responseCode == -1 && this instanceof HTTPClient)
			throw new IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods.");
		return this.responseCode;
	}
	
	public Map<String, List<String>> getResponseHeaders() throws IOException {
		// For subclasses other than HTTPClient this returns the current field, null until a
		// response sets it.
		if (this.responseCode == -1 && this instanceof HTTPClient)
			throw new IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods.");
		return this.responseHeaders;
	}
	
	/**
	 * Configuraci&oacute;n global: fija los esquemas de firma RSA PKCS#1 que usa el cliente TLS
	 * (propiedad <code>jdk.tls.client.SignatureSchemes</code>) para todas las peticiones posteriores.
	 */
	public static void SetTlsClientCompatibleAlgorithm() {
		try {
			AccessController.doPrivileged( new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						System.setProperty( "jdk.tls.client.SignatureSchemes", "rsa_pkcs1_sha1, rsa_pkcs1_sha256, rsa_pkcs1_sha384, rsa_pkcs1_sha512" );
						return null;
					}
				}
			);
		} catch( final RuntimeException e ) {
			logger.error("Failed to get system property: " + e.getMessage() );
		}
	}
	
	/**
	 * Maps HttpURLConnection status constants to names. Example: 404 gives "NOT_FOUND". Any
	 * unlisted code, such as 418, gives an empty string, never null.
	 */
	protected static String statusName(final int status) {
		String sname;
		switch (status) {
        	case HttpURLConnection.HTTP_OK:
        		sname = "OK";
        		break;
        	case HttpURLConnection.HTTP_CREATED:
        		sname = "CREATED";
        		break;
        	case HttpURLConnection.HTTP_ACCEPTED:
        		sname = "ACCEPTED";
        		break;
        	case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
        		sname = "NOT_AUTHORITATIVE";
        		break;
        	case HttpURLConnection.HTTP_NO_CONTENT:
        		sname = "NO_CONTENT";
        		break;
        	case HttpURLConnection.HTTP_RESET:
        		sname = "RESET";
        		break;
        	case HttpURLConnection.HTTP_PARTIAL:
        		sname = "PARTIAL";
        		break;
        	case HttpURLConnection.HTTP_MULT_CHOICE:
        		sname = "MULT_CHOICE";
        		break;
        	case HttpURLConnection.HTTP_MOVED_PERM:
        		sname = "MOVED_PERM";
        		break;
        	case HttpURLConnection.HTTP_MOVED_TEMP:
        		sname = "MOVED_TEMP";
        		break;
        	case HttpURLConnection.HTTP_SEE_OTHER:
        		sname = "SEE_OTHER";
        		break;
        	case HttpURLConnection.HTTP_NOT_MODIFIED:
        		sname = "NOT_MODIFIED";
        		break;
        	case HttpURLConnection.HTTP_USE_PROXY:
        		sname = "USE_PROXY";
        		break;
        	case HttpURLConnection.HTTP_BAD_REQUEST:
        		sname = "BAD_REQUEST";
        		break;
        	case HttpURLConnection.HTTP_UNAUTHORIZED:
        		sname = "UNAUTHORIZED";
        		break;
        	case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
        		sname = "PAYMENT_REQUIRED";
        		break;
        	case HttpURLConnection.HTTP_FORBIDDEN:
        		sname = "FORBIDDEN";
        		break;
        	case HttpURLConnection.HTTP_NOT_FOUND:
        		sname = "NOT_FOUND";
        		break;
        	case HttpURLConnection.HTTP_BAD_METHOD:
        		sname = "BAD_METHOD";
        		break;
        	case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
        		sname = "NOT_ACCEPTABLE";
        		break;
        	case HttpURLConnection.HTTP_PROXY_AUTH:
        		sname = "PROXY_AUTH";
        		break;
        	case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
        		sname = "CLIENT_TIMEOUT";
        		break;
        	case HttpURLConnection.HTTP_CONFLICT:
        		sname = "CONFLICT";
        		break;
        	case HttpURLConnection.HTTP_GONE:
        		sname = "GONE";
        		break;
        	case HttpURLConnection.HTTP_LENGTH_REQUIRED:
        		sname = "LENGTH_REQUIRED";
        		break;
        	case HttpURLConnection.HTTP_PRECON_FAILED:
        		sname = "PRECON_FAILED";
        		break;
        	case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
        		sname = "ENTITY_TOO_LARGE";
        		break;
        	case HttpURLConnection.HTTP_REQ_TOO_LONG:
        		sname = "REQ_TOO_LONG";
        		break;
        	case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
        		// This is the only name that keeps the "HTTP_" prefix; callers matching on names
        		// must use it as written.
        		sname = "HTTP_UNSUPPORTED_TYPE"; 
        		break;
        	case HttpURLConnection.HTTP_INTERNAL_ERROR:
        		sname = "INTERNAL_ERROR";
        		break;
        	case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
        		sname = "NOT_IMPLEMENTED";
        		break;
        	case HttpURLConnection.HTTP_BAD_GATEWAY:
        		sname = "BAD_GATEWAY";
        		break;
        	case HttpURLConnection.HTTP_UNAVAILABLE:
        		sname = "UNAVAILABLE";
        		break;
        	case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
        		sname = "GATEWAY_TIMEOUT";
        		break;
        	case HttpURLConnection.HTTP_VERSION:
        		sname = "VERSION";
        		break;            		
    		default:
    			sname = "";
        }
        return sname;
	}
	
}
