/*
 * Holds the catalog URL of the software update server a computer should use and writes it as the
 * CatalogURL key after the common payload keys; reading a profile fills it back through the base
 * class's fromXML. isAllowMultiplePayloads returns false, marking this type as one per profile.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The software update server a computer uses (CatalogURL).
 */
public class SoftwareUpdate extends Payload
{
    public static final String PayloadType = "com.apple.SoftwareUpdate";

    private String CatalogURL;

    public SoftwareUpdate()
    {
        super(PayloadType, "Software Update", "");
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
        XMLFormatUtility.appendValue(CatalogURL, "CatalogURL", doc, parent, true);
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

    public String getCatalogURL()
    {
        return CatalogURL;
    }

    public void setCatalogURL(String catalogURL)
    {
        CatalogURL = catalogURL;
    }
}
