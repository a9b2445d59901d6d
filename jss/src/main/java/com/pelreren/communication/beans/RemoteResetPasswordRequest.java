/*
 * Request carrying one new password string, filled by JAXB through the field; getNewPassword
 * returns null if the element was absent.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteResetPasswordRequest", propOrder = {"newPassword"})
public class RemoteResetPasswordRequest {

    protected String newPassword;

    public String getNewPassword() {
        return newPassword;
    }
}
