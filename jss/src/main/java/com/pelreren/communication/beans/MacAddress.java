/*
 * One MAC address string paired with the bsdName of its interface, both readable and writable and
 * marshalled in that order. Neither value is parsed or validated.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "macAddress", propOrder = {"value", "bsdName"})
public class MacAddress {

    protected String value;

    protected String bsdName;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBsdName() {
        return bsdName;
    }

    public void setBsdName(String value) {
        this.bsdName = value;
    }
}
