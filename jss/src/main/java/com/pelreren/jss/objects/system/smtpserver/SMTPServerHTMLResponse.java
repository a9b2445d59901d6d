/*
 * Serves the smtpServer.html settings page for the single SMTP server record. The list view is
 * skipped by redirecting straight to the read view. The read view offers a Test button only when
 * the cached server is configured, and that button redirects to a separate test page. On save,
 * readObjectChangesFromRequest copies form fields into the server object cast from targetObject,
 * flags each bad field with addErrorToRequest and returns false if any field failed;
 * getEncryptionOptions builds the drop-down that maps encryption codes to labels.
 */
package com.pelreren.jss.objects.system.smtpserver;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SMTPServerHTMLResponse extends HTMLResponse<SMTPServer> {

    private static Logger jamfLog = Logger.getLogger(SMTPServerHTMLResponse.class);

    // request parameters
    public static final String FIELD_ENABLED = "FIELD_ENABLED";
    public static final String FIELD_HOSTNAME = "FIELD_HOSTNAME";
    public static final String FIELD_ENCRYPTION = "FIELD_ENCRYPTION";
    public static final String FIELD_PORT = "FIELD_PORT";
    public static final String FIELD_TIMEOUT = "FIELD_TIMEOUT";
    public static final String FIELD_SEND_FROM_NAME = "FIELD_SEND_FROM_NAME";
    public static final String FIELD_SEND_FROM_EMAIL = "FIELD_SEND_FROM_EMAIL";
    public static final String FIELD_REQUIRES_AUTHORIZATION = "FIELD_REQUIRES_AUTHORIZATION";
    public static final String FIELD_USERNAME = "FIELD_USERNAME";
    public static final String FIELD_PASSWORD = "FIELD_PASSWORD";
    
    public static final String TEST_ACTION_NAME = "Test";

    /**
     * Same object as targetObject, typed as SMTPServer; castObject must have run before
     * readObjectChangesFromRequest uses it.
     */
    SMTPServer server;

    public SMTPServerHTMLResponse() {
        respondToURI = "smtpServer.html";
        redirectParentURI = "view/settings/system";

        includePageListObjects = "";                                               // override to use smtpServer.jsp page view
        includePageCRUDForObject = "smtpServer.jsp";

        targetObject = new SMTPServer();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        server = (SMTPServer) targetObject;
    }

    @Override
    protected int prepareListView() {
        redirectRequestToRead();
        return REDIRECT_ALREADY_SENT;
    }

    @Override
    protected int prepareObjectView() {
        // operation 'r' is the read view; the configured check reads SMTPServerHelper's static
        // copy rather than this page's object.
        if (operation == 'r' && SMTPServerHelper.isSMTPServerConfigured()) {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", TEST_ACTION_NAME);
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected int respondToCustomAction() {
        if (userAction.equals(TEST_ACTION_NAME)) {
            try {
                // The redirect passes id=0 and o=r, matching the fixed ID of the single record and
                // the read operation.
                response.sendRedirect("smtpServerTest.html?id=0&o=r");
            } catch (IOException e) {
                jamfLog.error(e);
            }
        }
        return REDIRECT_ALREADY_SENT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating object from request...");
        boolean ok = true;

        // Checkboxes are posted only when ticked, so the presence of the parameter means enabled.
        server.setEnabled(request.getParameter(FIELD_ENABLED) != null);

        String host = request.getParameter(FIELD_HOSTNAME);
        if (StringUtils.isBlank(host)) {
            ok = false;
            addErrorToRequest(FIELD_HOSTNAME, "");
        } else {
            server.setHost(host.trim());
        }
        server.setEncryption(Integer.parseInt(request.getParameter(FIELD_ENCRYPTION)));

        String port = request.getParameter(FIELD_PORT);
        if (StringUtils.isBlank(port)) {
            ok = false;
            addErrorToRequest(FIELD_PORT, "");
        } else {
            try {
                this.server.setPort(Integer.parseInt(port.trim()));
            } catch (Exception e) {
                ok = false;
                addErrorToRequest(FIELD_PORT, "Value must be an integer");
                // On a bad number the port falls back to SMTPServer's default of 25 (timeout falls
                // back to 5 below), while ok stays false so the method returns false.
                server.setPort(25);
            }
        }

        String timeout = request.getParameter(FIELD_TIMEOUT);
        if (StringUtils.isBlank(timeout)) {
            ok = false;
            addErrorToRequest(FIELD_TIMEOUT, "");
        } else {
            try {
                this.server.setTimeout(Integer.parseInt(timeout.trim()));
            } catch (Exception e) {
                ok = false;
                addErrorToRequest(FIELD_TIMEOUT, "Value must be an integer");
                server.setTimeout(5);
            }
        }

        String sendFrom = request.getParameter(FIELD_SEND_FROM_EMAIL);
        if (StringUtils.isBlank(sendFrom)) {
            ok = false;
            addErrorToRequest(FIELD_SEND_FROM_EMAIL, "");
        } else {
            this.server.setSendFromEmail(sendFrom.trim());
        }

        // A blank sender name is not an error; it falls back to the same default as SMTPServer's
        // field initializer.
        String sendFromName = request.getParameter(FIELD_SEND_FROM_NAME);
        if (StringUtils.isBlank(sendFromName)) {
            this.server.setSendFromName("JAMF Software Server");
        } else {
            this.server.setSendFromName(sendFromName);
        }

        server.setAuthRequired(request.getParameter(FIELD_REQUIRES_AUTHORIZATION) != null);

        // Username and password are read only when authentication is required; otherwise the
        // values already on the object stay as they are.
        if (server.isAuthRequired()) {
            String username = request.getParameter(FIELD_USERNAME);
            if (StringUtils.isBlank(username)) {
                ok = false;
                addErrorToRequest(FIELD_USERNAME, "");
            } else {
                this.server.setUsername(username.trim());
            }

            String password = request.getParameter(FIELD_PASSWORD);
            // The confirm box posts under the password field name with Verify appended, i.e.
            // FIELD_PASSWORDVerify.
            String vPassword = request.getParameter(FIELD_PASSWORD + "Verify");

            if (StringUtils.isBlank(password) || StringUtils.isBlank(vPassword)) {
                ok = false;
                addErrorToRequest(FIELD_PASSWORD, "");

            } else if (!"********************".equals(password)) {
                password = password.trim();
                vPassword = vPassword.trim();
                if (password.equals("")) {
                    ok = false;
                    addErrorToRequest(FIELD_PASSWORD, "");
                } else if (!password.equals(vPassword)) {
                    ok = false;
                    addErrorToRequest(FIELD_PASSWORD, "Did not match");
                } else {
                    this.server.setPassword(password);
                }
            }
        }

        return ok;
    }

    /**
     * Option values are the ENCRYPTION_VALUE_* codes, which the form posts back as
     * FIELD_ENCRYPTION and readObjectChangesFromRequest parses as an int.
     */
    public static InputField.SelectOptions getEncryptionOptions() {
        InputField.SelectOptions option = new InputField.SelectOptions();
        option.addOption(SMTPServer.ENCRYPTION_VALUE_NONE, SMTPServer.ENCRYPTION_NONE);
        option.addOption(SMTPServer.ENCRYPTION_VALUE_SSL, SMTPServer.ENCRYPTION_SSL);
        option.addOption(SMTPServer.ENCRYPTION_VALUE_TLS, SMTPServer.ENCRYPTION_TLS);
        return option;
    }

}
