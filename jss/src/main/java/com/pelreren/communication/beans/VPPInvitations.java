/*
 * JAXB wrapper for a list of invitations, written as repeated invitation elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "vppInvitations", propOrder = {"invitation"})
public class VPPInvitations {

    protected List<VPPInvitation> invitation;

    public List<VPPInvitation> getInvitation() {
        // The list is created on first call, so the result is never null and is the live list that
        // gets marshalled.
        if (invitation == null) {
            invitation = new ArrayList<VPPInvitation>();
        }
        return this.invitation;
    }
}
