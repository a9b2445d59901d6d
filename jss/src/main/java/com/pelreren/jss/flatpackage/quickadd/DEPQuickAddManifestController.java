/*
 * Answers a GET for an install manifest plist describing a stored enrollment package. The package
 * is identified by the second-to-last path segment, and the device UDID by the one before it. The
 * UDID is used only in log messages. Unlike the package download servlet, this one does not delete
 * the stored package, so it can still be fetched afterwards.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class DEPQuickAddManifestController extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(DEPQuickAddManifestController.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    /**
     * URI: .../&lt;udid&gt;/&lt;package id&gt;/QuickAddManifest.plist
     *
     * @param request  HTTP Request
     * @param response HTTP Response
     * @throws ServletException
     * @throws IOException
     */
    private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final String uri = request.getRequestURI();
        final String[] parts = uri.split("/");
        // For "/x/UDID1/abc/QuickAddManifest.plist", split gives five parts, so index length-3 is
        // "UDID1" and index length-2 is "abc".
        final String udid = parts[parts.length - 3];
        final String dfpID = parts[parts.length - 2];
        jamfLog.debug("Processing QuickAddManifest for " + dfpID + "/" + udid);
        final DEPFlatPackage dfp = DEPFlatPackage.lookup(dfpID);

        if (dfp != null) {
            final SoftwarePackageManifest manifest = new SoftwarePackageManifest(dfp);

            final Plist plist = manifest.buildPlist();
            jamfLog.debug("Writing Manifest for DEPFlatPackage install: " + plist);
            // A marshalling failure is only logged after this header is set, so the client may
            // receive a partial or empty body.
            response.setContentType("application/xml;");
            try {
                JAXBPlistParser.save(plist, response.getOutputStream());
            } catch (JAXBException e) {
                jamfLog.error("Error marshalling app deployment manifest", e);
            }
        } else {
            // No body is written and no status is set here, so the client gets an empty default
            // response.
            jamfLog.error("Could not find DEPFlatPackage: " + dfpID + "/" + udid);
        }
    }
}
