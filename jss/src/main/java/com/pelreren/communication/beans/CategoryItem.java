/*
 * JAXB bean pairing an int id with a LibraryItemType, set by callers and written as id then type
 * elements.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "categoryItem", propOrder = {"id", "type"})
public class CategoryItem {

    protected int id;

    protected LibraryItemType type;

    public void setId(int value) {
        this.id = value;
    }

    public void setType(LibraryItemType value) {
        this.type = value;
    }
}
