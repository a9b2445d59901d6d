/*
 * Unmanages either a computer or a mobile device, chosen by the MDMCapableType passed in. That
 * type decides the audit child type, the display names and which unmanage privilege getPrivilege
 * returns. setDeviceId copies the target device id into an audited field so audit records can
 * point at the device. CRUD calls go through a new UnmanageDeviceCommandHelper each time.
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
public class UnmanageDeviceCommand extends AbstractCommand {
    /**
     * Audited as the child object id; it stays -1 until setDeviceId is called on this object.
     */
    @Audit
    @AuditChildObjectID
    private int deviceID = -1;

    /**
     * Audited as the child object type; only the MDMCapableType constructor sets it, and the other
     * constructors leave it at -1.
     */
    @Audit
    @AuditChildObjectType
    private int auditObjectType = -1;
    
    public UnmanageDeviceCommand() {
    }

    public UnmanageDeviceCommand(MDMCapableType mdmType) {
        super(MDMCommand.UnmanageDevice, mdmType);
        // Computer gets the computer type and names, set after the super call so they replace
        // names assigned during superclass construction. Every other type, iPhone included, is
        // audited as a mobile device.
        if ( mdmType == MDMCapableType.Computer ) {
                auditObjectType = ObjectConstants.TYPE_COMPUTER;
                humanReadableName = "Computer Unmanage Command";
                humanReadableNamePlural = "Computer Unmanage Commands";
            }
         else  {
            auditObjectType = ObjectConstants.TYPE_MOBILE_DEVICE;
        }
    }

    public UnmanageDeviceCommand(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        humanReadableName = "Mobile Device Unmanage Command";
        humanReadableNamePlural = "Mobile Device Unmanage Commands";
    }

    @Override
    public boolean create( Account user ) {
        return new UnmanageDeviceCommandHelper().create( this, user );
    }

    @Override
	public UnmanageDeviceCommand read(Account user) {
        return new UnmanageDeviceCommandHelper().read( getID(), user );
    }

    @Override
    public boolean update( Account user ) {
        return new UnmanageDeviceCommandHelper().update( this, user );
    }

    @Override
    public boolean delete( Account user ) {
        return new UnmanageDeviceCommandHelper().delete( this, user );
    }
    
    @Override
	public int getObjectID() {
		return ObjectConstants.TYPE_UNMANAGE_DEVICE_COMMAND;
	}
	
	@Override
	public Privilege getPrivilege() {
		// iPhone and Computer each map to their own unmanage privilege; any other type, or a null
		// type, gets null.
		if ( getMdmType() == MDMCapableType.iPhone ) {
			return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_UNMANAGE;
		}
		
		if( getMdmType() == MDMCapableType.Computer ) {
			return PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_UNMANAGE;
		}
		
		return null;
	}
	
	@Override
	public GregorianCalendar getCommandValidAfter()
	{
		return DateUtils.getGCFromEpoch( DateUtils.now() );
	}
	
	@Override
	public void setDeviceId(int deviceId)
	{
		// Passes the id to the parent and also copies it into deviceID, so the audited child id
		// matches the target device.
		super.setDeviceId( deviceId );
		this.deviceID = deviceId;
	}

}
