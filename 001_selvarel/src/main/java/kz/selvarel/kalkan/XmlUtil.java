/*
 * Parses XML from a string or a file into a namespace-aware DOM Document; both entry points use
 * one shared parser setup.
 */
package kz.selvarel.kalkan;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtil {

	public static Document createXmlDocumentFromString(String data, String encoding) throws SAXException, ParserConfigurationException, IOException {
		// The text is first encoded with the given charset, and the parser then decodes those
		// bytes on its own.
		return parse(new ByteArrayInputStream(data.getBytes(encoding)));
	}

	public static Document createXmlDocumentFromFile(String path) throws SAXException, ParserConfigurationException, IOException {
		InputStream in = new FileInputStream(path);
		try {
			return parse(in);
		} finally {
			// Closing in finally releases the file even when parsing throws.
			in.close();
		}
	}

	private static Document parse(InputStream in) throws SAXException, ParserConfigurationException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(in);
	}
}
