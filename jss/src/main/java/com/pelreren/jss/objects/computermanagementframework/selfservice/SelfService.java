/*
 * Holds the one Self Service settings record: automatic install and its location, the network
 * login level, local user authentication and notifications. An instance is built either with
 * defaults or from a `self_service` result row. `read` and `update` go through
 * `SelfServiceHelper`, which replaces the whole table on save. Since only one record exists, the
 * ID is fixed at 0, the name is null, and `create` and `delete` do nothing. `getObjectDescription`
 * turns the stored login-level number and authentication flag into the labels of the helper's
 * enums.
 */
package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper.LocalAuthenticationOptions;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper.NetworkUserLoginOptions;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SelfService extends CRUDObject
{
	/**
	 * Raw stored login level; `NetworkUserLoginOptions.fromDBValue` maps 0, 1 and 2 to options and
	 * any other value to `NotRequired`.
	 */
	private int userLoginLevel = 0;
	private boolean usersAuthenticate = false;
	private boolean installAutomatically = false;
	/**
	 * Only the no-argument constructor keeps this default; the row constructor overwrites it with
	 * the column value, even when that is null.
	 */
	private String installLocation = "/Applications/Self Service.app";
    private boolean notificationsEnabled = false;

	@Override
	protected void init()
	{
		privilegeCreate = "";
		privilegeRead = "Read Self Service";
		privilegeUpdate = "Update Self Service";
		privilegeDelete = "";
		humanReadableName = "Self Service";
		humanReadableNamePlural = "Self Service";
	}

	public SelfService()
	{
		init();
	}

	public SelfService(ResultSet rs) throws SQLException
	{
		init();

		setUserLoginLevel(rs.getInt("user_login_level"));
		// Flags are stored as integers and only exactly 1 reads as true, so 0, 2 or -1 all give
		// false.
		setUsersAuthenticate(rs.getInt("users_authenticate") == 1);
		setInstallAutomatically(rs.getInt("install_automatically") == 1);
		setInstallLocation(rs.getString("install_location"));
        setNotificationsEnabled(rs.getInt("notifications_enabled") == 1);
	}

	@Override
	public int getID()
	{
		// The settings record has no identity of its own, so the ID is always 0.
		return 0;
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_SELF_SERVICE;
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public void setID(int id)
	{
	}

	@Override
	public void setName(String name)
	{
	}

	@Override
	public boolean create(Account user)
	{
		// The record is never created as a separate object; `update` writes the single row
		// instead.
		return false;
	}

    @Override
    public CRUDObject read(Account user) {
        // The 0 matches `getID`; `SelfServiceHelper.read(int)` selects the whole table without
        // using the ID.
        return new SelfServiceHelper().read(0, user);
    }

	@Override
	public boolean update(Account user)
	{
		return new SelfServiceHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user)
	{
		return false;
	}

	public int getUserLoginLevel()
	{
		return userLoginLevel;
	}

	public NetworkUserLoginOptions getUserLoginLevelType()
	{
		// Unknown stored values come back as `NotRequired`, e.g. 7 gives `NotRequired`.
		return NetworkUserLoginOptions.fromDBValue(getUserLoginLevel());
	}

	public boolean isUsersAuthenticate()
	{
		return usersAuthenticate;
	}

	public boolean isInstallAutomatically()
	{
		return installAutomatically;
	}

	public String getInstallLocation()
	{
		return installLocation;
	}

	public void setUserLoginLevel(int UserLoginLevel)
	{
		this.userLoginLevel = UserLoginLevel;
	}

	public void setUsersAuthenticate(boolean UsersAuthenticate)
	{
		this.usersAuthenticate = UsersAuthenticate;
	}

	public void setInstallAutomatically(boolean InstallAutomatically)
	{
		this.installAutomatically = InstallAutomatically;
	}

	public void setInstallLocation(String installLocation)
	{
		this.installLocation = installLocation;
	}

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    @Override
	public String getObjectDescription(boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

		description.addAttribute("Install Automatically", installAutomatically);
		description.addAttribute("Install Location", installLocation, true);
		description.addSectionBreak();

		// Only 0 and 1 get their own labels here; every other level, such as 2 or 7, is described
		// as `Required`.
		if(userLoginLevel == NetworkUserLoginOptions.NotRequired.toIntValue())
		{
			description.addAttribute("User Login", NetworkUserLoginOptions.NotRequired.toString(), false);
		}
		else if(userLoginLevel == NetworkUserLoginOptions.Anonymous.toIntValue())
		{
			description.addAttribute("User Login", NetworkUserLoginOptions.Anonymous.toString(), false);
		}
		else
		{
			description.addAttribute("User Login", NetworkUserLoginOptions.Required.toString(), false);
		}

		// True is described with the `AuthenticationLocally` label, false with
		// `NoAuthenticationLocally`.
		if(usersAuthenticate)
		{
			description.addAttribute("Local User Authentication", LocalAuthenticationOptions.AuthenticationLocally.toString(), false);
		}
		else
		{
			description.addAttribute("Local User Authentication", LocalAuthenticationOptions.NoAuthenticationLocally.toString(), false);
		}

		return description.toString();
	}
}
