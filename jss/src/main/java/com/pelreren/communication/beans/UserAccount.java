/*
 * JAXB bean describing one user account: admin and usingFileVault flags, the home directory and
 * homeDirectorySizeMB, the real name, uniqueID and userName. Only getters exist, so values arrive
 * by unmarshalling into the fields; a missing boolean reads as false and a missing size as 0.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userAccount", propOrder = {
    "admin", "usingFileVault", "homeDirectory", "homeDirectorySizeMB", "realName", "uniqueID",
    "userName"
})
public class UserAccount {

    protected boolean admin;

    protected boolean usingFileVault;

    protected String homeDirectory;

    protected long homeDirectorySizeMB;

    protected String realName;

    protected String uniqueID;

    protected String userName;

    public boolean isAdmin() {
        return admin;
    }

    public boolean isUsingFileVault() {
        return usingFileVault;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public long getHomeDirectorySizeMB() {
        return homeDirectorySizeMB;
    }

    public String getRealName() {
        return realName;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getUserName() {
        return userName;
    }
}
