package com.pelreren.jssdbutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JSS DB Utility settings utility: Reads and modifies a simple XML settings
 * file.
 *
 */
public class JSSDBUtilitySettings {
	protected ViewController controller;

	protected Document settingsDoc;

	protected DocumentBuilder xmlDocBuilder;

	protected String settingsFileName;

	/**
	 * Construct a settings handler with this controller, using the XML file at
	 * this location.
	 *
	 * @param controller
	 */
	public JSSDBUtilitySettings(ViewController controller,
			String settingsFilename) throws FileNotFoundException {
		this.controller = controller;
		this.settingsFileName = settingsFilename;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			this.xmlDocBuilder = factory.newDocumentBuilder();
			// The root is normalized so adjacent text nodes merge and getTextContent returns the
			// whole value.
			this.settingsDoc = this.xmlDocBuilder.parse(new FileInputStream(settingsFilename));

			settingsDoc.getDocumentElement().normalize();
		} catch (FileNotFoundException ex) {
			/*
			 * When a file is denied access (e.g. due to Unix file permissions), the exception which is thrown is
			 * 'java.io.FileNotFoundException: Permission denied'
			 *
			 * When a file isn't there, the exception which is thrown is
			 * 'java.io.FileNotFoundException: path\doesntexist (The system cannot find the file specified)'
			 */

			if (ex.getMessage().contains("denied")) {
				throw ex;
			} else {
				// If file can't be found, throw a new settings doc in place.
				settingsDoc = this.xmlDocBuilder.newDocument();
				Node rootElement = settingsDoc.createElement("utility");
				settingsDoc.appendChild(rootElement);

				// Creates the scheduler element, which getScheduleSetting and setScheduleSetting
				// rely on; without it they would throw NullPointerException on a fresh file.
				Node scheduleRoot = settingsDoc.createElement("scheduler");
				scheduleRoot.appendChild(settingsDoc.createElement("scheduled"));
				scheduleRoot.appendChild(settingsDoc.createElement("hours"));
				scheduleRoot.appendChild(settingsDoc.createElement("scheduledBackupPath"));

				rootElement.appendChild(scheduleRoot);

				// Write what we just did
				this.saveAllSettings();
			}
		} catch (Exception e) {
			// Any other failure is only reported, so settingsDoc can stay null and later getters
			// and setters will throw.
			controller.reportError("Error: Unable to load settings file.");
			e.printStackTrace();
		}
	}

	/**
	 * Save changed settings
	 */
	protected void saveAllSettings() {
		try {
			DOMSource source = new DOMSource(settingsDoc);
			File file = new File(this.settingsFileName);
			StreamResult result = new StreamResult(file);
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.transform(source, result);
		} catch (Exception e) {
			// A fatal error is raised only when the message contains "Access is denied";
			// reportError still runs afterwards in every case. A null message would throw here.
			if (e.getMessage().contains("Access is denied")) {
				controller.fatalError("The JSS Database Utility needs to be executed with superuser privileges.\n" +
                                    "On Windows, run the JSS Database Utility as Administrator or with UAC disabled.");
			}
			controller.reportError("Error while saving settings: "
					+ e.getMessage());
		}
	}

	/**
	 * Get the named setting
	 *
	 * @param name
	 */
	public String getSetting(String name) {
		try {
			// Finds the first element with this tag anywhere in the document, including inside
			// scheduler. Returns null when it is absent, because item(0) is null and the call
			// throws.
			return settingsDoc.getElementsByTagName(name).item(0)
					.getTextContent();
		} catch(Exception e) {
			return null;
		}

	}

	/**
	 * Set the named setting
	 *
	 * @param name
	 */
	public void setSetting(String name, String value) {
		Element root = (Element) settingsDoc.getElementsByTagName("utility")
				.item(0);

		try {
			// When the name is not found, item(0) is null and the resulting exception leads to a
			// new element being appended under utility.
			root.getElementsByTagName(name).item(0).setTextContent(value);

		} catch (Exception e) {
			// If not found, create it
			Element newElement = settingsDoc.createElement(name);
			newElement.setTextContent(value);

			root.appendChild(newElement);
		}

		saveAllSettings();
	}

	/**
	 * Get a setting from the scheduler element
	 */
	public String getScheduleSetting(String name) {
		// Only direct children of the first scheduler element are matched by name, and the first
		// match wins.
		Node schedNode = settingsDoc.getElementsByTagName("scheduler").item(0);
		NodeList children = schedNode.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);

			if (child.getNodeName().equals(name)) {
				return child.getTextContent();
			}
		}

		return null;
	}

	/**
	 * Set a setting under the scheduler node
	 */
	public boolean setScheduleSetting(String name, String value) {
		Element schedNode = (Element) settingsDoc.getElementsByTagName(
				"scheduler").item(0);
		NodeList children = schedNode.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals(name)) {
				child.setTextContent(value);
				return true;
			}
		}

		// Create the node otherwise, because we didn't find it
		Element newElement = settingsDoc.createElement(name);
		newElement.setTextContent(value);
		schedNode.appendChild(newElement);

		return true;
	}
}
