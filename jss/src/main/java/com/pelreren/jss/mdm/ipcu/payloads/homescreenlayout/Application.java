/*
 * Represents an app icon on a home screen layout, identified by the bundle ID stored under
 * BundleID in its data map.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("GwtInconsistentSerializableClass")
public class Application extends HomeScreenLayoutItem
{
    private static final long serialVersionUID = 5350781087537419343L;

    protected Application(DefaultData data)
    {
        super(data);
    }

    @Override
    public void setIdentifier(DefaultData data, String defaultIdentifier)
    {
        // When built through HomeScreenLayoutItem.from(type, bundleId, displayName), the data has
        // no BundleID key, so the Identifier value passed as defaultIdentifier becomes the bundle
        // ID.
        String identifier = StringUtils.defaultString((String) data.get("BundleID"), defaultIdentifier);
        setBundleID(identifier);
    }

    @Override
    public String getIdentifier()
    {
        return getBundleID();
    }

    public String getBundleID()
    {
        return (String) get("BundleID");
    }

    public void setBundleID(String bundleID)
    {
        put("BundleID", bundleID);
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    @Override
    public void writeSetting(Document xmldoc, Element root)
    {
        // Writes name, type and item elements with the bundle ID as item, the same three-element
        // shape that WebClip and Folder produce.
        XMLUtils.addElementToDocument(xmldoc, root, "name", getDisplayName());
        XMLUtils.addElementToDocument(xmldoc, root, "type", getType());
        XMLUtils.addElementToDocument(xmldoc, root, "item", getBundleID());
    }
}
