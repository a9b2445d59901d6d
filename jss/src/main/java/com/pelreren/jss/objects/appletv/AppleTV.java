/*
 * Represents an Apple TV as a kind of iOS device and fixes its type identifiers and MDM access
 * rights value. It also supplies inventory and management section lists that are built once and
 * shared by every instance. The password accessors are aliases over the inherited TV password.
 */
package com.pelreren.jss.objects.appletv;

import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.ManagementSection;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.InventoryItemSection;
import com.pelreren.jss.objects.iosdevice.IOSDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceTypes;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppleTV extends IOSDevice implements MDMEnrollable
{

    /**
     * Returned by getMdmAccessRights() for every Apple TV.
     */
    public static final int MDMAccessRights = 3647;
    
    /**
     * Both lists are static and are returned directly by the getters, so a caller that modifies
     * one changes it for every Apple TV.
     */
    private static final List<InventoryItemSection> INVENTORY_SECTIONS = new ArrayList<InventoryItemSection>();
    private static List<ManagementSection> MANAGEMENT_SECTIONS = null;
    
    /**
     * The order in which sections are added here is the order callers receive them.
     */
    static 
    {
        INVENTORY_SECTIONS.add(InventoryItemSection.GENERAL);
        INVENTORY_SECTIONS.add(InventoryItemSection.HARDWARE);
        INVENTORY_SECTIONS.add(InventoryItemSection.USER);
        INVENTORY_SECTIONS.add(InventoryItemSection.PURCHASING);
        INVENTORY_SECTIONS.add(InventoryItemSection.CERTIFICATES);
        INVENTORY_SECTIONS.add(InventoryItemSection.PROFILES);
        INVENTORY_SECTIONS.add(InventoryItemSection.ATTACHMENTS);
        
        MANAGEMENT_SECTIONS = new ArrayList<ManagementSection>();
        MANAGEMENT_SECTIONS.add(ManagementSection.COMMANDS);    // Device Commands
        MANAGEMENT_SECTIONS.add(ManagementSection.PROFILES);    // Configuration Profiles
        MANAGEMENT_SECTIONS.add(ManagementSection.GROUPS);    // Smart Groups/Static Groups
    }
    
    public AppleTV() { }
    
    /**
     * All column reading is done by the parent constructor.
     */
    public AppleTV(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_APPLE_TV;
    }

    @Override
    public int getMdmAccessRights()
    {
        return AppleTV.MDMAccessRights;
    }
    
    /**
     * Reads the TV password held by the parent class, exposed under the name the enrollment
     * interface uses.
     */
    public String getPassword()
    {
        return super.getTvPassword();
    }
    
    public void setPassword(String password)
    {
        super.setTvPassword(password);
    }
    
    @Override
    public MobileDeviceTypes getMobileDeviceType()
    {
        return MobileDeviceTypes.AppleTV;
    }

    @Override
    public List<InventoryItemSection> getInventoryItemSections()
    {
        return INVENTORY_SECTIONS;
    }
    
    /**
     * The user argument is ignored, so every account sees the same three sections.
     */
    @Override
    public List<ManagementSection> getManagementSections(Account user)
    {
        return MANAGEMENT_SECTIONS;
    }
    
}
