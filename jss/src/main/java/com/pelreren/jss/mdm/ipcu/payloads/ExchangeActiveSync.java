/*
 * Holds one Exchange ActiveSync account payload and moves it between three forms: the profile XML
 * written by appendXML, stored XML loaded through the parent's fromXML, and the web form read by
 * readObjectChangesFromRequest. The form read overwrites each editable field from a request
 * parameter named by a field constant plus the payload's index. Bad input raises the inherited
 * error count and, when a response is given, attaches an error under this payload's side tab. The
 * constructor runs setDefaults, which leaves SSL on, so a new payload starts with SSL until a form
 * or the XML says otherwise.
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
 * An Exchange ActiveSync account; it authenticates with the password or with the identity named by
 * PayloadCertificateUUID.
 */
public class ExchangeActiveSync extends Payload
{
    /**
     * Type identifier handed to the parent constructor as this payload's type.
     */
    public static final String PayloadType = "com.apple.eas.account";

    /**
     * Side tab name passed with every form error, so errors are filed under this payload's tab.
     */
    public static final String SIDE_TAB = "Exchange ActiveSync";
    /**
     * Form field base names. Each is read with "_" and the payload index appended, so the host
     * field of payload 2 is FIELD_EAS_HOST_2.
     */
    public static final String FIELD_EAS_EMAIL_ADDRESS = "FIELD_EAS_EMAIL_ADDRESS";
    public static final String FIELD_EAS_HOST = "FIELD_EAS_HOST";
    public static final String FIELD_EAS_SSL = "FIELD_EAS_SSL";
    public static final String FIELD_EAS_USER_NAME = "FIELD_EAS_USER_NAME";
    public static final String FIELD_EAS_PASSWORD = "FIELD_EAS_PASSWORD";
    public static final String FIELD_EAS_CERTIFICATE_NAME = "FIELD_EAS_CERTIFICATE_NAME";
    public static final String FIELD_EAS_CERTIFICATE_PASSWORD = "FIELD_EAS_CERTIFICATE_PASSWORD";
    public static final String FIELD_EAS_PAYLOAD_CERTIFICATE_UUID = "FIELD_EAS_PAYLOAD_CERTIFICATE_UUID";
    public static final String FIELD_EAS_MAIL_NUMBER_OF_PAST_DAYS_TO_SYNC = "FIELD_EAS_MAIL_NUMBER_OF_PAST_DAYS_TO_SYNC";
    public static final String FIELD_EAS_PREVENT_MOVE = "FIELD_EAS_PREVENT_MOVE";
    public static final String FIELD_EAS_PREVENT_APP_SHEET = "FIELD_EAS_PREVENT_APP_SHEET";
    public static final String FIELD_EAS_DISABLE_MAIL_RECENTS_SYNCING = "FIELD_EAS_DISABLE_MAIL_RECENTS_SYNCING";
    public static final String FIELD_EAS_SMIMEENABLED = "FIELD_EAS_SMIMEENABLED";
    public static final String FIELD_EAS_SMIMESIGNING_CERTIFICATE_UUID = "FIELD_EAS_SMIMESIGNING_CERTIFICATE_UUID";
    public static final String FIELD_EAS_SMIMEENCRYPTION_CERTIFICATE_UUID = "FIELD_EAS_SMIMEENCRYPTION_CERTIFICATE_UUID";

    /**
     * Each field is written under a key spelled like its name in appendXML.
     * DisableMailRecentsSyncing is the one exception: its key starts with a lower-case d.
     */
    private String EmailAddress;
    private String Host;
    private boolean SSL;
    private String UserName;
    private String Password;
    /**
     * Raw certificate bytes. The form read never sets them, so they keep whatever the setter or
     * the XML load put there.
     */
    private byte[] Certificate;
    private String CertificateName;
    private String CertificatePassword;
    private String PayloadCertificateUUID;
    /**
     * When set from the form this is 0 or more, and an empty field gives 0.
     */
    private int MailNumberOfPastDaysToSync;
    private boolean PreventMove;
    private boolean PreventAppSheet;
    private boolean DisableMailRecentsSyncing;
    private boolean SMIMEEnabled;
    private String SMIMESigningCertificateUUID;
    private String SMIMEEncryptionCertificateUUID;

    public ExchangeActiveSync()
    {
        super(PayloadType, "Exchange ActiveSync", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        // The shared string initialisation runs first, then SSL is switched on. A later form read
        // turns SSL off again if the checkbox parameter is absent.
        PayloadTypes.initializeStrings(this);
        SSL = true;
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The parent's keys are written first, then this payload's keys in the order below.
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(EmailAddress, "EmailAddress", doc, parent, true);
        XMLFormatUtility.appendValue(Host, "Host", doc, parent, true);
        XMLFormatUtility.appendValue(SSL, "SSL", doc, parent);
        XMLFormatUtility.appendValue(UserName, "UserName", doc, parent, true);
        XMLFormatUtility.appendValue(Password, "Password", doc, parent, true);
        XMLFormatUtility.appendValue(Certificate, "Certificate", doc, parent, true);
        XMLFormatUtility.appendValue(CertificateName, "CertificateName", doc, parent, true);
        XMLFormatUtility.appendValue(CertificatePassword, "CertificatePassword", doc, parent, true);
        XMLFormatUtility.appendValue(PayloadCertificateUUID, "PayloadCertificateUUID", doc, parent, true);
        XMLFormatUtility.appendValue(MailNumberOfPastDaysToSync, "MailNumberOfPastDaysToSync", doc, parent, true);
        XMLFormatUtility.appendValue(PreventMove, "PreventMove", doc, parent);
        XMLFormatUtility.appendValue(PreventAppSheet, "PreventAppSheet", doc, parent);
        // The key is spelled with a lower-case d here, unlike the field. Renaming it changes the
        // key the profile carries.
        XMLFormatUtility.appendValue(DisableMailRecentsSyncing, "disableMailRecentsSyncing", doc, parent);
        XMLFormatUtility.appendValue(SMIMEEnabled, "SMIMEEnabled", doc, parent);
        XMLFormatUtility.appendValue(SMIMESigningCertificateUUID, "SMIMESigningCertificateUUID", doc, parent, true);
        XMLFormatUtility.appendValue(SMIMEEncryptionCertificateUUID, "SMIMEEncryptionCertificateUUID", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        // Hands the parent both the node and this payload to fill.
        super.fromXML(parent, this);
    }

    /**
     * Reads this payload's fields (suffixed with its index) from the form; an empty required
     * field counts as an error, reported on the page when there is one.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        // For index 3 the suffix is "_3", so the host is read from FIELD_EAS_HOST_3 and each
        // payload on the page reads only its own fields.
        String suffix = "_" + getIndex();
        EmailAddress = request.getParameter(FIELD_EAS_EMAIL_ADDRESS + suffix);
        Host = request.getParameter(FIELD_EAS_HOST + suffix);
        // Host is the only field that must be non-empty. A missing or empty host is counted as an
        // error, but the value is still stored.
        if (Host == null || Host.isEmpty())
        {
            reportError(FIELD_EAS_HOST + suffix, response);
        }
        // Checkboxes count as on when the parameter is present, whatever its value, and off when
        // it is absent. Clearing the box therefore drops the SSL default.
        SSL = request.getParameter(FIELD_EAS_SSL + suffix) != null;
        // A text field missing from the request is stored as null, not as an empty string.
        UserName = request.getParameter(FIELD_EAS_USER_NAME + suffix);
        Password = request.getParameter(FIELD_EAS_PASSWORD + suffix);
        CertificateName = request.getParameter(FIELD_EAS_CERTIFICATE_NAME + suffix);
        CertificatePassword = request.getParameter(FIELD_EAS_CERTIFICATE_PASSWORD + suffix);
        PayloadCertificateUUID = request.getParameter(FIELD_EAS_PAYLOAD_CERTIFICATE_UUID + suffix);
        // The days value goes through readInt, so blank input gives 0 and bad input gives 0 plus
        // an error.
        MailNumberOfPastDaysToSync = readInt(request, FIELD_EAS_MAIL_NUMBER_OF_PAST_DAYS_TO_SYNC + suffix, response);
        PreventMove = request.getParameter(FIELD_EAS_PREVENT_MOVE + suffix) != null;
        PreventAppSheet = request.getParameter(FIELD_EAS_PREVENT_APP_SHEET + suffix) != null;
        DisableMailRecentsSyncing = request.getParameter(FIELD_EAS_DISABLE_MAIL_RECENTS_SYNCING + suffix) != null;
        SMIMEEnabled = request.getParameter(FIELD_EAS_SMIMEENABLED + suffix) != null;
        SMIMESigningCertificateUUID = request.getParameter(FIELD_EAS_SMIMESIGNING_CERTIFICATE_UUID + suffix);
        SMIMEEncryptionCertificateUUID = request.getParameter(FIELD_EAS_SMIMEENCRYPTION_CERTIFICATE_UUID + suffix);
    }

    /**
     * An empty field reads as 0; a value that is no whole number from 0 up is an error.
     */
    private int readInt(HttpServletRequest request, String field, HTMLResponse<? extends CRUDObject> response)
    {
        String value = request.getParameter(field);
        // Missing or blank input yields 0 with no error; for example, "  " gives 0.
        if (value == null || value.trim().isEmpty())
        {
            return 0;
        }
        try
        {
            // Surrounding spaces are trimmed first, so " 14 " gives 14. Text such as "abc", or a
            // value past int range such as "3000000000", throws and falls through to the error.
            int i = Integer.parseInt(value.trim());
            // Negative numbers such as "-5" parse but are rejected below.
            if (i >= 0)
            {
                return i;
            }
        }
        catch (NumberFormatException e)
        {
            // reported below
        }
        // Every rejected value is counted and reported, and 0 is returned in its place.
        reportError(field, response);
        return 0;
    }

    /**
     * The error count rises even when response is null. Only the page message needs a response,
     * and it is added with empty text under the profile tab and this payload's side tab.
     */
    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        incrementErrorCount();
        if (response != null)
        {
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB, null, null);
        }
    }

    public String getEmailAddress()
    {
        return EmailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        EmailAddress = emailAddress;
    }

    public String getHost()
    {
        return Host;
    }

    public void setHost(String host)
    {
        Host = host;
    }

    public boolean isSSL()
    {
        return SSL;
    }

    public void setSSL(boolean sSL)
    {
        SSL = sSL;
    }

    public String getUserName()
    {
        return UserName;
    }

    public void setUserName(String userName)
    {
        UserName = userName;
    }

    public String getPassword()
    {
        return Password;
    }

    public void setPassword(String password)
    {
        Password = password;
    }

    public byte[] getCertificate()
    {
        return Certificate;
    }

    /**
     * Stores the array as given, not a copy, so later changes to it show in this payload's output.
     */
    public void setCertificate(byte[] certificate)
    {
        Certificate = certificate;
    }

    public String getCertificateName()
    {
        return CertificateName;
    }

    public void setCertificateName(String certificateName)
    {
        CertificateName = certificateName;
    }

    public String getCertificatePassword()
    {
        return CertificatePassword;
    }

    public void setCertificatePassword(String certificatePassword)
    {
        CertificatePassword = certificatePassword;
    }

    public String getPayloadCertificateUUID()
    {
        return PayloadCertificateUUID;
    }

    public void setPayloadCertificateUUID(String payloadCertificateUUID)
    {
        PayloadCertificateUUID = payloadCertificateUUID;
    }

    public int getMailNumberOfPastDaysToSync()
    {
        return MailNumberOfPastDaysToSync;
    }

    public void setMailNumberOfPastDaysToSync(int mailNumberOfPastDaysToSync)
    {
        MailNumberOfPastDaysToSync = mailNumberOfPastDaysToSync;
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
        SMIMEEnabled = sMIMEEnabled;
    }

    public String getSMIMESigningCertificateUUID()
    {
        return SMIMESigningCertificateUUID;
    }

    public void setSMIMESigningCertificateUUID(String sMIMESigningCertificateUUID)
    {
        SMIMESigningCertificateUUID = sMIMESigningCertificateUUID;
    }

    public String getSMIMEEncryptionCertificateUUID()
    {
        return SMIMEEncryptionCertificateUUID;
    }

    public void setSMIMEEncryptionCertificateUUID(String sMIMEEncryptionCertificateUUID)
    {
        SMIMEEncryptionCertificateUUID = sMIMEEncryptionCertificateUUID;
    }
}
