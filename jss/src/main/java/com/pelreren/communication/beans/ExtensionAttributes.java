/*
 * Groups the osx and windows extension attributes into two repeated elements. As propOrder fixes,
 * all osx items are written before all windows items.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extensionAttributes", propOrder = {"osx", "windows"})
public class ExtensionAttributes {

    protected List<ExtensionAttributeOsx> osx;

    protected List<ExtensionAttributeWindows> windows;

    // Creates the list on first call and returns the live list, so callers add items to it. There
    // is no setter, and an empty list writes no elements.
    public List<ExtensionAttributeOsx> getOsx() {
        if (osx == null) {
            osx = new ArrayList<ExtensionAttributeOsx>();
        }
        return this.osx;
    }

    public List<ExtensionAttributeWindows> getWindows() {
        if (windows == null) {
            windows = new ArrayList<ExtensionAttributeWindows>();
        }
        return this.windows;
    }
}
