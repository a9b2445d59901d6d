/*
 * Carries one directory binding of this type as JAXB data: every protected field maps to an XML
 * element in propOrder sequence and is filled only through the unchecked setters, with no getters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds each non-transient field, so any field added here must also be listed in
 * propOrder or the JAXB context fails to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "activeDirectoryBinding", propOrder = {
    "forest", "ou", "cacheLastUser", "requireConfirmation", "localHome", "useUncPath", "mountStyle",
    "defaultShell", "uid", "userGid", "gid", "multipleDomains", "preferredDomainServer",
    "adminGroups"
})
public class ActiveDirectoryBinding extends PolicyDirectoryBinding {

    protected String forest;

    protected String ou;

    // Boolean fields such as this one are primitive, so they are always written and read false
    // until set.
    protected boolean cacheLastUser;

    protected boolean requireConfirmation;

    protected boolean localHome;

    protected boolean useUncPath;

    protected String mountStyle;

    protected String defaultShell;

    // String fields left null, such as this one when setUid is never called, are left out of the
    // XML.
    protected String uid;

    protected String userGid;

    protected String gid;

    protected boolean multipleDomains;

    protected String preferredDomainServer;

    protected String adminGroups;

    public void setForest(String value) {
        this.forest = value;
    }

    public void setOu(String value) {
        this.ou = value;
    }

    public void setCacheLastUser(boolean value) {
        this.cacheLastUser = value;
    }

    public void setRequireConfirmation(boolean value) {
        this.requireConfirmation = value;
    }

    public void setLocalHome(boolean value) {
        this.localHome = value;
    }

    public void setUseUncPath(boolean value) {
        this.useUncPath = value;
    }

    public void setMountStyle(String value) {
        this.mountStyle = value;
    }

    public void setDefaultShell(String value) {
        this.defaultShell = value;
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

    public void setMultipleDomains(boolean value) {
        this.multipleDomains = value;
    }

    public void setPreferredDomainServer(String value) {
        this.preferredDomainServer = value;
    }

    public void setAdminGroups(String value) {
        this.adminGroups = value;
    }
}
