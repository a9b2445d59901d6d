/*
 * Outgoing enrollment settings: an access rights number, a topic string and a useDevelopmentAPNS
 * flag.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enrollmentInformation", propOrder = {"accessRights", "topic", "useDevelopmentAPNS"})
public class EnrollmentInformation {

    // These fields are primitive, so values never set are still written, as 0 and false.
    protected int accessRights;

    protected String topic;

    protected boolean useDevelopmentAPNS;

    public void setAccessRights(int value) {
        this.accessRights = value;
    }

    public void setTopic(String value) {
        this.topic = value;
    }

    public void setUseDevelopmentAPNS(boolean value) {
        this.useDevelopmentAPNS = value;
    }
}
