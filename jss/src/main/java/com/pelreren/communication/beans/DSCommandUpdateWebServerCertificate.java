/*
 * Holds a single uuid, set through setUuid and read by JAXB from the field. It is left out of the
 * XML while null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dsCommandUpdateWebServerCertificate", propOrder = {"uuid"})
public class DSCommandUpdateWebServerCertificate {

    protected String uuid;

    public void setUuid(String value) {
        this.uuid = value;
    }
}
