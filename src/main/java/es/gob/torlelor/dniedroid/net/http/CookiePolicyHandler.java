package es.gob.torlelor.dniedroid.net.http;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Pol&iacute;tica de cookies que registra, por sitio Web, las cookies aceptadas para
 * poder borrarlas despu&eacute;s.
 */
public class CookiePolicyHandler implements CookiePolicy {

	/**
	 * Accepted cookies recorded per site, keyed by the value of siteHandling at acceptance time.
	 */
	private final HashMap<String, List<PendingCookie>> cookiesBySite;
	/**
	 * While null, cookies are still accepted or rejected, but none are recorded.
	 */
	private String siteHandling;

	/**
	 * Crea esta clase para gestionar las cookies.
	 */
	public CookiePolicyHandler() {
		this.cookiesBySite = new HashMap<>();
		this.siteHandling = null;
	}

	/**
	 * Establece el sitio Web con el que trabaja el usuario.
	 * @param site Sitio Web con el que trabaja el usuario durante un periodo determinado.
	 */
	public void setSiteHandling(String site) {
		this.siteHandling = site;
	}

	/**
	 * Borra todas las cookies manuales utilizadas para un sitio Web en concreto.
	 * @param cookieStore <code>CookieStore</code> donde se alojan las Cookies que se desean borrar
	 */
	public void deleteCookies(final CookieStore cookieStore) {
		// Nothing is ever stored under a null key, so with no site set this removes nothing.
		if (this.cookiesBySite.containsKey(this.siteHandling)) {
			final List<PendingCookie> listCookies = this.cookiesBySite.get(siteHandling);
			for (final PendingCookie pc: listCookies ){
				cookieStore.remove( pc.uri, pc.cookie );
			}
			// The list is emptied but its key is kept, so later cookies for the same site are
			// added to the same list.
			listCookies.clear();
		}
	}

	/**
	 * Acepta la cookie solo si su dominio coincide con el host de la URI; si hay un sitio
	 * establecido, la registra para ese sitio.
	 * @param uri URI de la que se desean aceptar las cookies.
	 * @param cookie Cookie que se desea aceptar.
	 */
	@Override
	public boolean shouldAccept(final URI uri, final HttpCookie cookie) {

		// HttpCookie.domainMatches returns false when either the domain or the host is null, so
		// such cookies are rejected.
		final boolean isSameDomain = HttpCookie.domainMatches(cookie.getDomain(), uri.getHost());
		
		if (isSameDomain && this.siteHandling != null) {
			
			final PendingCookie pc = new PendingCookie(uri, cookie);
			if (this.cookiesBySite.containsKey(this.siteHandling)) {
				this.cookiesBySite.get(siteHandling).add(pc);
			} else {
				final List<PendingCookie> listCookies = new ArrayList<>();
				listCookies.add(pc);
				this.cookiesBySite.put(siteHandling, listCookies);
			}
		}
		// Acceptance depends only on the domain match; recording is a side effect that needs a
		// site.
		return isSameDomain;
	}

	 
	/**
	 * Keeps the URI with the cookie because CookieStore.remove needs both.
	 */
	private static class PendingCookie {
		private final URI uri;
		private final HttpCookie cookie;
		PendingCookie(final URI uri, final HttpCookie cookie) {
			this.uri = uri;
			this.cookie = cookie;
		}
	}
	
}
