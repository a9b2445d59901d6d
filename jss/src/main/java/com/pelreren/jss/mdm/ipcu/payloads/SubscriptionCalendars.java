/*
 * Holds one subscribed calendar account and moves it between page and profile:
 * readObjectChangesFromRequest fills the fields from the submitted form, appendXML writes them as
 * keys of the payload dict after the common payload keys, and the base class's fromXML reads them
 * back from a profile. Form field names are the FIELD_ constants with "_" and the payload's index
 * appended, so several calendars on one page stay apart. Only the host name is required; a missing
 * one is counted as an error and, when a response is given, shown under the Subscribed Calendars
 * side tab.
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
 * A subscribed (read-only) calendar.
 */
public class SubscriptionCalendars extends Payload
{
    public static final String PayloadType = "com.apple.subscribedcalendar.account";

    /**
     * Side tab under which reportError files its errors.
     */
    public static final String SIDE_TAB = "Subscribed Calendars";
    /**
     * Base names of the form fields; with the index suffix, the host name field of the payload at
     * index 2 is FIELD_SUBCAL_SUB_CAL_ACCOUNT_HOST_NAME_2.
     */
    public static final String FIELD_SUBCAL_SUB_CAL_ACCOUNT_DESCRIPTION = "FIELD_SUBCAL_SUB_CAL_ACCOUNT_DESCRIPTION";
    public static final String FIELD_SUBCAL_SUB_CAL_ACCOUNT_HOST_NAME = "FIELD_SUBCAL_SUB_CAL_ACCOUNT_HOST_NAME";
    public static final String FIELD_SUBCAL_SUB_CAL_ACCOUNT_USERNAME = "FIELD_SUBCAL_SUB_CAL_ACCOUNT_USERNAME";
    public static final String FIELD_SUBCAL_SUB_CAL_ACCOUNT_PASSWORD = "FIELD_SUBCAL_SUB_CAL_ACCOUNT_PASSWORD";
    public static final String FIELD_SUBCAL_SUB_CAL_ACCOUNT_USE_SSL = "FIELD_SUBCAL_SUB_CAL_ACCOUNT_USE_SSL";

    private String SubCalAccountDescription;
    private String SubCalAccountHostName;
    private String SubCalAccountUsername;
    private String SubCalAccountPassword;
    /**
     * A plain boolean, so it is false until a profile or the form sets it.
     */
    private boolean SubCalAccountUseSSL;

    public SubscriptionCalendars()
    {
        super(PayloadType, "Subscribed Calendars", "");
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
        XMLFormatUtility.appendValue(SubCalAccountDescription, "SubCalAccountDescription", doc, parent, true);
        XMLFormatUtility.appendValue(SubCalAccountHostName, "SubCalAccountHostName", doc, parent, true);
        XMLFormatUtility.appendValue(SubCalAccountUsername, "SubCalAccountUsername", doc, parent, true);
        XMLFormatUtility.appendValue(SubCalAccountPassword, "SubCalAccountPassword", doc, parent, true);
        XMLFormatUtility.appendValue(SubCalAccountUseSSL, "SubCalAccountUseSSL", doc, parent);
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
        String suffix = "_" + getIndex();
        SubCalAccountDescription = request.getParameter(FIELD_SUBCAL_SUB_CAL_ACCOUNT_DESCRIPTION + suffix);
        SubCalAccountHostName = request.getParameter(FIELD_SUBCAL_SUB_CAL_ACCOUNT_HOST_NAME + suffix);
        // Both a missing parameter and an empty one count as an error; a value made only of spaces
        // passes.
        if (SubCalAccountHostName == null || SubCalAccountHostName.isEmpty())
        {
            // Reading goes on after the error, so the other fields still take the submitted
            // values.
            reportError(FIELD_SUBCAL_SUB_CAL_ACCOUNT_HOST_NAME + suffix, response);
        }
        SubCalAccountUsername = request.getParameter(FIELD_SUBCAL_SUB_CAL_ACCOUNT_USERNAME + suffix);
        SubCalAccountPassword = request.getParameter(FIELD_SUBCAL_SUB_CAL_ACCOUNT_PASSWORD + suffix);
        // A checkbox: sent means true whatever its value, left out means false.
        SubCalAccountUseSSL = request.getParameter(FIELD_SUBCAL_SUB_CAL_ACCOUNT_USE_SSL + suffix) != null;
    }

    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        // The count rises even without a response, so an error is still recorded when there is no
        // page to show it on.
        incrementErrorCount();
        if (response != null)
        {
            // The message is empty; the field name, TAB_PROFILE and SIDE_TAB place the error on
            // the page.
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB, null, null);
        }
    }

    public String getSubCalAccountDescription()
    {
        return SubCalAccountDescription;
    }

    public void setSubCalAccountDescription(String subCalAccountDescription)
    {
        SubCalAccountDescription = subCalAccountDescription;
    }

    public String getSubCalAccountHostName()
    {
        return SubCalAccountHostName;
    }

    public void setSubCalAccountHostName(String subCalAccountHostName)
    {
        SubCalAccountHostName = subCalAccountHostName;
    }

    public String getSubCalAccountUsername()
    {
        return SubCalAccountUsername;
    }

    public void setSubCalAccountUsername(String subCalAccountUsername)
    {
        SubCalAccountUsername = subCalAccountUsername;
    }

    public String getSubCalAccountPassword()
    {
        return SubCalAccountPassword;
    }

    public void setSubCalAccountPassword(String subCalAccountPassword)
    {
        SubCalAccountPassword = subCalAccountPassword;
    }

    public boolean isSubCalAccountUseSSL()
    {
        return SubCalAccountUseSSL;
    }

    public void setSubCalAccountUseSSL(boolean subCalAccountUseSSL)
    {
        SubCalAccountUseSSL = subCalAccountUseSSL;
    }
}
