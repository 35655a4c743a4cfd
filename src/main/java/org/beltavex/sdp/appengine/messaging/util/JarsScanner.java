/*
 * Regenerates the class-path entries of a JBI descriptor from the jar files found in a library
 * directory. updataJbi parses the jbi.xml and hands each component-class-path and
 * bootstrap-class-path element to scanJars. scanJars clears that element's child elements and
 * appends one path-element per jar. updataJbi then serialises the changed DOM back over the same
 * file. Progress and errors go to standard output and stack traces instead of being thrown, and
 * main only lists the jars of a fixed build directory.
 */
package org.beltavex.sdp.appengine.messaging.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JarsScanner {
	/**
	 * Rewrites path/jbi.xml in place so every class-path section lists the jars in libPath, which is
	 * resolved against the working directory. A jbi.xml that can't be read or parsed is left as it is.
	 */
	public static void updataJbi(String path, String libPath) {
		// The descriptor must sit directly under path; a missing file only prints a message and
		// returns.
		File jbi = new File(path + "/jbi.xml");
		if (!jbi.exists()) {
			System.out.println("The jbi xml file doesn't exist, please check the path!");
			return;
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			doc = builder.parse(jbi);
			
			// Both kinds of section are rebuilt from the same libPath, so they end up with
			// identical jar lists.
			NodeList ccps = doc.getElementsByTagName("component-class-path");
			for (int i = 0; i < ccps.getLength(); i++) {
				Element p = (Element) ccps.item(i);
				scanJars(libPath, p, doc);
			}
			
			NodeList bcps = doc.getElementsByTagName("bootstrap-class-path");
			for (int i = 0; i < bcps.getLength(); i++) {
				Element p = (Element) bcps.item(i);
				scanJars(libPath, p, doc);
			}
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		}
		
		// Opening the stream truncates jbi.xml, and the transformer then writes the whole modified
		// DOM back with default output settings.
		try (FileOutputStream fOutput = new FileOutputStream(jbi)) {
			DOMSource source = new DOMSource(doc);

			StreamResult result = new StreamResult(fOutput);
			TransformerFactory f = TransformerFactory.newInstance();
			Transformer transformer = f.newTransformer();
			transformer.transform(source, result);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the child elements of the given element with one path-element per jar found in the directory.
	 */
	public static void scanJars(String path, Element e, Document doc) {
		// Only element children are removed; whitespace text and comment nodes stay in place
		// between the new entries.
		NodeList ns = e.getChildNodes();
		for (int i = 0; i < ns.getLength(); i++) {
			if (ns.item(i) instanceof Element) {
				Element n = (Element) ns.item(i);
				System.out.println(n.getNodeName() + " ---> " +n.getTextContent());
				e.removeChild(n);
				// the node list is live, so stay at the same index after removal
				i--;
			}
		}
		
		// The old entries are already gone at this point, so a missing or non-directory path
		// leaves the section empty, and updataJbi still writes that out.
		File dir = new File(path);

		if (!dir.exists()) {
			System.out.println("The directory doesn't exist: " + dir.getAbsolutePath());
			return ;
		}

		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				// The match is on the name suffix and is case-sensitive, so "X.JAR" is skipped;
				// files come in whatever order listFiles returns.
				if (files[i].getName().endsWith(".jar")) {
					System.out.print(" <path-element>lib/");
					System.out.print(files[i].getName());
					System.out.println("</path-element>");
					// The entry is always prefixed with "lib/" whatever path is. For path
					// "build/x/lib" holding a.jar and notes.txt, one element with text "lib/a.jar"
					// is appended.
					Element pe = doc.createElement("path-element");
					pe.setTextContent("lib/" + files[i].getName());
					e.appendChild(pe);
				}
			}
		} else {
			return;
		}
	}
	
	/**
	 * Prints the entries scanJars would produce for a fixed build directory, plus their count,
	 * without reading or changing any jbi.xml.
	 */
	public static void main(String args[]) {
		File dir = new File("build/servicemix-SAManagerComponent-installer-2010.07/lib");

		if (!dir.exists()) {
			System.out.println("The directory doesn't exist: " + dir.getAbsolutePath());
			return ;
		}

		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			int c = 0;
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".jar")) {
					// c counts only .jar names, so a directory with a.jar, b.jar and readme.txt
					// prints "The file: 2".
					c++;
					System.out.print(" <path-element>lib/");
					System.out.print(files[i].getName());
					System.out.println("</path-element>");
				}
			}
			System.out.println("The file: " + c);
		} else {
			return;
		}
	}
}
