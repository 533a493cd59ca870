package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import es.pelterix.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * <p>Clase para recopilar enlaces (etiquetas de enlaces) de un documento HTML.</p>
 *
 */
public class HTMLParser {
	
	/**
	 * <p>Atributo de enlace por defecto.</p>
	 */
	public static final String DEFAULT_ATTR_LINK_TAG = "href";
	
	/**
	 * <p>Documento HTML a analizar.</p>
	 * @see Element
	 */
	private Element document = null;
	
	/**
	 * <p>Contexto de la aplicación.</p>
	 * @see Context
	 */
	private Context context;
	
	/**
	 * <p>Constructor de la clase. No injecta el documento. Debe ser importado
	 * con {@code setContent}.</p>
	 * @param context Objeto de clase {@code Context}. No debe ser {@code null}
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public HTMLParser(Context context) {
		// The document stays null until setContent is called. Every query method dereferences it,
		// so content must be set first.
		this(null, context);
	}
	
	/**
	 * <p>Constructor de la clase. Importa el documento y convierte la cadena en un
	 * {@link Element}. Si el documento es {@code null} permite inyectar un documento posteriormente 
	 * con {@code setContent}.</p>
	 * @param document Documento HTML para parsear.
	 * @param context Objeto de clase {@code Context}. No debe ser {@code null}
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public HTMLParser(String document, Context context) {
		
		// The context is required because every error message is read from string resources.
		ToolBox.notNull(context);		
		if(document != null) {
			this.document = Jsoup.parse(document);
		}		 
		this.context = context;
	}
	
	/**
	 * <p>M&eacute;todo que obtiene el atributo {@code "href"} del elemento especificado
	 * por el argumento {@code text}. Si varios objetos comparten el nombre dado, se produce un error
	 * y no se obtiene el valor de ninguno. El nombre debe estar completo.</p>
	 * 
	 * @param text Nombre del elemento.
	 * @throws NoSuchFieldException Cuando no se encuentra ning&uacute;n elemento que 
	 * contenga el nombre proporcionado.
	 * @return El valor del atributo {@code "href"} del elemento solicitado.
	 * @throws IllegalArgumentException Si el argumento es un puntero nulo.
	 */
	public String getURLbyText(String text) throws Exception {
		return getURLbyText(text, DEFAULT_ATTR_LINK_TAG);
	}

	/**
	 * <p>M&eacute;todo que obtiene el atributo especificado por {@code href} del elemento
	 * dado por {@code text}. Si varios objetos comparten el mismo nombre, se produce un error. El nombre de elemento debe
	 * estar completo.</p>
	 * @param text Nombre del elemento.
	 * @param href Atributo que se extrae, por lo general {@code "href"}.
	 * @throws NoSuchFieldException Cuando no se encuentra ning&uacute;n elemento que 
	 * contenga el nombre proporcionado.
	 * @return El valor del atributo {@code "href"} del elemento solicitado.
	 * @throws IllegalArgumentException Si el argumento es un puntero nulo.
	 */
	public String getURLbyText(String text, String href) throws Exception {
		
		ToolBox.notNull(text, href);
		// This matches elements whose own text contains the given text, so a fragment of a longer
		// label also counts as a match.
		Elements links = document.getElementsContainingOwnText(text);
		if (links != null && !links.isEmpty()) {
			// Exactly one match returns its attribute. Several matches skip this branch and reach
			// the "too many" exception below.
			if (links.size() <= 1) {
				return links.first().attr(href);
			}
		}
		else {
			throw new NoSuchFieldException(context.getString(R.string.lib_parse_errorNoItems));
		}
		throw new NoSuchFieldException(context.getString(R.string.lib_parse_errorTooItems));
	}
	
	
	/**
	 * Filtra el contenido del documento HTML para que s&oacute;lo contenga elementos del tipo especificado por
	 * {@code tag}. El tipo permite seleccionar entre {@code input}, {@code a}, etc. Los valores
	 * deben corresponderse con las etiquetas HTML.
	 * @param tag Etiqueta para filtrar.
	 * @throws NoSuchFieldException Cuando se encuentra m&aacute;s de un resultado que contenga el mismo valor.
	 * @throws IllegalArgumentException Si el argumento es un puntero nulo.
	 */
	public void filterByTag(String tag) throws Exception {
		ToolBox.notNull(tag);
		Elements links = document.getElementsByTag(tag);
		
		if (links != null && !links.isEmpty()) {
			if (links.size() <= 1) {
				// The current content is narrowed to the single matched element. Later queries
				// search only inside it. It is no longer a Document, which is the state
				// setBaseDocument requires.
				document = links.first();
				return;
			}
			else {
				throw new NoSuchFieldException(context.getString(R.string.lib_parse_errorTooItems));
			}
		}
		else {
			throw new NoSuchFieldException(context.getString(R.string.lib_parse_errorNoItems));
		}
	}
	
	/**
	 * Elimina todos los contenidos del tipo <code>a</code> en el documento HTML, esto es,
	 * los enlaces.
	 */
	public void removeLinks() {
		Elements elems = document.getElementsByTag("a");
		if (! elems.isEmpty()) {
			// getElementsByTag returns a separate list, so detaching each element from the tree
			// does not disturb this iteration.
			for (Iterator<Element> it = elems.listIterator() ; it.hasNext() ;) {
				it.next().remove();
			}
		}	
	}
	
	/**
	 * <p>M&eacute;todo que cambia, en caso de tener, la estructura del documento HTML dado por el contenido
	 * que se establece en este m&eacute;todo. El contenido previamente extra&iacute;do, pasa a ser el nuevo 
	 * elemento del cuerpo del HTML. Puede utilizarse para cambiar el HTML a su estado original.</p>
	 * @param htmlBase Flujo de entrada con el HTML base.
	 * @param charsetName Codificaci&oacute;n.
	 * @param baseUri Uri base.
	 * @throws IllegalArgumentException Si el argumento es un puntero nulo.
	 */
	public void setBaseDocument(InputStream htmlBase, String charsetName, String baseUri) throws Exception {
		ToolBox.notNull(htmlBase, baseUri);
		
		// This is allowed only after filterByTag has replaced the Document with a bare element.
		// Calling it on a full Document throws.
		if (!(document instanceof Document)) {
			Document base = Jsoup.parse(htmlBase, charsetName, baseUri);
			// The extracted element becomes a child of the base body, and the base becomes the new
			// current document.
			base.body().appendChild(document);
			document = base;
		}
		else {
			throw new Exception(context.getString(R.string.lib_parse_errorNoItems));
		}

	}
	
	/**
	 * <p>M&eacute;todo para conocer el documento HTML obtenido.</p> 
	 * @return El documento HTML en una cadena <code>String</code>
	 */
	public String getContent() {
		return document.html();
	}
	
	/**
	 * <p>M&eacute;todo para cambiar el contenido del documento HTML a un HTMl base.</p>
	 * @param doc HTML en cadena. No debe ser {@code null}
	 * @throws IllegalArgumentException Si se proporciona un par&aacute;metro nulo.
	 */
	public void setContent(String doc) {
		ToolBox.notNull(doc);
		// This replaces any earlier filtering, restoring a full Document.
		document = Jsoup.parse(doc);
	}
 	
	/**
	 * <p>M&eacute;todo para cambiar el contenido del documento HTML con un flujo
	 * de entrada. El flujo se lee y convierte a una cadena <code>String</code> que 
	 * se procesa por {@link #setContent(String)}</p>
	 * @param is Flujo de entrada con el nuevo contenido.
	 * @throws IOException Si se produce un error durante la lectura del flujo.
	 */
	public void setContent(InputStream is) throws IOException{
		// streamToString joins lines without separators, so text split across lines is parsed as
		// one run.
		setContent(ToolBox.streamToString(is));
	}
	
	/**
	 * Permite acceder directamente al documento generado, para realizar operaciones
	 * más avanzadas. 
	 * @return El elemento con el documento HTML.
	 */
	public Element getDocument(){
		return document;
	}
}
