/*
 * Represents one user of the education payload and writes itself as a plist dict. PasscodeType is
 * added only when a passcode type is set. The fields are filled through setters, and only
 * identifier and name can be read back.
 */
package com.pelreren.jss.mdm.ipcu.payloads.education;

import com.pelreren.jss.mdm.ipcu.XMLAppendable;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.users.roster.RosterPasscodeType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A teacher or student of the education payload: identifier, name, managed Apple ID, photo URL
 * and passcode type.
 */
public class EduUser implements XMLAppendable
{
    private String identifier;
    private String name;
    private String appleID;
    private String imageURL;
    private RosterPasscodeType passcodeType;

    @Override
    public void appendXML(Document doc, Node parent)
    {
        Element dict = doc.createElement("dict");
        parent.appendChild(dict);
        // Identifier is written through the overload without the trailing true flag that the other
        // string keys pass.
        XMLFormatUtility.appendValue(identifier, "Identifier", doc, dict);
        XMLFormatUtility.appendValue(name, "Name", doc, dict, true);
        XMLFormatUtility.appendValue(appleID, "AppleID", doc, dict, true);
        XMLFormatUtility.appendValue(imageURL, "ImageURL", doc, dict, true);
        // With no passcode type, the PasscodeType key is left out entirely. Otherwise the value
        // written is the string from getAppleProfileStr.
        if (passcodeType != null)
        {
            XMLFormatUtility.appendValue(passcodeType.getAppleProfileStr(), "PasscodeType", doc, dict);
        }
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setAppleID(String appleID)
    {
        this.appleID = appleID;
    }

    public void setImageURL(String imageURL)
    {
        this.imageURL = imageURL;
    }

    public void setPasscodeType(RosterPasscodeType passcodeType)
    {
        this.passcodeType = passcodeType;
    }

    @Override
    public String toString()
    {
        // This leaves out imageURL and passcodeType, so two users that differ only in those print
        // the same.
        return "EduUser [identifier=" + identifier + ", name=" + name + ", appleID=" + appleID + "]";
    }
}
