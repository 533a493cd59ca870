/*
 * Builds a multipart/form-data body in memory. Each addPart appends a boundary line, part headers,
 * a blank line, the content and a CRLF to one byte buffer. finishData appends the closing boundary
 * and returns the bytes. The boundary must match the one in the Content-Type header from
 * getContentTypeProperty, which HTTPClient sets before writing the body. The charset encodes
 * header text and string values, while file contents are copied as raw bytes.
 */
package es.gob.torlelor.dniedroid.net.http.java;

import android.content.Context;
import android.net.Uri;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * <p>Sencillo Cliente para construir el cuerpo de las peticiones Multi-Part
 * (multipart/form-data) con archivos y parámetros de texto.</p>
 */
public class MultipartData {

	private final String boundary;
	private final ByteArrayOutputStream buffer;
	private final Charset charset;

	public MultipartData () {
		this(StandardCharsets.UTF_8, null);
	}

	public MultipartData (final Charset charset) {
		this(charset, null);
	}

	public MultipartData (final Charset charset, String boundary) {
		// With no boundary given, a run of dashes is followed by the first nine characters of a
		// random UUID, which are eight hex digits and a hyphen.
		this.boundary = boundary==null?"---------------------------"+UUID.randomUUID().toString().substring(0, 9):boundary;
		this.buffer = new ByteArrayOutputStream();
		this.charset = charset;
	}

	public void addPart (final String paramName, final File file) throws IOException {
		ToolBox.notNull(paramName, file);
		this.buffer.write(("--"+this.boundary+"\r\n").getBytes(this.charset));
		this.buffer.write((
			"Content-Disposition: form-data; name=\""+paramName+"\";filename=\""+file.getName()+"\"" +
			"\r\n").getBytes(this.charset)
		);
		// The type is guessed from the file name; when the name gives no type,
		// application/octet-stream is sent.
		final String type = URLConnection.guessContentTypeFromName(file.getName());
		this.buffer.write(("Content-Type: "+ (type != null ? type : "application/octet-stream")+"\r\n").getBytes(this.charset));
		// The blank line separates the part headers from its content, and the CRLF after the
		// content precedes the next boundary line.
		this.buffer.write(("\r\n").getBytes(this.charset));
		final FileInputStream fis = new FileInputStream(file);
		this.buffer.write(ToolBox.streamToByteArray(fis));
		this.buffer.write(("\r\n").getBytes(this.charset));
	}


	public void addPart (final String paramName, final Uri uri, Context ctx) throws IOException {
		ToolBox.notNull(paramName, uri, ctx);
		// The last path segment becomes the filename; if it still contains '/', only the text
		// after the last one is kept, so "docs/a.pdf" gives "a.pdf".
		String fileName = uri.getLastPathSegment();
		if (fileName != null && fileName.contains("/")) {
			fileName = fileName.substring(fileName.lastIndexOf('/')+1);
		}
		this.buffer.write(("--"+this.boundary+"\r\n").getBytes(this.charset));
		this.buffer.write((
			"Content-Disposition: form-data; name=\""+paramName+"\"; filename=\""+fileName+"\"" +
			"\r\n").getBytes(this.charset)
		);
		final String type = URLConnection.guessContentTypeFromName(fileName);
		this.buffer.write(("Content-Type: "+ (type != null ? type : "application/octet-stream")+"\r\n").getBytes(this.charset));
		this.buffer.write(("\r\n").getBytes(this.charset));
		this.buffer.write(ToolBox.streamToByteArray(ctx.getContentResolver().openInputStream(uri)));
		this.buffer.write(("\r\n").getBytes(this.charset));
	}

	public void addPart (final String paramName, final String value) throws IOException {
		ToolBox.notNull(paramName, value);
		this.buffer.write(("--"+this.boundary+"\r\n").getBytes(this.charset));
		// A text part carries only a name, with no filename or Content-Type header.
		this.buffer.write((
			"Content-Disposition: form-data; name=\""+paramName+"\"" +
			"\r\n").getBytes(this.charset)
		);
		this.buffer.write(("\r\n").getBytes(this.charset));
		this.buffer.write(value.getBytes(this.charset));
		this.buffer.write(("\r\n").getBytes(this.charset));
	}

	public byte[] finishData() throws IOException {
		// The closing delimiter is the boundary with "--" on both sides. Closing a
		// ByteArrayOutputStream has no effect, so toByteArray still returns the full body.
		this.buffer.write(("--"+this.boundary+"--"+"\r\n").getBytes(this.charset));
		this.buffer.flush();
		this.buffer.close();
		return this.buffer.toByteArray();
	}

	public String getBoundary() {
		return this.boundary;
	}

	public String getContentTypeProperty() {
		return "multipart/form-data; boundary="+this.boundary;
	}

}
