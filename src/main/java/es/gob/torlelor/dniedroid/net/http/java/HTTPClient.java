/*
 * Sends one GET or POST over HttpsURLConnection and returns the reply as a stream, status code,
 * string or byte array. The constructors fix the URL, the method and an optional body, which is
 * either a form map or a MultipartData. The chained setters add a socket factory and request
 * headers. Every response method goes through getStreamResponse, which opens a new connection,
 * writes the body, and stores the status, the headers and the response charset in the inherited
 * responseCode, responseHeaders and charset fields. It then returns the body or error stream, so
 * each response call sends the request again.
 */
package es.gob.torlelor.dniedroid.net.http.java;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Sencillo Cliente HTTP basado en {@link HttpsURLConnection} que admite peticiones
 * <b>GET</b> y <b>POST</b> (parámetros llave=valor o datos Multipart).</p>
 * Ejemplo de uso:
 * <pre><code>
 * //GET
 * InputStream iStream = new HTTPClient("https://server.example/path").getStreamResponse();
 *
 * //POST
 * Map&lt;String, String&gt; postParams = new HashMap&lt;&gt;();
 * postParams.put("param1", "val1");
 * int code = new HTTPClient("https://server.example/path", postParams).getResponse();
 *
 * //POST (Multipart)
 * MultipartData multipartData = new MultipartData();
 * multipartData.addPart("param1", new File("file1.pdf"));
 * String response = new HTTPClient("https://server.example/path", multipartData).getStringResponse();
 * </code></pre>
 */
public class HTTPClient extends HTTPBase {

	private SSLSocketFactory sslSocketFactory = null;
	private final String url;
	private final String method;
	private Charset bodyCharset;
	/**
	 * Holds either a Map of form fields or a MultipartData; getStreamResponse tells them apart
	 * with instanceof.
	 */
	private Object body = null;
	private Map<String, String> requestProperties = null;

	public HTTPClient(final String url) {
		this(url, "GET");
	}

	public HTTPClient(final String url, final String method) {
		this.url = url;
		this.method = method;
	}

	public HTTPClient(final String url, final Map<String, String> body) {
		this(url, body, StandardCharsets.UTF_8);
	}

	public HTTPClient(final String url, final Map<String, String> body, final Charset charset) {
		this.url = url;
		this.method = "POST";
		// A null or empty map becomes no body, so the request is still a POST but setDoOutput is
		// never called and nothing is written.
		this.body = body == null || body.isEmpty() ? null : body;
		this.bodyCharset = charset;
	}

	public HTTPClient(final String url, final MultipartData body) {
		this.url = url;
		this.method = "POST";
		this.body = body;
	}

	public HTTPClient setSSLSocketFactory(final SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
		return this;
	}

	public HTTPClient setRequestProperties(final Map<String, String> requestProperties) {
		this.requestProperties = requestProperties;
		return this;
	}

	@Override
	public InputStream getStreamResponse() throws IOException {
		final HttpsURLConnection conn = (HttpsURLConnection) new URL(this.url).openConnection();

		// Only GET and POST are accepted, in any case; they are uppercased because
		// setRequestMethod matches exact method names. Any other method throws before anything is
		// sent.
		if (this.method.equalsIgnoreCase("get") || this.method.equalsIgnoreCase("post")) {
			conn.setRequestMethod(this.method.toUpperCase());
		}
		else {
			throw new IllegalArgumentException("Invalid method '"+this.method+"'.");
		}

		if (this.sslSocketFactory != null) {
			conn.setSSLSocketFactory(this.sslSocketFactory);
		}

		if (this.requestProperties != null) {
			for (final Map.Entry<String, String> stringStringEntry : this.requestProperties.entrySet()) {
				conn.setRequestProperty(stringStringEntry.getKey(), stringStringEntry.getValue());
			}
		}

		if (this.body != null) {
			// This must be set before getOutputStream, or the connection refuses to give an output
			// stream.
			conn.setDoOutput(true);
			if (this.body instanceof Map) {
				ToolBox.writePostDataToStream(conn.getOutputStream(), (Map<String, String>) this.body, this.bodyCharset);
			}
			else if (this.body instanceof MultipartData) {
				// The Content-Type carrying the boundary must be set before getOutputStream
				// connects, because headers cannot be changed after that.
				conn.setRequestProperty("Content-Type", ((MultipartData)this.body).getContentTypeProperty());
				OutputStream os = conn.getOutputStream();
				try {
					// finishData appends the closing boundary and returns the whole buffered body.
					os.write(((MultipartData) this.body).finishData());
					os.flush();
				} finally {
					os.close();
				}
			}
		}

		try {
			// If reading the status fails, there is no response code or headers (-1 and null) and the
			// charset is not updated.
			this.responseCode = conn.getResponseCode();
			this.responseHeaders = conn.getHeaderFields();
			// An empty header map leaves the charset unchanged. When headers exist but name no
			// encoding, the current charset is kept, so a reply without a charset is decoded with
			// the charset already held.
			if (!this.responseHeaders.isEmpty()) {

				Charset charset;

				// Si las cabeceras no indican codificación se mantiene la actual
				if ((charset = ToolBox.getEncondingFromHeaders(this.responseHeaders)) == null) {
					charset = this.charset;
				}

				this.charset = charset;

			}
		}
		catch (IOException ex) {
			logger.warn("Connection response cannot be recovered."+ex.getMessage());
			// -1 marks "no status"; later log lines and getResponse report it as is.
			this.responseCode = -1;
			this.responseHeaders = null;
		}

		if (ShowConnectionTrace) {
			final String text = "HTTP response code "+this.responseCode+"("+statusName(this.responseCode)+") from "+this.url+".";
			// Only exactly 200 is logged as debug; for example 201 or 302 are logged as errors.
			if (this.responseCode==HttpsURLConnection.HTTP_OK) {
				logger.debug(text);
			}
			else {
				logger.error(text);
			}
		}

		InputStream is = null;
		// getInputStream throws for error statuses such as 404, so the error stream is used as the
		// body instead.
		try {
			is = conn.getInputStream();
		}
		catch (IOException ex) {
			logger.warn("InputStream response cannot be recovered. InputStream error is returned. "+ex.getMessage());
		}
		if (is == null) {
			is = conn.getErrorStream();
		}
		// Can be null when neither stream is available; all the response methods below check for
		// that.
		return is;
	}

	@Override
	public int getResponse() throws IOException {
		final InputStream is = this.getStreamResponse();
		if (is != null) {
			// The stream is closed unread because only the status code stored by getStreamResponse
			// is needed.
			is.close();
		}
		return this.responseCode;
	}

	@Override
	public String getStringResponse() throws IOException {
		return this.getStringResponse(null);
	}

	@Override
	public String getStringResponse(Charset overwriteCharset) throws IOException {
		final InputStream is = this.getStreamResponse();
		if (is != null) {
			// An explicit charset wins; otherwise the one taken from the response headers, or the
			// one kept before, is used.
			return ToolBox.streamToString(is, overwriteCharset!=null?overwriteCharset:this.charset);
		}
		return null;
	}

	@Override
	public byte[] getByteArrayResponse() throws IOException {
		final InputStream is = this.getStreamResponse();
		if (is != null) {
			return ToolBox.streamToByteArray(is);
		}
		return null;
	}


}
