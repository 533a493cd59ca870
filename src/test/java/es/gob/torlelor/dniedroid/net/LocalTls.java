package es.gob.torlelor.dniedroid.net;

import com.sun.net.httpserver.*;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;

import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.Function;

import javax.net.ssl.*;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Test data made at run time: a self-signed RSA certificate for 127.0.0.1, trust in it, local HTTPS servers. */
public final class LocalTls {
	/**
	 * The same pair signs CERT and backs the server's key entry, so every server handshake
	 * presents a key matching CERT.
	 */
	static final KeyPair KEYS;
	public static final X509Certificate CERT;
	/** Holds {@link #CERT}, which {@link #CLIENT} trusts. */
	public static final KeyStore TRUST;
	public static final SSLSocketFactory CLIENT;
	public static final SSLContext SERVER;

	static {
		// As an app does before its first TLS connection (the JDK reads the setting once).
		HTTPBase.SetTlsClientCompatibleAlgorithm();
		try {
			final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KEYS = kpg.generateKeyPair();
			CERT = cert();
			TRUST = store(CERT);
			// This context sets no client trust managers; DnieTlsTest builds its own through
			// server with a CA.
			SERVER = server(null);
			final SSLContext client = SSLContext.getInstance("TLS");
			// With null key managers the client offers no certificate of its own; with a null
			// SecureRandom the default source is used.
			client.init(null, trust(TRUST).getTrustManagers(), null);
			CLIENT = client.getSocketFactory();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private LocalTls() { }

	private static X509Certificate cert() throws Exception {
		final X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// Issuer and subject are the same, and generate signs with the pair's own private key,
		// which makes the certificate self-signed.
		g.setSerialNumber(BigInteger.ONE);
		g.setIssuerDN(new X500Principal("CN=127.0.0.1"));
		g.setSubjectDN(new X500Principal("CN=127.0.0.1"));
		// It is valid from one minute before creation to one day after.
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		g.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
		g.setPublicKey(KEYS.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		g.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		return g.generate(KEYS.getPrivate());
	}

	private static KeyStore store(Certificate cert) throws Exception {
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("c", cert);
		return ks;
	}

	private static TrustManagerFactory trust(KeyStore ks) throws Exception {
		// A PKIX factory accepts chains that end in the certificates of the given store.
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		return tmf;
	}

	/** The server's TLS 1.2 context with {@link #CERT}, trusting clientCa for client certificates if not null. */
	public static SSLContext server(Certificate clientCa) throws Exception {
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The key password "pw" must match the password given to kmf.init below.
		ks.setKeyEntry("srv", KEYS.getPrivate(), "pw".toCharArray(), new X509Certificate[] {CERT});
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "pw".toCharArray());
		final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		// When clientCa is given, the server accepts client chains issued by it; whether a client
		// certificate is demanded at all is set by serve's needClientAuth.
		ctx.init(kmf.getKeyManagers(), clientCa == null ? null : trust(store(clientCa)).getTrustManagers(), null);
		return ctx;
	}

	/** An HTTPS server on 127.0.0.1 whose "/" goes to the handler; stop it with stop(0). */
	public static HttpsServer start(HttpHandler handler) throws IOException {
		// Port 0 takes a free port, which url reads back; a backlog of 0 leaves the system
		// default.
		final HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(SERVER));
		s.createContext("/", handler);
		s.start();
		return s;
	}

	public static String url(HttpsServer s, String path) {
		return "https://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	public static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", contentType);
		// The length is known in advance, so the body goes with a Content-Length; closing the
		// stream in the try ends the exchange.
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * A TLS 1.2 server socket on 127.0.0.1 answering each request with 200 and answer(socket) as text/plain;
	 * charset=ISO-8859-1 (header names as written); a failed handshake just ends that connection. Close it to stop.
	 */
	public static SSLServerSocket serve(SSLContext ctx, boolean needClientAuth, Function<SSLSocket, String> answer) throws IOException {
		// Port 0 with a backlog of 5, bound to the loopback address only.
		final SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		ss.setEnabledProtocols(new String[] {"TLSv1.2"});
		ss.setNeedClientAuth(needClientAuth);
		final Thread t = new Thread(() -> {
			// Closing ss makes accept throw, and the exception is caught below; isClosed then ends
			// the loop.
			while (!ss.isClosed()) {
				try (SSLSocket s = (SSLSocket) ss.accept()) {
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads header lines up to the blank line and leaves any request body unread.
					// If the peer closes first, readLine returns null, and the resulting exception
					// is swallowed below.
					while (!in.readLine().isEmpty()) {
						// request head
					}
					// answer runs after the handshake, so it can read the session's peer
					// certificates.
					final byte[] body = answer.apply(s).getBytes(StandardCharsets.ISO_8859_1);
					// Content-Length and "Connection: close" together let the client read exactly
					// the body; the try then closes the socket.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Length: "
							+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					s.getOutputStream().write(body);
				} catch (IOException | RuntimeException e) {
					// handshake refused or server closed
				}
			}
		});
		// As a daemon thread, the loop does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		return ss;
	}
}
