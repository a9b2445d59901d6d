/*
 * Holds one mail account payload and carries its settings from the web form into the profile XML.
 * New payloads start as IMAP with password authentication for both servers.
 * readObjectChangesFromRequest then replaces every field from form parameters named with this
 * payload's index, and appendXML writes the parent's keys followed by each field under its own
 * key. Only the two server host names are required. The two port numbers must parse as whole
 * numbers from 0 up. Any failure raises the payload's error count and, when a response is given,
 * marks the field on the page under the Mail side tab.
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
 * An IMAP or POP mail account.
 */
public class Email extends Payload
{
    /**
     * Payload type handed to the superclass constructor.
     */
    public static final String PayloadType = "com.apple.mail.managed";

    /**
     * Side tab that form errors from this payload are filed under.
     */
    public static final String SIDE_TAB = "Mail";
    /**
     * Base names of the form parameters; each is read with "_" and the payload index appended.
     */
    public static final String FIELD_EMAIL_EMAIL_ACCOUNT_DESCRIPTION = "FIELD_EMAIL_EMAIL_ACCOUNT_DESCRIPTION";
    public static final String FIELD_EMAIL_EMAIL_ACCOUNT_NAME = "FIELD_EMAIL_EMAIL_ACCOUNT_NAME";
    public static final String FIELD_EMAIL_EMAIL_ACCOUNT_TYPE = "FIELD_EMAIL_EMAIL_ACCOUNT_TYPE";
    public static final String FIELD_EMAIL_EMAIL_ADDRESS = "FIELD_EMAIL_EMAIL_ADDRESS";
    public static final String FIELD_EMAIL_INCOMING_MAIL_SERVER_AUTHENTICATION = "FIELD_EMAIL_INCOMING_MAIL_SERVER_AUTHENTICATION";
    public static final String FIELD_EMAIL_INCOMING_MAIL_SERVER_HOST_NAME = "FIELD_EMAIL_INCOMING_MAIL_SERVER_HOST_NAME";
    public static final String FIELD_EMAIL_INCOMING_MAIL_SERVER_PORT_NUMBER = "FIELD_EMAIL_INCOMING_MAIL_SERVER_PORT_NUMBER";
    public static final String FIELD_EMAIL_INCOMING_MAIL_SERVER_USE_SSL = "FIELD_EMAIL_INCOMING_MAIL_SERVER_USE_SSL";
    public static final String FIELD_EMAIL_INCOMING_MAIL_SERVER_USERNAME = "FIELD_EMAIL_INCOMING_MAIL_SERVER_USERNAME";
    public static final String FIELD_EMAIL_INCOMING_PASSWORD = "FIELD_EMAIL_INCOMING_PASSWORD";
    public static final String FIELD_EMAIL_INCOMING_MAIL_SERVER_IMAPPATH_PREFIX = "FIELD_EMAIL_INCOMING_MAIL_SERVER_IMAPPATH_PREFIX";
    public static final String FIELD_EMAIL_OUTGOING_MAIL_SERVER_AUTHENTICATION = "FIELD_EMAIL_OUTGOING_MAIL_SERVER_AUTHENTICATION";
    public static final String FIELD_EMAIL_OUTGOING_MAIL_SERVER_HOST_NAME = "FIELD_EMAIL_OUTGOING_MAIL_SERVER_HOST_NAME";
    public static final String FIELD_EMAIL_OUTGOING_MAIL_SERVER_PORT_NUMBER = "FIELD_EMAIL_OUTGOING_MAIL_SERVER_PORT_NUMBER";
    public static final String FIELD_EMAIL_OUTGOING_MAIL_SERVER_USE_SSL = "FIELD_EMAIL_OUTGOING_MAIL_SERVER_USE_SSL";
    public static final String FIELD_EMAIL_OUTGOING_MAIL_SERVER_USERNAME = "FIELD_EMAIL_OUTGOING_MAIL_SERVER_USERNAME";
    public static final String FIELD_EMAIL_OUTGOING_PASSWORD = "FIELD_EMAIL_OUTGOING_PASSWORD";
    public static final String FIELD_EMAIL_OUTGOING_PASSWORD_SAME_AS_INCOMING_PASSWORD = "FIELD_EMAIL_OUTGOING_PASSWORD_SAME_AS_INCOMING_PASSWORD";
    public static final String FIELD_EMAIL_PREVENT_MOVE = "FIELD_EMAIL_PREVENT_MOVE";
    public static final String FIELD_EMAIL_PREVENT_APP_SHEET = "FIELD_EMAIL_PREVENT_APP_SHEET";
    public static final String FIELD_EMAIL_DISABLE_MAIL_RECENTS_SYNCING = "FIELD_EMAIL_DISABLE_MAIL_RECENTS_SYNCING";
    public static final String FIELD_EMAIL_SMIMEENABLED = "FIELD_EMAIL_SMIMEENABLED";
    public static final String FIELD_EMAIL_SMIMESIGNING_CERTIFICATE_UUID = "FIELD_EMAIL_SMIMESIGNING_CERTIFICATE_UUID";
    public static final String FIELD_EMAIL_SMIMEENCRYPTION_CERTIFICATE_UUID = "FIELD_EMAIL_SMIMEENCRYPTION_CERTIFICATE_UUID";

    private String EmailAccountDescription;
    private String EmailAccountName;
    private String EmailAccountType;
    private String EmailAddress;
    /**
     * The two authentication fields hold text values such as the default "EmailAuthPassword";
     * nothing here checks them against a fixed set.
     */
    private String IncomingMailServerAuthentication;
    private String IncomingMailServerHostName;
    /**
     * Holds 0 when the form left the port blank or gave an invalid value, so 0 cannot be told
     * apart from a missing port.
     */
    private int IncomingMailServerPortNumber;
    private boolean IncomingMailServerUseSSL;
    private String IncomingMailServerUsername;
    private String IncomingPassword;
    private String IncomingMailServerIMAPPathPrefix;
    private String OutgoingMailServerAuthentication;
    private String OutgoingMailServerHostName;
    private int OutgoingMailServerPortNumber;
    private boolean OutgoingMailServerUseSSL;
    private String OutgoingMailServerUsername;
    private String OutgoingPassword;
    /**
     * Only a flag; nothing in this class copies IncomingPassword into OutgoingPassword.
     */
    private boolean OutgoingPasswordSameAsIncomingPassword;
    private boolean PreventMove;
    private boolean PreventAppSheet;
    private boolean DisableMailRecentsSyncing;
    /**
     * The two certificate UUID fields below are separate from this flag and are kept as plain
     * text.
     */
    private boolean SMIMEEnabled;
    private String SMIMESigningCertificateUUID;
    private String SMIMEEncryptionCertificateUUID;

    public Email()
    {
        // Defaults are set right after the superclass constructor, so every new payload starts
        // from them.
        super(PayloadType, "Mail", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        // Runs before the three assignments below, so those assignments win over anything it sets
        // on the same fields.
        PayloadTypes.initializeStrings(this);
        // The ports keep the int default of 0 and the booleans false until the form or XML sets
        // them.
        EmailAccountType = "EmailTypeIMAP";
        IncomingMailServerAuthentication = "EmailAuthPassword";
        OutgoingMailServerAuthentication = "EmailAuthPassword";
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The parent's keys are written first, then this payload's keys in the fixed order below.
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(EmailAccountDescription, "EmailAccountDescription", doc, parent, true);
        XMLFormatUtility.appendValue(EmailAccountName, "EmailAccountName", doc, parent, true);
        XMLFormatUtility.appendValue(EmailAccountType, "EmailAccountType", doc, parent, true);
        XMLFormatUtility.appendValue(EmailAddress, "EmailAddress", doc, parent, true);
        XMLFormatUtility.appendValue(IncomingMailServerAuthentication, "IncomingMailServerAuthentication", doc, parent, true);
        XMLFormatUtility.appendValue(IncomingMailServerHostName, "IncomingMailServerHostName", doc, parent, true);
        // The int port uses the overload with the extra true argument, like the strings; the
        // booleans use the one without it.
        XMLFormatUtility.appendValue(IncomingMailServerPortNumber, "IncomingMailServerPortNumber", doc, parent, true);
        XMLFormatUtility.appendValue(IncomingMailServerUseSSL, "IncomingMailServerUseSSL", doc, parent);
        XMLFormatUtility.appendValue(IncomingMailServerUsername, "IncomingMailServerUsername", doc, parent, true);
        XMLFormatUtility.appendValue(IncomingPassword, "IncomingPassword", doc, parent, true);
        XMLFormatUtility.appendValue(IncomingMailServerIMAPPathPrefix, "IncomingMailServerIMAPPathPrefix", doc, parent, true);
        XMLFormatUtility.appendValue(OutgoingMailServerAuthentication, "OutgoingMailServerAuthentication", doc, parent, true);
        XMLFormatUtility.appendValue(OutgoingMailServerHostName, "OutgoingMailServerHostName", doc, parent, true);
        XMLFormatUtility.appendValue(OutgoingMailServerPortNumber, "OutgoingMailServerPortNumber", doc, parent, true);
        XMLFormatUtility.appendValue(OutgoingMailServerUseSSL, "OutgoingMailServerUseSSL", doc, parent);
        XMLFormatUtility.appendValue(OutgoingMailServerUsername, "OutgoingMailServerUsername", doc, parent, true);
        XMLFormatUtility.appendValue(OutgoingPassword, "OutgoingPassword", doc, parent, true);
        // Written as its own boolean; the outgoing password above is written as stored, whatever
        // this flag says.
        XMLFormatUtility.appendValue(OutgoingPasswordSameAsIncomingPassword, "OutgoingPasswordSameAsIncomingPassword", doc, parent);
        XMLFormatUtility.appendValue(PreventMove, "PreventMove", doc, parent);
        XMLFormatUtility.appendValue(PreventAppSheet, "PreventAppSheet", doc, parent);
        // This key starts with a lowercase letter, unlike the field name. The output uses the key
        // written here, not the field name.
        XMLFormatUtility.appendValue(DisableMailRecentsSyncing, "disableMailRecentsSyncing", doc, parent);
        XMLFormatUtility.appendValue(SMIMEEnabled, "SMIMEEnabled", doc, parent);
        // Certificate UUIDs go out as the text that was stored, including when they were read as
        // null.
        XMLFormatUtility.appendValue(SMIMESigningCertificateUUID, "SMIMESigningCertificateUUID", doc, parent, true);
        XMLFormatUtility.appendValue(SMIMEEncryptionCertificateUUID, "SMIMEEncryptionCertificateUUID", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        // All field filling from XML is done by the superclass routine, which is given this
        // object.
        super.fromXML(parent, this);
    }

    /**
     * Reads this payload's fields (suffixed with its index) from the form; an empty required
     * field counts as an error, reported on the page when there is one.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        // With index 0 the description is read from "FIELD_EMAIL_EMAIL_ACCOUNT_DESCRIPTION_0", so
        // several mail payloads can share one form.
        String suffix = "_" + getIndex();
        EmailAccountDescription = request.getParameter(FIELD_EMAIL_EMAIL_ACCOUNT_DESCRIPTION + suffix);
        EmailAccountName = request.getParameter(FIELD_EMAIL_EMAIL_ACCOUNT_NAME + suffix);
        // An absent parameter stores null and replaces the "EmailTypeIMAP" default; the two
        // authentication fields behave the same way.
        EmailAccountType = request.getParameter(FIELD_EMAIL_EMAIL_ACCOUNT_TYPE + suffix);
        EmailAddress = request.getParameter(FIELD_EMAIL_EMAIL_ADDRESS + suffix);
        IncomingMailServerAuthentication = request.getParameter(FIELD_EMAIL_INCOMING_MAIL_SERVER_AUTHENTICATION + suffix);
        IncomingMailServerHostName = request.getParameter(FIELD_EMAIL_INCOMING_MAIL_SERVER_HOST_NAME + suffix);
        // A missing or empty host is still stored and reading goes on, so all failing fields of
        // one submit are reported. Spaces alone pass, because isEmpty does not trim.
        if (IncomingMailServerHostName == null || IncomingMailServerHostName.isEmpty())
        {
            reportError(FIELD_EMAIL_INCOMING_MAIL_SERVER_HOST_NAME + suffix, response);
        }
        // Blank gives 0 without an error; see readInt for the failing cases.
        IncomingMailServerPortNumber = readInt(request, FIELD_EMAIL_INCOMING_MAIL_SERVER_PORT_NUMBER + suffix, response);
        // Checkbox semantics: any value, even an empty string, gives true, and only an absent
        // parameter gives false.
        IncomingMailServerUseSSL = request.getParameter(FIELD_EMAIL_INCOMING_MAIL_SERVER_USE_SSL + suffix) != null;
        IncomingMailServerUsername = request.getParameter(FIELD_EMAIL_INCOMING_MAIL_SERVER_USERNAME + suffix);
        // Passwords and usernames are optional and stored as sent, null when absent.
        IncomingPassword = request.getParameter(FIELD_EMAIL_INCOMING_PASSWORD + suffix);
        IncomingMailServerIMAPPathPrefix = request.getParameter(FIELD_EMAIL_INCOMING_MAIL_SERVER_IMAPPATH_PREFIX + suffix);
        OutgoingMailServerAuthentication = request.getParameter(FIELD_EMAIL_OUTGOING_MAIL_SERVER_AUTHENTICATION + suffix);
        OutgoingMailServerHostName = request.getParameter(FIELD_EMAIL_OUTGOING_MAIL_SERVER_HOST_NAME + suffix);
        if (OutgoingMailServerHostName == null || OutgoingMailServerHostName.isEmpty())
        {
            reportError(FIELD_EMAIL_OUTGOING_MAIL_SERVER_HOST_NAME + suffix, response);
        }
        OutgoingMailServerPortNumber = readInt(request, FIELD_EMAIL_OUTGOING_MAIL_SERVER_PORT_NUMBER + suffix, response);
        OutgoingMailServerUseSSL = request.getParameter(FIELD_EMAIL_OUTGOING_MAIL_SERVER_USE_SSL + suffix) != null;
        OutgoingMailServerUsername = request.getParameter(FIELD_EMAIL_OUTGOING_MAIL_SERVER_USERNAME + suffix);
        // Read on its own even when the same-as-incoming box is ticked, so it can be null while
        // the flag is true.
        OutgoingPassword = request.getParameter(FIELD_EMAIL_OUTGOING_PASSWORD + suffix);
        // Only records the checkbox; no password value is changed here.
        OutgoingPasswordSameAsIncomingPassword = request.getParameter(FIELD_EMAIL_OUTGOING_PASSWORD_SAME_AS_INCOMING_PASSWORD + suffix) != null;
        PreventMove = request.getParameter(FIELD_EMAIL_PREVENT_MOVE + suffix) != null;
        PreventAppSheet = request.getParameter(FIELD_EMAIL_PREVENT_APP_SHEET + suffix) != null;
        DisableMailRecentsSyncing = request.getParameter(FIELD_EMAIL_DISABLE_MAIL_RECENTS_SYNCING + suffix) != null;
        SMIMEEnabled = request.getParameter(FIELD_EMAIL_SMIMEENABLED + suffix) != null;
        // Stored as submitted, null when the parameter is absent.
        SMIMESigningCertificateUUID = request.getParameter(FIELD_EMAIL_SMIMESIGNING_CERTIFICATE_UUID + suffix);
        SMIMEEncryptionCertificateUUID = request.getParameter(FIELD_EMAIL_SMIMEENCRYPTION_CERTIFICATE_UUID + suffix);
    }

    /**
     * An empty field reads as 0; a value that is no whole number from 0 up is an error.
     */
    private int readInt(HttpServletRequest request, String field, HTMLResponse<? extends CRUDObject> response)
    {
        // Not trimmed here; the blank test and the parse below each trim their own copy.
        String value = request.getParameter(field);
        // A missing or blank field reads as 0 and is not counted as an error.
        if (value == null || value.trim().isEmpty())
        {
            return 0;
        }
        try
        {
            // Trimming lets " 993 " parse as 993. Text such as "abc", or a number past the int
            // range such as "99999999999", throws and is caught below.
            int i = Integer.parseInt(value.trim());
            // Zero is accepted. There is no upper bound, so "70000" passes as 70000.
            if (i >= 0)
            {
                return i;
            }
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        // Reached for a negative value such as "-1" and for any parse failure. The error is
        // reported and the field reads as 0.
        reportError(field, response);
        return 0;
    }

    /**
     * Always raises the error count; the page error is added only when a response exists, so form
     * reading can be run without one and still count errors.
     */
    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        incrementErrorCount();
        if (response != null)
        {
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB, null, null);
        }
    }

    public String getEmailAccountDescription()
    {
        return EmailAccountDescription;
    }

    public void setEmailAccountDescription(String emailAccountDescription)
    {
        EmailAccountDescription = emailAccountDescription;
    }

    public String getEmailAccountName()
    {
        return EmailAccountName;
    }

    public void setEmailAccountName(String emailAccountName)
    {
        EmailAccountName = emailAccountName;
    }

    public String getEmailAccountType()
    {
        return EmailAccountType;
    }

    public void setEmailAccountType(String emailAccountType)
    {
        EmailAccountType = emailAccountType;
    }

    public String getEmailAddress()
    {
        return EmailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        EmailAddress = emailAddress;
    }

    public String getIncomingMailServerAuthentication()
    {
        return IncomingMailServerAuthentication;
    }

    public void setIncomingMailServerAuthentication(String incomingMailServerAuthentication)
    {
        IncomingMailServerAuthentication = incomingMailServerAuthentication;
    }

    public String getIncomingMailServerHostName()
    {
        return IncomingMailServerHostName;
    }

    public void setIncomingMailServerHostName(String incomingMailServerHostName)
    {
        IncomingMailServerHostName = incomingMailServerHostName;
    }

    public int getIncomingMailServerPortNumber()
    {
        return IncomingMailServerPortNumber;
    }

    /**
     * Unlike readInt, this setter takes any int, negative values included.
     */
    public void setIncomingMailServerPortNumber(int incomingMailServerPortNumber)
    {
        IncomingMailServerPortNumber = incomingMailServerPortNumber;
    }

    public boolean isIncomingMailServerUseSSL()
    {
        return IncomingMailServerUseSSL;
    }

    public void setIncomingMailServerUseSSL(boolean incomingMailServerUseSSL)
    {
        IncomingMailServerUseSSL = incomingMailServerUseSSL;
    }

    public String getIncomingMailServerUsername()
    {
        return IncomingMailServerUsername;
    }

    public void setIncomingMailServerUsername(String incomingMailServerUsername)
    {
        IncomingMailServerUsername = incomingMailServerUsername;
    }

    public String getIncomingPassword()
    {
        return IncomingPassword;
    }

    /**
     * Kept and returned as given; this class applies no encoding to it.
     */
    public void setIncomingPassword(String incomingPassword)
    {
        IncomingPassword = incomingPassword;
    }

    public String getIncomingMailServerIMAPPathPrefix()
    {
        return IncomingMailServerIMAPPathPrefix;
    }

    public void setIncomingMailServerIMAPPathPrefix(String incomingMailServerIMAPPathPrefix)
    {
        IncomingMailServerIMAPPathPrefix = incomingMailServerIMAPPathPrefix;
    }

    public String getOutgoingMailServerAuthentication()
    {
        return OutgoingMailServerAuthentication;
    }

    public void setOutgoingMailServerAuthentication(String outgoingMailServerAuthentication)
    {
        OutgoingMailServerAuthentication = outgoingMailServerAuthentication;
    }

    public String getOutgoingMailServerHostName()
    {
        return OutgoingMailServerHostName;
    }

    public void setOutgoingMailServerHostName(String outgoingMailServerHostName)
    {
        OutgoingMailServerHostName = outgoingMailServerHostName;
    }

    public int getOutgoingMailServerPortNumber()
    {
        return OutgoingMailServerPortNumber;
    }

    public void setOutgoingMailServerPortNumber(int outgoingMailServerPortNumber)
    {
        // Like the incoming setter, this accepts any int with no range check.
        OutgoingMailServerPortNumber = outgoingMailServerPortNumber;
    }

    public boolean isOutgoingMailServerUseSSL()
    {
        return OutgoingMailServerUseSSL;
    }

    public void setOutgoingMailServerUseSSL(boolean outgoingMailServerUseSSL)
    {
        OutgoingMailServerUseSSL = outgoingMailServerUseSSL;
    }

    public String getOutgoingMailServerUsername()
    {
        return OutgoingMailServerUsername;
    }

    public void setOutgoingMailServerUsername(String outgoingMailServerUsername)
    {
        OutgoingMailServerUsername = outgoingMailServerUsername;
    }

    public String getOutgoingPassword()
    {
        return OutgoingPassword;
    }

    public void setOutgoingPassword(String outgoingPassword)
    {
        // Sets only the outgoing password; the same-as-incoming flag is left as it was.
        OutgoingPassword = outgoingPassword;
    }

    public boolean isOutgoingPasswordSameAsIncomingPassword()
    {
        return OutgoingPasswordSameAsIncomingPassword;
    }

    public void setOutgoingPasswordSameAsIncomingPassword(boolean outgoingPasswordSameAsIncomingPassword)
    {
        // Changing the flag does not touch either password field.
        OutgoingPasswordSameAsIncomingPassword = outgoingPasswordSameAsIncomingPassword;
    }

    public boolean isPreventMove()
    {
        return PreventMove;
    }

    public void setPreventMove(boolean preventMove)
    {
        PreventMove = preventMove;
    }

    public boolean isPreventAppSheet()
    {
        return PreventAppSheet;
    }

    public void setPreventAppSheet(boolean preventAppSheet)
    {
        PreventAppSheet = preventAppSheet;
    }

    public boolean isDisableMailRecentsSyncing()
    {
        return DisableMailRecentsSyncing;
    }

    public void setDisableMailRecentsSyncing(boolean disableMailRecentsSyncing)
    {
        DisableMailRecentsSyncing = disableMailRecentsSyncing;
    }

    public boolean isSMIMEEnabled()
    {
        return SMIMEEnabled;
    }

    public void setSMIMEEnabled(boolean sMIMEEnabled)
    {
        // Independent of the two certificate UUIDs; setting it does not require them to be set.
        SMIMEEnabled = sMIMEEnabled;
    }

    public String getSMIMESigningCertificateUUID()
    {
        return SMIMESigningCertificateUUID;
    }

    public void setSMIMESigningCertificateUUID(String sMIMESigningCertificateUUID)
    {
        // Stored as plain text; no lookup or format check happens here.
        SMIMESigningCertificateUUID = sMIMESigningCertificateUUID;
    }

    public String getSMIMEEncryptionCertificateUUID()
    {
        return SMIMEEncryptionCertificateUUID;
    }

    public void setSMIMEEncryptionCertificateUUID(String sMIMEEncryptionCertificateUUID)
    {
        // Stored as plain text, like the signing UUID.
        SMIMEEncryptionCertificateUUID = sMIMEEncryptionCertificateUUID;
    }
}
