/*
 * JAXB bean extending PolicyDirectoryBinding with ou, zone and preferredDomainServer strings and
 * workstationMode, overwrite and updatePAM flags, all set through setters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes the superclass's elements before these, so propOrder lists only the fields declared
 * here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "centrifyBinding", propOrder = {
    "ou", "workstationMode", "zone", "preferredDomainServer", "overwrite", "updatePAM"
})
public class CentrifyBinding extends PolicyDirectoryBinding {

    protected String ou;

    // The three booleans are primitives and so are always marshalled, as false unless set.
    protected boolean workstationMode;

    protected String zone;

    protected String preferredDomainServer;

    protected boolean overwrite;

    protected boolean updatePAM;

    public void setOu(String value) {
        this.ou = value;
    }

    public void setWorkstationMode(boolean value) {
        this.workstationMode = value;
    }

    public void setZone(String value) {
        this.zone = value;
    }

    public void setPreferredDomainServer(String value) {
        this.preferredDomainServer = value;
    }

    public void setOverwrite(boolean value) {
        this.overwrite = value;
    }

    public void setUpdatePAM(boolean value) {
        this.updatePAM = value;
    }
}
