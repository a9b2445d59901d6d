/*
 * A command that changes a managed setting on a mobile device; the exact MDMCommand is chosen by
 * the caller rather than fixed by the class. It carries an item name and an enabled flag in
 * memory. It returns a privilege only for the iPhone type, and routes each CRUD call through a new
 * ManagedSettingCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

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

public class ManagedSettingCommand extends AbstractCommand
{
    private String  item    = "";
    private boolean enabled = false;

    public ManagedSettingCommand(){
        // for inherited methods.. Never used by user
    }

    /**
     * The command argument selects which managed setting is sent, and this class places no limit
     * on it.
     */
    public ManagedSettingCommand(MDMCapableType mdmType, MDMCommand command)
    {
        super(command, mdmType);
    }

    public ManagedSettingCommand(ResultSet rs) throws SQLException
    {
        // Only base columns are loaded, so item and enabled keep their defaults of "" and false.
        super(rs);
    }

    @Override
    protected void init() {
        // Privilege names are left empty here; getPrivilege below returns a privilege by MDM type
        // instead.
        privilegeCreate         = "";
        privilegeRead           = "";
        privilegeUpdate         = "";
        privilegeDelete         = "";
        humanReadableName       = "Mobile Device Managed Settings Command";
        humanReadableNamePlural = "Mobile Device ManagedSettings Commands";
    }

    @Override
    public boolean create(Account user)
    {
        return (new ManagedSettingCommandHelper()).create(this, user);
    }

    @Override
    public ManagedSettingCommand read(Account user)
    {
        return (new ManagedSettingCommandHelper()).read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return (new ManagedSettingCommandHelper()).update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return (new ManagedSettingCommandHelper()).delete(this, user);
    }


    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_MANAGED_SETTINGS_COMMAND;
    }

    @Override
    public Privilege getPrivilege()
    {
        // Computer, Android and every other type get null.
        if (getMdmType() == MDMCapableType.iPhone ) return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_MANAGED_SETTINGS;
        return null;
    }

    public String getItem()
    {
        return this.item;
    }

    public void setItem(String item)
    {
        this.item = item;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public GregorianCalendar getCommandValidAfter() {
        // The command is valid from the moment of each call.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }
}
