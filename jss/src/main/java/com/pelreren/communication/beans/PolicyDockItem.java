/*
 * Describes one dock item in a policy by its type, path, contents, name and the action to apply,
 * set in code and marshalled in that order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policyDockItem", propOrder = {"type", "path", "contents", "name", "action"})
public class PolicyDockItem {

    protected String type;

    protected String path;

    protected String contents;

    protected String name;

    // Written as the action's XmlEnumValue text, such as Add To End, not as the constant name.
    protected PolicyDockItemAction action;

    public void setType(String value) {
        this.type = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setContents(String value) {
        this.contents = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setAction(PolicyDockItemAction value) {
        this.action = value;
    }
}
