/*
 * Binds a screen-share authorization request read from XML: a username and a login-window flag.
 * There are no setters, so the fields are filled through field binding when unmarshalling.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "screenShareAuthorizationRequest", propOrder = {"username", "atLoginWindow"})
public class ScreenShareAuthorizationRequest {

    protected String username;

    protected boolean atLoginWindow;

    public String getUsername() {
        return username;
    }

    public boolean isAtLoginWindow() {
        return atLoginWindow;
    }
}
