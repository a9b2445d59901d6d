/*
 * JAXB bean holding repeated category elements, each a Category.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "categories", propOrder = {"category"})
public class Categories {

    protected List<Category> category;

    // Creates the list when first requested, so the result is never null and callers add to it
    // directly.
    public List<Category> getCategory() {
        if (category == null) {
            category = new ArrayList<Category>();
        }
        return this.category;
    }
}
