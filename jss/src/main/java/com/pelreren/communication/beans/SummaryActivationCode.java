/*
 * Summary entry pairing an activation code with an institution name; set-only from Java, and
 * written from the fields in that order, leaving out any that are null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryActivationCode", propOrder = {"activationCode", "institutionName"})
public class SummaryActivationCode {

    protected String activationCode;

    protected String institutionName;

    public void setActivationCode(String value) {
        this.activationCode = value;
    }

    public void setInstitutionName(String value) {
        this.institutionName = value;
    }
}
