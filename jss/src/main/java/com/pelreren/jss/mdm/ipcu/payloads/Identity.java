/*
 * Holds the six text fields of an identification payload. appendXML writes them after the parent's
 * keys, and loading goes through the parent's fromXML, which is handed this object. setDefaults,
 * run by the constructor, only applies the shared string initialisation; no other defaults are
 * set.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Asks the user for a name, email address and password when the profile is installed.
 */
public class Identity extends Payload
{
    /**
     * Type identifier handed to the parent constructor along with the display name Identification.
     */
    public static final String PayloadType = "com.apple.configurationprofile.identification";

    /**
     * Each field is written under a key spelled exactly like its name.
     */
    private String FullName;
    private String EmailAddress;
    private String UserName;
    private String Password;
    private String Prompt;
    private String PromptMessage;

    public Identity()
    {
        super(PayloadType, "Identification", "");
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
        // The parent's keys come first, then the six text keys in the order below.
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(FullName, "FullName", doc, parent, true);
        XMLFormatUtility.appendValue(EmailAddress, "EmailAddress", doc, parent, true);
        XMLFormatUtility.appendValue(UserName, "UserName", doc, parent, true);
        XMLFormatUtility.appendValue(Password, "Password", doc, parent, true);
        XMLFormatUtility.appendValue(Prompt, "Prompt", doc, parent, true);
        XMLFormatUtility.appendValue(PromptMessage, "PromptMessage", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * Overrides the inherited answer with false for this payload type.
     */
    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    public String getFullName()
    {
        return FullName;
    }

    public void setFullName(String fullName)
    {
        FullName = fullName;
    }

    public String getEmailAddress()
    {
        return EmailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        EmailAddress = emailAddress;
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

    public String getPrompt()
    {
        return Prompt;
    }

    public void setPrompt(String prompt)
    {
        Prompt = prompt;
    }

    public String getPromptMessage()
    {
        return PromptMessage;
    }

    public void setPromptMessage(String promptMessage)
    {
        PromptMessage = promptMessage;
    }
}
