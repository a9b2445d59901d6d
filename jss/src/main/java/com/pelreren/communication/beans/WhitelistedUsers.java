/*
 * JAXB list of user names, each written as a repeated username element in list order.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "whitelistedUsers", propOrder = {"username"})
public class WhitelistedUsers {

    protected List<String> username;

    public List<String> getUsername() {
        // The list is built lazily so the getter never returns null; add names to the returned
        // list.
        if (username == null) {
            username = new ArrayList<String>();
        }
        return this.username;
    }
}
