/*
 * Holds one CalDAV account (description, host, port, principal URL, credentials and SSL flag) and
 * moves it between three forms: profile plist keys written by appendXML, a plist node read through
 * the base fromXML, and the HTML form read by readObjectChangesFromRequest. Form field names are
 * the FIELD_ constants plus "_" and the payload's index, so several payloads on one page keep
 * separate inputs. Validation counts errors through the base class and marks fields on the
 * response, but the values read are stored whether or not they pass. readInt and reportError are
 * the helpers for the port and for each failed field.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A CalDAV account.
 */
public class CalDav extends Payload
{
    public static final String PayloadType = "com.apple.caldav.account";

    public static final String SIDE_TAB = "Calendar";
    public static final String FIELD_CALDAV_CAL_DAVACCOUNT_DESCRIPTION = "FIELD_CALDAV_CAL_DAVACCOUNT_DESCRIPTION";
    public static final String FIELD_CALDAV_CAL_DAVHOST_NAME = "FIELD_CALDAV_CAL_DAVHOST_NAME";
    public static final String FIELD_CALDAV_CAL_DAVPORT = "FIELD_CALDAV_CAL_DAVPORT";
    public static final String FIELD_CALDAV_CAL_DAVPRINCIPAL_URL = "FIELD_CALDAV_CAL_DAVPRINCIPAL_URL";
    public static final String FIELD_CALDAV_CAL_DAVUSERNAME = "FIELD_CALDAV_CAL_DAVUSERNAME";
    public static final String FIELD_CALDAV_CAL_DAVPASSWORD = "FIELD_CALDAV_CAL_DAVPASSWORD";
    public static final String FIELD_CALDAV_CAL_DAVUSE_SSL = "FIELD_CALDAV_CAL_DAVUSE_SSL";

    private String CalDAVAccountDescription;
    private String CalDAVHostName;
    private int CalDAVPort;
    private String CalDAVPrincipalURL;
    private String CalDAVUsername;
    private String CalDAVPassword;
    private boolean CalDAVUseSSL;

    public CalDav()
    {
        super(PayloadType, "Calendar", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(CalDAVAccountDescription, "CalDAVAccountDescription", doc, parent, true);
        XMLFormatUtility.appendValue(CalDAVHostName, "CalDAVHostName", doc, parent, true);
        XMLFormatUtility.appendValue(CalDAVPort, "CalDAVPort", doc, parent, true);
        XMLFormatUtility.appendValue(CalDAVPrincipalURL, "CalDAVPrincipalURL", doc, parent, true);
        XMLFormatUtility.appendValue(CalDAVUsername, "CalDAVUsername", doc, parent, true);
        XMLFormatUtility.appendValue(CalDAVPassword, "CalDAVPassword", doc, parent, true);
        // The SSL flag uses the overload without the trailing flag argument that the other fields
        // pass.
        XMLFormatUtility.appendValue(CalDAVUseSSL, "CalDAVUseSSL", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * Reads this payload's fields (suffixed with its index) from the form; an empty required
     * field counts as an error, reported on the page when there is one.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        // With index 2, for example, the host is read from FIELD_CALDAV_CAL_DAVHOST_NAME_2.
        String suffix = "_" + getIndex();
        CalDAVAccountDescription = request.getParameter(FIELD_CALDAV_CAL_DAVACCOUNT_DESCRIPTION + suffix);
        CalDAVHostName = request.getParameter(FIELD_CALDAV_CAL_DAVHOST_NAME + suffix);
        // Only a missing or zero-length host counts as an error, so a host made only of spaces is
        // not empty and passes.
        if (CalDAVHostName == null || CalDAVHostName.isEmpty())
        {
            reportError(FIELD_CALDAV_CAL_DAVHOST_NAME + suffix, response);
        }
        // Read after the host check, so a bad host and a bad port each add one error.
        CalDAVPort = readInt(request, FIELD_CALDAV_CAL_DAVPORT + suffix, response);
        CalDAVPrincipalURL = request.getParameter(FIELD_CALDAV_CAL_DAVPRINCIPAL_URL + suffix);
        CalDAVUsername = request.getParameter(FIELD_CALDAV_CAL_DAVUSERNAME + suffix);
        CalDAVPassword = request.getParameter(FIELD_CALDAV_CAL_DAVPASSWORD + suffix);
        // This is a checkbox value: any submitted value, even an empty one, gives true, and
        // absence gives false.
        CalDAVUseSSL = request.getParameter(FIELD_CALDAV_CAL_DAVUSE_SSL + suffix) != null;
    }

    /**
     * An empty field reads as 0; a value that is no whole number from 0 up is an error.
     */
    private int readInt(HttpServletRequest request, String field, HTMLResponse<? extends CRUDObject> response)
    {
        String value = request.getParameter(field);
        // Blank means unset: null, "" or "   " all give 0 without an error.
        if (value == null || value.trim().isEmpty())
        {
            return 0;
        }
        try
        {
            // The value is trimmed before parsing, so " 8443 " reads as 8443.
            int i = Integer.parseInt(value.trim());
            // Negative numbers such as -1 fall through to the error below.
            if (i >= 0)
            {
                return i;
            }
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        // Reached for negatives and for text that does not parse, including values beyond int
        // range such as 3000000000, and the caller still gets 0.
        reportError(field, response);
        return 0;
    }

    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        // The error is counted even when no response is given, so a null response still raises the
        // count.
        incrementErrorCount();
        if (response != null)
        {
            // Marks the field under the profile tab and the Calendar side tab, passing an empty
            // string as the message.
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB, null, null);
        }
    }

    public String getCalDAVAccountDescription()
    {
        return CalDAVAccountDescription;
    }

    public void setCalDAVAccountDescription(String calDAVAccountDescription)
    {
        CalDAVAccountDescription = calDAVAccountDescription;
    }

    public String getCalDAVHostName()
    {
        return CalDAVHostName;
    }

    public void setCalDAVHostName(String calDAVHostName)
    {
        CalDAVHostName = calDAVHostName;
    }

    public int getCalDAVPort()
    {
        return CalDAVPort;
    }

    public void setCalDAVPort(int calDAVPort)
    {
        CalDAVPort = calDAVPort;
    }

    public String getCalDAVPrincipalURL()
    {
        return CalDAVPrincipalURL;
    }

    public void setCalDAVPrincipalURL(String calDAVPrincipalURL)
    {
        CalDAVPrincipalURL = calDAVPrincipalURL;
    }

    public String getCalDAVUsername()
    {
        return CalDAVUsername;
    }

    public void setCalDAVUsername(String calDAVUsername)
    {
        CalDAVUsername = calDAVUsername;
    }

    public String getCalDAVPassword()
    {
        return CalDAVPassword;
    }

    public void setCalDAVPassword(String calDAVPassword)
    {
        CalDAVPassword = calDAVPassword;
    }

    public boolean isCalDAVUseSSL()
    {
        return CalDAVUseSSL;
    }

    public void setCalDAVUseSSL(boolean calDAVUseSSL)
    {
        CalDAVUseSSL = calDAVUseSSL;
    }
}
