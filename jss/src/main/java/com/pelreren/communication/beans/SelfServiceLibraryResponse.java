/*
 * Binds the self-service library reply, with library items written before categories. Each part is
 * stored through its setter and left out of the XML when null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceLibraryResponse", propOrder = {"libraryItems", "categories"})
public class SelfServiceLibraryResponse {

    protected LibraryItems libraryItems;

    protected Categories categories;

    public void setLibraryItems(LibraryItems value) {
        this.libraryItems = value;
    }

    public void setCategories(Categories value) {
        this.categories = value;
    }
}
