/*
 * Holds the dock's items and writes them through XMLFormatUtility as the value of a Dock key in
 * the profile XML.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@SuppressWarnings("GwtInconsistentSerializableClass")
public class HomeScreenLayoutDock extends HomeScreenLayoutContentContainer
{
    public HomeScreenLayoutDock()
    {
        super();
    }

    @Override
    public void
    appendXML(Document document, Node root)
    {
        XMLFormatUtility.appendValue(getItems(), "Dock", document, root, true);
    }
}
