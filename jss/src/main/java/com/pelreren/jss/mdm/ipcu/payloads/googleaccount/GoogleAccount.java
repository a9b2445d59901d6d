/*
 * Holds the settings of one Google account payload and moves them between an HTML form, the
 * profile XML and the communication service rules. readObjectChangesFromRequest fills the three
 * string fields from request parameters suffixed with the payload's index, flags a blank email
 * address as an error, then hands the request to CommunictionServiceRulesHelper for the rules.
 * appendXML later writes the parent's entries, the three fields and, when one has been set, the
 * rules object into the profile document. Both constructors reset the fields to empty strings, so
 * the getters return "" rather than null until a value is set.
 */
package com.pelreren.jss.mdm.ipcu.payloads.googleaccount;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.CommunicationServiceRules;
import com.pelreren.jss.mdm.ipcu.payloads.CommunictionServiceRulesHelper;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.ICommunicationServiceRules;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.Triple;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GoogleAccount extends Payload implements ICommunicationServiceRules
{
    public static final String SIDE_TAB_GOOGLE_ACCOUNT = "Google Account";
    public static final String FIELD_CONFIGURE_GOOGLE_ACCOUNT = "FIELD_CONFIGURE_GOOGLE_ACCOUNT";
    public static final String FIELD_ACCOUNT_DESCRIPTION = "FIELD_ACCOUNT_DESCRIPTION";
    public static final String FIELD_ACCOUNT_NAME = "FIELD_ACCOUNT_NAME";
    public static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";

    public static final String PayloadType = "com.apple.google-oauth";
    private String AccountDescription;
    private String AccountName;
    private String EmailAddress;

    /**
     * Stays null until one of the two setters runs; appendXML then writes no rules at all.
     */
    private CommunicationServiceRules communicationServiceRules;

    public GoogleAccount()
    {
        super(PayloadType, SIDE_TAB_GOOGLE_ACCOUNT, "");
        setDefaults();
    }


    /**
     * constructor here that gives the payload a specific description
     *
     * @param description the payload description
     */
    public GoogleAccount(String description)
    {
        super(PayloadType, SIDE_TAB_GOOGLE_ACCOUNT, description);
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        AccountDescription = "";
        AccountName = "";
        EmailAddress = "";
    }

    @Override
    public void appendXML(Document xmldoc, Node root, AppleMDMCapable object, Configuration config) throws ConfigurationProfileException
    {
        // Parent entries are written first, so the account keys follow them under the same root.
        super.appendXMLParent(xmldoc, root);

        XMLFormatUtility.appendValue(EmailAddress, "EmailAddress", xmldoc, root);
        XMLFormatUtility.appendValue(AccountDescription, "AccountDescription", xmldoc, root, true);
        XMLFormatUtility.appendValue(AccountName, "AccountName", xmldoc, root, true);

        if (communicationServiceRules != null)
        {
            communicationServiceRules.appendXML(xmldoc, root);
        }
    }

    @Override
    public void fromXML(Node payloadNode)
    {
        // Reading is done entirely by the parent's fromXML with this object as its target; nothing
        // in this class reads the node itself.
        super.fromXML(payloadNode, this);
    }

    public String getAccountDescription()
    {
        return AccountDescription;
    }

    public void setAccountDescription(String accountDescription)
    {
        this.AccountDescription = accountDescription;
    }

    public String getAccountName()
    {
        return AccountName;
    }

    public void setAccountName(String accountName)
    {
        this.AccountName = accountName;
    }

    public String getEmailAddress()
    {
        return EmailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.EmailAddress = emailAddress;
    }

    public static Triple<String, String, String> getPayloadOption()
    {
        // Bundles the side tab label, payload type and form field name, in that order, as one
        // option entry.
        return new Triple<>(SIDE_TAB_GOOGLE_ACCOUNT, PayloadType, FIELD_CONFIGURE_GOOGLE_ACCOUNT);
    }

    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> homepage, List<Payload> payloadsForUpdate)
    {
        // Form fields carry the payload's index as a suffix, so for index 2 the description is
        // read from FIELD_ACCOUNT_DESCRIPTION_2; a missing parameter leaves the field null.
        setAccountDescription(request.getParameter(FIELD_ACCOUNT_DESCRIPTION + "_" + getIndex()));
        setAccountName(request.getParameter(FIELD_ACCOUNT_NAME + "_" + getIndex()));
        setEmailAddress(request.getParameter(FIELD_EMAIL_ADDRESS + "_" + getIndex()));

        // Only the email address is checked; a null, empty or whitespace-only value counts one
        // error and records it against the same indexed field name.
        if (StringUtils.isBlank(getEmailAddress()))
        {
            incrementErrorCount();
            homepage.addErrorToRequest(FIELD_EMAIL_ADDRESS + "_" + getIndex(), "", "Options", SIDE_TAB_GOOGLE_ACCOUNT, null, null);
        }
        // The rules are read even when the email check failed, so both kinds of input are
        // processed in one pass.
        CommunictionServiceRulesHelper.readObjectChangesFromRequest(this, request, getIndex());
    }


    @Override
    public CommunicationServiceRules getCommunicationServiceRules()
    {
        return communicationServiceRules;
    }

    @Override
    public void setCommunicationServiceRules(CommunicationServiceRules rule)
    {
        this.communicationServiceRules = rule;
    }

    @Override
    public void setCommunicationServiceRules(Node cmdRules)
    {
        // Builds a fresh rules object from the XML node, replacing any earlier one.
        this.communicationServiceRules = new CommunicationServiceRules(cmdRules);
    }
}
