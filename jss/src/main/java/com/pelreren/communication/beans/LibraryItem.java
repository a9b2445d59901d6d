/*
 * One entry in a library listing: id, type, state, display text, URLs and two flags, built through
 * setters and written by JAXB in propOrder sequence. Only id, type and state have getters, so they
 * are the only properties other code can inspect after an item is built.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "libraryItem", propOrder = {
    "id", "type", "contentURL", "displayName", "description", "state", "iconURL", "inhouse",
    "managed"
})
public class LibraryItem {

    protected int id;

    // type and state are enums written as their @XmlEnumValue strings; for example, CONFIG_PROFILE
    // becomes ConfigProfile. When left null, the element is omitted.
    protected LibraryItemType type;

    protected String contentURL;

    protected String displayName;

    protected String description;

    protected LibraryItemState state;

    protected String iconURL;

    // Both flags are primitive booleans, so they default to false and are always written.
    protected boolean inhouse;

    protected boolean managed;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public LibraryItemType getType() {
        return type;
    }

    public void setType(LibraryItemType value) {
        this.type = value;
    }

    public void setContentURL(String value) {
        this.contentURL = value;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public LibraryItemState getState() {
        return state;
    }

    public void setState(LibraryItemState value) {
        this.state = value;
    }

    public void setIconURL(String value) {
        this.iconURL = value;
    }

    public void setInhouse(boolean value) {
        this.inhouse = value;
    }

    public void setManaged(boolean value) {
        this.managed = value;
    }
}
