/*
 * Reply with the same single VPPInvitations element as SelfServiceVPPInvitationRequest, readable
 * and writable from Java; a null value omits the element.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceVPPInvitationResponse", propOrder = {"invitations"})
public class SelfServiceVPPInvitationResponse {

    protected VPPInvitations invitations;

    public VPPInvitations getInvitations() {
        return invitations;
    }

    public void setInvitations(VPPInvitations value) {
        this.invitations = value;
    }
}
