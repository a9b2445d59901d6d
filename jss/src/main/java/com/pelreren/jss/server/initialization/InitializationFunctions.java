/*
 * Loads JDOM-parsed XML configuration into static settings, reports initialization progress to a
 * browser as XML, and reads localized startup messages from the database. The three file readers
 * apply what they parse right away: JAMFNationUtils.URL, JVM system properties and ServerUtils
 * debug options. ajaxProgress builds its reply only from servlet context attributes set by other
 * code, mostly under InitializeServerThread's keys, so the context is the shared state. Failures
 * stay inside each method: the file readers and the progress reply log them, and the message query
 * drops them silently.
 */
package com.pelreren.jss.server.initialization;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.JAMFNationUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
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
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Node;

public class InitializationFunctions {

	/**
	 * Logger for the initialization functions.
	 */
	private static final Logger jamfLog = Logger.getLogger(InitializationFunctions.class);

	/**
	 * Read in and set JAMF nation properties.
	 * 
	 * @param pathToFile
	 *            Path to the configuration file.
	 */
	public static void setJAMFNationProperties(String pathToFile) {
		try {
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new FileInputStream(pathToFile));

			// JDOM's getChild returns null when no url child exists, so getValue throws; the catch
			// logs it and JAMFNationUtils.URL keeps its earlier value.
			Element url = doc.getRootElement().getChild("url");


			JAMFNationUtils.URL = url.getValue();

		} catch (Exception ex) {
			jamfLog.error("Error reading JAMF Nation properties: " + ex);
		}
	}

	/**
	 * Read system property configs and enable them.
	 * 
	 * @param pathToFile
	 *            Path to the system properties configuration file.
	 */
	@SuppressWarnings("unchecked")
	public static void setSystemProperties(String pathToFile) {
		try {
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new FileInputStream(pathToFile));

			// Only direct children of the root named system_property are read; nested ones are
			// ignored.
			List<Element> properties = doc.getRootElement().getChildren("system_property");

			String key, value;

			for (Element p : properties) {
				List<Element> attributes = p.getChildren();

				// Both are reset for each property so a missing key or value child yields an empty
				// string, not the previous entry's value; with repeated children the last one
				// wins, e.g. value 1 then value 2 sets 2.
				key = "";
				value = "";

				for (Element attribute : attributes) {
					String nextAttribute = attribute.getName();

					if (nextAttribute.equals("key")) {
						key = attribute.getValue();
					} else if (nextAttribute.equals("value")) {
						value = attribute.getValue();
					}
				}

				// System.setProperty rejects an empty key with IllegalArgumentException, so a
				// property without a key child ends the loop in the catch and later properties are
				// not set.
				System.setProperty(key, value);
				jamfLog.debug(String.format("Setting system property: (%s, %s)", key, value));
			}

		} catch (Exception ex) {
			jamfLog.error("System properties problem: " + ex);
		}
	}

	/**
	 * Read the debug option configs and enable or disable each named option.
	 * 
	 * @param pathToFile
	 *            Path to the debug levels configuration file.
	 */
	@SuppressWarnings("unchecked")
	public static void setDebugLevels(String pathToFile) {
		try {
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new File(pathToFile));

			List<Element> levels = doc.getRootElement().getChildren("debug_level");

			// An unknown option name ends the loop, so later entries are not applied.
			for (Element level : levels) {
				// parseBoolean is true only for "true" in any case, so a missing or misspelled
				// enabled child disables the option; a missing option child makes valueOf throw.
				ServerUtils.setDebug(Boolean.parseBoolean(level.getChildTextTrim("enabled")),
						ServerUtils.DebugOption.valueOf(level.getChildTextTrim("option")));
			}

		} catch (Exception ex) {
			jamfLog.error("Debug levels problem: " + ex);
		}
	}

	/**
	 * Get the current progress for the initialization thread.
	 */
	public static void ajaxProgress(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		ServletContext context = session.getServletContext();
		response.setContentType("text/xml");

		try {
			PrintWriter out = response.getWriter();

			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final DOMImplementation impl = builder.getDOMImplementation();
			// The reply is always a jamfServlet root; the branches below only add child elements.
			final org.w3c.dom.Document xmldoc = impl.createDocument(null, "jamfServlet", null);
			final org.w3c.dom.Element root = xmldoc.getDocumentElement();

			// Only the presence of a non-empty message map is reported; the message texts
			// themselves are not sent.
			if (context.getAttribute("startupMessages") != null) {
				@SuppressWarnings("unchecked")
				Map<String, String> startupMessages = (HashMap<String, String>) session.getServletContext().getAttribute("startupMessages");

				if (!startupMessages.isEmpty()) {
					org.w3c.dom.Element e = xmldoc.createElementNS(null, "startupMessages");
					Node n = xmldoc.createTextNode("true");
					e.appendChild(n);
					root.appendChild(e);
				}
			}

			// Exactly one state element is added, chosen in this priority: cache config error,
			// database error, child node startup error, failed initialization, in progress,
			// otherwise complete; a failed initialization is reported with the same
			// startupComplete element as success.
			if (context.getAttribute("cacheConfigError") != null) {
				org.w3c.dom.Element e = xmldoc.createElementNS(null, "cacheConfigError");
				Node n = xmldoc.createTextNode("true");
				e.appendChild(n);
				root.appendChild(e);
			} else if (context.getAttribute(InitializeServerThread.DATABASE_ERROR) != null) {
				org.w3c.dom.Element e = xmldoc.createElementNS(null, "dbError");
				Node n = xmldoc.createTextNode("true");
				e.appendChild(n);
				root.appendChild(e);
			} else if (context.getAttribute(InitializeServerThread.CHILD_NODE_STARTUP_ERROR) != null) {
				org.w3c.dom.Element e = xmldoc.createElementNS(null, InitializeServerThread.CHILD_NODE_STARTUP_ERROR);
				Node n = xmldoc.createTextNode("true");
				e.appendChild(n);
				root.appendChild(e);
			} else if (context.getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED) != null) {
				org.w3c.dom.Element e = xmldoc.createElementNS(null, "startupComplete");
				Node n = xmldoc.createTextNode("true");
				e.appendChild(n);
				root.appendChild(e);
			} else if (context.getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) != null) {
				org.w3c.dom.Element e = xmldoc.createElementNS(null, "currentAction");
				// Step, warning and percent must all be set while in progress; if one is absent,
				// toString throws, the catch logs it and nothing is written to the response.
				Node n = xmldoc.createTextNode(context.getAttribute(InitializeServerThread.CURRENT_INITIALIZATION_STEP).toString());
				e.appendChild(n);
				root.appendChild(e);

				e = xmldoc.createElementNS(null, "currentWarning");
				n = xmldoc.createTextNode(context.getAttribute(InitializeServerThread.CURRENT_INITIALIZATION_WARNING).toString());
				e.appendChild(n);
				root.appendChild(e);

				e = xmldoc.createElementNS(null, "currentPercent");
				n = xmldoc.createTextNode(context.getAttribute(InitializeServerThread.CURRENT_INITIALIZATION_PERCENT).toString());
				e.appendChild(n);
				root.appendChild(e);
			} else {
				org.w3c.dom.Element e = xmldoc.createElementNS(null, "startupComplete");
				Node n = xmldoc.createTextNode("true");
				e.appendChild(n);
				root.appendChild(e);
			}

			DOMSource domSource = new DOMSource(xmldoc);
			StreamResult streamResult = new StreamResult(out);

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();

			// The XML declaration names ISO-8859-1, while the characters go through the response
			// writer's own encoding.
			serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(domSource, streamResult);

		} catch (Exception e) {
			jamfLog.error("Check startup progress error: ", e);
		}
	}

	/**
	 * Retrieve any startup messages that might be present in the database.
	 * 
	 * @return A Map object containing the localized message keyed by language.
	 */
	public static Map<String, String> getStartupMessages() {
		// The returned map is never null: it is empty when the table has no rows or the query
		// fails.
		Map<String, String> messages = new HashMap<String, String>();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM startup_message_localized";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);

			rs = DataSource.executeQuery(ps);

			while (rs.next()) {
				// Keyed by language code, so if two rows share a code the later row read replaces
				// the earlier.
				messages.put(rs.getString("language_code"), rs.getString("message_description"));
			}

			// Only catch an exception here and discard any exception. If there
			// is an issue, then just quietly ignore.
		} catch (Exception e) {
			// Returning from the catch still runs the finally block, so the statement and result
			// set are closed on failure too.
			return messages;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return messages;
	}
}
