/*
 * Request carrying a username and a first-login flag, filled by XML binding through the fields and
 * only read from Java.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceNotificationsRequest", propOrder = {"username", "userLoggedInForFirstTime"})
public class SelfServiceNotificationsRequest {

    protected String username;

    protected Boolean userLoggedInForFirstTime;

    public String getUsername() {
        return username;
    }

    // Boxed Boolean, so it is null when the element is absent; callers must check before unboxing.
    public Boolean isUserLoggedInForFirstTime() {
        return userLoggedInForFirstTime;
    }
}
