package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

/**
 * Managed app configuration command. The name is fixed, so every instance reports a null name.
 */
public class ManagedAppConfigurationCommand extends AbstractCommand {

    public ManagedAppConfigurationCommand() {
        //for inherited methods. Should not be called by user
    }

    public ManagedAppConfigurationCommand(MDMCapableType mdmType) {
        super(MDMCommand.SettingsManagedAppConfiguration, mdmType);
    }

    public ManagedAppConfigurationCommand(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Mobile Device Managed App Configuration Command";
        humanReadableNamePlural = "Mobile Device Managed App Configuration Commands";
    }

    @Override
    public int getID() {
        return super.getID();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int id) {
        super.setID(id);
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public CRUDObject read(Account user) {
        return (new ManagedAppConfigurationCommandHelper()).read(getID(), user);
    }

    @Override
    public boolean create(Account user) {
        return (new ManagedAppConfigurationCommandHelper()).create(this, user);
    }

    @Override
    public boolean update(Account user) {
        return (new ManagedAppConfigurationCommandHelper()).update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return (new ManagedAppConfigurationCommandHelper()).delete(this, user);
    }


    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MOBILE_DEVICE_MANAGED_APP_CONFIGURATION_COMMAND;
    }

    @Override
    public Privilege getPrivilege() {
        // The only privilege is for iPhone. For any other type the result is null.
        if (getMdmType() == MDMCapableType.iPhone)
            return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_MANAGED_APP_CONFIGURATION;

        return null;
    }

    @Override
    public GregorianCalendar getCommandValidAfter() {
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }
}
