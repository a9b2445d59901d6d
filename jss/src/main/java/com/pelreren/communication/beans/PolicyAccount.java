/*
 * Describes one account entry of a policy: user name, an action string, real name, password and
 * hint, admin flag, home directory handling and fileVault settings. Every field has a setter and
 * none has a getter, so the type is built in code and then marshalled, with fields written in
 * propOrder sequence.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policyAccount", propOrder = {
    "username", "action", "realname", "password", "isAdmin", "homeDirectory", "hint", "picture",
    "backupHomeDirectoryTo", "deleteHomeDirectory", "addUserToFileVault", "fileVaultKey"
})
public class PolicyAccount {

    protected String username;

    // A free-form string; no value is checked or restricted by this type.
    protected String action;

    protected String realname;

    protected String password;

    // This and the other primitive booleans are always written to the XML, as false when never
    // set.
    protected boolean isAdmin;

    protected String homeDirectory;

    protected String hint;

    protected String picture;

    // A string, not a flag like deleteHomeDirectory; it is left out of the XML while null.
    protected String backupHomeDirectoryTo;

    protected boolean deleteHomeDirectory;

    protected boolean addUserToFileVault;

    // Stored and written exactly as given; this type does not derive or change it.
    protected String fileVaultKey;

    public void setUsername(String value) {
        this.username = value;
    }

    public void setAction(String value) {
        this.action = value;
    }

    public void setRealname(String value) {
        this.realname = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setIsAdmin(boolean value) {
        this.isAdmin = value;
    }

    public void setHomeDirectory(String value) {
        this.homeDirectory = value;
    }

    public void setHint(String value) {
        this.hint = value;
    }

    public void setPicture(String value) {
        this.picture = value;
    }

    public void setBackupHomeDirectoryTo(String value) {
        this.backupHomeDirectoryTo = value;
    }

    public void setDeleteHomeDirectory(boolean value) {
        this.deleteHomeDirectory = value;
    }

    public void setAddUserToFileVault(boolean value) {
        this.addUserToFileVault = value;
    }

    public void setFileVaultKey(String value) {
        this.fileVaultKey = value;
    }
}
