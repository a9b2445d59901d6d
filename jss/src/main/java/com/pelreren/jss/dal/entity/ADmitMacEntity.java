/*
 * JPA entity for one kind of directory binding, saved as a DirectoryBindingEntity row that carries
 * the discriminator value "3", with these extra columns for home folder, shell, ID mapping, admin
 * group, cached credential and OU settings. Each String setter passes its value through the
 * inherited checkStringForUnicodeCompliance helper before storing it, so a getter may return text
 * that differs from what was passed in. equals and hashCode start from the parent's versions and
 * then add every field of this class, so the two methods must be kept in step.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Directory binding entity for ADmitMac
 */
@Entity
@DiscriminatorValue("3")
public class ADmitMacEntity extends DirectoryBindingEntity {

    /**
     * Fixed version id for Java serialization; changing it makes instances serialized under the
     * old value fail to deserialize.
     */
    private static final long serialVersionUID = 201596398372485254L;

    /**
     * Every column here is declared nullable = false, but only the primitive booleans can never be
     * null (they default to false); the Integer and String fields start as null and must be set
     * before the entity is saved.
     */
    @Column(name = "require_confirmation", nullable = false)
    private boolean requireConfirmation;

    /**
     * Kept as a nullable Integer wrapper rather than an int, so an unset value stays null instead
     * of silently becoming 0.
     */
    @Column(name = "local_home", nullable = false)
    private Integer localHome;

    @Column(name = "mount_style", nullable = false)
    private String mountStyle;

    @Column(name = "default_shell", nullable = false)
    private String defaultShell;

    @Column(name = "mount_network_home", nullable = false)
    private boolean mountNetworkHome;

    @Column(name = "place_home_folders", nullable = false)
    private String placeHomeFolders;

    /**
     * The uid, userGid and gid values are stored as strings, so they go through the same character
     * check as the other text fields.
     */
    @Column(name = "uid", nullable = false)
    private String uid;

    @Column(name = "user_gid", nullable = false)
    private String userGid;

    @Column(name = "gid", nullable = false)
    private String gid;

    @Column(name = "admin_groups", nullable = false)
    private String adminGroups;

    @Column(name = "home_directory", nullable = false)
    private String homeDirectory;

    /**
     * Also an Integer wrapper, so it is compared and hashed null-safely in equals and hashCode.
     */
    @Column(name = "cached_credentials", nullable = false)
    private Integer cachedCredentials;

    @Column(name = "add_user_to_local", nullable = false)
    private boolean addUserToLocal;

    @Column(name = "users_ou", nullable = false)
    private String usersOu;

    @Column(name = "groups_ou", nullable = false)
    private String groupsOu;

    @Column(name = "printers_ou", nullable = false)
    private String printersOu;

    @Column(name = "shared_folders_ou", nullable = false)
    private String sharedFoldersOu;

    public boolean isRequireConfirmation() {
        return requireConfirmation;
    }

    public void setRequireConfirmation(boolean requireConfirmation) {
        this.requireConfirmation = requireConfirmation;
    }

    public Integer getLocalHome() {
        return localHome;
    }

    public void setLocalHome(Integer localHome) {
        this.localHome = localHome;
    }

    public String getMountStyle() {
        return mountStyle;
    }

    public void setMountStyle(String mountStyle) {
        // Text setters store the checked string, not the raw argument, so later equals checks
        // compare the checked forms.
        this.mountStyle = checkStringForUnicodeCompliance(mountStyle);
    }

    public String getDefaultShell() {
        return defaultShell;
    }

    public void setDefaultShell(String defaultShell) {
        this.defaultShell = checkStringForUnicodeCompliance(defaultShell);
    }

    public boolean isMountNetworkHome() {
        return mountNetworkHome;
    }

    public void setMountNetworkHome(boolean mountNetworkHome) {
        this.mountNetworkHome = mountNetworkHome;
    }

    public String getPlaceHomeFolders() {
        return placeHomeFolders;
    }

    public void setPlaceHomeFolders(String placeHomeFolders) {
        this.placeHomeFolders = checkStringForUnicodeCompliance(placeHomeFolders);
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

    public String getAdminGroups() {
        return adminGroups;
    }

    public void setAdminGroups(String adminGroups) {
        this.adminGroups = checkStringForUnicodeCompliance(adminGroups);
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public void setHomeDirectory(String homeDirectory) {
        this.homeDirectory = checkStringForUnicodeCompliance(homeDirectory);
    }

    public Integer getCachedCredentials() {
        return cachedCredentials;
    }

    public void setCachedCredentials(Integer cachedCredentials) {
        this.cachedCredentials = cachedCredentials;
    }

    public boolean isAddUserToLocal() {
        return addUserToLocal;
    }

    public void setAddUserToLocal(boolean addUserToLocal) {
        this.addUserToLocal = addUserToLocal;
    }

    public String getUsersOu() {
        return usersOu;
    }

    public void setUsersOu(String usersOu) {
        this.usersOu = checkStringForUnicodeCompliance(usersOu);
    }

    public String getGroupsOu() {
        return groupsOu;
    }

    public void setGroupsOu(String groupsOu) {
        this.groupsOu = checkStringForUnicodeCompliance(groupsOu);
    }

    public String getPrintersOu() {
        return printersOu;
    }

    public void setPrintersOu(String printersOu) {
        this.printersOu = checkStringForUnicodeCompliance(printersOu);
    }

    public String getSharedFoldersOu() {
        return sharedFoldersOu;
    }

    public void setSharedFoldersOu(String sharedFoldersOu) {
        this.sharedFoldersOu = checkStringForUnicodeCompliance(sharedFoldersOu);
    }

    /**
     * Lists only this class's fields; the parent's fields are left out of the output.
     */
    @Override
    public String toString() {
        return "ADmitMacEntity{" +
                "requireConfirmation=" + requireConfirmation +
                ", localHome=" + localHome +
                ", mountStyle='" + mountStyle + '\'' +
                ", defaultShell='" + defaultShell + '\'' +
                ", mountNetworkHome=" + mountNetworkHome +
                ", placeHomeFolders='" + placeHomeFolders + '\'' +
                ", uid='" + uid + '\'' +
                ", userGid='" + userGid + '\'' +
                ", gid='" + gid + '\'' +
                ", adminGroups='" + adminGroups + '\'' +
                ", homeDirectory='" + homeDirectory + '\'' +
                ", cachedCredentials=" + cachedCredentials +
                ", addUserToLocal=" + addUserToLocal +
                ", usersOu='" + usersOu + '\'' +
                ", groupsOu='" + groupsOu + '\'' +
                ", printersOu='" + printersOu + '\'' +
                ", sharedFoldersOu='" + sharedFoldersOu + '\'' +
                '}';
    }


    @Override
    public int hashCode() {
        // Seeding with super.hashCode() brings the parent's fields into the hash, which matches
        // equals calling super.equals.
        int result = super.hashCode();
        // Standard 31-multiplier chain: booleans add 1 or 0 and null fields add 0. For example, if
        // the parent hash were 10 and requireConfirmation were true, the result after this line
        // would be 31 * 10 + 1 = 311.
        result = 31 * result + (requireConfirmation ? 1 : 0);
        result = 31 * result + (localHome != null ? localHome.hashCode() : 0);
        result = 31 * result + (mountStyle != null ? mountStyle.hashCode() : 0);
        result = 31 * result + (defaultShell != null ? defaultShell.hashCode() : 0);
        result = 31 * result + (mountNetworkHome ? 1 : 0);
        result = 31 * result + (placeHomeFolders != null ? placeHomeFolders.hashCode() : 0);
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (userGid != null ? userGid.hashCode() : 0);
        result = 31 * result + (gid != null ? gid.hashCode() : 0);
        result = 31 * result + (adminGroups != null ? adminGroups.hashCode() : 0);
        result = 31 * result + (homeDirectory != null ? homeDirectory.hashCode() : 0);
        result = 31 * result + (cachedCredentials != null ? cachedCredentials.hashCode() : 0);
        result = 31 * result + (addUserToLocal ? 1 : 0);
        result = 31 * result + (usersOu != null ? usersOu.hashCode() : 0);
        result = 31 * result + (groupsOu != null ? groupsOu.hashCode() : 0);
        result = 31 * result + (printersOu != null ? printersOu.hashCode() : 0);
        result = 31 * result + (sharedFoldersOu != null ? sharedFoldersOu.hashCode() : 0);
        // Any field added to this class must be folded in here and in equals, or two equal
        // entities could end up with different hashes.
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means an instance of a subclass never
        // equals an ADmitMacEntity, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // The parent's fields are checked first; a difference there ends the comparison before any
        // field of this class is looked at.
        if (!super.equals(o)) return false;

        ADmitMacEntity that = (ADmitMacEntity) o;

        // The three primitive booleans are compared first, because they need no null handling.
        if (requireConfirmation != that.requireConfirmation) return false;
        if (mountNetworkHome != that.mountNetworkHome) return false;
        if (addUserToLocal != that.addUserToLocal) return false;
        // Null-safe comparison pattern: two nulls count as equal, and a null on only one side
        // counts as different.
        if (localHome != null ? !localHome.equals(that.localHome) : that.localHome != null) return false;
        if (mountStyle != null ? !mountStyle.equals(that.mountStyle) : that.mountStyle != null) return false;
        if (defaultShell != null ? !defaultShell.equals(that.defaultShell) : that.defaultShell != null) return false;
        if (placeHomeFolders != null ? !placeHomeFolders.equals(that.placeHomeFolders) : that.placeHomeFolders != null)
            return false;
        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (userGid != null ? !userGid.equals(that.userGid) : that.userGid != null) return false;
        if (gid != null ? !gid.equals(that.gid) : that.gid != null) return false;
        if (adminGroups != null ? !adminGroups.equals(that.adminGroups) : that.adminGroups != null) return false;
        if (homeDirectory != null ? !homeDirectory.equals(that.homeDirectory) : that.homeDirectory != null)
            return false;
        if (cachedCredentials != null ? !cachedCredentials.equals(that.cachedCredentials) : that.cachedCredentials != null)
            return false;
        if (usersOu != null ? !usersOu.equals(that.usersOu) : that.usersOu != null) return false;
        if (groupsOu != null ? !groupsOu.equals(that.groupsOu) : that.groupsOu != null) return false;
        if (printersOu != null ? !printersOu.equals(that.printersOu) : that.printersOu != null) return false;
        // The last field decides the result directly: with every earlier field equal, the entities
        // are equal exactly when sharedFoldersOu matches, using the same null rule.
        return sharedFoldersOu != null ? sharedFoldersOu.equals(that.sharedFoldersOu) : that.sharedFoldersOu == null;
    }

}
