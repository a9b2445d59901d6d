/*
 * JAXB bean for one category: id, display name, priority and its CategoryItems, written in that
 * order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "category", propOrder = {"id", "displayName", "categoryPriority", "categoryItems"})
public class Category {

    protected int id;

    protected String displayName;

    // Stored as a plain int; nothing here orders the categories or limits the range of this value.
    protected int categoryPriority;

    protected CategoryItems categoryItems;

    public void setId(int value) {
        this.id = value;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public void setCategoryPriority(int value) {
        this.categoryPriority = value;
    }

    // Only categoryItems has a getter, letting callers read back the nested items after setting
    // them.
    public CategoryItems getCategoryItems() {
        return categoryItems;
    }

    public void setCategoryItems(CategoryItems value) {
        this.categoryItems = value;
    }
}
