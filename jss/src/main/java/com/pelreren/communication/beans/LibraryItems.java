/*
 * List wrapper for LibraryItem entries. getLibraryItem creates an empty list on its first call and
 * returns that same live list, which callers fill by adding to it.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "libraryItems", propOrder = {"libraryItem"})
public class LibraryItems {

    protected List<LibraryItem> libraryItem;

    public List<LibraryItem> getLibraryItem() {
        if (libraryItem == null) {
            libraryItem = new ArrayList<LibraryItem>();
        }
        return this.libraryItem;
    }
}
