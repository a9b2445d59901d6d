/*
 * Holds the single password that guards removal of a profile and writes it as a RemovalPassword
 * key straight into the payload dict, after the keys appendXMLParent writes for every payload.
 * Reading a profile goes through the base class's fromXML with this object as its target. Both
 * isAllowMultiplePayloads returning false and canCoexist refusing a second payload of the same
 * type keep this to one per profile.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The removal password payload: the profile can only be removed with this password.
 */
public class Security extends Payload
{
    public static final String PayloadType = "com.apple.profileRemovalPassword";

    private String RemovalPassword;

    public Security()
    {
        super(PayloadType, "Removal Password", "");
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
        XMLFormatUtility.appendValue(RemovalPassword, "RemovalPassword", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    /**
     * A profile holds at most one removal password.
     */
    @Override
    public boolean canCoexist(Payload p)
    {
        // The base class's check still applies; this only adds the refusal of any other payload
        // whose type equals PayloadType.
        return super.canCoexist(p) && !PayloadType.equals(p.getPayloadType());
    }

    public String getRemovalPassword()
    {
        return RemovalPassword;
    }

    public void setRemovalPassword(String removalPassword)
    {
        RemovalPassword = removalPassword;
    }
}
