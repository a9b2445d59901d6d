/*
 * JAXB wrapper for a list of invitation summaries, marshalled as repeated vppInvitation elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryVppInvitations", propOrder = {"vppInvitation"})
public class SummaryVppInvitations {

    protected List<SummaryVppInvitation> vppInvitation;

    public List<SummaryVppInvitation> getVppInvitation() {
        // The list is built lazily so the getter never returns null; add entries to the returned
        // list, since there is no setter.
        if (vppInvitation == null) {
            vppInvitation = new ArrayList<SummaryVppInvitation>();
        }
        return this.vppInvitation;
    }
}
