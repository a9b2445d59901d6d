/*
 * Represents a remote lock command for a computer or mobile device. It holds a passcode, plus a
 * lock message and phone number kept inside an MDMCommandAttributes object. The attributes move to
 * and from the command_attributes column as a serialized string: the ResultSet constructor
 * rebuilds them through setCommandAttributesFromDatabase, and LockCommandHelper writes
 * getCommandAttributesSerialized. Each create, read, update and delete call builds a fresh
 * LockCommandHelper and passes this command to it, so no helper state is shared between calls. The
 * required privilege and, for computers, the display names depend on the MDM type given at
 * construction.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributes;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class LockCommand extends AbstractCommand
{
    private String passcode = "";
    /**
     * Starts as an empty attribute set, so the message and phone number setters work on a
     * brand-new command, and a stored value that deserializes to null leaves this default in
     * place.
     */
    private MDMCommandAttributes attributes = new MDMCommandAttributes();

    public LockCommand(){
        // for inherited methods.. Never used by user
    }

    public LockCommand(MDMCapableType mdmType)
    {
        // Only the Computer type gets its own display names here; every other type keeps the names
        // it already has.
        super(MDMCommand.DeviceLock, mdmType);
        if (mdmType == MDMCapableType.Computer) {
            humanReadableName       = "Computer Remote Lock Command";
            humanReadableNamePlural = "Computer Remote Lock Commands";
        }
    }

    public LockCommand(ResultSet rs) throws SQLException
    {
        super(rs);

        // Reads the passcode and the serialized attributes from the current row, so the caller
        // must already have positioned rs on a row.
        setPasscode(rs.getString("passcode"));
        setCommandAttributesFromDatabase(rs.getString("command_attributes"));
    }
    
    /**
     * The id is stored as the target device id, not as the command's own database id.
     */
    public LockCommand(MDMCapableType computer, String passcode, int id)
    {
        this(computer);
        setPasscode(passcode);
        setDeviceId(id);
    }
    
    public LockCommand(MDMCapableType computer, String passcode)
    {
        this(computer);
        setPasscode(passcode);
    }

    public LockCommand(MDMCapableType computer, String passcode, String lockMessage)
    {
        this(computer);
        setPasscode(passcode);
        setLockMessage(lockMessage);
    }


    public LockCommand(MDMCapableType computer, String passcode, String lockMessage, String phoneNumber)
    {
        this(computer);
        setPasscode(passcode);
        setLockMessage(lockMessage);
        setPhoneNumber(phoneNumber);
    }

    @Override
    protected void init() {
        privilegeCreate         = "";
        privilegeRead           = "";
        privilegeUpdate         = "";
        privilegeDelete         = "";
        humanReadableName       = "Mobile Device Remote Lock Command";
        humanReadableNamePlural = "Mobile Device Remote Lock Commands";
    }
    
    @Override
    public boolean create(Account user)
    {
        return (new LockCommandHelper()).create(this, user);
    }

    @Override
    public LockCommand read(Account user)
    {
        return (new LockCommandHelper()).read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return (new LockCommandHelper()).update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return (new LockCommandHelper()).delete(this, user);
    }

    public String getPasscode()
    {
        return this.passcode;
    }

    public void setPasscode(String passcode)
    {
        this.passcode = passcode;
    }


    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_LOCK_COMMAND;
    }

    @Override
    public Privilege getPrivilege()
    {
        // Android and any other type fall through to null.
        if (getMdmType()== MDMCapableType.iPhone ) return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_LOCK;
        if (getMdmType()== MDMCapableType.Computer ) return PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_LOCK;
        return null;
    }

    @Override
    public GregorianCalendar getCommandValidAfter() {
        // The time is taken from the clock on each call, so the command counts as valid from the
        // moment it is asked, not from a stored time.
        return DateUtils.getGCFromEpoch(DateUtils.now());
    }

    public String getLockMessage() {
         return attributes.getIosDeviceLockMessage();
    }

    public void setLockMessage(String lockMessage) {
        attributes.setIosDeviceLockMessage(lockMessage);
    }

    public String getPhoneNumber() {
        return attributes.getIosDeviceLockPhoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        attributes.setIosDeviceLockPhoneNumber(phoneNumber);
    }

    public MDMCommandAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(MDMCommandAttributes attributes) {
        this.attributes = attributes;
    }


    public String getCommandAttributesSerialized()
    {
        // This string is what both the insert and the update in LockCommandHelper write to the
        // command_attributes column.
        return getAttributes().serialize();
    }


    public void setCommandAttributesFromDatabase(String jsonData){
        // When deserialize returns null, the current attributes are kept rather than replaced with
        // null.
        MDMCommandAttributes fromDB = MDMCommandAttributes.deserialize(jsonData);
        if (fromDB != null) {
            setAttributes(fromDB);
        }
    }
}
