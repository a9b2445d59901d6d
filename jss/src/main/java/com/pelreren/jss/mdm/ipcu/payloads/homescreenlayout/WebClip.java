/*
 * Represents a web clip on a home screen layout, identified by the URL kept under URL in its data
 * map.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("GwtInconsistentSerializableClass")
public class WebClip extends HomeScreenLayoutItem
{
    private static final long serialVersionUID = -6987675325625938105L;

    protected WebClip(DefaultData data)
    {
        super(data);
    }

    @Override
    public String getIdentifier()
    {
        return getURL();
    }

    @Override
    public void setIdentifier(DefaultData data, String defaultIdentifier)
    {
        // Takes URL from data, or else defaultIdentifier, such as the Identifier passed to
        // HomeScreenLayoutItem.from or the " " passed by copyOf.
        String identifier = StringUtils.defaultString((String) data.get("URL"), defaultIdentifier);
        setURL(identifier);
    }

    public String getURL()
    {
        return (String) get("URL");
    }

    public void setURL(String url)
    {
        put("URL", url);
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    @Override
    public void writeSetting(Document xmldoc, Element root)
    {
        XMLUtils.addElementToDocument(xmldoc, root, "name", getDisplayName());
        XMLUtils.addElementToDocument(xmldoc, root, "type", getType());
        // The URL fills the item element, where an Application writes its bundle ID.
        XMLUtils.addElementToDocument(xmldoc, root, "item", getURL());
    }
}
