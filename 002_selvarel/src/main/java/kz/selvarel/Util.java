/*
 * Serializes a DOM Document to a string with a default JAXP Transformer.
 */
package kz.selvarel;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Util {

	public static String xmlToString(Document doc) throws TransformerException {
		StringWriter writer = new StringWriter();
		// The no-argument transformer copies the tree unchanged into the in-memory writer.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
