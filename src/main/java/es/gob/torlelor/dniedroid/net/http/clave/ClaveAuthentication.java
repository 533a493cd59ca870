package es.gob.torlelor.dniedroid.net.http.clave;

import android.content.Context;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * <p>
 *  Construye el proceso general para Autenticaci&oacute;n por clave. Es necesario pasarle una serie de argumentos 
 *  para implementarla:
 *   <li> <code>html page</code> - P&aacute;gina de partida de la autenticaci&oacute;n
 *   <li> <code>elementToFindAttr</code> - Atributo HTML que llevan los elementos <code>form</code> de 
 *   la p&aacute;gina inicial buscados (<b>ID</b> o <b>NAME</b>)
 *   <li> <code>elementToFindValue</code> - Valor del atributo HTML de la p&aacute;gina inicial buscado
 *   <li> <code>Context</code> - Contexto android del servicio / Activity que realiza la autenticaci&oacute;n dentro del proceso
 * </p> 
 */
public class ClaveAuthentication {

	/**
	 * Prefix of the messages of exceptions thrown when an expected form is not found, so callers
	 * can tell them apart by message.
	 */
	public static final String KNOWN_SEARCH_EXCEPTION = ClaveAuthentication.class.getName() + ".Exception";
	/**
	 * Cabecera <code>Referer</code> usada cuando no se han establecido propiedades de la petici&oacute;n.
	 */
	public static String CLAVE_HEADER_REFERER = "https://pasarela.clave.gob.es/ ";
	private final Context context;
	private String html;
	private final String formAttrName;
	private final String formAttrValue;
	/**
	 * When non-null, these headers are sent as they are on every request, and no Referer is added.
	 */
	private Map<String, String> requestProperties;
	private SSLSocketFactory sslSocketFactory;
	private HTTPBase httpClient;
	
	/**
	 * Static, so it is shared by all instances. Set by the first processServiceProviderForms request, it is
	 * never reset here.
	 */
	private static String baseUrl;

	private ClaveAuthentication(final String html, final String formAttrName, final String formAttrValue, final Context context) {
		super();
		this.html = html;
		this.formAttrName = formAttrName;
		this.formAttrValue = formAttrValue;
		this.context = context;
		this.requestProperties = null;
		this.sslSocketFactory = null;
		this.httpClient = null;
	}

	/**
	 * Any client that is not an HTTPClient is cast to OkHTTPClient. The same instance is reused,
	 * and its request is replaced on each call.
	 */
	private HTTPBase sendRequest( final String url, final Map<String, String> params, final Map<String, String> requestProperties  ) {
		if ( this.httpClient != null && ! ( this.httpClient instanceof HTTPClient ) ) {
			final OkHTTPClient okhttpclient = (OkHTTPClient) this.httpClient;
			okhttpclient.setRequest( new OkHTTPClient.RequestBuilder( url ).setParams( params ).setRequestProperties( requestProperties ) );
			return okhttpclient;
		}
		// HTTPClient (JAVA)
		final HTTPClient httpclient = new HTTPClient( url, params );
		httpclient.setSSLSocketFactory( sslSocketFactory );
		httpclient.setRequestProperties( requestProperties );
		return httpclient;
	}
	
	/**
	 * build() returns the same instance each time, so setters called afterwards still change it.
	 */
	public static final class Builder {
		private final ClaveAuthentication authentication;
		
		public Builder(final String html, final String formAttrName, final String formAttrValue, final Context context) {
			super();
			authentication = new ClaveAuthentication(html, formAttrName, formAttrValue, context);
		}
		
		public Builder setSSLSocketFactory(final SSLSocketFactory sslSocketFactory) {
			this.authentication.sslSocketFactory = sslSocketFactory;
			return this;
		}
		
		public Builder setRequestProperties(final Map<String, String> requestProperties) {
			this.authentication.requestProperties = requestProperties;
			return this;
		}
		
		public Builder setHttpClient(final HTTPBase client) {
			this.authentication.httpClient = client;
			return this;
		}
		
		public ClaveAuthentication build() {
			return this.authentication;
		}
	}
	
	public static class ClaveBean {
		private final int responseCode;
		private final byte[] response;
		
		/**
		 * The response array is copied, and must not be null.
		 */
		private ClaveBean(final int responseCode, final byte[] response ) {
			this.responseCode = responseCode;
			this.response = new byte[ response.length ];
			System.arraycopy( response, 0, this.response, 0, response.length );
		}
		
		public int getResponseCode() {
			return this.responseCode;
		}
		
		public String getStringResponse( final Charset charset ) {
			return new String(response, charset);
		}
		
		public String getStringResponse() {
			return getStringResponse(StandardCharsets.UTF_8);
		}
				
		/**
		 * Devuelve el binario de datos 
		 * <b>&Uacute;ltima respuesta obtenida en Autenticaci&oacute;n por Clave</b>
		 * @return Array con binario de datos Autenticaci&oacute;n por Clave
		 */
		public byte[] getResponse() {
			// Returns the internal array itself, so changes to it are seen by this bean.
			return this.response;
		}
	}
	
	/**
	 * The action is either "own:attr", which reads attr from the matched form, or
	 * "name:value:attr", which reads attr from document elements whose attribute name equals
	 * value. Example: "id:redirectTo:value" reads the value of the element with id redirectTo.
	 */
	static class FormAction {
		String attrName;
		String attrValue;
		String action;
		
		FormAction( final String name, final String value, final String action ) {
			this.attrName = name;
			this.attrValue = value;
			this.action = action;
		}
	}

	/**
	 * M&eacute;todo encargado de realizar el proceso de Autenticaci&oacute;n con Clave, recorriendo
	 * los formularios esperados y enviando cada uno de ellos.
	 * @return C&oacute;digo y datos de la &uacute;ltima respuesta obtenida en la Autenticaci&oacute;n por Clave.
	 * @throws Exception Si no se encuentran los formularios esperados o falla alguna petici&oacute;n.
	 */
	public ClaveBean doClave() throws Exception {

		// Pages coming from the pasarela ServiceProvider follow a separate form chain.
		if (html.contains("https://pasarela.clave.gob.es/Proxy2/ServiceProvider")) {
			return processServiceProviderForms();
		}

		// Variables a utilizar
		byte[] response = null;
		String redirectReferer = null;
		int responseCode = HttpURLConnection.HTTP_OK;
		FormAction currentAction;

		ToolBox.notNull(html, formAttrName, formAttrValue, context);

		// Creates one list of actions associated with the web site information (authentication)
		final List<FormAction> actions = new ArrayList<>();

		// Begin authentication's native user visual elements (supports clave methods)
		actions.add(new FormAction(formAttrName, formAttrValue, "own:action"));
		// Order matters: each step searches the page returned by the previous request.
		actions.add(new FormAction("name", "nationalRedirect", "own:action"));
		actions.add(new FormAction("id", "AuthenticateCitizen", "own:action"));
		actions.add(new FormAction("id", "prepareResponseAfirma", "own:action"));
		actions.add(new FormAction("name", "redirectForm", "id:redirectTo:value"));

		// Iterates through the list of elements directed by action
		for (final Iterator<FormAction> itActions = actions.iterator(); itActions.hasNext(); ) {
			// Cast to action
			currentAction = itActions.next();

			// Gets form elements
			final Document document = (Document) new HTMLParser(this.html, this.context).getDocument();
			final Elements formList = document.getElementsByTag("form");

			// Checks if 'form' list is properly filled
			if (formList == null || formList.size() == 0)
				throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected");

			Element siguienteFormulario = null;

			Iterator<Element> iterator = formList.iterator();
			Element e;
			while (iterator.hasNext()) {
				e = iterator.next();

				// The first form matching ignoring case is used. Otherwise, a form containing a
				// SAMLResponse input is sent to its redirectTo target, and that request ends the
				// loop.
				if (e.attr(currentAction.attrName).equalsIgnoreCase(currentAction.attrValue)) {
					siguienteFormulario = e;
					break;
				} else {
					final Elements samlResponses = e.getElementsByAttributeValue("name", "SAMLResponse");
					if (samlResponses.isEmpty())
						continue;

					// A form carrying a SAML response is sent to its 'redirectTo' target
					currentAction.action = "id:redirectTo:value";
					siguienteFormulario = e;
					break;
				}
			}

			if (siguienteFormulario == null)
				throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found.");

			String nextLocation;
			// Example: "id:redirectTo:value" splits into {"id", "redirectTo", "value"}.
			final String[] typeActionSplit = currentAction.action.split(":");

			if (typeActionSplit[0].equalsIgnoreCase("own"))
				nextLocation = siguienteFormulario.attr(typeActionSplit[1]);
			else {
				final Elements siguienteFormularioDataForm = document
						.getElementsByAttributeValue(typeActionSplit[0], typeActionSplit[1]);

				// jsoup's Elements.attr returns the first element's non-empty value for that
				// attribute, or "" if none has it.
				nextLocation = siguienteFormularioDataForm.attr(typeActionSplit[2]);
			}

			// Clean the pasarela url (if corresponds)
			if (nextLocation.startsWith("/"))
				nextLocation = "https://pasarela.clave.gob.es" + nextLocation;

			// Gets input set
			final Elements inputs = siguienteFormulario.getElementsByTag("input");
			final Map<String, String> nameValues = new HashMap<>();

			String name;
			Element eInput;
			if (!inputs.isEmpty()) {
				for (iterator = inputs.iterator(); iterator.hasNext(); ) {
					eInput = iterator.next();
					name = eInput.attr("name");

					if (name == null || name.isEmpty())
						continue;

					// Inputs without a name are skipped. For a repeated name, the last value wins.
					nameValues.put(name, eInput.val());
				}
			}

			// create map with reference header (origin of the previous request, if any)
			Map<String, String> headers = this.requestProperties;
			// The first request uses the default Referer, and later ones use the origin of the
			// previous request.
			if (headers == null) {
				headers = new HashMap<>();
				if (redirectReferer != null)
					headers.put("Referer", redirectReferer);
				else
					headers.put("Referer", CLAVE_HEADER_REFERER);
			}

			final HTTPBase connection = this.sendRequest(nextLocation, nameValues, headers);

			response = connection.getByteArrayResponse();
			responseCode = connection.getLastResponse();

			// La respuesta a la acción 'redirectTo' (ie SAML Encoded Response) es la última del proceso
			if (responseCode != HttpURLConnection.HTTP_OK || currentAction.action.equalsIgnoreCase("id:redirectTo:value"))
				break;

			// The next page is always decoded as UTF-8, whatever the response declares.
			this.html = new String(response, StandardCharsets.UTF_8);

			// Hay que establecer el origen de la url siguiente por si acaso ha cambiado
			redirectReferer = String.format("%s://%s/", new URL(nextLocation).getProtocol(), new URL(nextLocation).getHost());
		}

		return new ClaveBean(responseCode, response);

	}


	/**
	 * Proceso de autenticaci&oacute;n para p&aacute;ginas que llegan desde el <code>ServiceProvider</code> de la pasarela.
	 */
	private ClaveBean processServiceProviderForms() throws Exception{
		// Variables a utilizar
		byte[] response = null;
		int responseCode = HttpURLConnection.HTTP_OK;
		FormAction currentAction;

		ToolBox.notNull(html, formAttrName, formAttrValue, context);

		// Creates one list of actions associated with the web site information (authentication)
		final List<FormAction> actions = new ArrayList<>();

		// Begin authentication's native user visual elements (supports clave methods)
		actions.add(new FormAction(formAttrName, formAttrValue, "own:action"));
		// redirectForm is listed three times, so up to three consecutive redirect pages are
		// posted.
		actions.add(new FormAction("name", "idpRedirect", "own:action"));
		actions.add(new FormAction("name", "redirectForm", "own:action"));
		actions.add(new FormAction("name", "redirectForm", "own:action"));
		actions.add(new FormAction("name", "redirectForm", "own:action"));

		// Iterates through the list of elements directed by action
		for (final Iterator<FormAction> itActions = actions.iterator(); itActions.hasNext(); ) {
			// Cast to action
			currentAction = itActions.next();

			// Gets form elements
			final Document document = (Document) new HTMLParser(this.html, this.context).getDocument();
			final Elements formList = document.getElementsByTag("form");

			// Checks if 'form' list is properly filled
			if (formList == null || formList.size() == 0)
				throw new Exception(KNOWN_SEARCH_EXCEPTION + " : Element 'form' search result not expected");

			Element siguienteFormulario = null;

			Iterator<Element> iterator = formList.iterator();
			Element e;
			while (iterator.hasNext()) {
				e = iterator.next();

				// Unlike doClave, there is no SAMLResponse fallback. An unmatched step is skipped,
				// and the next action searches the same page.
				if (e.attr(currentAction.attrName).equalsIgnoreCase(currentAction.attrValue)) {
					siguienteFormulario = e;
					break;
				}
			}

			final Map<String, String> nameValues = new HashMap<>();
			String nextLocation = null;
			if (siguienteFormulario != null) {

				final String[] typeActionSplit = currentAction.action.split(":");

				if (typeActionSplit[0].equalsIgnoreCase("own"))
					nextLocation = siguienteFormulario.attr(typeActionSplit[1]);
				else {
					final Elements siguienteFormularioDataForm = document
							.getElementsByAttributeValue(typeActionSplit[0], typeActionSplit[1]);

					nextLocation = siguienteFormularioDataForm.attr(typeActionSplit[2]);
				}

				// Relative locations are resolved against the base url of the first request
				if (!nextLocation.startsWith("http"))
					nextLocation = baseUrl + nextLocation;

				// Gets input set
				final Elements inputs = siguienteFormulario.getElementsByTag("input");

				String name;
				Element eInput;
				if (!inputs.isEmpty()) {
					for (iterator = inputs.iterator(); iterator.hasNext(); ) {
						eInput = iterator.next();
						name = eInput.attr("name");

						if (name == null || name.isEmpty())
							continue;

						if (currentAction.attrValue.equalsIgnoreCase("idpRedirect") && eInput.val().isEmpty()) {
							// On the idpRedirect form, empty inputs are sent as "AFIRMA". This
							// changes only the parsed element.
							eInput.val("AFIRMA");
						}

						nameValues.put(name, eInput.val());
					}
				}
			}

			if (nextLocation == null)
				continue;

			if(baseUrl == null)
				baseUrl = nextLocation.substring(0, nextLocation.lastIndexOf('/')+1);

			// create map with reference header
			Map<String,String> headers = this.requestProperties;
			if(headers == null){
				headers = new HashMap<>();
				// In this flow the Referer is always the default value.
				headers.put("Referer", CLAVE_HEADER_REFERER);
			}

			final HTTPBase connection = this.sendRequest(nextLocation, nameValues, headers);

			response = connection.getByteArrayResponse();
			responseCode = connection.getLastResponse();

			// Only a non-200 code stops early; otherwise every action with a found form is sent.
			if (responseCode != HttpURLConnection.HTTP_OK)
				break;

			this.html = new String(response, StandardCharsets.UTF_8);
		}

		// If no action sent a request, response is still null here.
		return new ClaveBean(responseCode, response);
	}
}
