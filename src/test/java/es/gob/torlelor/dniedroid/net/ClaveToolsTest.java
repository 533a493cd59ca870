/*
 * Tests the Clave form-chain walker, the HTML parser and the ToolBox helpers under Robolectric,
 * using the JVM's TLS stack. chain serves canned HTML forms from a LocalTls HTTPS server, chosen
 * by path. It also appends every request it receives to a shared list as "path body Referer", so a
 * test can compare the exact sequence of posts. The first test fills the page map after the server
 * starts and reuses that server for a second chain. The other two tests need no server, apart from
 * a localhost lookup.
 */
package es.gob.torlelor.dniedroid.net;

import static es.gob.torlelor.dniedroid.net.LocalTls.url;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpsServer;

import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.pelterix.R;

import java.io.*;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** ClaveAuthentication over local form chains, HTMLParser and ToolBox. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ClaveToolsTest {

	/**
	 * This is Robolectric's application context. The code under test reads its string resources
	 * for error messages, and toolBoxHelpers wraps it to serve a raw resource.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a page with a single form whose action is base plus next, so each page points at the
	 * next path of the chain; attr carries the id or name the walker searches for.
	 */
	private static String form(String attr, String base, String next, String inputs) {
		return "<html><body><form " + attr + " action=\"" + base + next + "\">" + inputs + "</form></body></html>";
	}

	/** Serves each page of the chain by path and records "path body Referer" of every request. */
	private static HttpsServer chain(Map<String, String> pages, List<String> seen) throws Exception {
		return LocalTls.start(ex -> {
			final String path = ex.getRequestURI().getPath();
			// Records the path, the raw request body and the Referer header, in that order; an
			// empty body shows up as two spaces between path and Referer.
			seen.add(path + " " + new String(ex.getRequestBody().readAllBytes()) + " " + ex.getRequestHeaders().getFirst("Referer"));
			// An unknown path answers "end of <path>", which is how a test recognises the page
			// that ends the chain.
			LocalTls.reply(ex, 200, "text/html", pages.getOrDefault(path, "end of " + path).getBytes());
		});
	}

	@Test
	public void doClaveWalksBothChains() throws Exception {
		// The list is synchronized because the handler appends to it from server threads while the
		// test thread reads it.
		final List<String> seen = Collections.synchronizedList(new ArrayList<>());
		// The handler reads this map when each request arrives, so pages put after the server has
		// started (such as /p1 to /p4) are served without a restart.
		final Map<String, String> pages = new LinkedHashMap<>();
		final HttpsServer server = chain(pages, seen);
		// base ends in "/", so form(..., base, "s2", ...) gives an action ending in "/s2".
		final String base = url(server, "/");
		try {
			// The input without a name is expected to be dropped: /s2 receives only b=2.
			pages.put("/s1", form("name=\"nationalRedirect\"", base, "s2", "<input name=\"b\" value=\"2\"><input value=\"no name\">"));
			pages.put("/s2", form("id=\"AuthenticateCitizen\"", base, "s3", ""));
			pages.put("/s3", form("id=\"prepareResponseAfirma\"", base, "s4", ""));
			// With redirectForm the next target is taken from the redirectTo input rather than
			// from the action, so the "ignored" path is never requested and the chain ends at /s5
			// with SAMLResponse posted.
			pages.put("/s4", form("name=\"redirectForm\"", base, "ignored", "<input id=\"redirectTo\" value=\"" + base + "s5\"><input name=\"SAMLResponse\" value=\"r\">"));
			final ClaveAuthentication.ClaveBean bean = new ClaveAuthentication.Builder(form("id=\"start\"", base, "s1", "<input name=\"a\" value=\"1\">"), "id", "START", this.ctx)
					.setSSLSocketFactory(LocalTls.CLIENT).build().doClave();
			assertEquals(200, bean.getResponseCode());
			assertEquals("end of /s5", bean.getStringResponse());
			// Only the first post carries CLAVE_HEADER_REFERER (compared trimmed); each later post
			// is expected to send the local root as its Referer.
			assertEquals(List.of("/s1 a=1 " + ClaveAuthentication.CLAVE_HEADER_REFERER.trim(), "/s2 b=2 https://127.0.0.1/", "/s3  https://127.0.0.1/",
					"/s4  https://127.0.0.1/", "/s5 SAMLResponse=r https://127.0.0.1/"), seen);

			// Pages from the pasarela's ServiceProvider: idpRedirect's empty inputs go as AFIRMA, then up to three redirectForm.
			seen.clear();
			// The empty idp input is expected to be sent as AFIRMA, as the assertion on
			// seen.get(1) checks.
			pages.put("/p1", form("name=\"idpRedirect\"", base, "p2", "<input name=\"idp\" value=\"\">"));
			pages.put("/p2", form("name=\"redirectForm\"", base, "p3", ""));
			pages.put("/p3", form("name=\"redirectForm\"", base, "p4", "<input name=\"c\" value=\"3\">"));
			pages.put("/p4", form("name=\"redirectForm\"", base, "p5", ""));
			final String start = form("name=\"start\"", base, "p1", "<input name=\"sp\" value=\"https://pasarela.clave.gob.es/Proxy2/ServiceProvider\">");
			// The second chain goes through an OkHTTPClient that takes LocalTls.TRUST as its cert
			// store, rather than through a bare socket factory.
			final OkHTTPClient ok = OkHTTPClient.getBuilder(LocalTls.CLIENT).setTrustCertStore(LocalTls.TRUST).build();
			final ClaveAuthentication.ClaveBean fourims = new ClaveAuthentication.Builder(start, "name", "start", this.ctx).setHttpClient(ok).build().doClave();
			assertEquals("end of /p5", fourims.getStringResponse());
			// Five requests are expected: p1 to p4, plus p5 as the end page.
			assertEquals(5, seen.size());
			assertEquals("/p2 idp=AFIRMA " + ClaveAuthentication.CLAVE_HEADER_REFERER.trim(), seen.get(1));
			// seen.get(3) is /p4, so the last redirectForm post still carries
			// CLAVE_HEADER_REFERER.
			assertEquals("/p4 c=3 " + ClaveAuthentication.CLAVE_HEADER_REFERER.trim(), seen.get(3));

			// The /p1 form has only a name attribute, so searching it by id finds nothing and
			// doClave fails with a message starting with KNOWN_SEARCH_EXCEPTION.
			final Exception e = assertThrows(Exception.class, () -> new ClaveAuthentication.Builder(pages.get("/p1"), "id", "start", this.ctx).setHttpClient(ok).build().doClave());
			assertTrue(e.getMessage().startsWith(ClaveAuthentication.KNOWN_SEARCH_EXCEPTION));
		} finally {
			// The server is stopped in finally so that a failed assertion does not leave it
			// listening.
			server.stop(0);
		}
	}

	@Test
	public void htmlParserFindsFiltersAndRebases() throws Exception {
		final HTMLParser parser = new HTMLParser("<p>Ir a <a href=\"/x\">Entrar ya</a></p><a href=\"/y\">Salir</a><a href=\"/z\">Salir</a>", this.ctx);
		// getURLbyText matches links whose text contains the argument, so "Entrar" finds "Entrar
		// ya".
		assertEquals("/x", parser.getURLbyText("Entrar"));
		// Two links with the text "Salir" give errorTooItems, and no match gives errorNoItems;
		// both come as NoSuchFieldException carrying the resource text.
		assertEquals(this.ctx.getString(R.string.lib_parse_errorTooItems), assertThrows(NoSuchFieldException.class, () -> parser.getURLbyText("Salir")).getMessage());
		assertEquals(this.ctx.getString(R.string.lib_parse_errorNoItems), assertThrows(NoSuchFieldException.class, () -> parser.getURLbyText("Nada")).getMessage());
		assertThrows(NoSuchFieldException.class, () -> parser.filterByTag("a"));
		// An empty stream is rejected as a base document.
		assertThrows(Exception.class, () -> parser.setBaseDocument(new ByteArrayInputStream(new byte[0]), "UTF-8", "http://b/"));

		parser.filterByTag("p");
		parser.setBaseDocument(new ByteArrayInputStream("<html><body><h1>Base</h1></body></html>".getBytes()), "UTF-8", "http://b/");
		parser.removeLinks();
		// After filtering to p, setting the base and calling removeLinks, the body holds the
		// base's h1 followed by the paragraph with its link removed; replaceAll strips the line
		// breaks and indentation of the printed HTML.
		assertEquals("<h1>Base</h1><p>Ir a</p>", parser.getDocument().select("body").html().replaceAll("\\s*\n\\s*", ""));
	}

	@Test
	public void toolBoxHelpers() throws Exception {
		// TreeMap fixes the order of the keys. A space becomes "+", "&" becomes %26, an empty
		// value still gives "e=", and ñ becomes its two UTF-8 bytes in both key and value.
		assertEquals("a+b=x%26y&e=&%C3%B1=%C3%B1", ToolBox.getURLEncodedStringData(new TreeMap<>(Map.of("a b", "x&y", "e", "", "ñ", "ñ")), StandardCharsets.UTF_8));
		// streamToString keeps "\n" and "\r\n" endings as they are.
		assertEquals("a\nb\r\n", ToolBox.streamToString(new ByteArrayInputStream("a\nb\r\n".getBytes())));
		// Of several Content-Type values, the one with a charset parameter wins, even with a
		// further parameter after it; a header without any charset gives null.
		assertEquals(StandardCharsets.ISO_8859_1, ToolBox.getEncondingFromHeaders(Map.of("Content-Type", List.of("text/html", "text/html; charset=ISO-8859-1; q=1"))));
		assertNull(ToolBox.getEncondingFromHeaders(Map.of("Content-Type", List.of("text/html"))));
		// Resolving localhost passes, while a name under .invalid raises UnknownHostException.
		ToolBox.checkHostAvailable("localhost", 5);
		assertThrows(UnknownHostException.class, () -> ToolBox.checkHostAvailable("no-such-host.invalid", 2));

		// A BKS trust store as an app ships it in res/raw: the context's resources hand out its bytes for the id.
		final KeyStore bks = KeyStore.getInstance("BKS", "BC");
		bks.load(null, null);
		bks.setCertificateEntry("srv", LocalTls.CERT);
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// The store is written with password "pw", the same password getKeyStoreFromResource is
		// given below.
		bks.store(raw, "pw".toCharArray());
		// Any int works as the id, as long as openRawResource below answers it.
		final int rawId = 0x7f0e0001;
		final Resources res = this.ctx.getResources();
		// This context's Resources serve the stored bytes for rawId and pass any other id to the
		// real resources.
		final Context app = new ContextWrapper(this.ctx) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return id == rawId ? new ByteArrayInputStream(raw.toByteArray()) : super.openRawResource(id);
					}
				};
			}
		};
		final KeyStore trust = ToolBox.getKeyStoreFromResource(rawId, "pw", app);
		// The loaded store keeps the BKS type and holds the same certificate under "srv".
		assertEquals("BKS", trust.getType());
		assertEquals(LocalTls.CERT, trust.getCertificate("srv"));
	}
}
