/*
 * Represents a wallpaper command that carries an icon id and a where string besides the base
 * command fields. Stored rows fill both from the shared commands table, and the four-argument
 * constructor sets them after tagging the command with MDMCommand.Wallpaper. getRequirements
 * describes the devices it suits: iPhone type, at least iOS 8, supervised and MDM capable. CRUD
 * calls go through a new WallpaperCommandHelper each time.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.devicerequirements.DeviceRequirement;
import com.pelreren.jss.devicerequirements.DeviceRequirementBuilder;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class WallpaperCommand extends AbstractCommand
{
    /**
     * Icon id; for stored commands it comes from profile_id, where getInt gives 0 if the column is
     * SQL NULL.
     */
    private int iconId;

    /**
     * Where string; for stored commands it comes from the passcode column and is null if that
     * column is SQL NULL.
     */
    private String where;

    public WallpaperCommand()
    {
    }

    public WallpaperCommand(MDMCapableType mdmType)
    {
        super(MDMCommand.Wallpaper, mdmType);
    }

    public WallpaperCommand(ResultSet rs) throws SQLException
    {
        super(rs);
        // The shared commands table stores the icon id and target in the profile_id and passcode columns
        this.iconId = rs.getInt("profile_id");
        this.where = rs.getString("passcode");
    }

    public WallpaperCommand(MDMCapableType mdmType, int iconId, String where)
    {
           // Chaining to this(mdmType) sets the command type and MDM type first, so the two fields
           // below are the only extra state.
           this(mdmType);
           this.iconId = iconId;
           this.where = where;
    }
    
    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        humanReadableName = "Mobile Device Wallpaper Command";
        humanReadableNamePlural = "Mobile Device Wallpaper Commands";
    }

    public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	@Override
    public boolean create( Account user )
    {
        return new WallpaperCommandHelper().create( this, user );
    }
    
    @Override
    public  CRUDObject read(Account user) {
    	return new WallpaperCommandHelper().read(getID(), user);
    }
    
    @Override
    public boolean update( Account user )
    {
        return new WallpaperCommandHelper().update( this, user );
    }
    
    @Override
    public boolean delete( Account user )
    {
        return new WallpaperCommandHelper().delete( this, user );
    }

	public static DeviceRequirement getRequirements()  {
		// Builds a new requirement on each call, adding all four conditions to the same builder
		// before build().
		return DeviceRequirementBuilder.builder().withDeviceTypeRequirement(MDMCapableType.iPhone)
				.withMinIOSVersionRequirement(MobileDeviceOS.iOS8).withSupervisionRequirement()
				.withMDMCapableRequirement().build();
	}
}
