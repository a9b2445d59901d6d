/*
 * Serves the page that sends a test email using the stored SMTP settings. List requests are
 * redirected to the read view. The object view passes the signed-in user's email to the included
 * JSP. An AJAX request carrying the test action sends a fixed message through SendMail and writes
 * a status element into the response document, plus an error element when the send fails. Clone,
 * edit, delete and history are all turned off for this page.
 */
package com.pelreren.jss.objects.system.smtpserver;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.XMLUtils;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SMTPServerTestHTMLResponse extends HTMLResponse<SMTPServer> {
    public SMTPServerTestHTMLResponse() {
        respondToURI = "smtpServerTest.html";
        redirectParentURI = "smtpServer.html?id=0&o=r";
        includePageListObjects = "";
        includePageCRUDForObject = "smtpServerTest.jsp";
        targetObject = new SMTPServer();
        titleKey = "SYSTEM_SETTINGS_SMTP_SERVER_TEST";
        parentTabURI = "view/settings/all";
        // This page does not act as the main responder for SMTPServer objects; redirectParentURI
        // leads back to the server settings page.
        primaryResponderForCrudObject = false;
    }

    /**
     * Holds targetObject cast to SMTPServer, set by castObject.
     */
    SMTPServer server;

    public static final String FIELD_LABEL = "FIELD_LABEL";
    public static final String FIELD_SEND_MESSAGE_TO = "FIELD_SEND_MESSAGE_TO";
    public static final String AJAX_ACTION_TEST = "AJAX_ACTION_TEST";

    @Override
    protected void castObject() {
        server = (SMTPServer)targetObject;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        // The page has no editable fields, so reading changes from the request always succeeds.
        return true;
    }

    @Override
    protected int prepareListView() {
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView() {
        // The request attribute emailAddress gives the included page the current user's address,
        // for use as the default recipient.
        request.setAttribute("emailAddress", user.getEmail());
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    public boolean isCloneable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isDeleteable() {
        return false;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Any other action adds nothing to the document.
        if (ajaxAction.equals(AJAX_ACTION_TEST)) {
            String sendTo = request.getParameter(FIELD_SEND_MESSAGE_TO);
            SendMail mailer = new SendMail();
            mailer.addRecipient(sendTo);
            mailer.setSubject("JSS: Test message");
            mailer.setBody("This is a test message from your JSS.");

            // send() returns true only when the server is configured and no exception occurred. On
            // failure, getError supplies the text for the error element.
            if (mailer.send()) {
                XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            } else {
                XMLUtils.addElementToDocument(xmldoc, root, "status", "failed");
                XMLUtils.addElementToDocument(xmldoc, root, "error", mailer.getError());
            }
        }
        // Returns 0 whether or not the mail went out; the outcome is reported only through the XML
        // elements.
        return 0;
    }

    @Override
    public boolean isHistoryEnabled() {
        return false;
    }

}
