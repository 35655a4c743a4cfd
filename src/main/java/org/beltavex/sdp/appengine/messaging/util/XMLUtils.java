/*
 * Converts between DOM documents and JAXP sources with a default identity transformer from
 * TransformerFactory.
 */
package org.beltavex.sdp.appengine.messaging.util;

import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLUtils {
	/**
	 * Serializes the document; a document that can't be serialized gives null.
	 */
	public static String retrieveDocumentAsString(Document doc) {
		StringWriter writer = new StringWriter();
		try {
			// The default transformer copies its input unchanged, so this writes the document as
			// it stands, with an XML declaration.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		} catch (TransformerException e) {
			return null;
		}
		return writer.toString();
	}
	
	/**
	 * Reads the content of a message, whatever kind of source it is, into a DOM document.
	 */
	public static Document retrieveSourceAsDocument(Source source) throws TransformerException {
		DOMResult result = new DOMResult();
		// A DOMResult with no node set receives a new Document from the transformer, which getNode
		// returns; this works for DOM, stream and SAX sources alike.
		TransformerFactory.newInstance().newTransformer().transform(source, result);
		return (Document) result.getNode();
	}
}
