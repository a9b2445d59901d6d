/*
 * Maps the Active Directory variant of a directory binding, stored as a DirectoryBindingEntity row
 * whose discriminator value is "1". It adds forest, home-directory, mount, shell, id-mapping,
 * domain and admin-group settings. Every String setter stores the value returned by the inherited
 * checkStringForUnicodeCompliance, while boolean setters store their argument as given and getters
 * return fields unchanged. equals and hashCode first defer to the superclass and then fold in
 * every field of this class, so the two stay consistent only as long as both are edited together.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * JPA loads rows whose discriminator column holds "1" as this class and writes "1" when persisting
 * it, so changing the value would stop existing rows carrying "1" from loading as this type.
 */
@Entity
@DiscriminatorValue("1")
public class ActiveDirectoryEntity extends DirectoryBindingEntity {

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -3545283913286813361L;

    /**
     * Each column in this class is mapped with nullable = false, yet the String fields start out
     * null on a new instance until their setters run.
     */
    @Column(name = "forest", nullable = false)
    private String forest;

    @Column(name = "cache_last_user", nullable = false)
    private boolean cacheLastUser;

    @Column(name = "require_confirmation", nullable = false)
    private boolean requireConfirmation;

    @Column(name = "local_home", nullable = false)
    private boolean localHome;

    @Column(name = "use_unc_path", nullable = false)
    private boolean useUncPath;

    @Column(name = "mount_style", nullable = false)
    private String mountStyle;

    @Column(name = "default_shell", nullable = false)
    private String defaultShell;

    /**
     * uid, userGid and gid are kept as Strings, so nothing here checks that they are numeric; only
     * the inherited check in their setters is applied.
     */
    @Column(name = "uid", nullable = false)
    private String uid;

    @Column(name = "user_gid", nullable = false)
    private String userGid;

    @Column(name = "gid", nullable = false)
    private String gid;

    /**
     * Use with an Active Directory forest with multiple domains
     */
    @Column(name = "multiple_domains", nullable = false)
    private boolean multipleDomains;

    /**
     * The preferred domain for communication from the client
     */
    @Column(name = "preferred_domain", nullable = false)
    private String preferredDomain;

    /**
     * Groups to give administrative rights of the device.
     */
    @Column(name = "admin_groups", nullable = false)
    private String adminGroups;

    public String getForest() {
        return forest;
    }

    public void setForest(String forest) {
        // Like every String setter here, this stores what checkStringForUnicodeCompliance returns
        // rather than the raw argument, so getForest yields that returned value.
        this.forest = checkStringForUnicodeCompliance(forest);
    }

    public boolean isCacheLastUser() {
        return cacheLastUser;
    }

    public void setCacheLastUser(boolean cacheLastUser) {
        this.cacheLastUser = cacheLastUser;
    }

    public boolean isRequireConfirmation() {
        return requireConfirmation;
    }

    public void setRequireConfirmation(boolean requireConfirmation) {
        this.requireConfirmation = requireConfirmation;
    }

    public boolean isLocalHome() {
        return localHome;
    }

    public void setLocalHome(boolean localHome) {
        this.localHome = localHome;
    }

    public boolean isUseUncPath() {
        return useUncPath;
    }

    public void setUseUncPath(boolean useUncPath) {
        this.useUncPath = useUncPath;
    }

    public String getMountStyle() {
        return mountStyle;
    }

    public void setMountStyle(String mountStyle) {
        this.mountStyle = checkStringForUnicodeCompliance(mountStyle);
    }

    public String getDefaultShell() {
        return defaultShell;
    }

    public void setDefaultShell(String defaultShell) {
        this.defaultShell = checkStringForUnicodeCompliance(defaultShell);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = checkStringForUnicodeCompliance(uid);
    }

    public String getUserGid() {
        return userGid;
    }

    public void setUserGid(String userGid) {
        this.userGid = checkStringForUnicodeCompliance(userGid);
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = checkStringForUnicodeCompliance(gid);
    }

    public boolean isMultipleDomains() {
        return multipleDomains;
    }

    public void setMultipleDomains(boolean multipleDomains) {
        this.multipleDomains = multipleDomains;
    }

    public String getPreferredDomain() {
        return preferredDomain;
    }

    public void setPreferredDomain(String preferredDomain) {
        this.preferredDomain = checkStringForUnicodeCompliance(preferredDomain);
    }

    public String getAdminGroups() {
        return adminGroups;
    }

    public void setAdminGroups(String adminGroups) {
        this.adminGroups = checkStringForUnicodeCompliance(adminGroups);
    }

    @Override
    public String toString() {
        // Lists only this class's fields and leaves out those held by DirectoryBindingEntity.
        // Strings are wrapped in single quotes, booleans are not, and a null String prints as
        // null.
        return "ActiveDirectoryEntity{" +
                "forest='" + forest + '\'' +
                ", cacheLastUser=" + cacheLastUser +
                ", requireConfirmation=" + requireConfirmation +
                ", localHome=" + localHome +
                ", useUncPath=" + useUncPath +
                ", mountStyle='" + mountStyle + '\'' +
                ", defaultShell='" + defaultShell + '\'' +
                ", uid='" + uid + '\'' +
                ", userGid='" + userGid + '\'' +
                ", gid='" + gid + '\'' +
                ", multipleDomains=" + multipleDomains +
                ", preferredDomain='" + preferredDomain + '\'' +
                ", adminGroups='" + adminGroups + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Seeds the hash with the superclass hash, then applies result = 31 * result + h for each
        // field in declaration order, where booleans add 1 or 0 and null Strings add 0. Example:
        // with a super hash of 0, forest null and cacheLastUser true, the first two steps give
        // 31*0 + 0 = 0, then 31*0 + 1 = 1.
        int result = super.hashCode();
        result = 31 * result + (forest != null ? forest.hashCode() : 0);
        result = 31 * result + (cacheLastUser ? 1 : 0);
        result = 31 * result + (requireConfirmation ? 1 : 0);
        result = 31 * result + (localHome ? 1 : 0);
        result = 31 * result + (useUncPath ? 1 : 0);
        result = 31 * result + (mountStyle != null ? mountStyle.hashCode() : 0);
        result = 31 * result + (defaultShell != null ? defaultShell.hashCode() : 0);
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (userGid != null ? userGid.hashCode() : 0);
        result = 31 * result + (gid != null ? gid.hashCode() : 0);
        result = 31 * result + (multipleDomains ? 1 : 0);
        result = 31 * result + (preferredDomain != null ? preferredDomain.hashCode() : 0);
        result = 31 * result + (adminGroups != null ? adminGroups.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison requires an exact class match, so an ActiveDirectoryEntity never
        // equals another DirectoryBindingEntity subclass even when the shared fields agree.
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass fields are compared before any local field, matching hashCode starting from
        // super.hashCode, so equal objects keep equal hashes.
        if (!super.equals(o)) return false;

        ActiveDirectoryEntity that = (ActiveDirectoryEntity) o;

        // Cheap primitive comparisons run first. The String checks below treat two nulls as equal
        // and a null against a non-null value as unequal.
        if (cacheLastUser != that.cacheLastUser) return false;
        if (requireConfirmation != that.requireConfirmation) return false;
        if (localHome != that.localHome) return false;
        if (useUncPath != that.useUncPath) return false;
        if (multipleDomains != that.multipleDomains) return false;
        if (forest != null ? !forest.equals(that.forest) : that.forest != null) return false;
        if (mountStyle != null ? !mountStyle.equals(that.mountStyle) : that.mountStyle != null) return false;
        if (defaultShell != null ? !defaultShell.equals(that.defaultShell) : that.defaultShell != null) return false;
        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (userGid != null ? !userGid.equals(that.userGid) : that.userGid != null) return false;
        if (gid != null ? !gid.equals(that.gid) : that.gid != null) return false;
        if (preferredDomain != null ? !preferredDomain.equals(that.preferredDomain) : that.preferredDomain != null)
            return false;
        // Negates the mismatch test, so the method returns true only when adminGroups matches as
        // well.
        return !(adminGroups != null ? !adminGroups.equals(that.adminGroups) : that.adminGroups != null);

    }
}
