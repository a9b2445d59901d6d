/*
 * Exception for an item already present in a home screen layout; its message embeds that item's
 * XML.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

@SuppressWarnings("serial")
public class DuplicateHomeScreenLayoutItemException extends Exception
{
    public DuplicateHomeScreenLayoutItemException(HomeScreenLayoutItem existingItem)
    {
        super("The following item already exists in the home screen layout:\n" + existingItem.toXML());
    }
}
