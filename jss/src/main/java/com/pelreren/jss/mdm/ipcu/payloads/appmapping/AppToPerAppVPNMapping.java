/*
 * Holds the per-app VPN mapping list of a profile and writes it out under the AppLayerVPNMapping
 * key, after the common payload keys that appendXMLParent adds. The list starts empty in
 * setDefaults, and setAppLayerVPNMapping rebuilds it from an XML array node. fromXML hands parsing
 * to the Payload base class together with this object.
 */
package com.pelreren.jss.mdm.ipcu.payloads.appmapping;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Maps macOS apps to per-app VPN connections (AppLayerVPNMapping): each entry names the app
 * (Identifier, DesignatedRequirement, SigningIdentifier) and the VPNUUID of its connection.
 */
public class AppToPerAppVPNMapping extends Payload
{
    public static final String PayloadType = "com.apple.vpn.managed.appmapping";

    /**
     * Not null once constructed, because setDefaults and setAppLayerVPNMapping each assign a new
     * list.
     */
    private List<DefaultData> AppLayerVPNMapping;

    public AppToPerAppVPNMapping()
    {
        super(PayloadType, "App-to-Per-App VPN Mapping", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        AppLayerVPNMapping = new ArrayList<DefaultData>();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(AppLayerVPNMapping, "AppLayerVPNMapping", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    public void setAppLayerVPNMapping(Node array)
    {
        // The list is replaced rather than extended, so a second call keeps only the entries of
        // the second array.
        AppLayerVPNMapping = new ArrayList<DefaultData>();
        for (Object o : DefaultData.createArray(array))
        {
            // Elements that createArray returns which are not DefaultData dicts are dropped
            // without notice.
            if (o instanceof DefaultData)
            {
                AppLayerVPNMapping.add((DefaultData) o);
            }
        }
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }
}
