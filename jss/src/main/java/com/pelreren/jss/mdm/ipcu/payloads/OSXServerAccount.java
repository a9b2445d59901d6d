/*
 * Holds the four text fields of an OS X Server account payload and writes each under a key spelled
 * like its field, after the parent's keys in appendXML. Loading goes through the parent's fromXML
 * with this object passed along. setDefaults, run by the constructor, only applies the shared
 * string initialisation.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An account on an OS X server (documents over WebDAV).
 */
public class OSXServerAccount extends Payload
{
    /**
     * Type identifier handed to the parent constructor along with the display name OS X Server
     * Account.
     */
    public static final String PayloadType = "com.apple.osxserver.account";

    private String AccountDescription;
    private String HostName;
    private String UserName;
    private String Password;

    public OSXServerAccount()
    {
        super(PayloadType, "OS X Server Account", "");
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
        // The keys appear under parent in this order: description, host, user name, password.
        XMLFormatUtility.appendValue(AccountDescription, "AccountDescription", doc, parent, true);
        XMLFormatUtility.appendValue(HostName, "HostName", doc, parent, true);
        XMLFormatUtility.appendValue(UserName, "UserName", doc, parent, true);
        XMLFormatUtility.appendValue(Password, "Password", doc, parent, true);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * Plain accessors with no checks: whatever a setter is given, null or empty included, is
     * stored and later handed to appendValue as is.
     */
    public String getAccountDescription()
    {
        return AccountDescription;
    }

    public void setAccountDescription(String accountDescription)
    {
        AccountDescription = accountDescription;
    }

    public String getHostName()
    {
        return HostName;
    }

    public void setHostName(String hostName)
    {
        HostName = hostName;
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
}
