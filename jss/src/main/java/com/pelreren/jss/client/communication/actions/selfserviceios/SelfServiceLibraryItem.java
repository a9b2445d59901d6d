/*
 * Pairs a library item sent to the client with the self service object it was built from. Category
 * building can then check main-page and category flags on the object while adding the item's id
 * and type.
 */
package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.LibraryItem;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;

public class SelfServiceLibraryItem
{
    /**
     * The same object placed in the response's library items, so changes to it show up there too.
     */
    private LibraryItem libraryItem;
    private SelfServiceObject selfServiceObject;

    public SelfServiceLibraryItem(LibraryItem libraryItem, SelfServiceObject selfServiceObject)
    {
        this.libraryItem = libraryItem;
        this.selfServiceObject = selfServiceObject;
    }

    public LibraryItem getLibraryItem()
    {
        return libraryItem;
    }

    public void setLibraryItem(LibraryItem libraryItem)
    {
        this.libraryItem = libraryItem;
    }

    public SelfServiceObject getSelfServiceObject()
    {
        return selfServiceObject;
    }

    public void setSelfServiceObject(SelfServiceObject selfServiceObject)
    {
        this.selfServiceObject = selfServiceObject;
    }
}
