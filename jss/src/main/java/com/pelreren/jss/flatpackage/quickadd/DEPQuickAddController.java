/*
 * Serves a stored enrollment package as a one-time download, looking it up by the package ID taken
 * from the request path. Once a package was found, it is deleted in the finally block whether the
 * write succeeded or not. That delete also purges rows older than an hour.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.FlatPackageAlgorithmException;
import com.pelreren.flatpackage.FlatPackageXMLException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DEPQuickAddController extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(DEPQuickAddController.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    /**
     * URI: .../quickadd/&lt;package id&gt;/QuickAdd.pkg
     *
     * @param request  HTTP Request
     * @param response HTTP Response
     * @throws ServletException
     * @throws IOException
     */
    private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final String uri = request.getRequestURI();
        final String[] parts = uri.split("/");
        // For "/quickadd/abc/QuickAdd.pkg", split gives ["", "quickadd", "abc", "QuickAdd.pkg"],
        // and index length-2 picks "abc".
        final String idString = parts[parts.length - 2];
        jamfLog.debug("Writing DEPQuickAdd for " + idString);

        DEPFlatPackage dfp = null;
        try {
            dfp = DEPFlatPackage.lookup(idString);
            if (dfp != null)
                dfp.writeToStream(request, response);
        } catch (FlatPackageAlgorithmException e) {
            jamfLog.error("FlatPackageAlgorithmException: ", e);
        } catch (FlatPackageXMLException e) {
            jamfLog.error("FlatPackageXMLException: ", e);
        } finally {
            // The finally block also runs when writeToStream throws IOException, so a failed
            // transfer still removes the row.
            if (dfp != null) // Try to delete the package from the DB once it's downloaded once
                dfp.delete();
        }
    }
}
