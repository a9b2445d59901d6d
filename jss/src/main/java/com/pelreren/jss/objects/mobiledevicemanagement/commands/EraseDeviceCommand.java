/*
 * Models an erase command aimed at either a computer or a mobile device, carrying a passcode and
 * an activation-lock flag next to the fields kept by AbstractCommand. The device type chosen at
 * construction sets the audited object type and, for computers, the display names, and
 * getPrivilege maps the same type to a wipe privilege. Persistence goes through
 * EraseDeviceCommandHelper.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.audit.Audit;
import com.pelreren.jss.audit.AuditChildObjectID;
import com.pelreren.jss.audit.AuditChildObjectType;
import com.pelreren.jss.audit.Auditable;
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

@Auditable
public class EraseDeviceCommand extends AbstractCommand {

    @Audit
    @AuditChildObjectID
    private int deviceID = -1;
    
    @Audit
    @AuditChildObjectType
    private int auditObjectType = -1;
    
    private String passcode = "";
    private boolean clearActivationLock = false;

    /**
     * Constructor
     */
    public EraseDeviceCommand() {
    }
    
    /**
     * Constructor
     */
    public EraseDeviceCommand(MDMCapableType mdmType) {
        super(MDMCommand.EraseDevice, mdmType);
        
        // Computers get the computer type and computer display names; every other type is audited
        // as a mobile device and keeps its current names.
        if (mdmType == MDMCapableType.Computer) {
            auditObjectType = ObjectConstants.TYPE_COMPUTER;
            humanReadableName = "Computer Erase Command";
            humanReadableNamePlural = "Computer Erase Commands";
        } else {
            auditObjectType = ObjectConstants.TYPE_MOBILE_DEVICE;
        }
    }

    /**
     * Builds the command from the current row of the commands table.
     */
    public EraseDeviceCommand(ResultSet rs) throws SQLException {
        super(rs);
        // Adds the stored passcode to the fields the parent reads from the row.
        setPasscode(rs.getString("passcode"));
    }

    /**
     * Constructor
     */
    public EraseDeviceCommand(MDMCapableType deviceType, String password) {
        // Runs the typed setup first, so the audit type and names are in place before the passcode
        // is stored.
        this(deviceType);
        setPasscode(password);
    }

    protected void init() {
        //privileges
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        humanReadableName = "Mobile Device Erase Command";
        humanReadableNamePlural = "Mobile Device Erase Commands";

    }

    public boolean create(Account user) {
        return (new EraseDeviceCommandHelper()).create(this, user);
    }

    public EraseDeviceCommand read(Account user) {
        return (new EraseDeviceCommandHelper()).read(getID(), user);
    }

    public boolean update(Account user) {
        return (new EraseDeviceCommandHelper()).update(this, user);
    }

    public boolean delete(Account user) {
        return (new EraseDeviceCommandHelper()).delete(this, user);
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public int getObjectID() {
        // Fixed type constant for erase commands, not the row ID returned by getID().
        return ObjectConstants.TYPE_ERASE_DEVICE_COMMAND;
    }

    public Privilege getPrivilege() {
        // Mobile devices need the mobile wipe privilege and computers the computer wipe privilege;
        // any other type yields null.
        if (this.getMdmType() == MDMCapableType.iPhone) {
            return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WIPE;

        } else if (this.getMdmType() == MDMCapableType.Computer) {
            return PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_WIPE;
        } else {
            return null;
        }
    }

    public GregorianCalendar getCommandValidAfter() {
        // Returns the time of the call, not a stored value.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }

    public void setClearActivationLock(boolean b) {
        this.clearActivationLock = b;
    }
    
    public boolean isClearActivationLock() {
        return this.clearActivationLock;
    }
    
    public void setDeviceId(int id) {
        // Updates the parent first and then the audited copy, so both report the same ID.
        super.setDeviceId(id);
        deviceID = id;
    }
}
