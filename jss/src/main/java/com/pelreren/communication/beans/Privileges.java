/*
 * Holds a list of privilege strings, each marshalled as its own privilege element.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "privileges", propOrder = {"privilege"})
public class Privileges {

    protected List<String> privilege;

    // Creates the list on demand and returns it live; callers add to it directly, as no setter
    // exists.
    public List<String> getPrivilege() {
        if (privilege == null) {
            privilege = new ArrayList<String>();
        }
        return this.privilege;
    }
}
