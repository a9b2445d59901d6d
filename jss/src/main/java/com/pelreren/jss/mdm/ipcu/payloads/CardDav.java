/*
 * Holds one CardDAV contacts account and carries it across three forms: plist keys written by
 * appendXML after the base payload's common keys, a plist node handed to the base fromXML, and the
 * HTML form read by readObjectChangesFromRequest. Each form field is named by a FIELD_ constant
 * followed by "_" and the payload index, which keeps inputs apart when a page shows several
 * payloads. Checks add to the base class's error count and, when a response is given, flag the
 * field on the page. Values are stored even when a check fails. readInt parses the port, and
 * reportError records each failure.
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
 * A CardDAV account.
 */
public class CardDav extends Payload
{
    public static final String PayloadType = "com.apple.carddav.account";

    public static final String SIDE_TAB = "Contacts";
    public static final String FIELD_CARDDAV_CARD_DAVACCOUNT_DESCRIPTION = "FIELD_CARDDAV_CARD_DAVACCOUNT_DESCRIPTION";
    public static final String FIELD_CARDDAV_CARD_DAVHOST_NAME = "FIELD_CARDDAV_CARD_DAVHOST_NAME";
    public static final String FIELD_CARDDAV_CARD_DAVPORT = "FIELD_CARDDAV_CARD_DAVPORT";
    public static final String FIELD_CARDDAV_CARD_DAVPRINCIPAL_URL = "FIELD_CARDDAV_CARD_DAVPRINCIPAL_URL";
    public static final String FIELD_CARDDAV_CARD_DAVUSERNAME = "FIELD_CARDDAV_CARD_DAVUSERNAME";
    public static final String FIELD_CARDDAV_CARD_DAVPASSWORD = "FIELD_CARDDAV_CARD_DAVPASSWORD";
    public static final String FIELD_CARDDAV_CARD_DAVUSE_SSL = "FIELD_CARDDAV_CARD_DAVUSE_SSL";

    private String CardDAVAccountDescription;
    private String CardDAVHostName;
    private int CardDAVPort;
    private String CardDAVPrincipalURL;
    private String CardDAVUsername;
    private String CardDAVPassword;
    private boolean CardDAVUseSSL;

    public CardDav()
    {
        // The base constructor receives the type string and "Contacts" before defaults are
        // applied.
        super(PayloadType, "Contacts", "");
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
        XMLFormatUtility.appendValue(CardDAVAccountDescription, "CardDAVAccountDescription", doc, parent, true);
        XMLFormatUtility.appendValue(CardDAVHostName, "CardDAVHostName", doc, parent, true);
        XMLFormatUtility.appendValue(CardDAVPort, "CardDAVPort", doc, parent, true);
        XMLFormatUtility.appendValue(CardDAVPrincipalURL, "CardDAVPrincipalURL", doc, parent, true);
        XMLFormatUtility.appendValue(CardDAVUsername, "CardDAVUsername", doc, parent, true);
        XMLFormatUtility.appendValue(CardDAVPassword, "CardDAVPassword", doc, parent, true);
        // Unlike the other keys, the boolean goes through the overload without the final flag
        // argument.
        XMLFormatUtility.appendValue(CardDAVUseSSL, "CardDAVUseSSL", doc, parent);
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
        // For index 0 the suffix is "_0", so the port is read from FIELD_CARDDAV_CARD_DAVPORT_0.
        String suffix = "_" + getIndex();
        CardDAVAccountDescription = request.getParameter(FIELD_CARDDAV_CARD_DAVACCOUNT_DESCRIPTION + suffix);
        CardDAVHostName = request.getParameter(FIELD_CARDDAV_CARD_DAVHOST_NAME + suffix);
        // Uses isEmpty without trimming, so null and "" are errors while a value of only spaces is
        // accepted.
        if (CardDAVHostName == null || CardDAVHostName.isEmpty())
        {
            reportError(FIELD_CARDDAV_CARD_DAVHOST_NAME + suffix, response);
        }
        // An empty port is not an error and reads as 0; only a malformed or negative value adds an
        // error.
        CardDAVPort = readInt(request, FIELD_CARDDAV_CARD_DAVPORT + suffix, response);
        // These three fields are optional and stay null when the form omits them.
        CardDAVPrincipalURL = request.getParameter(FIELD_CARDDAV_CARD_DAVPRINCIPAL_URL + suffix);
        CardDAVUsername = request.getParameter(FIELD_CARDDAV_CARD_DAVUSERNAME + suffix);
        CardDAVPassword = request.getParameter(FIELD_CARDDAV_CARD_DAVPASSWORD + suffix);
        // Presence of the parameter is what counts, so a checked box with any value sets true.
        CardDAVUseSSL = request.getParameter(FIELD_CARDDAV_CARD_DAVUSE_SSL + suffix) != null;
    }

    /**
     * An empty field reads as 0; a value that is no whole number from 0 up is an error.
     */
    private int readInt(HttpServletRequest request, String field, HTMLResponse<? extends CRUDObject> response)
    {
        String value = request.getParameter(field);
        // Null, empty and whitespace-only values give 0 with no error.
        if (value == null || value.trim().isEmpty())
        {
            return 0;
        }
        try
        {
            // "443" parses to 443, while "44x" and "99999999999" (past int range) throw and are
            // reported.
            int i = Integer.parseInt(value.trim());
            // Zero is accepted, but -5 leaves the try and is reported.
            if (i >= 0)
            {
                return i;
            }
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        reportError(field, response);
        // A rejected value also yields 0, so the stored port is 0 whenever an error was added.
        return 0;
    }

    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        // Counted before the null check, so calls without a response still increase the error
        // count.
        incrementErrorCount();
        if (response != null)
        {
            // Places the error under the profile tab and the Contacts side tab, with an empty
            // message.
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB, null, null);
        }
    }

    public String getCardDAVAccountDescription()
    {
        return CardDAVAccountDescription;
    }

    public void setCardDAVAccountDescription(String cardDAVAccountDescription)
    {
        CardDAVAccountDescription = cardDAVAccountDescription;
    }

    public String getCardDAVHostName()
    {
        return CardDAVHostName;
    }

    public void setCardDAVHostName(String cardDAVHostName)
    {
        CardDAVHostName = cardDAVHostName;
    }

    public int getCardDAVPort()
    {
        return CardDAVPort;
    }

    public void setCardDAVPort(int cardDAVPort)
    {
        CardDAVPort = cardDAVPort;
    }

    public String getCardDAVPrincipalURL()
    {
        return CardDAVPrincipalURL;
    }

    public void setCardDAVPrincipalURL(String cardDAVPrincipalURL)
    {
        CardDAVPrincipalURL = cardDAVPrincipalURL;
    }

    public String getCardDAVUsername()
    {
        return CardDAVUsername;
    }

    public void setCardDAVUsername(String cardDAVUsername)
    {
        CardDAVUsername = cardDAVUsername;
    }

    public String getCardDAVPassword()
    {
        return CardDAVPassword;
    }

    public void setCardDAVPassword(String cardDAVPassword)
    {
        CardDAVPassword = cardDAVPassword;
    }

    public boolean isCardDAVUseSSL()
    {
        return CardDAVUseSSL;
    }

    public void setCardDAVUseSSL(boolean cardDAVUseSSL)
    {
        CardDAVUseSSL = cardDAVUseSSL;
    }
}
