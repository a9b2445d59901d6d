/*
 * Holds the settings for a directory binding of type TYPE_ADMIT_MAC on top of the fields shared
 * through DirectoryBinding, and renders them as a readable summary. Values are set either by the
 * all-arguments constructor or one by one through the setters. None of the setters validate or
 * convert their input. getObjectDescription reads the shared fields through inherited getters and
 * the ADmitMac fields directly, and passes both to an ObjectDescriptionWriter in a fixed order.
 * The writer's text is the result. The home directory type decides whether the mobile-account rows
 * appear.
 */
package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.utils.ObjectDescriptionWriter;

public class ADmitMac extends DirectoryBinding implements Cloneable {

    // <editor-fold desc="Static">
    
    public static final int HOME_DIRECTORY_TYPE_NETWORK = 0;
    /**
     * These codes, 0 through 3, are the meaningful values of homeDirectoryType.
     * getHomeDirectoryTypeDisplay turns each into a label, and getObjectDescription tests for the
     * mobile code to decide which rows to write.
     */
    public static final int HOME_DIRECTORY_TYPE_LOCAL = 1;
    public static final int HOME_DIRECTORY_TYPE_EITHER = 2;
    public static final int HOME_DIRECTORY_TYPE_MOBILE = 3;
    
    // </editor-fold>

    // <editor-fold desc="Instance Fields">
    
    private int homeDirectoryType = HOME_DIRECTORY_TYPE_NETWORK;
    /**
     * The initial values on these fields apply only to objects made with the no-argument
     * constructor. The full constructor assigns every one of them, including homeDirectoryType
     * above.
     */
    private boolean requireConfirmation = false;
    private String mountStyle = "smb";
    private boolean mountNetworkHome = false;
    private String placeHomeFolders = "";
    private int cachedCredentials = 10;
    private String defaultShell = "/bin/bash";
    private String adminGroup = "";
    private boolean addUserToLocal = false;
    private String usersOU = "";
    private String groupsOU = "";
    private String printersOU = "";
    private String sharedFoldersOU = "";
    private String mapUIDtoAttribute = "";
    private String mapUserGIDtoAttribute = "";
    private String mapGroupGIDtoAttribute = "";
    private String mapHomeDirectoryToAttribute = "";
    
    // </editor-fold>

    // <editor-fold desc="Constructors">
    
    public ADmitMac() {}

    /**
     * The Integer and Boolean parameters outside the superclass call are auto-unboxed into
     * primitive fields. So a null cachedCredentials, homeDirectoryType, mountNetworkHome,
     * requireConfirmation or addUserToLocal throws NullPointerException here. String arguments,
     * including null, are stored exactly as passed.
     */
    public ADmitMac(String name, String ou, String domain, Integer priority, String username, String password,
                    String adminGroup, Integer cachedCredentials, String defaultShell, String mapGroupGIDtoAttribute, String groupsOU,
                    String mapHomeDirectoryToAttribute, Integer homeDirectoryType, Boolean mountNetworkHome, String mountStyle,
                    String placeHomeFolders, String printersOU, Boolean requireConfirmation, Boolean addUserToLocal, String sharedFoldersOU,
                    String mapUIDtoAttribute, String mapUserGIDtoAttribute, String usersOU) {

        // The type code and the name, OU, domain, priority, username and password go to the
        // DirectoryBinding constructor. Every remaining argument is kept in this class's own
        // fields.
        super(TYPE_ADMIT_MAC, name, ou, domain, priority, username, password);
        
        this.requireConfirmation = requireConfirmation;
        this.homeDirectoryType = homeDirectoryType;
        this.mountStyle = mountStyle;
        this.defaultShell = defaultShell;
        this.mountNetworkHome = mountNetworkHome;
        this.placeHomeFolders = placeHomeFolders;
        this.mapUIDtoAttribute = mapUIDtoAttribute;
        this.mapUserGIDtoAttribute = mapUserGIDtoAttribute;
        this.mapGroupGIDtoAttribute = mapGroupGIDtoAttribute;
        this.adminGroup = adminGroup;
        this.mapHomeDirectoryToAttribute = mapHomeDirectoryToAttribute;
        this.cachedCredentials = cachedCredentials;
        this.addUserToLocal = addUserToLocal;
        this.usersOU = usersOU;
        this.groupsOU = groupsOU;
        this.printersOU = printersOU;
        this.sharedFoldersOU = sharedFoldersOU;
        
    }
    
    // </editor-fold>

    // <editor-fold desc="Getters and Setters">
    
    public int getHomeDirectoryType() {
        return homeDirectoryType;
    }
    
    /**
     * Maps the stored code to a label. For example, 3 gives "Mobile". A value such as 4 or -1
     * falls to the default branch and gives "Unknown", and setHomeDirectoryType accepts such
     * values without any check.
     */
    public String getHomeDirectoryTypeDisplay() {
        
        switch (homeDirectoryType) {
            
            case HOME_DIRECTORY_TYPE_NETWORK:
                return "Network";
            case HOME_DIRECTORY_TYPE_LOCAL:
                return "Local";
            case HOME_DIRECTORY_TYPE_EITHER:
                return "Either";
            case HOME_DIRECTORY_TYPE_MOBILE:
                return "Mobile";
            default:
                return "Unknown";
        
        }
        
    }
    
    /**
     * Stores any int as given. A code outside 0 to 3 is only noticed later, when the display
     * method reports it as Unknown and the description omits the mobile rows.
     */
    public void setHomeDirectoryType(int homeDirectoryType) {
        
        this.homeDirectoryType = homeDirectoryType;
        
    }
    
    public boolean isRequireConfirmation() {
        
        return requireConfirmation;
        
    }
    
    public void setRequireConfirmation(boolean requireConfirmation) {
        
        this.requireConfirmation = requireConfirmation;
        
    }
    
    public String getMountStyle() {
        
        return mountStyle;
        
    }
    
    public void setMountStyle(String mountStyle) {
        
        this.mountStyle = mountStyle;
        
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
        
        this.placeHomeFolders = placeHomeFolders;
        
    }
    
    public int getCachedCredentials() {
        
        return cachedCredentials;
        
    }
    
    public void setCachedCredentials(int cachedCredentials) {
        
        this.cachedCredentials = cachedCredentials;
        
    }
    
    public String getDefaultShell() {
        
        return defaultShell;
        
    }
    
    public void setDefaultShell(String defaultShell) {
        
        this.defaultShell = defaultShell;
        
    }
    
    public String getAdminGroup() {
        
        return adminGroup;
        
    }
    
    public void setAdminGroup(String adminGroup) {
        
        this.adminGroup = adminGroup;
        
    }
    
    public boolean isAddUserToLocal() {
        
        return addUserToLocal;
        
    }
    
    public void setAddUserToLocal(boolean addUserToLocal) {
        
        this.addUserToLocal = addUserToLocal;
        
    }
    
    public String getUsersOU() {
        
        return usersOU;
        
    }
    
    public void setUsersOU(String usersOU) {
        
        this.usersOU = usersOU;
        
    }
    
    public String getGroupsOU() {
        
        return groupsOU;
        
    }
    
    public void setGroupsOU(String groupsOU) {
        
        this.groupsOU = groupsOU;
        
    }
    
    public String getPrintersOU() {
        
        return printersOU;
        
    }
    
    public void setPrintersOU(String printersOU) {
        
        this.printersOU = printersOU;
        
    }
    
    public String getSharedFoldersOU() {
        
        return sharedFoldersOU;
        
    }
    
    public void setSharedFoldersOU(String sharedFoldersOU) {
        
        this.sharedFoldersOU = sharedFoldersOU;
        
    }
    
    public String getMapUIDtoAttribute() {
        
        return mapUIDtoAttribute;
        
    }
    
    public void setMapUIDtoAttribute(String mapUIDtoAttribute) {
        
        this.mapUIDtoAttribute = mapUIDtoAttribute;
        
    }
    
    public String getMapUserGIDtoAttribute() {
        
        return mapUserGIDtoAttribute;
        
    }
    
    public void setMapUserGIDtoAttribute(String mapUserGIDtoAttribute) {
        
        this.mapUserGIDtoAttribute = mapUserGIDtoAttribute;
        
    }
    
    public String getMapGroupGIDtoAttribute() {
        
        return mapGroupGIDtoAttribute;
        
    }
    
    public void setMapGroupGIDtoAttribute(String mapGroupGIDtoAttribute) {
        
        this.mapGroupGIDtoAttribute = mapGroupGIDtoAttribute;
        
    }
    
    public String getMapHomeDirectoryToAttribute() {
        
        return mapHomeDirectoryToAttribute;
        
    }
    
    public void setMapHomeDirectoryToAttribute(String mapHomeDirectoryToAttribute) {
        
        this.mapHomeDirectoryToAttribute = mapHomeDirectoryToAttribute;
        
    }
    
    // </editor-fold>

    // <editor-fold desc="Object Description">
    
    @Override
    public String getObjectDescription(boolean html) {
        
        // The writer is built with the same html flag the caller passes. The order of the calls
        // below is the order of rows in the output, and each addSectionBreak splits the rows into
        // groups.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        // The ID and priority use the addAttribute form without a boolean. Every string value
        // passes an explicit boolean as a third argument, and its effect is decided inside
        // ObjectDescriptionWriter.
        description.addAttribute("ID", getID());
        description.addAttribute("Type", getTypeDisplay(), false);
        description.addAttribute("Name", getName(), false);
        description.addAttribute("DNS Name or IP Address", getDomain(), false);
        // Only the username is written. The password passed to the constructor is not among the
        // rows.
        description.addAttribute("Network Admin Username", getUsername(), false);
        description.addAttribute("Computer OU", getOu(), false);
        description.addAttribute("Priority", getPriority());
        description.addSectionBreak();
        description.addAttribute("Home Directory Type:", getHomeDirectoryTypeDisplay(), false);
        // The three mobile-account rows are written only when the type equals
        // HOME_DIRECTORY_TYPE_MOBILE (3). For Network, Local, Either or an unknown code they are
        // skipped, although requireConfirmation, mountNetworkHome and mountStyle still hold their
        // values.
        if (getHomeDirectoryType() == com.pelreren.jss.objects.directorybinding.ADmitMac.HOME_DIRECTORY_TYPE_MOBILE) {
            description.addAttribute("Require confirmation before creating a mobile account", requireConfirmation);
            description.addAttribute("Mount network home on desktop", mountNetworkHome);
            description.addAttribute("Network protocol to be used", mountStyle, false);
        }
        // From this row on, every row is written whatever the home directory type is.
        description.addAttribute("Place Home Folders in Directory", placeHomeFolders, true);
        description.addSectionBreak();
        // cachedCredentials is an int, so it uses the addAttribute form without the boolean
        // argument, like the ID.
        description.addAttribute("Cached Credentials", cachedCredentials);
        description.addAttribute("Default user shell", defaultShell, true);
        description.addSectionBreak();
        description.addAttribute("Map Admin Group To", adminGroup, true);
        // addUserToLocal is a boolean and goes through the form that takes no third argument, as
        // do the other boolean rows.
        description.addAttribute("Add This Computer's managed by Domain User to Local Admin Group", addUserToLocal);
        description.addSectionBreak();
        description.addAttribute("Users OU", usersOU, true);
        description.addAttribute("Groups OU", groupsOU, true);
        description.addAttribute("Printers OU", printersOU, true);
        description.addAttribute("Shared Folders OU", sharedFoldersOU, true);
        description.addSectionBreak();
        // The four mapping strings start empty and are written as they are. The writer receives
        // them with the true flag, like the OU strings above.
        description.addAttribute("Map UID to attribute", mapUIDtoAttribute, true);
        description.addAttribute("Map user GID to attribute", mapUserGIDtoAttribute, true);
        description.addAttribute("Map group GID to attribute", mapGroupGIDtoAttribute, true);
        description.addAttribute("Map Home Directory to Attribute", mapHomeDirectoryToAttribute, true);

        // Whatever the writer has collected so far, plain or HTML depending on the flag, is
        // returned as one string.
        return description.toString();
        
    }
    
    // </editor-fold>

}
