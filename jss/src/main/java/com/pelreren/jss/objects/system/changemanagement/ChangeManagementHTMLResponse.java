/*
 * Handles the web page for the change-log settings. The constructor sets the page URIs and JSP
 * pages and makes a new ChangeManagement the target object; castObject must run before
 * readObjectChangesFromRequest uses the changeManagement field. The list and log views redirect
 * elsewhere, and the object view also redirects to the logs page when the hosted-environment check
 * is true. readObjectChangesFromRequest copies the form fields, records an error for each bad
 * field, and applies the settings to the running log manager only when every field is valid.
 */
package com.pelreren.jss.objects.system.changemanagement;

import com.pelreren.jss.changemanagement.CMLogManager;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ChangeManagementHTMLResponse extends HTMLResponse<ChangeManagement>
{

    private static Logger jamfLog = Logger.getLogger(ChangeManagementHTMLResponse.class);
    /**
     * Form parameter names; these must match the input names on the settings JSP.
     */
    public static final String FIELD_ENABLE_FILE_CM = "enableFileCM";
    public static final String FIELD_CM_FILE = "cmFile";
    public static final String FIELD_CM_FILESIZE = "cmFileSize";
    public static final String FIELD_CM_FILE_FORMAT = "cmFileFormat";
    public static final String FIELD_ENABLE_SYSLOG_CM = "enableSyslogCM";
    public static final String FIELD_SYSLOG_FACILITY = "syslogFacility";
    public static final String FIELD_SYSLOG_HOST = "syslogHost";
    public static final String FIELD_SYSLOG_PORT = "syslogPort";
    public static final String FIELD_SYSLOG_FORMAT = "syslogFormat";
    public static final String FIELD_SYSLOG_IS_SECURE = "syslogIsSecure";
    /**
     * Typed view of targetObject, set by castObject.
     */
    ChangeManagement changeManagement;

    public ChangeManagementHTMLResponse()
    {
        super();

        respondToURI = "changeManagement.html";
        redirectParentURI = "view/settings/system";

        includePageListObjects = "";
        includePageCRUDForObject = "changeManagement.jsp";
        includePageObjectLogs = "changeManagementLogs.jsp";

        targetObject = new ChangeManagement();
        parentTabURI = "view/settings/all";

    }

    @Override
    protected void castObject()
    {
        changeManagement = (ChangeManagement) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // There is no list of these objects, so the list view sends the request to the read view.
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareLogView()
    {
        try
        {
            // Any exception from the redirect is caught, and the method still returns 307.
            response.sendRedirect(new ChangeManagementLogsHTMLResponse().getRespondToURI());
        }
        catch (Exception e)
        {
            // Something bad happened
        }
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView()
    {
        if (JAMFCloudHelper.isHosted())
        {
            try
            {
                response.sendRedirect(new ChangeManagementLogsHTMLResponse().getRespondToURI());
            }
            catch (Exception e)
            {
                // Something bad happened
            }
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
        }
        // When not hosted, the settings form is rendered instead of redirecting.
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating Change Management object from request...");

        boolean ok = true;
        // Only the presence of a checkbox parameter counts, whatever its value; an unchecked box
        // is not sent, so file logging is turned off.
        changeManagement.setEnableFileCM(request.getParameter(FIELD_ENABLE_FILE_CM) != null);

        // File fields are read and checked only when file logging is on; otherwise the directory
        // and size already on the object stay as they are.
        if (changeManagement.isEnableFileCM())
        {
            String directory = request.getParameter(FIELD_CM_FILE);
            if (StringUtils.isBlank(directory))
            {
                ok = false;
                addErrorToRequest(FIELD_CM_FILE, "");
            }
            else
            {
                changeManagement.setDirectory(directory.trim());
            }

            String fileSize = request.getParameter(FIELD_CM_FILESIZE);
            if (StringUtils.isBlank(fileSize))
            {
                ok = false;
                addErrorToRequest(FIELD_CM_FILESIZE, "");
            }
            else
            {
                try
                {
                    // " 25 " is trimmed and stored as 25; "10MB" throws, so an error is added and
                    // the size is reset to 10.
                    changeManagement.setFileSize(Integer.parseInt(fileSize.trim()));
                }
                catch (Exception e)
                {
                    ok = false;
                    addErrorToRequest(FIELD_CM_FILESIZE, "Value must be an integer");
                    changeManagement.setFileSize(10);
                }
            }
        }

        changeManagement.setEnableSyslogCM(request.getParameter(FIELD_ENABLE_SYSLOG_CM)!= null);

        // Same rule as the file block: syslog fields are checked only when syslog is on, and
        // otherwise the old values stay.
        if (changeManagement.isEnableSyslogCM())
        {
            String facility = request.getParameter(FIELD_SYSLOG_FACILITY);
            if (StringUtils.isBlank(facility))
            {
                ok = false;
                addErrorToRequest(FIELD_SYSLOG_FACILITY, "");
            }
            else
            {
                changeManagement.setSyslogFacility(facility.trim());
            }

            String host = request.getParameter(FIELD_SYSLOG_HOST);
            if (StringUtils.isBlank(host))
            {
                ok = false;
                addErrorToRequest(FIELD_SYSLOG_HOST, "");
            }
            else
            {
                changeManagement.setSyslogHost(host.trim());
            }

			String port = request.getParameter(FIELD_SYSLOG_PORT);
            if (StringUtils.isBlank(port))
            {
                ok = false;
                addErrorToRequest(FIELD_SYSLOG_PORT, "");
            }
            else
            {
                try
                {
                    changeManagement.setSyslogPort(Integer.parseInt(port.trim()));
                }
                catch (Exception e)
                {
                    ok = false;
                    addErrorToRequest(FIELD_SYSLOG_PORT, "Value must be an integer");
                    // Put back to the default so the object still holds a usable port next to the
                    // recorded error.
                    changeManagement.setSyslogPort(514);
                }
            }
        }

        // Immediately update ChangeManagement with new settings.
        if (ok)
        {
            // reset's result becomes the return value, so a failure to apply the settings is also
            // reported as not ok.
            ok = CMLogManager.reset(changeManagement);
        }

        // Logs the levels of the file and syslog loggers after the reset, for debugging.
        jamfLog.debug("File level:" + Logger.getLogger("com.pelreren.jss.changemanagement.file").getLevel());
        jamfLog.debug("Syslog level:" + Logger.getLogger("com.pelreren.jss.changemanagement.syslog").getLevel());

        return ok;
    }
}
