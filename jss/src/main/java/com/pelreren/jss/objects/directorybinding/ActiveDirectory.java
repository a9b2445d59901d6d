/*
 * Holds the settings for a directory binding of type TYPE_BUILT_IN_AD, including mobile-account,
 * home-directory, attribute-mapping and domain options, on top of the fields shared through
 * DirectoryBinding. The constructor or the setters fill the fields without validation.
 * getObjectDescription then writes the shared fields and these settings, in a fixed order, through
 * an ObjectDescriptionWriter. The result is that writer's text.
 */
package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.utils.ObjectDescriptionWriter;

public class ActiveDirectory extends DirectoryBinding implements Cloneable {

    // <editor-fold desc="Instance Fields">
    
    private String forest = "";
    /**
     * These initial values hold only for the no-argument constructor. localHome, useUNCPath and
     * multipleDomains start true, and the other booleans start false. The full constructor
     * replaces every field.
     */
    private boolean cacheLastUser = false;
    private boolean requireConfirmation = false;
    private boolean localHome = true;
    private boolean useUNCPath = true;
    private String mountStyle = "smb";
    private String defaultShell = "/bin/bash";
    private String mapUIDtoAttribute = "";
    private String mapUserGIDtoAttribute = "";
    private String mapGroupGIDtoAttribute = "";
    private boolean multipleDomains = true;
    private String preferredDomainServer = "";
    private String adminGroups = "";
    
    // </editor-fold>

    // <editor-fold desc="Constructors">
    
    public ActiveDirectory() {}

    /**
     * Unlike the other bindings' constructors, priority here is a primitive int. Each Boolean
     * argument is auto-unboxed into a primitive field, so a null one throws NullPointerException.
     * Strings, including null, are stored as passed.
     */
    public ActiveDirectory(String name, String ou, String domain, int priority, String username, String password, String forest, Boolean cacheLastUser, Boolean requireConfirmation, Boolean localHome, Boolean useUNCPath, String mountStyle, String defaultShell, String mapUIDtoAttribute, String mapUserGIDtoAttribute, String mapGroupGIDtoAttribute, Boolean multipleDomains, String preferredDomainServer, String adminGroups) {

        // The shared connection fields go to the DirectoryBinding constructor together with this
        // binding's type code.
        super(TYPE_BUILT_IN_AD, name, ou, domain, priority, username, password);
        this.forest = forest;
        this.cacheLastUser = cacheLastUser;
        this.requireConfirmation = requireConfirmation;
        this.localHome = localHome;
        this.useUNCPath = useUNCPath;
        this.mountStyle = mountStyle;
        this.defaultShell = defaultShell;
        this.mapUIDtoAttribute = mapUIDtoAttribute;
        this.mapUserGIDtoAttribute = mapUserGIDtoAttribute;
        this.mapGroupGIDtoAttribute = mapGroupGIDtoAttribute;
        this.multipleDomains = multipleDomains;
        this.preferredDomainServer = preferredDomainServer;
        this.adminGroups = adminGroups;
        
    }
    
    // </editor-fold>

    // <editor-fold desc="Getters and Setters">
    
    public String getForest() {
        
        return forest;
        
    }
    
    public void setForest(String forest) {
        
        this.forest = forest;
        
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
    
    public boolean isUseUNCPath() {
        
        return useUNCPath;
        
    }
    
    public void setUseUNCPath(boolean useUNCPath) {
        
        this.useUNCPath = useUNCPath;
        
    }
    
    public String getMountStyle() {
        
        return mountStyle;
        
    }
    
    public void setMountStyle(String mountStyle) {
        
        this.mountStyle = mountStyle;
        
    }
    
    public String getDefaultShell() {
        
        return defaultShell;
        
    }
    
    public void setDefaultShell(String defaultShell) {
        
        this.defaultShell = defaultShell;
        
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
    
    public boolean isMultipleDomains() {
        
        return multipleDomains;
        
    }
    
    public void setMultipleDomains(boolean multipleDomains) {
        
        this.multipleDomains = multipleDomains;
        
    }
    
    public String getPreferredDomainServer() {
        
        return preferredDomainServer;
        
    }
    
    public void setPreferredDomainServer(String preferredDomainServer) {
        
        this.preferredDomainServer = preferredDomainServer;
        
    }
    
    public String getAdminGroups() {
        
        return adminGroups;
        
    }
    
    public void setAdminGroups(String adminGroups) {
        
        this.adminGroups = adminGroups;
        
    }
    
    // </editor-fold>

    // <editor-fold desc="Object Description">
    
    @Override
    public String getObjectDescription(boolean html) {
        
        // Every row is written regardless of the field values; no row here is conditional. The
        // call order fixes the row order and where the section breaks fall.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", getID());
        description.addAttribute("Type", getTypeDisplay(), false);
        description.addAttribute("Name", getName(), false);
        description.addAttribute("Active Directory Domain", getDomain(), false);
        description.addAttribute("Network Admin Username", getUsername(), false);
        description.addAttribute("Computer OU", getOu(), false);
        description.addAttribute("Priority", getPriority());
        description.addSectionBreak();
        // The cacheLastUser flag is presented under the label about creating a mobile account at
        // login.
        description.addAttribute("Create mobile account at login", isCacheLastUser());
        description.addAttribute("Require confirmation before creating a mobile account", isRequireConfirmation());
        description.addAttribute("Force local home directory on startup disk", isLocalHome());
        // Boolean rows pass the value alone. String rows below pass a third boolean, whose effect
        // is decided inside ObjectDescriptionWriter.
        description.addAttribute("Use UNC path from Active Directory to derive network home location", isUseUNCPath());
        // The first section is read through this class's getters, while the mapping and domain
        // rows further down read the fields directly. Both give the same values.
        description.addAttribute("Network Protocol to be used", getMountStyle(), false);
        description.addAttribute("Default user shell", getDefaultShell(), true);
        description.addSectionBreak();
        description.addAttribute("Map UID to attribute", mapUIDtoAttribute, true);
        description.addAttribute("Map user GID to attribute", mapUserGIDtoAttribute, true);
        description.addAttribute("Map group GID to attribute", mapGroupGIDtoAttribute, true);
        description.addSectionBreak();
        // preferredDomainServer and adminGroups start empty. They are written with the true flag,
        // like the mapping strings.
        description.addAttribute("Prefer this domain server", preferredDomainServer, true);
        description.addAttribute("Allow administration by", adminGroups, true);
        // The multipleDomains flag, which starts true, is written last, after the string rows of
        // this section.
        description.addAttribute("Allow authentication from any domain in the forest", multipleDomains);
        
        return description.toString();
        
    }
    
    // </editor-fold>

}
