/*
 * One site entry: id, name, privileges and whether it is the current user's site, filled by
 * setters and written from the fields in that order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "site", propOrder = {"id", "name", "privileges", "currentUserSite"})
public class Site {

    // Boxed Integer, so a null id drops the id element, whereas the primitive currentUserSite is
    // always written.
    protected Integer id;

    protected String name;

    protected Privileges privileges;

    protected boolean currentUserSite;

    public void setId(Integer value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setPrivileges(Privileges value) {
        this.privileges = value;
    }

    public void setCurrentUserSite(boolean value) {
        this.currentUserSite = value;
    }
}
