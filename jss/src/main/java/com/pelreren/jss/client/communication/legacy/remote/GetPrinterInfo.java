/*
 * Looks up a printer by the numeric printer_id request parameter and returns its settings as a
 * printer XML element. process stores a found printer in the request attribute "printer", and
 * success reads it back from there, so success relies on process having run and returned true.
 * failWhale writes a fixed single-element response instead.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@Deprecated
public class GetPrinterInfo extends Action {
	private static final Logger jamfLog = Logger.getLogger(GetPrinterInfo.class);

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response) {

		boolean found;
		// Each of these cases yields false: a missing id, a non-integer id, an exception from the
		// lookup, a null printer, or a printer whose ID is zero or less.
		if (request.getParameter("printer_id") != null) {
			try {
				PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
				Printer printer
						= printerHelper.getPrinterByID(Integer.parseInt(request.getParameter("printer_id")));
				if (printer != null && printer.getID() > 0) {
					request.setAttribute("printer", printer);
					found = true;
				} else {
					found = false;
				}
			} catch (Exception e) {
				found = false;
			}
		} else {
			found = false;
		}

		return found;
	}

	@Override
	public boolean success(HttpServletRequest request, OutputStream out) {
		// If process did not set the attribute, printer is null, the first getter throws, and the
		// catch below logs it.
		Printer printer = (Printer) request.getAttribute("printer");
		try {
			// Each field becomes its own child element through getXml, and the concatenation is
			// wrapped once in a printer element. stage is always empty, and contents is read as
			// UTF-8 text from the printer's contents.
			String output = getXml("name", printer.getName());
			output += getXml("cups", printer.getCupsName());
			output += getXml("uri", printer.getDeviceURI());
			output += getXml("gid", printer.getCategoryID());
			output += getXml("model", printer.getModel());
			output += getXml("location", printer.getLocation());
			output += getXml("stage", "");
			output += getXml("contents", IOUtils.toString(printer.getContents(), "UTF-8"));
			output += getXml("default", printer.isMakeDefault());
			output += getXml("notes", printer.getNotes());
			output += getXml("info", printer.getInfo());
			output += getXml("requirements", printer.getOsRequirements());
			jamfLog.debug(getXml("printer", output));
			out.write(getXml("printer", output).getBytes(EncodingUtils.DEFAULT_CHARSET));
		} catch (Exception e) {
			jamfLog.error("Error responding with printer information", e);
		} finally {
			try {
				// The stream is closed even after a failed write, and a failure to close is
				// ignored; the method returns true in every case.
				out.close();
			} catch (IOException ex) {
			}
		}
		return true;
	}


	@Override
	public boolean failWhale(HttpServletRequest request, OutputStream out) {
		try {
			// Writes a fixed response element, then closes the stream whether or not the write
			// succeeded, and always returns true.
			out.write(getXml("response", "Computer not Found").getBytes(EncodingUtils.DEFAULT_CHARSET));
		} catch (Exception e) {
			jamfLog.error("Error writing computer inventory response", e);
		} finally {
			try {
				out.close();
			} catch (IOException ex) {
			}
		}
		return true;
	}

}
