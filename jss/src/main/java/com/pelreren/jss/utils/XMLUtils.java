package com.pelreren.jss.utils;

import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.user.Account;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A collection of XML convenience methods.
 * 
 */
@SuppressWarnings("restriction")
public class XMLUtils {

	public static final String xml10pattern = "[^"
			+ "\u0009\r\n"
			+ "\u0020-\uD7FF"
			+ "\uE000-\uFFFD"
			+ "\ud800\udc00-\udbff\udfff"
		+ "]";
	
	public enum XMLRootType
	{
		ErrorElement("ERRORS", "ERROR", "ERROR_FIELD", "ERROR_TEXT"),
		WarningElement("WARNINGS", "WARNING", "WARNING_FIELD", "WARNING_TEXT");
		
		private String wrapperTagName;
		private String elementTagName;
		private String fieldNameIdentifier;
		private String fieldTextIdentifier;
		
		XMLRootType( String wrapperTagName, String elementTagName, String fieldNameIdentifier, String fieldTextIdentifier ) {
			this.wrapperTagName = wrapperTagName;
			this.elementTagName = elementTagName;
			this.fieldNameIdentifier = fieldNameIdentifier;
			this.fieldTextIdentifier = fieldTextIdentifier;
		}

		public String getWrapperTagName() {
			return wrapperTagName;
		}

		public String getElementTagName() {
			return elementTagName;
		}

		public String getFieldNameIdentifier() {
			return fieldNameIdentifier;
		}

		public String getFieldTextIdentifier() {
			return fieldTextIdentifier;
		}	
	}
	
	/**
	 * this method will take a <code>Document</code> object and create a element
	 * of the argument <code>elementName</code> and place the given
	 * <code>value</code> as its contents. The newly create Element object will
	 * be added as a child to the argument <code>root</code> element node.
	 * 
	 * <h3>example usage:</h3>
	 * 
	 * <pre>
	 * Element root; //already created.
	 * XMLUtils.addElementToDocument(myDocument, root, "NAME", "jss-api-name");
	 * </pre>
	 * 
	 * <h3>example output:</h3>
	 * 
	 * <pre>
	 * &lt;root ...&gt;
	 *   &lt;NAME&gt;jss-api-name&lt;/NAME&gt;
	 *     ...
	 * &lt;/root&gt;
	 * </pre>
	 * 
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 * @param elementName
	 *            the name of the element to be created and added.
	 * @param value
	 *            the value of the XML element.
	 */
	public static void addElementToDocument(Document xmldoc, Element root, String elementName, String value) {
		Element e = xmldoc.createElementNS(null, elementName);
		Node n = xmldoc.createTextNode(value);
		e.appendChild(n);
		root.appendChild(e);
	}

	/**
	 * this method will take a <code>Document</code> object and create a element
	 * named by the XML encoded argument <code>elementName</code>. The
	 * <code>value</code> String argument will then be HTML encoded and placed
	 * as the contents. The newly create Element object will be added as a
	 * child to the argument <code>root</code> element node.
	 * 
	 * <h3>example usage:</h3>
	 * 
	 * <pre>
	 * Element root; //already created.
	 * XMLUtils.addElementToDocumentEncoded(myDocument, root, "NAME", "jss-api-name");
	 * </pre>
	 * 
	 * <h3>example output:</h3>
	 * 
	 * <pre>
	 * &lt;root ...&gt;
	 *   &lt;NAME&gt;jss-api-name&lt;/NAME&gt;
	 *     ...
	 * &lt;/root&gt;
	 * </pre>
	 * 
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 * @param elementName
	 *            the name of the element to be created and added.
	 * @param value
	 *            the value of the XML element to be HTML encoded.
	 */
	public static void addElementToDocumentEncoded(Document xmldoc, Element root, String elementName, String value) {
		Element e = xmldoc.createElementNS(null, HTMLEncoding.encodeXML(elementName));
		Node n = xmldoc.createTextNode(HTMLEncoding.encodeHTML(value));
		e.appendChild(n);
		root.appendChild(e);
	}

	/**
	 * this method will take a <code>Document</code> object and create a element
	 * of the argument <code>elementName</code> and place the given
	 * <code>value</code> as a <code>String</code> representation of the
	 * provided int. The newly create Element object will be added as a child to
	 * the argument <code>root</code> element node.
	 * 
	 * <h3>example usage:</h3>
	 * 
	 * <pre>
	 * Element root; //already created.
	 * XMLUtils.addElementToDocument(myDocument, root, "NAME", 1);
	 * </pre>
	 * 
	 * <h3>example output:</h3>
	 * 
	 * <pre>
	 * &lt;root ...&gt;
	 *   &lt;NAME&gt;1&lt;/NAME&gt;
	 *     ...
	 * &lt;/root&gt;
	 * </pre>
	 * 
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 * @param elementName
	 *            the name of the element to be created and added.
	 * @param value
	 *            the value of the XML element.
	 */
	public static void addElementToDocument(Document xmldoc, Element root, String elementName, int value) {
		addElementToDocument(xmldoc, root, elementName, Integer.toString(value));
	}

	/**
	 * this method will take a <code>Document</code> object and create a element
	 * of the argument <code>elementName</code> and place the given
	 * <code>value</code> as a <code>String</code> representation of the
	 * provided long number. The newly create Element object will be added as a
	 * child to the argument <code>root</code> element node.
	 * 
	 * <h3>example usage:</h3>
	 * 
	 * <pre>
	 * Element root; //already created.
	 * XMLUtils.addElementToDocument(myDocument, root, "NAME", 1234l);
	 * </pre>
	 * 
	 * <h3>example output:</h3>
	 * 
	 * <pre>
	 * &lt;root ...&gt;
	 *   &lt;NAME&gt;1234&lt;/NAME&gt;
	 *     ...
	 * &lt;/root&gt;
	 * </pre>
	 * 
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 * @param elementName
	 *            the name of the element to be created and added.
	 * @param value
	 *            the value of the XML element.
	 */
	public static void addElementToDocument(Document xmldoc, Element root, String elementName, long value) {
		addElementToDocument(xmldoc, root, elementName, Long.toString(value));
	}

	/**
	 * This method adds a tag containing the supplied information to the
	 * provided XML document and root element. This method will create 14
	 * <code>Element</code> objects, create a child node in each, and add them
	 * to the root argument.
	 * 
	 * <h3>example output:</h3>
	 * 
	 * <pre>
	 * &lt;root...&gt;
	 *   &lt;FIELD_COMPUTER_NAME&gt; ... &lt;/FIELD_COMPUTER_NAME &gt;
	 *   &lt;FIELD_JSS_ID&gt; ... &lt;/FIELD_JSS_ID &gt;
	 *   &lt;FIELD_UID&gt; ... &lt;/FIELD_UID &gt;
	 *   &lt;FIELD_USERNAME&gt; ... &lt;/FIELD_USERNAME &gt;
	 *   &lt;FIELD_REAL_NAME&gt; ... &lt;/FIELD_REAL_NAME &gt;
	 *   &lt;FIELD_EMAIL_ADDRESS&gt; ... &lt;/FIELD_EMAIL_ADDRESS &gt;
	 *   &lt;FIELD_PHONE&gt; ... &lt;/FIELD_PHONE &gt;
	 *   &lt;FIELD_BUILDING&gt; ... &lt;/FIELD_BUILDING &gt;
	 *   &lt;FIELD_DEPARTMENT&gt; ... &lt;/FIELD_DEPARTMENT &gt;
	 *   &lt;FIELD_ROOM&gt; ... &lt;/FIELD_ROOM &gt;
	 *   &lt;FIELD_POSITION&gt; ... &lt;/FIELD_POSITION &gt;
	 *   &lt;FIELD_BUILDING_ID&gt; ... &lt;/FIELD_BUILDING_ID &gt;
	 *   &lt;FIELD_DEPARTMENT_ID&gt; ... &lt;/FIELD_DEPARTMENT_ID &gt;
	 *   &lt;FIELD_LDAP_SERVER_ID&gt; ... &lt;/FIELD_LDAP_SERVER_ID &gt;
	 *     ...
	 * &lt;/root&gt;
	 * </pre>
	 * 
	 * @param computer
	 *            a valid instance of a <code>ComputerShell</code> object.
	 * @param location
	 *            a valid instance of a <code>LocationInformation</code> object.
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 */
	public static void addComputerLocationToXML(ComputerShell computer, LocationInformation location, Document xmldoc, Element root) {

		addElementToDocument(xmldoc, root, "FIELD_COMPUTER_NAME", computer.getName());
		addElementToDocument(xmldoc, root, "FIELD_JSS_ID", computer.getID());

		addLocationToXML(location, xmldoc, root);
	}

	/**
	 * This method adds a tag containing the supplied information to the
	 * provided XML document and root element. This method will create 12
	 * <code>Element</code> objects, create a child node in each, and add them
	 * to the root argument.
	 * 
	 * <h3>example output:</h3>
	 * 
	 * <pre>
	 * &lt;root ...&gt;
	 *   &lt;FIELD_UID&gt; ... &lt;/FIELD_UID &gt;
	 *   &lt;FIELD_USERNAME&gt; ... &lt;/FIELD_USERNAME &gt;
	 *   &lt;FIELD_REAL_NAME&gt; ... &lt;/FIELD_REAL_NAME &gt;
	 *   &lt;FIELD_EMAIL_ADDRESS&gt; ... &lt;/FIELD_EMAIL_ADDRESS &gt;
	 *   &lt;FIELD_PHONE&gt; ... &lt;/FIELD_PHONE &gt;
	 *   &lt;FIELD_BUILDING&gt; ... &lt;/FIELD_BUILDING &gt;
	 *   &lt;FIELD_DEPARTMENT&gt; ... &lt;/FIELD_DEPARTMENT &gt;
	 *   &lt;FIELD_ROOM&gt; ... &lt;/FIELD_ROOM &gt;
	 *   &lt;FIELD_POSITION&gt; ... &lt;/FIELD_POSITION &gt;
	 *   &lt;FIELD_BUILDING_ID&gt; ... &lt;/FIELD_BUILDING_ID &gt;
	 *   &lt;FIELD_DEPARTMENT_ID&gt; ... &lt;/FIELD_DEPARTMENT_ID &gt;
	 *   &lt;FIELD_LDAP_SERVER_ID&gt; ... &lt;/FIELD_LDAP_SERVER_ID &gt;
	 *     ...
	 * &lt;/root&gt;
	 * </pre>
	 * 
	 * @param location
	 *            a valid instance of a <code>LocationInformation</code> object.
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 */
	public static void addLocationToXML(LocationInformation location, Document xmldoc, Element root) {
		/**
		 * Here we will insert the new location information.
		 */

		addElementToDocument(xmldoc, root, "FIELD_UID", location.getUid());
		addElementToDocument(xmldoc, root, "FIELD_USERNAME", location.getUsername());
		addElementToDocument(xmldoc, root, "FIELD_REAL_NAME", location.getRealname());
		addElementToDocument(xmldoc, root, "FIELD_EMAIL_ADDRESS", location.getEmail());
		addElementToDocument(xmldoc, root, "FIELD_PHONE", location.getPhone());
		addElementToDocument(xmldoc, root, "FIELD_BUILDING", location.getBuilding().getName());
		addElementToDocument(xmldoc, root, "FIELD_DEPARTMENT", location.getDepartment().getName());
		addElementToDocument(xmldoc, root, "FIELD_ROOM", location.getRoom());
		addElementToDocument(xmldoc, root, "FIELD_POSITION", location.getPosition());
		addElementToDocument(xmldoc, root, "FIELD_BUILDING_ID", location.getBuilding().getID());
		addElementToDocument(xmldoc, root, "FIELD_DEPARTMENT_ID", location.getDepartment().getID());
		addElementToDocument(xmldoc, root, "FIELD_LDAP_SERVER_ID", location.getLDAPServerID());

	}

	/**
	 * This method adds a tag containing the supplied information to the
	 * provided XML document and root element. This method will create 10
	 * <code>Element</code> objects, create a child node in each, and add them
	 * to the root argument.
	 * 
	 * <h3>example output:</h3>
	 * 
	 * <pre>
	 * &lt;root ...&gt;
	 *   &lt;FIELD_UID&gt; ... &lt;/FIELD_UID &gt;
	 *   &lt;FIELD_USERNAME&gt; ... &lt;/FIELD_USERNAME &gt;
	 *   &lt;FIELD_REAL_NAME&gt; ... &lt;/FIELD_REAL_NAME &gt;
	 *   &lt;FIELD_EMAIL_ADDRESS&gt; ... &lt;/FIELD_EMAIL_ADDRESS &gt;
	 *   &lt;FIELD_PHONE&gt; ... &lt;/FIELD_PHONE &gt;
	 *   &lt;FIELD_BUILDING_ID&gt; ... &lt;/FIELD_BUILDING_ID &gt;
	 *   &lt;FIELD_DEPARTMENT_ID&gt; ... &lt;/FIELD_DEPARTMENT_ID &gt;
	 *   &lt;FIELD_ROOM&gt; ... &lt;/FIELD_ROOM &gt;
	 *   &lt;FIELD_POSITION&gt; ... &lt;/FIELD_POSITION &gt;
	 *   &lt;FIELD_LDAP_SERVER_ID&gt; ... &lt;/FIELD_LDAP_SERVER_ID &gt;
	 *     ...
	 * &lt;/root&gt;
	 * </pre>
	 * 
	 * @param user
	 *            a valid instance of a <code>Account</code> object.
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 */
	public static void addAccountToXML(Account user, Document xmldoc, Element root) {
		/**
		 * Here we will insert the new user information.
		 */
		// TODO: need to be HTML encoded?
		addElementToDocument(xmldoc, root, "FIELD_UID", user.getUid());
		addElementToDocument(xmldoc, root, "FIELD_USERNAME", user.getName());
		addElementToDocument(xmldoc, root, "FIELD_REAL_NAME", user.getRealname());
		addElementToDocument(xmldoc, root, "FIELD_EMAIL_ADDRESS", user.getEmail());
		addElementToDocument(xmldoc, root, "FIELD_PHONE", user.getPhone());
		addElementToDocument(xmldoc, root, "FIELD_BUILDING_ID", user.getBuildingID());
		addElementToDocument(xmldoc, root, "FIELD_DEPARTMENT_ID", user.getDepartmentID());
		addElementToDocument(xmldoc, root, "FIELD_ROOM", user.getRoom());
		addElementToDocument(xmldoc, root, "FIELD_POSITION", user.getPosition());
		addElementToDocument(xmldoc, root, "FIELD_LDAP_SERVER_ID", user.getLdapServerID());
	}
	
	/**
	 * Add an ERROR to the specified XML document to indicate that something
	 * went wrong on the server. This will create a <code>ERROR</code> tag and a
	 * <code>ERROR_FIELD</code> tag to indicate which field was involved in the
	 * error and another tag <code>ERROR_TEXT</code> to relay the specifics of
	 * the error.
	 * 
	 * <h3>sample output:</h3>
	 * 
	 * <pre>
	 * &lt;ERRORS&gt;
	 *   &lt;ERROR&gt;
	 *     &lt;ERROR_FIELD&gt;jss-api-errorfield&lt;/ERROR_FIELD&gt;
	 *     &lt;ERROR_TEXT&gt;jss-api-servererror&lt;/ERROR_TEXT&gt;
	 *   &lt;/ERROR&gt;
	 *     ...
	 * &lt;/ERRORS&gt;
	 * </pre>
	 * 
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 * @param elementName
	 *            a String value indicating the name of the field for which the
	 *            error occurred.
	 * @param errorText
	 *            a String value descriptively indicating the specifics of the
	 *            error that occurred.
	 */
	public static void addErrorToXML(Document xmldoc, Element root, String elementName, String errorText) {
		addRootElementToXML(xmldoc, root, elementName, errorText, XMLRootType.ErrorElement);
	}

	/**
	 * Add an WARNING to the specified XML document to indicate that something
	 * went wrong while processing the data, and was able to recover. This will
	 * create a <code>WARNING</code> tag and a <code>WARNING_FIELD</code> tag to
	 * indicate which field was involved and another tag
	 * <code>WARNING_TEXT</code> to relay the specifics of the warning.
	 * 
	 * <h3>sample output:</h3>
	 * 
	 * <pre>
	 * &lt;WARNINGS&gt;
	 *   &lt;WARNING&gt;
	 *     &lt;WARNING_FIELD&gt;jss-api-errorfield&lt;/WARNING_FIELD&gt;
	 *     &lt;WARNING_TEXT&gt;jss-api-servererror&lt;/WARNING_TEXT&gt;
	 *   &lt;/WARNING&gt;
	 *     ...
	 * &lt;/WARNINGS&gt;
	 * </pre>
	 * 
	 * @param xmldoc
	 *            a valid XML document object used to create and add new XML
	 *            elements.
	 * @param root
	 *            the root element of the XML document.
	 * @param elementName
	 *            a String value indicating the name of the field for which the
	 *            warning occurred.
	 * @param warningText
	 *            a String value descriptively indicating the specifics of the
	 *            warning that occurred.
	 */
	public static void addWarningToXML(Document xmldoc, Element root, String elementName, String warningText) {
		addRootElementToXML(xmldoc, root, elementName, warningText, XMLRootType.WarningElement);
	}

	/**
	 * private helper method to carry out the work involved in
	 * {@link #addErrorToXML(Document, Element, String, String)} and
	 * {@link #addWarningToXML(Document, Element, String, String)}.
	 * An entry is not added again if one for the same field name already exists.
	 */
	private static void addRootElementToXML(Document xmldoc, Element root, String elementName, String errorText, XMLRootType xmlRootType) {
		Element wrapperElement = locateFirstElementByTagName(root, xmlRootType.getWrapperTagName());
		if (wrapperElement == null) {
			wrapperElement = xmldoc.createElement(xmlRootType.getWrapperTagName());
			root.appendChild(wrapperElement);
		}

		if (fieldNameElementExists(wrapperElement, elementName, xmlRootType)) {
			return;
		}

		Element element = xmldoc.createElement(xmlRootType.getElementTagName());
		wrapperElement.appendChild(element);
		addElementToDocument(xmldoc, element, xmlRootType.getFieldNameIdentifier(), elementName);
		addElementToDocument(xmldoc, element, xmlRootType.getFieldTextIdentifier(), errorText);

	}

	private static boolean fieldNameElementExists(Element wrapperElement, final String elementName, final XMLRootType xmlRootType) {
		Element fieldNameElement = locateFirstElementBySelector(wrapperElement, new Selector<Element>() {

			@Override
			public boolean matches(Element element) {
				return (element.getTagName().equals(xmlRootType.getFieldNameIdentifier()) && element.getTextContent().equals(elementName));
			}

		});
		return (fieldNameElement != null);
	}

	private static Element locateFirstElementByTagName(Element root, final String elementName) {
		return locateFirstElementBySelector(root, new Selector<Element>() {

			@Override
			public boolean matches(Element element) {
				return (element != null && element.getTagName().equals(elementName));
			}

		});
	}

	private static Element locateFirstElementBySelector(Element root, Selector<Element> selector) {
		NodeList nodeList = root.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node currentNode = nodeList.item(i);
			if (currentNode instanceof Element) {
				Element currentElement = (Element) currentNode;
				if (selector.matches(currentElement)) {
					return currentElement;
				}
			}
		}

		return null;
	}

	/**
	 * Takes a date split into its 3 elements, and adds each one separately.
	 */
	public static void addDateToDocument(Document xmldoc, Element root, String elementName, String month, String day, String year) {

		// month/day conversion is used to ensure that 009 will be accepted as 9
		addElementToDocument(xmldoc, root, elementName + "_month", Integer.toString(Integer.parseInt(month)));
		addElementToDocument(xmldoc, root, elementName + "_day", Integer.toString(Integer.parseInt(day)));
		addElementToDocument(xmldoc, root, elementName + "_year", year);
	}

	/**
	 * Convenience method to create an XML document.
	 * 
	 * @param namespaceURI
	 *            A String that specifies the namespace URI to use, or null to
	 *            indicate that the document does not use namespaces. It is
	 *            expected that the namespace URI will follow the rules of
	 *            URI's.
	 * @param qualifiedName
	 *            A String containing the qualified name (with prefix if
	 *            applicable), of the document element to be created, or null to
	 *            indicate that there is not a document element.
	 * @param doctype
	 *            doctype The type of document to be created or null.You cannot
	 *            modify the doctype after a document has been created.
	 * @return a valid <code>Document</code> adhering to the specified
	 *         parameters.
	 * @throws ParserConfigurationException
	 *             if a DocumentBuilder cannot be created which satisfies the
	 *             configuration requested.
	 */
	public static Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		DOMImplementation impl = builder.getDOMImplementation();
		return impl.createDocument(namespaceURI, qualifiedName, doctype);
	}

	/**
	 * Used to generate a formatted, pretty printed XML string from an XML
	 * string that's not formatted. The XML contents are not changed, just
	 * tabbed and line breaked.
	 * 
	 * @param xml
	 *            no formatted XML
	 * @return the formatted XML
	 * @throws RuntimeException
	 *             if there is an error generating pretty printed output.
	 */
	public static String getPrettyPrintXml(String xml) {
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			// external entities and DTDs are not resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			org.dom4j.Document document = reader.read(new StringReader(xml));
			StringWriter sw = new StringWriter();
			XMLWriter writer = new XMLWriter(sw, format);
			writer.write(document);
			return sw.toString();
		} catch (IOException e) {
			throw new RuntimeException("Error pretty printing xml:\n" + xml, e);
		} catch (DocumentException e) {
			throw new RuntimeException("Error pretty printing xml:\n" + xml, e);
		} catch (SAXException e) {
			throw new RuntimeException("Error pretty printing xml:\n" + xml, e);
		}
	}
}
