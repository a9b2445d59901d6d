/*
 * Wraps a list of policy accounts for JAXB.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "accounts", propOrder = {"account"})
public class Accounts {

    protected List<PolicyAccount> account;

    // Creates the list on first call and returns it live; callers add items to it, since there is
    // no setter, and JAXB fills it the same way when reading.
    public List<PolicyAccount> getAccount() {
        if (account == null) {
            account = new ArrayList<PolicyAccount>();
        }
        return this.account;
    }
}
