/*
 * Lists FontPath items as repeated fontPath elements, each named after the field.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fontPaths", propOrder = {"fontPath"})
public class FontPaths {

    protected List<FontPath> fontPath;

    // Creates the list on first use and returns it live. Items are added through the returned
    // list, since no setter exists.
    public List<FontPath> getFontPath() {
        if (fontPath == null) {
            fontPath = new ArrayList<FontPath>();
        }
        return this.fontPath;
    }
}
