/*
 * Holds the settings for a directory binding of type TYPE_CENTRIFY: workstation mode, zone,
 * preferred server, overwrite and PAM update, on top of the fields shared through
 * DirectoryBinding. Values come from the constructor or from setters that store without checks.
 * getObjectDescription writes the shared fields first, then these five settings, through an
 * ObjectDescriptionWriter and returns its text.
 */
package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.utils.ObjectDescriptionWriter;

public class Centrify extends DirectoryBinding implements Cloneable {

    // <editor-fold desc="Instance Fields">
    
    private boolean workstationMode = false;
    /**
     * These initial values apply only to the no-argument constructor. updatePAM starts true, and
     * the full constructor replaces all five fields.
     */
    private String zone = "";
    private boolean overwrite = false;
    private String preferredDomainServer = "";
    private boolean updatePAM = true;
    
    // </editor-fold>

    // <editor-fold desc="Constructors">
    
    public Centrify() {}

    /**
     * The parameter order differs from the order of the assignments below, so callers must follow
     * the signature. The Boolean arguments are unboxed into primitives, so a null one throws
     * NullPointerException.
     */
    public Centrify(String name, String ou, String domain, Integer priority, String username, String password, Boolean overwrite, String preferredDomainServer, Boolean updatePAM, Boolean workstationMode, String zone) {

        // The shared connection fields go to the DirectoryBinding constructor with this binding's
        // type code.
        super(TYPE_CENTRIFY, name, ou, domain, priority, username, password);
        this.workstationMode = workstationMode;
        this.overwrite = overwrite;
        this.updatePAM = updatePAM;
        this.zone = zone;
        this.preferredDomainServer = preferredDomainServer;
        
    }
    
    // </editor-fold>

    // <editor-fold desc="Getters and Setters">
    
    public boolean isWorkstationMode() {
        
        return workstationMode;
        
    }
    
    public void setWorkstationMode(boolean workstationMode) {
        
        this.workstationMode = workstationMode;
        
    }
    
    public String getZone() {
        
        return zone;
        
    }
    
    public void setZone(String zone) {
        
        this.zone = zone;
        
    }
    
    public boolean isOverwrite() {
        
        return overwrite;
        
    }
    
    public void setOverwrite(boolean overwrite) {
        
        this.overwrite = overwrite;
        
    }
    
    public String getPreferredDomainServer() {
        
        return preferredDomainServer;
        
    }
    
    public void setPreferredDomainServer(String preferredDomainServer) {
        
        this.preferredDomainServer = preferredDomainServer;
        
    }
    
    public boolean isUpdatePAM() {
        
        return updatePAM;
        
    }
    
    public void setUpdatePAM(boolean updatePAM) {
        
        this.updatePAM = updatePAM;
        
    }
    
    // </editor-fold>

    // <editor-fold desc="Object Description">
    
    @Override
    public String getObjectDescription(boolean html) {
        
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", getID());
        description.addAttribute("Type", getTypeDisplay(), false);
        description.addAttribute("Name", getName(), false);
        description.addAttribute("Domain", getDomain(), false);
        description.addAttribute("Network Admin Username", getUsername(), false);
        // The OU from the superclass is shown under the label Container DN.
        description.addAttribute("Container DN", getOu(), false);
        description.addAttribute("Priority", getPriority());
        description.addSectionBreak();
        description.addAttribute("Workstation Mode", workstationMode);
        description.addAttribute("Join This Zone", zone, true);
        description.addAttribute("Preferred Domain Server", preferredDomainServer, true);
        description.addAttribute("Overwrite Existing Joined Computer", overwrite);
        // The label is phrased in the negative, so the stored flag is inverted. For example,
        // updatePAM true is written as false, and false is written as true.
        description.addAttribute("Do not update PAM and Directory Service configuration", !updatePAM);
        
        return description.toString();
        
    }
    
    // </editor-fold>

}
