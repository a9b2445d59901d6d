/*
 * Models the MDM ClearPasscode command together with a passcode string, with persistence handed to
 * ClearPasscodeCommandHelper, which writes the passcode column itself only for Android. The class
 * is auditable: mobileDeviceID is the audited child object id, its type is mobile device, and
 * setDeviceId keeps it equal to the base device id. getPrivilege returns a privilege only for the
 * iPhone type, and the valid-after time is always the current moment.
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
public class ClearPasscodeCommand extends AbstractCommand {

	/**
	 * Copy of the base device id kept for auditing; it is set only through the setDeviceId
	 * override below.
	 */
	@Audit
	@AuditChildObjectID
	private	int		mobileDeviceID;

	@AuditChildObjectType
	private int auditObjectType = ObjectConstants.TYPE_MOBILE_DEVICE;

	
	/**
	 * Empty by default; the ResultSet constructor fills it from the passcode column.
	 */
	private String passcode = "";

    public ClearPasscodeCommand() {

    }

    public ClearPasscodeCommand(MDMCapableType mdmType) {
        super(MDMCommand.ClearPasscode, mdmType);
    }

    public ClearPasscodeCommand(ResultSet rs) throws SQLException{
        super(rs);
        setPasscode(rs.getString("passcode"));
    }
    
    /**
     * Runs the typed constructor first, then stores the passcode.
     */
    public ClearPasscodeCommand(MDMCapableType mdmType, String passcode) {
        this (mdmType);
        this.passcode = passcode;
    }

    protected void init() {
    	privilegeCreate = ""; // do not include in default privileges lists
		privilegeRead = ""; // do not include in default privileges lists
		privilegeUpdate = ""; // do not include in default privileges lists
		privilegeDelete = ""; // do not include in default privileges lists
    	
        
        humanReadableName = "Mobile Device Clear Passcode Command";
        humanReadableNamePlural = "Mobile Device Clear Passcode Commands";
    }

    public boolean create(Account user) {
        return new ClearPasscodeCommandHelper().create(this, user);
    }

    public ClearPasscodeCommand read(Account user) {
        return new ClearPasscodeCommandHelper().read(getID(), user);
    }

    public boolean update(Account user) {
        return new ClearPasscodeCommandHelper().update(this, user);
    }

    public boolean delete(Account user) {
        return new ClearPasscodeCommandHelper().delete(this, user);
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_CLEAR_PASSCODE_COMMAND;
    }
    
    /**
     * Returns the clear passcode privilege for iPhone only; every other type, Android included,
     * gets null.
     */
    public Privilege getPrivilege()
	{
		if(getMdmType() == MDMCapableType.iPhone)
			return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_PASSCODE;
		else
			return null;
	}

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }
    
    /**
     * Recomputed on each call, so the command is always valid from now.
     */
    public GregorianCalendar getCommandValidAfter()
	{
		return DateUtils.getGCFromEpoch(DateUtils.now());
	}

	/**
	 * Calls super first so that the base device id and the audited copy always hold the same
	 * value.
	 */
	public void setDeviceId(int id)
	{
		super.setDeviceId(id);
		this.mobileDeviceID = id;
	}

}
