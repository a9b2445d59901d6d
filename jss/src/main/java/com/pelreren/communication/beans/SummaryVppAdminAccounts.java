/*
 * JAXB wrapper for a list of admin account summaries, read and written straight through its field.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryVppAdminAccounts", propOrder = {"adminAccount"})
public class SummaryVppAdminAccounts {

    protected List<SummaryVppAdminAccount> adminAccount;

    public List<SummaryVppAdminAccount> getAdminAccount() {
        // The list is created on first access, so the getter never returns null; with no setter,
        // callers add entries to the returned list itself.
        if (adminAccount == null) {
            adminAccount = new ArrayList<SummaryVppAdminAccount>();
        }
        return this.adminAccount;
    }
}
