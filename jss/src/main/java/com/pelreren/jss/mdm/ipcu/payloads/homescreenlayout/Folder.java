/*
 * Models a folder on a home screen layout as a layout item whose Pages entry holds one
 * HomeScreenLayoutPage. The constructor turns the raw item list from the source data into typed
 * items on that page through HomeScreenLayoutItem.from. appendXML then writes the folder as a dict
 * with DisplayName, Type and a Pages array of per-page arrays. A folder is identified by its
 * display name, so two folders with the same name compare equal.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

import com.google.common.collect.Lists;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

@SuppressWarnings({"GwtInconsistentSerializableClass", "WeakerAccess"})
public class Folder extends HomeScreenLayoutItem
{
    private static final long serialVersionUID = -6987675325625938105L;

    @SuppressWarnings("unchecked")
    protected Folder(DefaultData data)
    {
        super(data);
        // The list is stored under Pages before it is filled; items added to folderPage afterwards
        // still show up because the same list and page objects are kept.
        List<HomeScreenLayoutPage> onlyOnePage = Lists.newArrayList();
        setPages(onlyOnePage);
        HomeScreenLayoutPage folderPage = new HomeScreenLayoutPage();
        onlyOnePage.add(folderPage);

        // Reads the raw Pages entry from the source data, not from this object, whose Pages entry
        // now holds the typed list.
        List<DefaultData> items = (List<DefaultData>) data.get("Pages");
        if (items != null)
        {
            // "Pages" is a list of pages; only the first page's items are read
            items = (List<DefaultData>) ((List<?>) items).get(0);
            for (DefaultData item : items)
            {
                // Items of an unknown type come back as null from from() and are not added to
                // the page.
                HomeScreenLayoutItem layoutItem = HomeScreenLayoutItem.from(item);
                if (layoutItem != null)
                {
                    folderPage.add(layoutItem);
                }
            }
        }
    }

    @Override
    public void
    appendXML(Document document, Node root)
    {
        // The folder becomes its own dict under root, and its keys and pages are written inside
        // that dict rather than directly into root.
        Element dictElement = document.createElement("dict");
        root.appendChild(dictElement);
        XMLFormatUtility.appendValue(getDisplayName(), "DisplayName", document, dictElement);
        XMLFormatUtility.appendValue(getType(), "Type", document, dictElement);
        appendPages(document, dictElement);
    }

    private void
    appendPages(Document document, Node root)
    {
        Element keyElement = document.createElement("key");
        Text keyText = document.createTextNode("Pages");
        keyElement.appendChild(keyText);
        root.appendChild(keyElement);
        Element arrayElement = document.createElement("array");
        root.appendChild(arrayElement);
        for (HomeScreenLayoutContentContainer page : getPages())
        {
            // Each page appends its own inner array, so a folder with one page yields Pages as an
            // array holding one array of items.
            page.appendXML(document, arrayElement);
        }
    }

    @Override
    public String
    getIdentifier()
    {
        // Equality and hashing in HomeScreenLayoutItem use this value, so renaming a folder
        // changes its identity.
        return getDisplayName();
    }

    @Override
    public void
    setIdentifier(DefaultData data, String defaultIdentifier)
    {
        // Takes DisplayName from data, falling back to defaultIdentifier when it is absent; copyOf
        // passes " " here.
        String identifier = StringUtils.defaultString((String) data.get("DisplayName"), defaultIdentifier);
        setDisplayName(identifier);
    }

    public HomeScreenLayoutPage
    getPage(int pageNbr)
    {
        // pageNbr is a zero-based index into the Pages list; getPageCount gives the upper bound.
        return getPages().get(pageNbr);
    }

    public int
    getPageCount()
    {
        return getPages().size();
    }

    @SuppressWarnings("unchecked")
    public List<HomeScreenLayoutPage>
    getPages()
    {
        return (List<HomeScreenLayoutPage>) get("Pages");
    }

    public void
    setPages(List<HomeScreenLayoutPage> pages)
    {
        put("Pages", pages);
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    @Override
    public void
    writeSetting(Document xmldoc, Element root)
    {
        XMLUtils.addElementToDocument(xmldoc, root, "name", getDisplayName());
        XMLUtils.addElementToDocument(xmldoc, root, "type", getType());
        // A folder has no bundle ID or URL, so a single space fills the item element.
        XMLUtils.addElementToDocument(xmldoc, root, "item", " ");
    }
}
