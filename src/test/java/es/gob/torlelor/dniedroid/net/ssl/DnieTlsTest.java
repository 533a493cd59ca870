/*
 * Drives DNIe client authentication end to end under Robolectric. A simulated card
 * (ShadowSimIsoDep with a SimCard) is loaded into a KeyStore, and LocalTls.serve runs a TLS 1.2
 * server that demands a client certificate from the CA of the card's authentication chain and
 * answers with the presented subject. DNIeSSLSocketFactory joins the card store, a
 * KeyManagerPolicy and the activity for HTTPClient or OkHTTPClient. asUser plays the user on the
 * main looper, answering the PIN, list and alert dialogs and recording them in shown. The last two
 * tests call DNIeKeyManager and KeyManagerPolicy.doFilter directly, without a network.
 */
package es.gob.torlelor.dniedroid.net.ssl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.widget.*;

import cardsim.ShadowSimIsoDep;
import cardsim.SimCard;

import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.help.Loader;
import es.gob.torlelor.dniedroid.net.LocalTls;
import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;
import es.pelterix.R;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** KeyManagerPolicy on the card's certificates; TLS 1.2 client authentication with the card's key against a local server that needs a certificate of the card's CA and echoes its subject. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS stack, which HTTPBase.SetTlsClientCompatibleAlgorithm configures
public class DnieTlsTest {

	/**
	 * The PIN given to SimCard; asUser types the same value into the PIN dialog.
	 */
	private static final String PIN = "1234";
	private static final String AUTH = "CertAutenticacion";
	private static final String SIGN = "CertFirmaDigital";

	private Activity activity;
	private KeyStore card;
	private SSLServerSocket server;
	private String url;
	/** The dialogs answered, in order: "pin", "confirm", "alert", or "list" and its row count. */
	private final List<String> shown = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		HTTPBase.SetTlsClientCompatibleAlgorithm();
		this.activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registers a PasswordUI on the activity so that PIN requests open dialogs asUser can
		// answer; tearDown clears it again.
		PasswordUI.setPasswordDialog(new PasswordUI(this.activity, false));
		// The same string goes to Loader.init and to SimCard.
		this.card = Loader.init("123456", ShadowSimIsoDep.insert(new SimCard("123456", PIN))).getKeyStore();
		// Index 1 of the authentication chain is its issuer, so the server accepts only client
		// certificates from that CA, and needClientAuth makes a handshake without one fail.
		this.server = LocalTls.serve(LocalTls.server(this.card.getCertificateChain(AUTH)[1]), true, s -> {
			try {
				// getName gives the same subject form that subject() returns, so the echo compares
				// directly.
				return ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
			} catch (IOException e) {
				// getPeerCertificates declares an IOException, which a Function cannot throw, so
				// it is wrapped as unchecked.
				throw new IllegalStateException(e);
			}
		});
		this.url = "https://127.0.0.1:" + this.server.getLocalPort() + "/";
	}

	@After
	public void tearDown() throws IOException {
		PasswordUI.setPasswordDialog(null);
		// Closing the socket ends serve's accept loop.
		this.server.close();
	}

	private SSLSocketFactory factory(KeyManagerPolicy policy) throws Exception {
		return DNIeSSLSocketFactory.getInstance(this.card, LocalTls.TRUST, policy, this.activity);
	}

	private String subject(String alias) throws Exception {
		return ((X509Certificate) this.card.getCertificate(alias)).getSubjectX500Principal().getName();
	}

	/** Runs the request on another thread while this one, on the main looper, answers each dialog as the user. */
	private <T> T asUser(Callable<T> request) throws Exception {
		final FutureTask<T> task = new FutureTask<>(request);
		// The request runs on its own thread, because the dialogs it opens need the main looper
		// that this thread keeps idling.
		new Thread(task).start();
		Dialog handled = null;
		// Waits for up to two minutes; after that, task.get below waits one more second and then
		// times out.
		final long end = System.currentTimeMillis() + 120000;
		while (!task.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			final Dialog d = ShadowDialog.getLatestDialog();
			// handled stops a dialog from being answered twice, since getLatestDialog keeps
			// returning it until another one appears.
			if (d != null && d != handled && d.isShowing()) {
				handled = d;
				final ListView list = d.findViewById(R.id.certificateList);
				final EditText pin = d.findViewById(R.id.password_edit);
				// In the list dialog, the row whose subject matches the authentication certificate
				// is clicked, so the handshake signs with that key.
				if (list != null) {
					this.shown.add("list" + list.getAdapter().getCount());
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						if (((X509Certificate) list.getAdapter().getItem(i)).getSubjectX500Principal().getName().equals(subject(AUTH))) {
							list.performItemClick(null, i, i);
						}
					}
				} else {
					final CharSequence message = shadowOf((AlertDialog) d).getMessage();
					if (pin != null) {
						pin.setText(PIN);
					}
					// The dialog is counted as "pin" when it has a PIN field, as "alert" when its
					// message is the no-certificate text, and as "confirm" otherwise; the positive
					// button then answers it.
					this.shown.add(pin != null ? "pin" : this.activity.getString(R.string.lib_certificate_dialog_no_available_description).equals(String.valueOf(message)) ? "alert" : "confirm");
					((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
			}
			// The short sleep gives the request thread time to move on between idles.
			Thread.sleep(10);
		}
		// Any failure of the request is rethrown here as an ExecutionException.
		return task.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void httpClientWithOneCertificateKeptSignsOnTheCardWithoutList() throws Exception {
		// digitalSignature keeps only the authentication certificate ("1010" in
		// keyManagerPolicyFilters), so no list appears and the first dialog asks for the PIN.
		final SSLSocketFactory f = factory(KeyManagerPolicy.getBuilder().addKeyUsage(KeyManagerPolicy.KeyUsage.digitalSignature).build());
		assertEquals(subject(AUTH), asUser(() -> new HTTPClient(this.url).setSSLSocketFactory(f).getStringResponse()));
		assertEquals("pin", this.shown.get(0));
	}

	@Test
	public void okHttpClientWithTwoCertificatesKeptShowsTheList() throws Exception {
		// A null policy keeps both certificates, so a two-row list comes before the PIN.
		final OkHTTPClient client = OkHTTPClient.getBuilder(factory(null)).setTrustCertStore(LocalTls.TRUST).build();
		client.setRequest(new OkHTTPClient.RequestBuilder(this.url));
		assertEquals(subject(AUTH), asUser(client::getStringResponse));
		assertEquals("list2", this.shown.get(0));
		assertEquals("pin", this.shown.get(1));
	}

	@Test
	public void noCertificateKeptShowsTheAlertAndTheHandshakeFails() throws Exception {
		// The alias "nobody" keeps no certificate: an alert is shown, the response string is null,
		// and with no response recorded getLastResponse throws.
		final HTTPClient client = new HTTPClient(this.url).setSSLSocketFactory(factory(KeyManagerPolicy.getBuilder().addAlias("nobody").build()));
		assertNull(asUser(client::getStringResponse));
		assertEquals("alert", this.shown.get(0));
		assertThrows(IOException.class, client::getLastResponse);
	}

	@Test
	public void keyManagerWithNoKeyEntryOrAnUnreadableStoreChoosesNothing() throws Exception {
		final KeyStore cas = KeyStore.getInstance("PKCS12");
		cas.load(null, null);
		cas.setCertificateEntry("ca", this.card.getCertificateChain(AUTH)[1]);
		// The store holds only a certificate entry, so no private key gives an alias for either
		// role.
		final DNIeKeyManager onlyCa = new DNIeKeyManager(cas, null, null, this.activity);
		assertEquals(0, onlyCa.getClientAliases("RSA", null).length);
		assertNull(onlyCa.chooseServerAlias("RSA", null, null));
		assertNull(onlyCa.chooseEngineClientAlias(new String[] {"RSA"}, null, null));
		assertNull(onlyCa.chooseEngineServerAlias("RSA", null, null));
		// The store was never loaded; chooseClientAlias returns null for it rather than throwing.
		final DNIeKeyManager unloaded = new DNIeKeyManager(KeyStore.getInstance("PKCS12"), null, null, this.activity);
		assertNull(unloaded.chooseClientAlias(new String[] {"RSA"}, null, null));
	}

	/** doFilter for (auth, its alias), (sign, auth's alias), (auth, sign's alias), (sign, its alias) as 1 and 0. */
	private String filter(KeyManagerPolicy.Builder b) throws Exception {
		final KeyManagerPolicy p = b.build();
		final StringBuilder sb = new StringBuilder();
		// The outer loop is the alias and the inner loop the certificate, so each pair of digits
		// is one alias checked with the authentication certificate and then the signing one.
		for (String alias : new String[] {AUTH, SIGN}) {
			for (String cert : new String[] {AUTH, SIGN}) {
				sb.append(p.doFilter((X509Certificate) this.card.getCertificate(cert), alias) ? 1 : 0);
			}
		}
		return sb.toString();
	}

	@Test
	public void keyManagerPolicyFilters() throws Exception {
		// An empty policy accepts every pair.
		assertEquals("1111", filter(KeyManagerPolicy.getBuilder()));
		assertEquals("1010", filter(KeyManagerPolicy.getBuilder().addKeyUsage(KeyManagerPolicy.KeyUsage.digitalSignature)));
		assertEquals("1010", filter(KeyManagerPolicy.getBuilder().addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.clientAuth)));
		// The alias rule tests the alias argument, not the certificate: both certificates pass
		// under SIGN and neither passes under AUTH.
		assertEquals("0011", filter(KeyManagerPolicy.getBuilder().addAlias(SIGN)));
		final KeyManagerPolicy.Builder together = KeyManagerPolicy.getBuilder().addKeyUsage(KeyManagerPolicy.KeyUsage.nonRepudiation)
				.addKeyUsage(KeyManagerPolicy.KeyUsage.digitalSignature).addExtendedKeyUsage(KeyManagerPolicy.ExtendedKeyUsage.clientAuth).addAlias(AUTH);
		// Together the rules leave only the authentication certificate under its own alias.
		assertEquals("1000", filter(together));
		// reset on a built policy also clears the builder's rules, since the next build of the
		// same builder accepts every pair again.
		together.build().reset();
		assertEquals("1111", filter(together));
	}
}
