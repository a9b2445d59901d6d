/*
 * Holds the fields of an MDM enrollment payload and writes each under a key spelled like its
 * field, after the parent's keys. Loading goes through the parent's fromXML with this object
 * passed along. Only setters are exposed, so values come in through them or the XML load and go
 * out only through appendXML. setDefaults, run by the constructor, starts ServerCapabilities as an
 * empty list; the int and booleans keep the Java defaults of 0 and false until set.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The MDM payload of an enrollment profile: where the device checks in and fetches commands, the
 * push topic, the identity it signs with and the rights the server has on it.
 */
public class MDM extends Payload
{
    public static final String PayloadType = "com.apple.mdm";

    /**
     * Stays 0 until setAccessRights or the XML load changes it.
     */
    private int AccessRights;
    private String CheckInURL;
    private boolean CheckOutWhenRemoved;
    private String IdentityCertificateUUID;
    private List<String> ServerCapabilities;
    private String ServerURL;
    private boolean SignMessage;
    private String Topic;
    private boolean UseDevelopmentAPNS;

    public MDM()
    {
        super(PayloadType, "MDM", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        // An empty list rather than null, so appendXML has a list to pass until a setter replaces
        // it.
        ServerCapabilities = new ArrayList<String>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        // The parent's keys are already written, so these nine keys follow them in the order
        // below.
        XMLFormatUtility.appendValue(AccessRights, "AccessRights", doc, parent);
        XMLFormatUtility.appendValue(CheckInURL, "CheckInURL", doc, parent, true);
        XMLFormatUtility.appendValue(CheckOutWhenRemoved, "CheckOutWhenRemoved", doc, parent);
        XMLFormatUtility.appendValue(IdentityCertificateUUID, "IdentityCertificateUUID", doc, parent);
        XMLFormatUtility.appendValue(ServerCapabilities, "ServerCapabilities", doc, parent, true);
        XMLFormatUtility.appendValue(ServerURL, "ServerURL", doc, parent);
        XMLFormatUtility.appendValue(SignMessage, "SignMessage", doc, parent);
        XMLFormatUtility.appendValue(Topic, "Topic", doc, parent);
        XMLFormatUtility.appendValue(UseDevelopmentAPNS, "UseDevelopmentAPNS", doc, parent);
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

    public void setAccessRights(int accessRights)
    {
        AccessRights = accessRights;
    }

    public void setCheckInURL(String checkInURL)
    {
        CheckInURL = checkInURL;
    }

    public void setCheckOutWhenRemoved(boolean checkOutWhenRemoved)
    {
        CheckOutWhenRemoved = checkOutWhenRemoved;
    }

    public void setIdentityCertificateUUID(String identityCertificateUUID)
    {
        IdentityCertificateUUID = identityCertificateUUID;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list appear in the next
     * appendXML; a null argument replaces the empty default.
     */
    public void setServerCapabilities(List<String> serverCapabilities)
    {
        ServerCapabilities = serverCapabilities;
    }

    public void setServerURL(String serverURL)
    {
        ServerURL = serverURL;
    }

    public void setSignMessage(boolean signMessage)
    {
        SignMessage = signMessage;
    }

    public void setTopic(String topic)
    {
        Topic = topic;
    }

    public void setUseDevelopmentAPNS(boolean useDevelopmentAPNS)
    {
        UseDevelopmentAPNS = useDevelopmentAPNS;
    }
}
