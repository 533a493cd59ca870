package es.gob.torlelor.dniedroid.net.http.okhttp;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * <p>Permite la ejecución de una conexión HTTP/HTTPS mediante un objeto {@link OkHttpClient}.
 * El cliente debe configuarse antes de ser ejecutado mediante el objeto {@link OkHTTPClient.Builder},
 * que permite obtener un OkHTTPClient que podrá realizar la petición de una solicitud.
 * Cada solicitud se define mediante un objeto {@link RequestBuilder} y se establece
 * antes de llamar a {@link #getStreamResponse()}, {@link #getStringResponse()},
 * {@link #getStringResponse(Charset)} o {@link #getResponse()}.
 * Ejemplo de uso:
 * <pre><code>
 * OkHTTPClient client = OkHTTPClient.getBuilder(sslSocketFactory).build();
 * InputStream response = client.setRequest(new OkHTTPClient.RequestBuilder(&quot;https://server.example/path&quot;)).getStreamResponse();
 * </code></pre>
 */
public class OkHTTPClient extends HTTPBase {

	/**
	 * One OkHttpClient per instance. Its connection pool and cookie jar are shared by every
	 * request made through this object.
	 */
	private final OkHttpClient httpClient;

	/**
	 * <p>Genera un builder para construir el OkHTTPClient.</p>
	 * @param sslSocketFactory Factoria ssl para crear sockets seguros.
	 * @return Builder para la creación de un cliente OkHTTP.
	 */
	public static Builder getBuilder(final SSLSocketFactory sslSocketFactory) {
		return new Builder(sslSocketFactory);
	}

	private OkHTTPClient(final OkHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Set by setRequest and kept after each call, so repeated get* calls resend the same request.
	 */
	private RequestBuilder.RequestOptions requestOptions = null;


	/**
	 * Builds and runs the request described by the options. The response is always closed before
	 * returning, so the body comes back as a String, a byte[] or an in-memory stream. The result
	 * is null for ResponseType.none or when there is no body. Throws IllegalArgumentException if
	 * setRequest was never called.
	 */
	private Object execute(
		final ResponseType responseType,
		final RequestBuilder.RequestOptions requestOptions
	) throws IOException {
		if (this.requestOptions != null) {
			Object result = null;
			// Crea la petición a partir del objeto RequestBuilder y la ejecuta
			final Request.Builder reqBuilder = new Request.Builder().url(requestOptions.url);
			// GET sends no body, even when params or files were added and setMethod later switched
			// the method back.
			if (requestOptions.method.equalsIgnoreCase("GET")) {
				reqBuilder.get();
			}
			else if (requestOptions.method.equalsIgnoreCase("POST")) {
				RequestBody body;
				// Multipart is used only when at least one file was added, and plain params then
				// become text parts next to the files. Otherwise params go as a form-urlencoded
				// body, which is empty if there are none.
				if (!requestOptions.fileParams.isEmpty()) {
					final MultipartBody.Builder multibuilder = new MultipartBody.Builder()
						.setType(MultipartBody.FORM);
					if (requestOptions.params != null) {
						for (final Map.Entry<String, String> paramEntry : requestOptions.params.entrySet()) {
							// With a charset set, the value is sent as a text part encoded with it.
							if (requestOptions.charset != null) {
								multibuilder.addFormDataPart(
									paramEntry.getKey(), null,
									RequestBody.create(paramEntry.getValue(), MediaType.parse("text/plain; charset=" + requestOptions.charset.name()))
								);
							}
							else {
								multibuilder.addFormDataPart(paramEntry.getKey(), paramEntry.getValue());
							}
						}
					}
					for (final Map.Entry<String, File> paramEntry : requestOptions.fileParams.entrySet()) {
						final String type = URLConnection.guessContentTypeFromName(paramEntry.getValue().getName());
						multibuilder.addFormDataPart(
							paramEntry.getKey(),
							paramEntry.getValue().getName(),
							RequestBody.create(
								paramEntry.getValue(),
								MediaType.parse(type != null ? type : "application/octet-stream")
							)
						);
					}
					body = multibuilder.build();
				}
				else {
					final FormBody.Builder builder = new FormBody.Builder();
					if (requestOptions.params != null) {
						for (final Map.Entry<String, String> paramEntry : requestOptions.params.entrySet()) {
							if (requestOptions.charset != null) {
								builder.addEncoded(
									URLEncoder.encode(paramEntry.getKey(), requestOptions.charset.name()),
									URLEncoder.encode(paramEntry.getValue(), requestOptions.charset.name())
								);
							}
							else {
								builder.add(paramEntry.getKey(), paramEntry.getValue());
							}
						}
					}
					body = builder.build();
				}
				reqBuilder.post(body);
			}
			if (requestOptions.requestProperties != null) {
				for (final Map.Entry<String, String> propEntry : requestOptions.requestProperties.entrySet()) {
					reqBuilder.addHeader(propEntry.getKey(), propEntry.getValue());
				}
			}
			// Serialises calls on this client, because responseCode, responseHeaders and charset
			// are instance fields written by each call.
			synchronized (this) {
				// Closing the response through try-with-resources releases the connection for
				// reuse.
				try (final Response response = this.httpClient.newCall(reqBuilder.build()).execute()) {
					this.responseCode = response.code();
					this.responseHeaders = response.headers().toMultimap();
					if (!this.responseHeaders.isEmpty()) {
						Charset charset;
						// If the headers name no charset, the current one is kept, which is UTF-8
						// right after setRequest.
						if ((charset = ToolBox.getEncondingFromHeaders(this.responseHeaders)) == null) {
							charset = this.charset;
						}
						this.charset = charset;
					}

					if (ShowConnectionTrace) {
						final String text = "HTTP response code " + this.responseCode + "(" + statusName(this.responseCode) + ") from " + requestOptions.url + ".";
						if (response.isSuccessful()) {
							logger.debug(text);
						} else {
							logger.error(text);
						}
					}

					if (response.body() != null) {
						switch (responseType) {
							case string: {
								// string() decodes with the charset of the response Content-Type,
								// defaulting to UTF-8, not with this.charset.
								result = response.body().string();
								break;
							}
							case byteArray: {
								result = response.body().bytes();
								break;
							}
							case inputStream: {
								// The bytes are copied because the body cannot be read once the
								// response is closed.
								result = new ByteArrayInputStream(response.body().bytes());
								break;
							}
						}
					}
				}
			}

			return result;

		}
		throw new IllegalArgumentException("Build a request first! (Use HTTPClient.RequestBuilder class)");
	}

	/**
	 * <p>Establece los datos de una solicitud.</p>
	 * @param requestBuilder Objeto con los datos de la petición.
	 * @return Devuelve el propio Objeto OkHTTPClient tras establecer la solicitud.
	 */
	public OkHTTPClient setRequest(final RequestBuilder requestBuilder) {
		// Clears the previous call's results so they are not read as belonging to this request.
		this.responseHeaders = null;
		this.responseCode = -1;
		this.charset = StandardCharsets.UTF_8;
		// Keeps the builder's own options object, not a copy, so later changes to that builder
		// affect this client's next call.
		this.requestOptions = RequestBuilder.getOptions(requestBuilder);
		return this;
	}

	@Override
	public InputStream getStreamResponse() throws IOException {
		return (InputStream) this.execute(ResponseType.inputStream, this.requestOptions);
	}

	@Override
	public synchronized int getResponse() throws IOException {
		this.execute(ResponseType.none, this.requestOptions);
		return this.responseCode;
	}

	@Override
	public String getStringResponse() throws IOException {
		return (String) this.execute(ResponseType.string, this.requestOptions);
	}

	@Override
	public synchronized String getStringResponse(Charset overwrite) throws IOException {
		// The body is already fully held in memory; this differs from getStringResponse() only in
		// the charset used to decode it.
		final InputStream is = this.getStreamResponse();
		return ToolBox.streamToString(is, overwrite!=null?overwrite:this.charset);
	}

	@Override
	public byte[] getByteArrayResponse() throws IOException {
		return (byte[]) this.execute(ResponseType.byteArray, this.requestOptions);
	}

	/**
	 * <p>Builder para generar el Cliente que ejecutará la llamadas de solicitud.</p>
	 * <p>
	 *     Opcionalmente puede configurarse un X509TrustManager, directamente o a partir
	 *     de una trustCertStore (TrustManagerFactory) personalizada.
	 * </p>
	 */
	public final static class Builder {

		private final SSLSocketFactory sslSocketFactory;
		private X509TrustManager trustManager = null;
		private CookieJar cookieJar = null;
		/**
		 * 0 keeps OkHttp's default connection pool; only positive values install a custom one.
		 */
		private int keepAliveMinutes = 0;

		private Builder(final SSLSocketFactory sslSocketFactory) {
			this.sslSocketFactory = sslSocketFactory;
		}

		/**
		 * <p>Al aplicar esta configuración se mantendrá un pool de conexiones, por lo que al establecer
		 * una solicitud el cliente intentará reutilizar una conexión inactiva si la hay, solo haciendo un
		 * nuevo handshake en el caso que no tenga una disponible.</p>
		 * <p>
		 *     Permite un máximo de 20 conexiones inactivas. Las conexiones inactivas
		 *     se desconectan tras un tiempo de inactividad igual al valor indicado en minutos por
		 *     parámetro desde la ultima actividad.
		 * </p>
		 * @param keepAliveMinutes Minutos de inactividad tras lo que la conexión se cierra por inactividad.
		 * @return Builder con la configuración realizada
		 */
		public Builder keepAliveConnection(final int keepAliveMinutes) {
			this.keepAliveMinutes = keepAliveMinutes;
			return this;
		}

		/**
		 * <p>Establece el X509TrustManager que debe usar la verificación de seguridad del SSLSocketFactory</p>
		 * @param trustManager X509TrustManager
		 * @return Builder con la configuración realizada
		 */
		public Builder setX509TrustManager(final X509TrustManager trustManager) {
			this.trustManager = trustManager;
			return this;
		}

		/**
		 * <p>Establece el X509TrustManager a partir de un Truststore para que lo use la verificación de seguridad del SSLSocketFactory</p>
		 * @param trustCertStore Truststore con el que se inicializa el TrustManagerFactory.
		 * @return Builder con la configuración realizada
		 * @throws NoSuchAlgorithmException - Algoritmo no valido
		 * @throws KeyStoreException - Ks nulo o no incializado
		 */
		public Builder setTrustCertStore(final KeyStore trustCertStore) throws NoSuchAlgorithmException, KeyStoreException {
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(trustCertStore);
			// Takes the first manager the factory returns and casts it to X509TrustManager. A null
			// store makes the factory fall back to the platform's default trust store.
			this.trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			return this;
		}

		/**
		 * <p>Factoría para construir un Cliente HTTP basado en OkHttpClient una vez se haya realizado la configuración
		 * deseada.</p>
		 * @return OkHTTPClient construido
		 */
		public OkHTTPClient build() {
			final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
			// The first build of a Builder creates a new CookieManager that accepts all cookies.
			// It also stores it in the static _cookieManager, replacing the one from any earlier
			// build.
			if (this.cookieJar == null) {
				_cookieManager = new CookieManager();
				_cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
				this.cookieJar = new JavaNetCookieJar(_cookieManager);
			}
			builder.cookieJar(this.cookieJar);
			if (this.keepAliveMinutes > 0) {
				// Keeps up to 20 idle connections, each evicted after keepAliveMinutes without
				// use.
				builder.connectionPool(
					new ConnectionPool(20, this.keepAliveMinutes, TimeUnit.MINUTES)
				);
			}
			if (this.trustManager != null) {
				builder.sslSocketFactory(this.sslSocketFactory, this.trustManager);
			}
			else {
				builder.sslSocketFactory(this.sslSocketFactory);
			}

			return new OkHTTPClient(builder.build());

		}

	}

	/**
	 * Static and public: holds the cookie manager of the most recently built client and is shared
	 * by every caller.
	 */
	public static CookieManager _cookieManager;

	/**
	 * <p>Contiene los datos de la solicitud: <em>url</em>, <em>método</em> y propiedades
	 * de la petición.</p>
	 */
	public final static class RequestBuilder {

		/**
		 * Mutable state shared between a RequestBuilder and every client it has been passed to.
		 */
		static class RequestOptions {
			private final String url;
			private Charset charset;
			private String method;
			private Map<String, String> params = null;
			private final Map<String, File> fileParams = new HashMap<>();
			private Map<String, String> requestProperties = null;

			RequestOptions(String url) {
				this.url = url;
				// Stays GET unless a param or file is added, which switches it to POST.
				this.method = "GET";
				this.charset = null;
			}
		}

		private final RequestOptions options;

		public RequestBuilder(final String url) {
			this.options = new RequestOptions(url);
		}

		static RequestOptions getOptions(final RequestBuilder requestBuilder) {
			return requestBuilder.options;
		}

		/**
		 * <p>Establece el método de la petición. Puede ser <b>GET</b> o <b>POST</b></p>
		 * @param method Nuevo método a utilizar.
		 * @return Builder con la configuración realizada
		 */
		public RequestBuilder setMethod(final String method) {
			// The method is stored in the case given, since execute compares it ignoring case.
			if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST")) {
				this.options.method = method;
			}
			else {
				throw new IllegalArgumentException("Method must be 'GET' or 'POST'.");
			}
			return this;
		}

		/**
		 * <p>Define un parámetro de la petición (llave=valor). Se establece automáticamente el
		 * metodo de la petición como <i>POST</i>.</p>
		 * @param param Nombre del parametro.
		 * @param value Valor del parametro.
		 * @return Builder con la configuración realizada
		 */
		public RequestBuilder addParam(final String param, final String value) {
			if (this.options.params == null) {
				this.options.params = new HashMap<>();
			}
			this.options.params.put(param, value);
			this.options.method = "POST";
			return this;
		}

		/**
		 * <p>Define los parámetros a incluir en la petición (llave=valor). Se establece
		 * automáticamente el metodo de la petición como <i>POST</i>.</p>
		 * @param params Parametros a incluir.
		 * @return Builder con la configuración realizada
		 */
		public RequestBuilder setParams(final Map<String, String> params) {
			// Stored by reference. A null map still switches the method to POST and leaves the
			// form body empty.
			this.options.params = params;
			this.options.method = "POST";
			return this;
		}

		/**
		 * <p>Define un parametro multiform que contiene un archivo, de forma que se envían en la petición
		 * como un parámetro multiform. Si se añade este tipo de parámetro se establece automáticamente el
		 * método de la petición como <i>POST</i>.</p>
		 * @param param Nombre del parametro
		 * @param file Archivo a incluir.
		 * @return Builder con la configuración realizada
		 */
		public RequestBuilder addFileParam(final String param, final File file) {
			// A repeated name replaces the earlier file, because files are kept in a map keyed by
			// name.
			this.options.fileParams.put(param, file);
			this.options.method = "POST";
			return this;
		}

		/**
		 * <p>Define la codificación con la que se codifican (URL encoding) los parámetros.</p>
		 * @param charset Charset usado para la codificación.
		 * @return Builder con la configuración realizada
		 */
		public RequestBuilder setEncodeCharsetParams(final Charset charset) {
			// With null, the default, names and values are passed to the OkHttp builders as given.
			this.options.charset = charset;
			return this;
		}

		/**
		 * <p>Define las propiedades que se envían en la petición (llave=valor).</p>
		 * @param requestProperties Valores a incluir.
		 * @return Builder con la configuración realizada
		 */
		public RequestBuilder setRequestProperties(final Map<String, String> requestProperties) {
			this.options.requestProperties = requestProperties;
			return this;
		}

	}

	private enum ResponseType {
		none, string, byteArray, inputStream
	}

}
