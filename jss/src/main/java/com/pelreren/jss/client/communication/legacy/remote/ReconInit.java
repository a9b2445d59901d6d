/*
 * Sends a client its inventory collection preferences as XML text built by string concatenation.
 * process only copies the platform request parameter into a request attribute. success then reads
 * the current ComputerInventoryCollection settings and builds the preference elements, the custom
 * paths and the extension attribute scripts. It writes the result to the output stream and then
 * closes the stream.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.InventoryPath;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Deprecated
public class ReconInit extends Action
{
	private static final Logger jamfLog = Logger.getLogger(ReconInit.class);

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		request.setAttribute("platform", request
			.getParameter("platform"));
		return true;
	}

	@Override
	public boolean success(HttpServletRequest request, OutputStream out)
	{
		ComputerInventoryCollection cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
		try
		{
			String outString = new String();
			// Each getXml result is appended in this fixed order. appDetails, gatherCLA,
			// gatherIPhoneAppPurchasing, includeTasks and includeUnixReports are always sent as
			// false, whatever the stored settings say.
			outString += getXml("includeFonts", cic.isIncludeFonts());
			outString += getXml("includePlugins", cic.isIncludePlugins());
			outString += getXml("appDetails", false);
			outString += getXml("gatherCLA", false);
			outString += getXml("gatherIPhoneInfo", cic.isCollectSycnedMobileDeviceInfo());
			outString += getXml("gatherIPhoneAppPurchasing", false);
			outString += getXml("includePackages", cic.isIncludePackages());
			outString += getXml("includeSWU", cic.isIncludeSWU());
			outString += getXml("includeTasks", false);
			outString += getXml("includeAccounts", cic.isIncludeAccounts());
			outString += getXml("calculateSizes", cic.isCalculateSizes());
			outString += getXml("includeHiddenAccounts", cic.isIncludeHiddenAccounts());
			outString += getXml("includePrinters", cic.isIncludePrinters());
			outString += getXml("includeServices", cic.isIncludeServices());
			outString += getXml("includeUnixReports", false);

			for (InventoryPath path : cic.getCustomApplicationPaths())
			{
				// Without a platform parameter every custom path is sent. With one, only paths
				// whose platform equals it exactly, case included, are sent; for example,
				// platform=osx keeps an osx path but drops a windows one.
				if (request.getParameter("platform") == null || (request.getParameter("platform").equals(path.getPlatform())))
				{
					outString += "<customPath>";
					outString += getXml("scope", "app");
					outString += getXml("path", path.getPath());
					outString += getXml("platform", path.getPlatform());
					outString += "</customPath>";
				}
			}
			for (InventoryPath path : cic.getCustomFontPaths())
			{
				if (request.getParameter("platform") == null || (request.getParameter("platform").equals(path.getPlatform())))
				{
					outString += "<customPath>";
					outString += getXml("scope", "font");
					outString += getXml("path", path.getPath());
					outString += getXml("platform", path.getPlatform());
					outString += "</customPath>";
				}
			}
			for (InventoryPath path : cic.getCustomPluginPaths())
			{
				if (request.getParameter("platform") == null || (request.getParameter("platform").equals(path.getPlatform())))
				{
					outString += "<customPath>";
					outString += getXml("scope", "plugin");
					outString += getXml("path", path.getPath());
					outString += getXml("platform", path.getPlatform());
					outString += "</customPath>";
				}
			}

			outString += getXml("serial_scripts", "");

			// Extension attributes are sent only when a platform was named. The value osx must
			// match exactly, while windows is compared ignoring case, and an attribute whose
			// script for that platform is empty is left out entirely.
			if (request.getParameter("platform") != null)
			{
				for (ComputerExtensionAttribute cea : ComputerExtensionAttributeHelper.getComputerExtensionAttributes())
				{
					if ((request.getParameter("platform").equals("osx"))
						&& (!cea.getScriptContentsMac().equals("")))
					{
						outString += "<ea>";
						outString += getXml("ea_id", cea.getID());
						outString += getXml("ea_name", cea.getName());
						outString += getXml("script", cea.getScriptContentsMac());
						outString += "</ea>";
					}
					else if (request.getParameter("platform")
						.equalsIgnoreCase("windows")
						&& (!cea.getScriptContentsWindows().equals("")))
					{
						outString += "<ea>";
						outString += getXml("ea_id", cea.getID());
						outString += getXml("ea_name", cea.getName());
						// Only the Windows form carries script_type; the Mac form sends just the
						// id, the name and the script.
						outString += getXml("script_type", cea
							.getScriptTypeWindows());
						outString += getXml("script", cea.getScriptContentsWindows());
						outString += "</ea>";
					}
				}
			}

			outString += getXml("ldap", "");

			// The accumulated elements become the content of a single reconPrefs element, and that
			// is what gets written.
			outString = getXml("reconPrefs", outString);

			// Encoded with EncodingUtils.DEFAULT_CHARSET. Any exception while building or writing
			// is only logged, and the method still returns true.
			out.write(outString.getBytes(EncodingUtils.DEFAULT_CHARSET));
		}
		catch (Exception e)
		{
			jamfLog.error("Error writing recon init response", e);
		}
		finally
		{
			try
			{
				// The stream is closed in every case, and an IOException from closing is ignored.
				out.close();
			}
			catch (IOException e)
			{

			}
		}
		return true;
	}

	@Override
	public boolean failWhale(HttpServletRequest request, OutputStream out)
	{
		return true;
	}

}
