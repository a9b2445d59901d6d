/*
 * Binds the screen-share authorization reply: two permission flags and the user's real name,
 * written in that order. Both flags can be read and written, while realname can only be set here.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "screenShareAuthorizationResponse", propOrder = {
    "authenticatedToScreenShareWithoutPermission", "authenticatedToScreenShare", "realname"
})
public class ScreenShareAuthorizationResponse {

    // This flag is separate from authenticatedToScreenShare; nothing links the two, so a reply may
    // set either one, both or neither. An unset flag is written as false.
    protected boolean authenticatedToScreenShareWithoutPermission;

    protected boolean authenticatedToScreenShare;

    protected String realname;

    public boolean isAuthenticatedToScreenShareWithoutPermission() {
        return authenticatedToScreenShareWithoutPermission;
    }

    public void setAuthenticatedToScreenShareWithoutPermission(boolean value) {
        this.authenticatedToScreenShareWithoutPermission = value;
    }

    public boolean isAuthenticatedToScreenShare() {
        return authenticatedToScreenShare;
    }

    public void setAuthenticatedToScreenShare(boolean value) {
        this.authenticatedToScreenShare = value;
    }

    public void setRealname(String value) {
        this.realname = value;
    }
}
