/*
 * JAXB bean describing one app version: name, checksum, version, path and an automatic-install
 * flag, written in that order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appVersion", propOrder = {"name", "checksum", "version", "path", "installAutomatically"})
public class AppVersion {

    protected String name;

    protected String checksum;

    protected String version;

    protected String path;

    // Primitive, so it is always marshalled, as false unless the setter is called.
    protected boolean installAutomatically;

    // Name is the only field with a getter; the others can only be set from Java.
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setChecksum(String value) {
        this.checksum = value;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setInstallAutomatically(boolean value) {
        this.installAutomatically = value;
    }
}
