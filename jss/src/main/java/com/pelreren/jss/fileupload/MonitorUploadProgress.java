/*
 * Fills an XML reply describing the state of one file upload. It finds the upload's stats object
 * in the HTTP session under a key made from the request's session and file identifiers, then adds
 * status, progress, percent and completion details to the given document under root. Once an
 * upload is reported failed or complete, its stats entry is removed from the session, so a later
 * call for the same file gets the not-found error unless the upload-in-progress flag is set.
 */
package com.pelreren.jss.fileupload;

import com.pelreren.jss.utils.SizeUtils;
import com.pelreren.jss.utils.XMLUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MonitorUploadProgress {

    private static final Logger jamfLog = Logger.getLogger(MonitorUploadProgress.class);

    public static void process(HttpServletRequest request, HttpServletResponse response, Document xmldoc, Element root) {

        HttpSession session = request.getSession();
        String sessionIdentifier = request.getParameter("sessionIdentifier");
        String fileIdentifier = request.getParameter("fileIdentifier");

        // For sessionIdentifier "a" and fileIdentifier "3" the key is FILE_UPLOAD_STATS_a_3; a
        // missing parameter becomes the text null inside the key.
        String identifier = "FILE_UPLOAD_STATS_" + sessionIdentifier + "_" + fileIdentifier;

        FileUploadListener.FileUploadStats fileUploadStats = (FileUploadListener.FileUploadStats) session.getAttribute(identifier);

        if (fileUploadStats != null) {

            // A processed upload gets one final reply, failed or complete, and then its entry is
            // removed.
            if (fileUploadStats.isProcessed()) {

                if (fileUploadStats.isFailed()) {

                    XMLUtils.addElementToDocument(xmldoc, root, "status", "failed");
                    XMLUtils.addElementToDocument(xmldoc, root, "message", fileUploadStats.getErrorMessage());

                    // Removed after reporting, so later calls for this key fall through to the
                    // not-found branch.
                    removeListenerFromSession(session, identifier);
                } else {

                    // Redirect and JavaScript elements are optional and come before the status;
                    // the parameter is sent only when a script is sent.
                    if (fileUploadStats.getRedirectWhenDone() != null) {

                        XMLUtils.addElementToDocument(xmldoc, root, "redirect", fileUploadStats.getRedirectWhenDone());
                    }

                    if (fileUploadStats.getRunJavaScriptWhenDone() != null) {

                        XMLUtils.addElementToDocument(xmldoc, root, "javascript", fileUploadStats.getRunJavaScriptWhenDone());

                        if (fileUploadStats.getJavascriptParameter() != null) {

                            XMLUtils.addElementToDocument(xmldoc, root, "javascriptParameter", fileUploadStats.getJavascriptParameter());
                        }
                    }

                    XMLUtils.addElementToDocument(xmldoc, root, "status", "complete");
                    XMLUtils.addElementToDocument(xmldoc, root, "filename", fileUploadStats.getFileName());

                    removeListenerFromSession(session, identifier);
                }
            } else {

                // A display string from the stats takes precedence over byte counts and is
                // reported as 100 percent while still uploading.
                if (fileUploadStats.getDisplayProcess() != null) {

                    XMLUtils.addElementToDocument(xmldoc, root, "progress", fileUploadStats.getDisplayProcess());
                    XMLUtils.addElementToDocument(xmldoc, root, "percent", "100");
                    XMLUtils.addElementToDocument(xmldoc, root, "status", "uploading");

                } else if (fileUploadStats.getBytesRead() == fileUploadStats.getTotalSize()) {

                    // All bytes have arrived but processing is not finished, so the reply shows
                    // Processing... at 100 percent.
                    XMLUtils.addElementToDocument(xmldoc, root, "progress", "Processing...");
                    XMLUtils.addElementToDocument(xmldoc, root, "percent", "100");
                    XMLUtils.addElementToDocument(xmldoc, root, "status", "uploading");
                } else {

                    long bytesProcessed = fileUploadStats.getBytesRead();
                    long sizeTotal = fileUploadStats.getTotalSize();
                    // Rounded down: 1536 of 4096 bytes is 37.5, reported as 37. A zero total with
                    // zero bytes read never gets here because the equality branch catches 0 == 0.
                    long percentComplete = (long) Math.floor(((double) bytesProcessed / (double) sizeTotal) * 100);

                    XMLUtils.addElementToDocument(xmldoc, root, "progress",
                    		SizeUtils.bytesToDisplaySize(bytesProcessed) + " of " +
                    		SizeUtils.bytesToDisplaySize(sizeTotal) + " (" + percentComplete + "%)");
                    XMLUtils.addElementToDocument(xmldoc, root, "percent", Long.toString(percentComplete));
                    XMLUtils.addElementToDocument(xmldoc, root, "status", "uploading");
                }
            }
        } else {

            // With the flag set the reply stays empty instead of carrying an error, so the caller
            // can ask again.
            if (session.getAttribute("UPLOAD_IN_PROGRESS") != null) {
                // The upload has started but its stats object is not in the session yet.
                jamfLog.debug("Upload is in progress, but no stats are available yet.");
            } else {
                // No stats object and no upload in progress: report an error.
                XMLUtils.addElementToDocument(xmldoc, root, "error", "FileUploadStats Not Found");
            }
        }
    }

    /**
     * Drops the stats entry stored under the given key.
     */
    private static void removeListenerFromSession(HttpSession session, String identifier) {

        session.removeAttribute(identifier);
    }
}
