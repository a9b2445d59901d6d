/*
 * Keeps an ordered list of layout items shared by pages and the dock, with add, update, lookup,
 * removal, reordering and settings output. Matching throughout relies on
 * HomeScreenLayoutItem.equals, which compares type and identifier, so an item with a different
 * display name can still match. Subclasses decide in appendXML how the list becomes profile XML.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class HomeScreenLayoutContentContainer
{
    /**
     * The list is handed out by getItems without copying, so callers that change it change this
     * container.
     */
    private List<HomeScreenLayoutItem> items;

    public HomeScreenLayoutContentContainer()
    {
        this.items = Lists.newArrayList();
    }

    public HomeScreenLayoutContentContainer(Collection<HomeScreenLayoutItem> items)
    {
        this.items = Lists.newArrayList(items);
    }

    public abstract void
    appendXML(Document document, Node root);

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    public void
    add(HomeScreenLayoutItem item)
    {
        // Skips an item equal to one already held, so adding the same app twice keeps one entry at
        // its first position.
        if (!this.items.contains(item))
        {
            this.items.add(item);
        }
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    public void
    addAll(NodeList children)
    {
        for (int i = 0; i < children.getLength(); i++)
        {
            HomeScreenLayoutItem data = HomeScreenLayoutItem.from(children.item(i));
            // Unlike add, this does not check for duplicates; nodes of an unknown type or without
            // a Type entry are skipped.
            if (data != null && data.get("Type") != null)
            {
                this.items.add(data);
            }
        }
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    public void
    update(HomeScreenLayoutItem previousItem, HomeScreenLayoutItem modifiedItem)
    {
        // The index is looked up before the type check; if previousItem is not in the list,
        // neither branch changes anything.
        int existingItem = this.items.indexOf(previousItem);

        if (previousItem.getType().equals(modifiedItem.getType()))
        {
            // We are changing like-for-like
            if (existingItem > -1)
            {
                HomeScreenLayoutItem item = this.items.get(existingItem);
                // For the same type the stored instance is kept and only its display name and
                // identifier are copied in, so other references to it see the change.
                this.items.set(existingItem, item.copyOf(modifiedItem));
            }
        }
        else if (existingItem > -1)
        {
            // A type change cannot be copied field by field, so the modified item replaces the old
            // one at the same position.
            this.items.set(existingItem, modifiedItem);
        }
    }

    public HomeScreenLayoutItem
    getItem(HomeScreenLayoutItem item)
    {
        // Returns the stored instance, which may differ from the argument in display name, or null
        // when no equal item exists.
        int existingItem = this.items.indexOf(item);
        if (existingItem > -1)
        {
            return items.get(existingItem);
        }
        return null;
    }

    public void
    remove(HomeScreenLayoutItem item)
    {
        items.remove(item);
    }

    /**
     * Swaps the items at the two given positions.
     *
     * @param source      position of the first item
     * @param destination position of the second item
     */
    public void
    swap(int source, int destination)
    {
        // Swaps in place on the live list; both positions must be valid indexes.
        Collections.swap(getItems(), source, destination);
    }

    @SuppressWarnings("LawOfDemeter")
    public void
    writeSettings(Document xmldoc, Element root)
    {
        for (HomeScreenLayoutItem item : this.items)
        {
            item.writeSetting(xmldoc, root);
        }
    }

    public List<HomeScreenLayoutItem>
    getItems()
    {
        return this.items;
    }

    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    public boolean
    contains(HomeScreenLayoutItem item)
    {
        return items.contains(item);
    }
}
