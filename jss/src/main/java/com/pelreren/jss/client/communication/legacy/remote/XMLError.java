/*
 * Writes an XML error reply to the response. ShowError builds a DOM document whose root carries
 * the binary and server versions, an epoch element, the error text and, when the session's
 * lastError is non-empty, an errors element. It then serializes the document with indentation in
 * UTF-8. getValue, with latin2utf, cleans text for the epoch element. getValue uses the instance's
 * xmldoc field, so it must run only after ShowError has created the document.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.server.Versions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLError {
	Element section;
	Element subsection;
	Element subsection2;
	Element subsection3;

	Element value;

	Document xmldoc = null;
	Node n = null;

	private static Logger jamfLog = Logger.getLogger(XMLError.class);

	/**
	 * This returns true in every case, whether or not the reply was written, because any exception
	 * is caught and ignored.
	 */
	public boolean ShowError(HttpServletRequest request,
			HttpServletResponse response, 
			String err) {

		Element e, root;
		HttpSession session = request.getSession();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();
			xmldoc = impl.createDocument(null, "jamfServlet", null);
			root = xmldoc.getDocumentElement();
			root.setAttribute("version", Versions.getJAMFBinaryVersion());
			root.setAttribute("server", Versions.getJssVersion());

			// The epoch is whole seconds from integer division, e.g. 1700000000123 ms gives
			// "1700000000".
			root.appendChild(getValue("epoch", "" + System.currentTimeMillis() / 1000));

			e = xmldoc.createElementNS(null, "response");
			Node n = xmldoc.createTextNode(err);
			e.appendChild(n);
			root.appendChild(e);

			// The errors element appears only when lastError, which RemoteControllerXML sets per
			// request, is non-empty.
			if (!session.getAttribute("lastError").toString().equals(""))
			{
				e = xmldoc.createElementNS(null, "errors");
				n = xmldoc.createTextNode(session.getAttribute("lastError").toString());
				e.appendChild(n);
				root.appendChild(e);
			}

			// Use a Transformer for output
			DOMSource domSource = new DOMSource(xmldoc);
			StreamResult streamResult = new StreamResult(
					response.getOutputStream());

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(domSource, streamResult);
		} catch (Exception p) {
		}
		return true;
	}



	private Element getValue(String lab, String val) {
		// Encode to valid utf
		StringBuffer buffer = new StringBuffer(latin2utf(val));

		int tSize = buffer.length();

		// Strip control characters except line breaks
		for (int i = tSize - 1; i >= 0; i--) {
			if (Character.isISOControl(buffer.charAt(i))) {
				if (buffer.charAt(i) == '\n') {
					// do nothing
				} else if (buffer.charAt(i) == '\r') {
					// do nothing
				} else {
					buffer.deleteCharAt(i);
				}

			}
		}

		value = xmldoc.createElementNS(null, lab);
		n = xmldoc.createTextNode(buffer.toString());
		value.appendChild(n);

		return value;
	}

	// Convert from latin to UTF8
	private static String latin2utf(String s) {
		String roundTrip = null;
		try {
			// The string is re-encoded to Latin-1 bytes and decoded as UTF-8, so ASCII text such
			// as the epoch digits is unchanged; if an exception occurs, it is logged and null is
			// returned.
			byte[] utf8Bytes = s.getBytes("latin1");
			roundTrip = new String(utf8Bytes, "UTF8");
		} catch (Exception ex) {
			jamfLog.warn("Encoding exception:" + ex);
		}

		return roundTrip;
	}

}
