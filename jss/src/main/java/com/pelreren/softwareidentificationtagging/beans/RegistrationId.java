package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A registration id: "regid." then the year and month the domain was registered and the reversed domain, e.g. regid.1986-12.com.example.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "registrationId")
public class RegistrationId
{
    /**
     * Kept as the raw string. Nothing checks the "regid." prefix, the date or the domain.
     */
    @XmlValue
    protected String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
