package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policyScript", propOrder = {"parameters", "osRequirement"})
public class PolicyScript {

    protected ScriptParameters parameters;

    protected String osRequirement;

    public void setParameters(ScriptParameters value) {
        this.parameters = value;
    }

    public void setOsRequirement(String value) {
        this.osRequirement = value;
    }
}
