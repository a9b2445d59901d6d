/*
 * Maps the Centrify variant of a directory binding, stored as a DirectoryBindingEntity row with
 * discriminator value "4". It adds workstation, overwrite and PAM flags plus zone and preferred
 * domain server names. The two String setters store what the inherited
 * checkStringForUnicodeCompliance returns, and the flags are stored as given. equals and hashCode
 * build on the superclass versions and add this class's five fields.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Rows whose discriminator column holds "4" load as this class, and persisting an instance writes
 * "4".
 */
@Entity
@DiscriminatorValue("4")
public class CentrifyEntity extends DirectoryBindingEntity {

    private static final long serialVersionUID = 4897517010299975095L;

    /**
     * To configure a device within a workstation mode
     */
    @Column(name = "workstation_mode", nullable = false)
    private boolean workstationMode;

    /**
     * Overwrite an existing configuration mode
     */
    @Column(name = "overwrite_existing", nullable = false)
    private boolean overwriteExisting;

    /**
     * Update PAM defaults
     */
    @Column(name = "update_pam", nullable = false)
    private boolean updatePam;

    @Column(name = "zone", nullable = false)
    private String zone;

    /**
     * Name of the preferred domain server
     */
    @Column(name = "preferred_domain_server", nullable = false)
    private String preferredDomainServer;

    public boolean isWorkstationMode() {
        return workstationMode;
    }

    public void setWorkstationMode(boolean workstationMode) {
        this.workstationMode = workstationMode;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }

    public void setOverwriteExisting(boolean overwriteExisting) {
        this.overwriteExisting = overwriteExisting;
    }

    public boolean isUpdatePam() {
        return updatePam;
    }

    public void setUpdatePam(boolean updatePam) {
        this.updatePam = updatePam;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = checkStringForUnicodeCompliance(zone);
    }

    public String getPreferredDomainServer() {
        return preferredDomainServer;
    }

    public void setPreferredDomainServer(String preferredDomainServer) {
        this.preferredDomainServer = checkStringForUnicodeCompliance(preferredDomainServer);
    }

    @Override
    public String toString() {
        // Shows only the five local fields; the fields of DirectoryBindingEntity are left out.
        return "CentrifyEntity{" +
                "workstationMode=" + workstationMode +
                ", overwriteExisting=" + overwriteExisting +
                ", updatePam=" + updatePam +
                ", zone='" + zone + '\'' +
                ", preferredDomainServer='" + preferredDomainServer + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Starts from super.hashCode and folds in each local field with 31 * result + h, where
        // booleans add 1 or 0 and null Strings add 0. Example: a super hash of 2 with
        // workstationMode true gives 31*2 + 1 = 63.
        int result = super.hashCode();
        result = 31 * result + (workstationMode ? 1 : 0);
        result = 31 * result + (overwriteExisting ? 1 : 0);
        result = 31 * result + (updatePam ? 1 : 0);
        result = 31 * result + (zone != null ? zone.hashCode() : 0);
        result = 31 * result + (preferredDomainServer != null ? preferredDomainServer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match through getClass comes before superclass equality, so a
        // CentrifyEntity never equals an ActiveDirectoryEntity.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CentrifyEntity that = (CentrifyEntity) o;

        if (workstationMode != that.workstationMode) return false;
        if (overwriteExisting != that.overwriteExisting) return false;
        if (updatePam != that.updatePam) return false;
        if (zone != null ? !zone.equals(that.zone) : that.zone != null) return false;
        // Returns true only if preferredDomainServer also matches, with two nulls counting as
        // equal.
        return !(preferredDomainServer != null ? !preferredDomainServer.equals(that.preferredDomainServer) : that.preferredDomainServer != null);

    }
}
