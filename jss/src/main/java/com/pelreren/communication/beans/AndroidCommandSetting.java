/*
 * Holds one setting of a settings command for JAXB; the type has a getter as well as a setter,
 * while the uuid and data are write-only.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidCommandSetting", propOrder = {"uuid", "type", "data"})
public class AndroidCommandSetting {

    protected String uuid;

    protected String type;

    // JAXB writes a byte array as base64 text.
    protected byte[] data;

    public void setUuid(String value) {
        this.uuid = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setData(byte[] value) {
        this.data = value;
    }
}
