/*
 * JAXB bean pairing an invitationId with an orgName. orgName has a setter but no getter, so Java
 * code only writes it and JAXB marshals it through the field.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "vppInvitation", propOrder = {"invitationId", "orgName"})
public class VPPInvitation {

    protected int invitationId;

    protected String orgName;

    public int getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(int value) {
        this.invitationId = value;
    }

    public void setOrgName(String value) {
        this.orgName = value;
    }
}
