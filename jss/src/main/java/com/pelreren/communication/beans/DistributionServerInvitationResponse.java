/*
 * Reply carrying an invitation string for a distribution server; if the string is never set, the
 * element is left out.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerInvitationResponse", propOrder = {"invitation"})
public class DistributionServerInvitationResponse {

    protected String invitation;

    public void setInvitation(String value) {
        this.invitation = value;
    }
}
