/*
 * Runs HTTPClient, MultipartData, OkHTTPClient, HTTPBase.statusName and CookiePolicyHandler
 * against a fresh LocalTls HTTPS server for each test. The handler routes by path to fixed error
 * replies, a Latin-1 body or a cookie setter. Any other path echoes the method, the decoded body
 * and any Cookie header, so each assertion compares a request as the server received it. lastPort
 * keeps the remote port of the latest request, which lets the OkHTTP test tell whether a
 * connection was reused. Every client is given LocalTls.CLIENT so that the self-signed server
 * certificate is accepted.
 */
package es.gob.torlelor.dniedroid.net.http;

import static es.gob.torlelor.dniedroid.net.LocalTls.url;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import es.gob.torlelor.dniedroid.net.LocalTls;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.java.MultipartData;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import javax.net.ssl.SSLServerSocket;

import okhttp3.MultipartReader;
import okio.Okio;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** HTTPClient, MultipartData, OkHTTPClient, HTTPBase and CookiePolicyHandler against a local HTTPS server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS stack (SunJSSE), which SetTlsClientCompatibleAlgorithm configures
public class HttpClientsTest {

	private HttpsServer server;
	/**
	 * Written on a server thread while handling a request, and read by the test only after that
	 * response has returned.
	 */
	private String lastPort;

	@Before
	public void start() throws IOException {
		// Echoes "<method> <body> [<cookie>]", a multipart body parsed as "<Content-Disposition>|<content>;" per part.
		this.server = LocalTls.start(ex -> {
			final String path = ex.getRequestURI().getPath();
			// This is the client's source port, so the same value on two requests means one
			// kept-alive connection carried both.
			this.lastPort = String.valueOf(ex.getRemoteAddress().getPort());
			if (path.equals("/missing")) {
				LocalTls.reply(ex, 404, "text/plain", "nope".getBytes());
			} else if (path.equals("/gone")) {
				// A length of -1 means no body; close then ends the exchange.
				ex.sendResponseHeaders(410, -1);
				ex.close();
			} else if (path.equals("/latin")) {
				// The body is sent as Latin-1 bytes and the header names that charset, so a client
				// gets "año" only if it decodes by the header.
				LocalTls.reply(ex, 200, "text/plain; charset=ISO-8859-1", "año".getBytes(StandardCharsets.ISO_8859_1));
			} else if (path.equals("/set")) {
				ex.getResponseHeaders().add("Set-Cookie", "s=1; Path=/");
				LocalTls.reply(ex, 200, "text/plain", "ok".getBytes());
			} else {
				final String cookie = ex.getRequestHeaders().getFirst("Cookie");
				// The echo is "<method> <body>", plus " <cookie>" when one is sent; a GET with an
				// empty body gives "GET ".
				LocalTls.reply(ex, 200, "text/plain; charset=UTF-8", (ex.getRequestMethod() + " " + body(ex) + (cookie == null ? "" : " " + cookie)).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	@After
	public void stop() {
		this.server.stop(0);
	}

	private static String body(HttpExchange ex) throws IOException {
		final String type = ex.getRequestHeaders().getFirst("Content-Type");
		// Non-multipart bodies come back as text, so URL-encoded forms appear still encoded.
		if (type == null || !type.startsWith("multipart/form-data")) {
			return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		final StringBuilder sb = new StringBuilder();
		// The boundary is everything after the 9 characters of "boundary=" to the end of the
		// header.
		try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(ex.getRequestBody())), type.substring(type.indexOf("boundary=") + 9))) {
			MultipartReader.Part part;
			while ((part = reader.nextPart()) != null) {
				// Each part is written as "<Content-Disposition>|<content>;", so the assertions
				// also check the header spacing each client writes.
				sb.append(part.headers().get("Content-Disposition")).append('|').append(part.body().readUtf8()).append(';');
			}
		}
		return sb.toString();
	}

	private HTTPClient https(HTTPClient client) {
		return client.setSSLSocketFactory(LocalTls.CLIENT);
	}

	@Test
	public void httpClientGetPostAndErrorBody() throws IOException {
		final HTTPClient get = https(new HTTPClient(url(this.server, "/echo")));
		// Before any request, getLastResponse and getResponseHeaders throw IOException;
		// getStringResponse then runs the request, after which the code is available.
		assertThrows(IOException.class, get::getLastResponse);
		assertThrows(IOException.class, get::getResponseHeaders);
		assertEquals("GET ", get.getStringResponse());
		assertEquals(200, get.getLastResponse());

		final Map<String, String> form = new TreeMap<>(Map.of("a", "x y", "b", "", "c", "ñ"));
		// Passing a form map makes a POST. The default charset turns ñ into %C3%B1, and a space
		// becomes "+".
		assertEquals("POST a=x+y&b=&c=%C3%B1", https(new HTTPClient(url(this.server, "/echo"), form)).getStringResponse());
		// With ISO_8859_1 the same ñ becomes the single byte %F1.
		assertEquals("POST c=%F1", https(new HTTPClient(url(this.server, "/echo"), Map.of("c", "ñ"), StandardCharsets.ISO_8859_1)).getStringResponse());

		final HTTPClient missing = https(new HTTPClient(url(this.server, "/missing")));
		// A 404 still hands back its body as the string response.
		assertEquals("nope", missing.getStringResponse());
		assertEquals(404, missing.getLastResponse());
		// statusName maps codes to names, such as 404 to NOT_FOUND and 415 to
		// HTTP_UNSUPPORTED_TYPE; an unknown code such as 418 gives an empty string.
		assertEquals("NOT_FOUND", HTTPBase.statusName(missing.getLastResponse()));
		// A 410 without a body still returns its code from getResponse.
		assertEquals(410, https(new HTTPClient(url(this.server, "/gone"))).getResponse());
		assertEquals("HTTP_UNSUPPORTED_TYPE", HTTPBase.statusName(415));
		assertEquals("", HTTPBase.statusName(418));
		// "PUT" as the method is rejected with IllegalArgumentException when the request runs.
		assertThrows(IllegalArgumentException.class, () -> https(new HTTPClient(url(this.server, "/echo"), "PUT")).getResponse());
		// The raw server labels its body as ISO-8859-1; try-with-resources closes the socket,
		// which stops its thread.
		try (SSLServerSocket latin = LocalTls.serve(LocalTls.SERVER, false, s -> "año")) {
			assertEquals("año", https(new HTTPClient("https://127.0.0.1:" + latin.getLocalPort() + "/")).getStringResponse());
		}
	}

	@Test
	public void httpClientMultipartFileUriAndText() throws IOException {
		final Application app = RuntimeEnvironment.getApplication();
		final File file = new File(app.getCacheDir(), "f.txt");
		Files.write(file.toPath(), "file data".getBytes());
		// The encoded path decodes to ".../Download/u.pdf", and the filename sent is its last
		// segment, "u.pdf".
		final Uri uri = Uri.parse("content://es.test/docs/primary%3ADownload%2Fu.pdf");
		// Robolectric's shadow content resolver serves these bytes for the URI.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("uri data".getBytes()));

		final MultipartData data = new MultipartData();
		data.addPart("doc", file);
		data.addPart("up", uri, app);
		data.addPart("note", "hola ñ");
		// Parts keep their insertion order. The file part writes no space before filename while
		// the URI part writes one, and the assertion keeps each as written.
		assertEquals("POST form-data; name=\"doc\";filename=\"f.txt\"|file data;"
				+ "form-data; name=\"up\"; filename=\"u.pdf\"|uri data;form-data; name=\"note\"|hola ñ;", https(new HTTPClient(url(this.server, "/echo"), data)).getStringResponse());
		final MultipartData bare = new MultipartData();
		final File noType = new File(app.getCacheDir(), "datos");
		Files.write(noType.toPath(), "file data".getBytes());
		bare.addPart("doc", noType);
		// finishData returns the whole encoded body; a file without an extension is labelled
		// application/octet-stream.
		assertTrue(new String(bare.finishData(), StandardCharsets.UTF_8).contains("Content-Type: application/octet-stream\r\n"));
	}

	@Test
	public void okHttpClientRequestsCharsetCookiesAndKeepAlive() throws Exception {
		// With keepAliveConnection set, consecutive requests are expected to share one connection,
		// as the port check below verifies.
		final OkHTTPClient client = OkHTTPClient.getBuilder(LocalTls.CLIENT).setTrustCertStore(LocalTls.TRUST).keepAliveConnection(1).build();
		// Before any request the last response is -1, and getResponse without setRequest throws
		// IllegalArgumentException.
		assertEquals(-1, client.getLastResponse());
		assertThrows(IllegalArgumentException.class, client::getResponse);

		assertEquals("GET ", client.setRequest(new OkHTTPClient.RequestBuilder(url(this.server, "/echo"))).getStringResponse());
		final String port = this.lastPort;
		// addParam makes a POST; this client encodes a space as %20, whereas HTTPClient uses "+".
		assertEquals("POST a=x%20y", client.setRequest(new OkHTTPClient.RequestBuilder(url(this.server, "/echo")).addParam("a", "x y")).getStringResponse());
		assertEquals(port, this.lastPort);
		// substring(5) drops "POST "; decoding the rest as Latin-1 gives back "Logroño", so the
		// params were encoded in that charset.
		assertEquals("municipio=Logroño", URLDecoder.decode(client.setRequest(new OkHTTPClient.RequestBuilder(url(this.server, "/echo"))
				.addParam("municipio", "Logroño").setEncodeCharsetParams(StandardCharsets.ISO_8859_1)).getStringResponse().substring(5), StandardCharsets.ISO_8859_1));

		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.txt");
		Files.write(file.toPath(), "file data".getBytes());
		// Adding a file makes the body multipart, with the text part first and then the file part.
		assertEquals("POST form-data; name=\"n\"|v;form-data; name=\"doc\"; filename=\"g.txt\"|file data;",
				client.setRequest(new OkHTTPClient.RequestBuilder(url(this.server, "/echo")).addParam("n", "v").addFileParam("doc", file)).getStringResponse());
		// A text part with a charset set, and a file whose type cannot be guessed
		final File bare = new File(file.getParentFile(), "datos");
		Files.write(bare.toPath(), "file data".getBytes());
		assertEquals("POST form-data; name=\"n\"|x ñ;form-data; name=\"doc\"; filename=\"datos\"|file data;",
				client.setRequest(new OkHTTPClient.RequestBuilder(url(this.server, "/echo")).addParam("n", "x ñ")
						.setEncodeCharsetParams(StandardCharsets.UTF_8).addFileParam("doc", bare)).getStringResponse());

		client.setRequest(new OkHTTPClient.RequestBuilder(url(this.server, "/latin")));
		// With a null charset the answer is still read as "año", which matches the ISO-8859-1
		// named in the response header.
		assertEquals("año", client.getStringResponse(null));
		assertEquals(200, client.getLastResponse());

		assertEquals(200, client.setRequest(new OkHTTPClient.RequestBuilder(url(this.server, "/set"))).getResponse());
		// The cookie from /set is sent back on the next request; the echo reads "GET", then the
		// empty body, then " s=1".
		assertEquals("GET  s=1", client.setRequest(new OkHTTPClient.RequestBuilder(url(this.server, "/echo"))).getStringResponse());
	}

	@Test
	public void cookiePolicyRecordsPerSiteAndDeletes() throws Exception {
		final CookiePolicyHandler policy = new CookiePolicyHandler();
		// A null store makes CookieManager use its default in-memory store; policy decides what is
		// accepted.
		final CookieManager manager = new CookieManager(null, policy);
		final URI uri = URI.create("https://a.example/");
		// This cookie arrives before setSiteHandling, which matters for deleteCookies below.
		manager.put(uri, Map.of("Set-Cookie", List.of("before=1")));
		policy.setSiteHandling("site");
		manager.put(uri, Map.of("Set-Cookie", List.of("k=v")));
		manager.put(uri, Map.of("Set-Cookie", List.of("other=1; Domain=b.example")));
		// The stored cookies are before=1 and k=v; the cookie for another Domain is not among
		// them.
		assertEquals(2, manager.getCookieStore().getCookies().size());

		// deleteCookies removes what was recorded after setSiteHandling and leaves before=1.
		policy.deleteCookies(manager.getCookieStore());
		assertEquals("[before=1]", manager.getCookieStore().getCookies().toString());
		// After deletion, the policy refuses new cookies for the same URI.
		assertFalse(policy.shouldAccept(uri, new HttpCookie("x", "y")));
	}
}
