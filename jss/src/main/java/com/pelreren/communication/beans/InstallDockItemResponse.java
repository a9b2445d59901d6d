/*
 * Response carrying the PolicyDockItem under the dockItem element. It exposes only a setter, and a
 * null item writes no element.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "installDockItemResponse", propOrder = {"dockItem"})
public class InstallDockItemResponse {

    protected PolicyDockItem dockItem;

    public void setDockItem(PolicyDockItem value) {
        this.dockItem = value;
    }
}
