/*
 * Holds a single SoftwareUpdateServerSettings, not a list; calling the setter again replaces the
 * previous server.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "softwareUpdateServers", propOrder = {"softwareUpdateServer"})
public class SoftwareUpdateServers {

    protected SoftwareUpdateServerSettings softwareUpdateServer;

    public void setSoftwareUpdateServer(SoftwareUpdateServerSettings value) {
        this.softwareUpdateServer = value;
    }
}
