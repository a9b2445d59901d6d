/*
 * Carries one directory binding of this kind as JAXB-mapped data: the class annotations map every
 * protected field straight to an XML element in the propOrder sequence, and the setters are the
 * only way code fills it, since there are no getters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access every non-transient field is bound, so a new field must also be added to
 * propOrder or building the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "aDmitMacBinding", propOrder = {
    "ou", "requireConfirmation", "homeDirectoryType", "mountStyle", "defaultShell",
    "mountNetworkHome", "placeHomeFolders", "addUserToLocal", "usersOu", "groupsOu", "printersOu",
    "sharedFoldersOu", "uid", "userGid", "gid", "homeDirectoryMap", "adminGroups",
    "cachedCredentials"
})
public class ADmitMacBinding extends PolicyDirectoryBinding {

    protected String ou;

    // Primitive booleans like this one are always written and default to false, while a String
    // left null is omitted from the XML.
    protected boolean requireConfirmation;

    // Being an int, it is always written and reads 0 until set; the same holds for
    // cachedCredentials.
    protected int homeDirectoryType;

    protected String mountStyle;

    protected String defaultShell;

    protected boolean mountNetworkHome;

    protected String placeHomeFolders;

    protected boolean addUserToLocal;

    protected String usersOu;

    protected String groupsOu;

    protected String printersOu;

    protected String sharedFoldersOu;

    protected String uid;

    protected String userGid;

    protected String gid;

    protected String homeDirectoryMap;

    protected String adminGroups;

    protected int cachedCredentials;

    // Setters store the value unchecked; nothing here limits strings or numbers to a range.
    public void setOu(String value) {
        this.ou = value;
    }

    public void setRequireConfirmation(boolean value) {
        this.requireConfirmation = value;
    }

    public void setHomeDirectoryType(int value) {
        this.homeDirectoryType = value;
    }

    public void setMountStyle(String value) {
        this.mountStyle = value;
    }

    public void setDefaultShell(String value) {
        this.defaultShell = value;
    }

    public void setMountNetworkHome(boolean value) {
        this.mountNetworkHome = value;
    }

    public void setPlaceHomeFolders(String value) {
        this.placeHomeFolders = value;
    }

    public void setAddUserToLocal(boolean value) {
        this.addUserToLocal = value;
    }

    public void setUsersOu(String value) {
        this.usersOu = value;
    }

    public void setGroupsOu(String value) {
        this.groupsOu = value;
    }

    public void setPrintersOu(String value) {
        this.printersOu = value;
    }

    public void setSharedFoldersOu(String value) {
        this.sharedFoldersOu = value;
    }

    public void setUid(String value) {
        this.uid = value;
    }

    public void setUserGid(String value) {
        this.userGid = value;
    }

    public void setGid(String value) {
        this.gid = value;
    }

    public void setHomeDirectoryMap(String value) {
        this.homeDirectoryMap = value;
    }

    public void setAdminGroups(String value) {
        this.adminGroups = value;
    }

    public void setCachedCredentials(int value) {
        this.cachedCredentials = value;
    }
}
