/*
 * Client security summary: certificate-based communication, maximum clock skew, push notification
 * and valid-certificate requirement. Setters fill it; only pushNotificationEnabled can also be
 * read back in Java.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryClientSecuritySettings", propOrder = {
    "certificateBasedCommunicationEnabled", "maxClockSkew", "pushNotificationEnabled",
    "validCertificateRequired"
})
public class SummaryClientSecuritySettings {

    protected boolean certificateBasedCommunicationEnabled;

    // No unit is fixed here; as a primitive it is written as 0 when unset, just as the booleans
    // are written as false.
    protected int maxClockSkew;

    protected boolean pushNotificationEnabled;

    protected boolean validCertificateRequired;

    public void setCertificateBasedCommunicationEnabled(boolean value) {
        this.certificateBasedCommunicationEnabled = value;
    }

    public void setMaxClockSkew(int value) {
        this.maxClockSkew = value;
    }

    public boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public void setPushNotificationEnabled(boolean value) {
        this.pushNotificationEnabled = value;
    }

    public void setValidCertificateRequired(boolean value) {
        this.validCertificateRequired = value;
    }
}
