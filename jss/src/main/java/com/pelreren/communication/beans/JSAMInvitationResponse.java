/*
 * Response carrying one invitation string. It is set-only, and the element is omitted while the
 * string is null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamInvitationResponse", propOrder = {"invitation"})
public class JSAMInvitationResponse {

    protected String invitation;

    public void setInvitation(String value) {
        this.invitation = value;
    }
}
