package com.pelreren.jss.frontend.iosselfservice.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads the fields directly and propOrder fixes the element order.
 * Renaming a field means updating propOrder too.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MDSSResponse", propOrder = {
        "status",
        "url",
        "uid",
        "uuid"
})
public class MDSSResponse {

    // Status is required in the schema. url, uid and uuid are optional and are left out when null.
    @XmlElement(required = true)
    protected MDSSStatus status;
    protected String url;
    protected String uid;
    protected String uuid;

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link MDSSStatus }
     */
    public MDSSStatus getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     * @param value allowed object is
     *              {@link MDSSStatus }
     */
    public void setStatus(MDSSStatus value) {
        this.status = value;
    }

    /**
     * Gets the value of the url property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * @return the uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
