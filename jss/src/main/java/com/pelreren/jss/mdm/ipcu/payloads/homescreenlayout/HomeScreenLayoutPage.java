/*
 * A page of the home screen layout: a container whose appendXML writes its items into one nested
 * array. It also finds the folders among its items, which contains uses to search folder pages as
 * well as the page itself. The writeSettings overloads add page and folder numbers to the settings
 * output.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

import com.google.common.collect.Lists;
import com.pelreren.jss.utils.XMLUtils;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressWarnings("GwtInconsistentSerializableClass")
public class HomeScreenLayoutPage extends HomeScreenLayoutContentContainer
{
    public HomeScreenLayoutPage()
    {
        super();
    }

    public HomeScreenLayoutPage(Collection<HomeScreenLayoutItem> items)
    {
        super(items);
    }

    @Override
    public void
    appendXML(Document document, Node root)
    {
        Element insideArray = document.createElement("array");
        root.appendChild(insideArray);

        // Items are written in list order, so reordering with swap changes their order in the
        // profile.
        for (HomeScreenLayoutItem item : getItems())
        {
            item.appendXML(document, insideArray);
        }
    }

    @SuppressWarnings("LawOfDemeter")
    @Override
    public boolean
    contains(HomeScreenLayoutItem item)
    {
        if (super.contains(item))
        {
            return true;
        }

        // Searching folder pages lets a duplicate check catch an app placed inside a folder on
        // this page.
        for (Folder f : this.getFolders())
        {
            for (HomeScreenLayoutPage p : f.getPages())
            {
                if (p.contains(item))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    public void writeSettings(Document xmldoc, Element root, String pageNbr)
    {
        super.writeSettings(xmldoc, root);
        XMLUtils.addElementToDocument(xmldoc, root, "pageNbr", pageNbr);
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    public void writeSettings(Document xmldoc, Element root, String pageNbr, String folderNbr)
    {
        super.writeSettings(xmldoc, root);
        XMLUtils.addElementToDocument(xmldoc, root, "pageNbr", pageNbr);
        XMLUtils.addElementToDocument(xmldoc, root, "folderNbr", folderNbr);
    }

    @SuppressWarnings({"LawOfDemeter", "WeakerAccess"})
    public List<Folder> getFolders()
    {
        List<Folder> folders = Lists.newArrayList();
        for (HomeScreenLayoutItem item : this.getItems())
        {
            // Folders are recognised by their Type value, and the cast relies on from having built
            // a Folder for that type.
            if (item.getType().equals("Folder"))
            {
                folders.add((Folder) item);
            }
        }
        return folders;
    }

    @SuppressWarnings("WeakerAccess")
    public int getFolderCount()
    {
        return getFolders().size();
    }

    @SuppressWarnings("WeakerAccess")
    public Folder getFolder(String number)
    {
        List<Folder> folders = getFolders();
        // number is parsed as a zero-based index among folders only, so "1" gives the second
        // folder even when other items sit between the two.
        return folders.get(Integer.valueOf(number));
    }
}
