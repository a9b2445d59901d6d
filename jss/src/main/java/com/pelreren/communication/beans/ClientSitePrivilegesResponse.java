/*
 * Wraps a single Sites value for JAXB to marshal. It is set through setSites and read by JAXB
 * straight from the field.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clientSitePrivilegesResponse", propOrder = {"sites"})
public class ClientSitePrivilegesResponse {

    protected Sites sites;

    public void setSites(Sites value) {
        this.sites = value;
    }
}
