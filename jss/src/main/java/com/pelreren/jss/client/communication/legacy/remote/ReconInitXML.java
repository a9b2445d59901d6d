/*
 * Builds the same inventory collection preferences as ReconInit, but as a DOM document serialized
 * straight to the servlet response inside process. The document has a jamfServlet root carrying
 * version attributes and an epoch value. Under the root sits one reconPrefs section holding the
 * option flags, the custom paths filtered by platform, and one ea element per extension attribute.
 * The private getValue overloads build each text element from the shared xmldoc field, which
 * process must set before they are called.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.InventoryPath;
import com.pelreren.jss.server.Versions;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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

@Deprecated
public class ReconInitXML extends Action
{
	private static final Logger jamfLog = Logger.getLogger(ReconInitXML.class);
	/**
	 * Working fields shared by process and getValue. Each getValue call, and each new customPath
	 * or ea element, overwrites them, so they hold only the most recent node.
	 */
	private Element section;
	private Element value;
	private Element innerSection;
	private Document xmldoc = null;
	private Node n = null;

	@Override
	public boolean process(javax.servlet.http.HttpServletRequest request,
		javax.servlet.http.HttpServletResponse response)
	{
		boolean successful = true;
		jamfLog.debug("Sending legacy computer inventory collection preferences");
		
		ComputerInventoryCollection cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();
			xmldoc = impl.createDocument(null, "jamfServlet", null);
			Element root = xmldoc.getDocumentElement();
			// Both the version and the server attributes are set to the JSS version string.
			root.setAttribute("version", Versions.getJssVersion());
			root.setAttribute("server", Versions.getJssVersion());
			
			// Epoch is the current time in whole seconds, truncated by integer division; for
			// example, 1700000000999 ms gives 1700000000.
			root.appendChild(getValue("epoch", ""
				+ (System.currentTimeMillis() / 1000)));
			
			section = xmldoc.createElementNS(null, "reconPrefs");
			
			section.appendChild(getValue("includeFonts", cic.isIncludeFonts()));
			section.appendChild(getValue("includePlugins", cic.isIncludePlugins()));
			section.appendChild(getValue("appDetails", false));
			section.appendChild(getValue("gatherCLA", false));
			section.appendChild(getValue("gatherIPhoneInfo", cic.isCollectSycnedMobileDeviceInfo()));
			section.appendChild(getValue("gatherIPhoneAppPurchasing", false));
			section.appendChild(getValue("includePackages", cic.isIncludePackages()));
			section.appendChild(getValue("includeSWU", cic.isIncludeSWU()));
			section.appendChild(getValue("includeTasks", false));
			section.appendChild(getValue("includeAccounts", cic.isIncludeAccounts()));
			section.appendChild(getValue("calculateSizes", cic.isCalculateSizes()));
			section.appendChild(getValue("includeHiddenAccounts", cic.isIncludeHiddenAccounts()));
			section.appendChild(getValue("includePrinters", cic.isIncludePrinters()));
			section.appendChild(getValue("includeServices", cic.isIncludeServices()));
			section.appendChild(getValue("includeUnixReports", false));

			for (InventoryPath path : cic.getCustomApplicationPaths())
			{
				// Same platform filter as ReconInit: with no platform parameter every path is
				// kept, otherwise only an exact, case-sensitive platform match is kept.
				if (request.getParameter("platform") == null || (request.getParameter("platform").equals(path.getPlatform())))
				{
					innerSection = xmldoc.createElementNS(null, "customPath");
					innerSection.appendChild(getValue("scope", "app"));
					innerSection.appendChild(getValue("path", path.getPath()));
					innerSection.appendChild(getValue("platform", path.getPlatform()));
					section.appendChild(innerSection);
				}
			}
			
			for (InventoryPath path : cic.getCustomFontPaths())
			{
				if (request.getParameter("platform") == null || (request.getParameter("platform").equals(path.getPlatform())))
				{
					innerSection = xmldoc.createElementNS(null, "customPath");
					innerSection.appendChild(getValue("scope", "font"));
					innerSection.appendChild(getValue("path", path.getPath()));
					innerSection.appendChild(getValue("platform", path.getPlatform()));
					section.appendChild(innerSection);
				}
			}
			
			for (InventoryPath path : cic.getCustomPluginPaths())
			{
				if (request.getParameter("platform") == null || (request.getParameter("platform").equals(path.getPlatform())))
				{
					innerSection = xmldoc.createElementNS(null, "customPath");
					innerSection.appendChild(getValue("scope", "plugin"));
					innerSection.appendChild(getValue("path", path.getPath()));
					innerSection.appendChild(getValue("platform", path.getPlatform()));
					section.appendChild(innerSection);
				}
			}

			if (request.getParameter("platform") != null)
			{
				for (ComputerExtensionAttribute cea : ComputerExtensionAttributeHelper.getComputerExtensionAttributes())
				{
					// Unlike ReconInit, every non-null attribute gets an ea element with its id
					// and name once a platform is given. The script, plus script_type for Windows,
					// is added only when that platform's script is non-empty, so a Windows-only
					// attribute sent to osx carries no script.
					if (cea != null)
					{
						innerSection = xmldoc.createElementNS(null, "ea");
						innerSection.appendChild(getValue("ea_id", cea.getID()));
						innerSection.appendChild(getValue("ea_name", cea.getName()));
						if ((request.getParameter("platform").equals("osx"))
							&& (!cea.getScriptContentsMac().equals("")))
						{
							innerSection.appendChild(getValue("script", cea.getScriptContentsMac()));
						}
						else if (request.getParameter("platform")
							.equalsIgnoreCase("windows")
							&& (!cea.getScriptContentsWindows().equals("")))
						{
							innerSection.appendChild(getValue("script_type", cea.getScriptTypeWindows()));
							innerSection.appendChild(getValue("script", cea.getScriptContentsWindows()));
						}
						section.appendChild(innerSection);
					}
				}
			}

			root.appendChild(section);
					
			// finished forming xmldoc, write it out

			DOMSource domSource = new DOMSource(xmldoc);

			// The document is serialized directly into the response output stream, which is why
			// success has nothing left to write.
			StreamResult streamResult = new StreamResult(response
				.getOutputStream());

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			// Output is declared and encoded as ISO-8859-1, not the EncodingUtils.DEFAULT_CHARSET
			// that ReconInit uses.
			serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");

			// A humanReadable parameter with any value, even an empty one, turns on indentation;
			// otherwise the output is unindented.
			if (request.getParameter("humanReadable") != null)
			{
				serializer.setOutputProperty(OutputKeys.INDENT, "yes");
				try
				{
					// this may not be implemented, depending on the
					// XML transformer used
					tf.setAttribute("indent-number", 4);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				serializer.setOutputProperty(OutputKeys.INDENT, "no");
			}

			serializer.transform(domSource, streamResult);

		}
		catch (Exception e)
		{
			// Errors are logged at debug level only, and successful is never set to false, so
			// process returns true even when nothing was written.
			jamfLog.debug("Error sending recon init.", e);
		}
		return successful;

	}

	private Element getValue(String lab, boolean bool)
	{
		// A boolean becomes the text true or false through String.valueOf before the string
		// overload builds the element.
		return getValue(lab, String.valueOf(bool));
	}

	private Element getValue(String lab, int i)
	{
		return getValue(lab, Integer.toString(i));
	}

	/**
	 * Creates an element named lab holding val as a text node. xmldoc must already exist, so these
	 * helpers work only after process has created the document.
	 */
	private Element getValue(String lab, String val)
	{
		value = xmldoc.createElementNS(null, lab);
		n = xmldoc.createTextNode(val);
		value.appendChild(n);
		return value;
	}

	@Override
	public boolean success(HttpServletRequest request, OutputStream out)
	{
		return true;
	}

	@Override
	public boolean failWhale(HttpServletRequest request, OutputStream out)
	{
		return true;
	}

}
