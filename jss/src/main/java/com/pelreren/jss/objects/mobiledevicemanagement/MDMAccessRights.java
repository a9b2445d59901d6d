/*
 * Holds MDM access-rights bitmasks for devices and picks the one a device should have from its
 * model identifier, OS build and personal flag. The iOS4–iOS7 masks are per-instance fields,
 * either defaults or columns read from a ResultSet, while the later and personal masks are fixed
 * constants. isDeviceEligibleForUpdate compares that expected mask with the one stored on the
 * device. The CRUDObject overrides return fixed values and store nothing.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class MDMAccessRights extends CRUDObject {

    //MDM access rights bitmasks
    private int iOS4AccessRights = 0x7FF;
    /**
     * Only these per-instance fields change through the ResultSet constructor or the setters.
     */
    private int iOS5AccessRights = 0x1FFF;
    private int iOS6AccessRights = 0x1FFF;
    private int iOS7AccessRights = 0x1FFF;
    /**
     * Static constants, so no database row or setter affects the masks for builds starting with
     * "12" to "14".
     */
    private static final int iOS8AccessRights = 0x1FFF;
    private static final int iOS9AccessRights = 0x1FFF;
    private static final int iOS10AccessRights = 0x1FFF;

    /**
     * Used only by getAccessRightsForBuild when the device is marked personal.
     */
    private static final int iOS4PersonalRights = 0x6f7;
    private static final int iOS5PersonalRights = 0x1FF7;
    private static final int iOS6PersonalRights = 0x1FF7;
    private static final int iOS7PersonalRights = 0x1ff7;
    private static final int iOS8PersonalRights = 0x1ff7;
    private static final int iOS9PersonalRights = 0x1ff7;
    private static final int iOS10PersonalRights = 0x1ff7;

    public MDMAccessRights() {
        init();
    }

    /**
     * Reads four columns only and does not call init, unlike the no-arg constructor.
     */
    public MDMAccessRights(ResultSet rs) throws SQLException {
        this.iOS4AccessRights = rs.getInt("ios4_access_rights");
        this.iOS5AccessRights = rs.getInt("ios5_access_rights");
        this.iOS6AccessRights = rs.getInt("ios6_access_rights");
        this.iOS7AccessRights = rs.getInt("ios7_access_rights");
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "";
        humanReadableNamePlural = "";
    }

    @Override
    public int getID() {
        // Every instance reports ID 0 and a null name, and setID and setName ignore their input.
        return 0;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MDM_ACCESS_RIGHTS;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int id) {
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public boolean create(Account user) {
        return false;
    }

    @Override
    public CRUDObject read(Account user) {
        return null;
    }

    @Override
    public boolean update(Account user) {
        return false;
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    /**
     * Only iOS4 to iOS7 have their own branch; any other value, null included, falls through to
     * the iOS4 field.
     */
    public int getAccessRightsForOS(MobileDeviceOS os) {

        if (os == MobileDeviceOS.iOS4) {
            return iOS4AccessRights;
        }
        if (os == MobileDeviceOS.iOS5) {
            return iOS5AccessRights;
        }
        if (os == MobileDeviceOS.iOS6) {
            return iOS6AccessRights;
        }
        if (os == MobileDeviceOS.iOS7) {
            return iOS7AccessRights;
        }
        return iOS4AccessRights;
    }

    /**
     * Checks run in a fixed order: a model identifier containing "Mac" wins, then one containing
     * "AppleTV", then the build prefix. osBuild must be non-null once neither model check matches.
     */
    public int getAccessRightsForBuild(String modelIdentifier, String osBuild, boolean isPersonal) {
        // The match is a case-sensitive substring test, so "iMac" and "MacBookPro11,1" both take
        // the computer rights.
        if (StringUtils.isNotBlank(modelIdentifier) && modelIdentifier.contains("Mac")) {
            return getComputerAccessRights();
        }
        //Apple TVs get their own fixed set of access rights
        if (StringUtils.isNotBlank(modelIdentifier) && modelIdentifier.contains("AppleTV")) {
            return 3647;
        }
        if (isPersonal) {
            //determine major OS version from the build number
            if (osBuild.startsWith("8")) {
                return iOS4PersonalRights;
            }
            if (osBuild.startsWith("9")) {
                return iOS5PersonalRights;
            }
            // The prefixes never overlap, so the order of these tests does not change the result;
            // for example "11D257" with isPersonal true returns iOS7PersonalRights.
            if (osBuild.startsWith("10")) {
                return iOS6PersonalRights;
            }
            if (osBuild.startsWith("11")) {
                return iOS7PersonalRights;
            }
            if (osBuild.startsWith("12")) {
                return iOS8PersonalRights;
            }
            if (osBuild.startsWith("13")) {
                return iOS9PersonalRights;
            }
            if (osBuild.startsWith("14")) {
                return iOS10PersonalRights;
            } else {
                // Any other prefix, such as "15A372" or an empty build, gets the iOS4 personal
                // mask.
                return iOS4PersonalRights;
            }
        } else {
            // For builds starting with "8" to "11" this branch returns the instance fields, which
            // may hold database values, and for "12" to "14" the fixed constants.
            if (osBuild.startsWith("8")) {
                return iOS4AccessRights;
            }
            if (osBuild.startsWith("9")) {
                return iOS5AccessRights;
            }
            if (osBuild.startsWith("10")) {
                return iOS6AccessRights;
            }
            if (osBuild.startsWith("11")) {
                return iOS7AccessRights;
            }
            if (osBuild.startsWith("12")) {
                return iOS8AccessRights;
            }
            if (osBuild.startsWith("13")) {
                return iOS9AccessRights;
            }
            if (osBuild.startsWith("14")) {
                return iOS10AccessRights;
            } else {
                // Same fallback as in the personal branch.
                return iOS4AccessRights;
            }
        }
    }

    public int getiOS4AccessRights() {
        return iOS4AccessRights;
    }

    public void setiOS4AccessRights(int iOS4AccessRights) {
        this.iOS4AccessRights = iOS4AccessRights;
    }

    public int getiOS5AccessRights() {
        return iOS5AccessRights;
    }

    public void setiOS5AccessRights(int iOS5AccessRights) {
        this.iOS5AccessRights = iOS5AccessRights;
    }

    public int getiOS6AccessRights() {
        return iOS6AccessRights;
    }

    public void setiOS6AccessRights(int iOS6AccessRights) {
        this.iOS6AccessRights = iOS6AccessRights;
    }

    public void setiOS7AccessRights(int iOS7AccessRights) {
        this.iOS7AccessRights = iOS7AccessRights;
    }

    public int getiOS7AccessRights() {
        return iOS7AccessRights;
    }

    //computers always get the full set of access rights
    public static int getComputerAccessRights() {
        // Same value as the iOS8–iOS10 constants.
        int accessRights = 0x1FFF;
        return accessRights;
    }

    /**
     * The computer argument is not read.
     */
    public static int calculateAccessRights(ComputerShell c) {
        return getComputerAccessRights();
    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }

    /**
     * True when the expected mask differs from the stored one; a non-personal device on a "13"
     * build expects iOS9AccessRights, so any other stored value makes it eligible.
     */
    public boolean isDeviceEligibleForUpdate(MobileDevice md) {
        return getAccessRightsForBuild(md.getModelIdentifier(), md.getOperatingSystemBuild(), md.isPersonal()) != md.getMdmAccessRights();
    }
}
