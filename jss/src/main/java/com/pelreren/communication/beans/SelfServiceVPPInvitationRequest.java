/*
 * Request wrapping a VPPInvitations element; XML binding fills the field, and getInvitations
 * returns null if the element was absent.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceVPPInvitationRequest", propOrder = {"invitations"})
public class SelfServiceVPPInvitationRequest {

    protected VPPInvitations invitations;

    public VPPInvitations getInvitations() {
        return invitations;
    }
}
