/*
 * Wraps repeated dockItem elements holding PolicyDockItem entries.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dockItems", propOrder = {"dockItem"})
public class DockItems {

    protected List<PolicyDockItem> dockItem;

    // Creates the list on first call and returns it live, so it is never null afterward.
    public List<PolicyDockItem> getDockItem() {
        if (dockItem == null) {
            dockItem = new ArrayList<PolicyDockItem>();
        }
        return this.dockItem;
    }
}
