/*
 * JAXB bean holding repeated categoryItem elements, the item list that Category nests.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "categoryItems", propOrder = {"categoryItem"})
public class CategoryItems {

    protected List<CategoryItem> categoryItem;

    // Lazily creates the list so callers always get a live one to add to.
    public List<CategoryItem> getCategoryItem() {
        if (categoryItem == null) {
            categoryItem = new ArrayList<CategoryItem>();
        }
        return this.categoryItem;
    }
}
