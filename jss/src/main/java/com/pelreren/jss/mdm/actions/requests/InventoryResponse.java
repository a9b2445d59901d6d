/*
 * Base for replies that belong to a device's inventory update, which runs as a chain of commands
 * sharing one command UUID. When a reply is acknowledged, process opens an iOS inventory report at
 * the first command of a pending run and calls the subclass's processUpdate. At the last command
 * it closes the report, recalculates, and may queue a DeviceName command. getOverrideCommand then
 * returns the next inventory command in the chain, or an activation lock bypass command once the
 * chain is done. shouldUpdateDBStatus keeps the stored command status untouched until the last
 * command of a pending run.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevice.DeviceNameType;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.plist.parsing.Plist;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class InventoryResponse extends StatusUpdatePlist
{
	private static final Logger jamfLog = Logger.getLogger(InventoryResponse.class);
	/**
	 * Computed once in the constructor from the device and the reply's command UUID; every report,
	 * override and status decision below depends on it.
	 */
	private final boolean updatePending;
	/**
	 * Set only inside process and read by getOverrideCommand, so it has effect only when process
	 * runs first.
	 */
	private boolean sendActivationLockBypass = false;

	public InventoryResponse(final byte[] mdmSignature, final byte[] requestContent, final AppleMDMCapable device, final Plist plist)
	{
		super(mdmSignature, requestContent, device, plist);
		updatePending = MDMHelper.isUpdateInventoryPending(getDevice(), getCommandUUID());
	}

	@Override
	public boolean process(final HttpServletRequest request, final HttpServletResponse response)
	{
		MobileDevice md = null;
		boolean output = true;
		final boolean acknowledged = getStatus() == MDMStatus.Acknowledged;
		if (acknowledged)
		{
			if (getDevice().getManageableType() == DeviceType.IOS && shouldStartReport())
			{
				md = MobileDeviceHelper.getInstance((MobileDevice) getDevice()).getDevice(getDevice().getID());
				MobileDeviceHelper.createReport(md);
			}
			
			// The compound & means a failed processUpdate makes the result false but does not stop
			// the report-closing steps or super.process.
			output &= processUpdate(request, response);
			
			if (getDevice().getManageableType() == DeviceType.IOS && shouldEndReport())
			{
				if (md == null)
					md = MobileDeviceHelper.getInstance((MobileDevice) getDevice()).getDevice(getDevice().getID());
				MobileDeviceHelper.closeReport(md);
				
				// perform mdm recalculation
				md.update(null, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
				
				if(md.isSupervised())
				{
					// flag ActivationLockBypassCode to be sent out as the override command
					sendActivationLockBypass = true;
				}

				InitialInventoryWatcher.clearInventoryWatch(md);
				
				// set the name on the device if it is administrator configured but known to be different from the one on the device
				if (md.isNameManagable() && (md.getDeviceName().getDeviceNameType() == DeviceNameType.AdminManaged || md.getDeviceName().getDeviceNameType() == DeviceNameType.SetOnce))
				{
					// A name command is queued only when the device's current name differs from
					// the configured one.
					if(!md.getName().equals(md.getDeviceName().getDeviceNameValue()))
					{
						final MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(md.getMDMCapableType());
						mdmc.setCommand(MDMCommand.DeviceName);
						mdmc.setDeviceName(md.getDeviceName().getDeviceNameValue());
						final List<AppleMDMCapable> devices = new LinkedList<AppleMDMCapable>();
						devices.add(md);
						MDMHelper.addToQueue(mdmc, devices, 0);
						// A set-once name is switched to user-managed and saved right after its
						// command is queued, so later inventory runs do not push it again.
						if(md.getDeviceName().getDeviceNameType() == DeviceNameType.SetOnce)
						{
							md.getDeviceName().setDeviceNameType(DeviceNameType.UserManaged);
							md.update(null);
						}
					}
				}
			}
		}

		// The status update runs whether or not the reply was acknowledged.
		output &= super.process(request, response);
		return output;
	}

	public abstract boolean processUpdate(HttpServletRequest request, HttpServletResponse response);

	public abstract MDMCommand getMDMCommand();

	/**
	 * Should we signal the start of a new inventory report
	 *
	 * @return whether or not this is the first command of a pending inventory update
	 */
	protected boolean shouldStartReport()
	{
		return updatePending && getMDMCommand() == MDMHelper.getFirstInventoryCommand();
	}

	/**
	 * Should we signal the end of a new inventory report
	 *
	 * @return whether or not this is the last command of a pending inventory update
	 */
	protected boolean shouldEndReport()
	{
		return updatePending && getMDMCommand() == MDMHelper.getLastInventoryCommand(getDevice().getMdmAccessRights());
	}

	protected boolean isUpdatePending()
	{
		return updatePending;
	}

	@Override
	public MobileDeviceManagementCommand getOverrideCommand()
	{
		final MDMCommand next = MDMHelper.getNextUpdateInventoryCommand(getMDMCommand(), getDevice());
		// The next inventory command reuses this reply's UUID, so its reply is again recognised as
		// part of the pending run. The bypass command is issued only after the chain has no next
		// command.
		if (updatePending && null != next)
		{
			final MobileDeviceManagementCommand command = new MobileDeviceManagementCommand();
			command.setUuid(getCommandUUID());
			command.setCommand(next);
			return command;
		}
		else if (this.sendActivationLockBypass)
		{
			final MobileDeviceManagementCommand command = new MobileDeviceManagementCommand();
			command.setUuid(UUID.randomUUID().toString());
			command.setCommand(MDMCommand.ActivationLockBypassCode);
			return command;		
		}
		else
		{
			return null;
		}
	}

	@Override
	public boolean shouldUpdateDBStatus()
	{
		final MDMCommand lastInventoryCommandForAccessRights = MDMHelper.getLastInventoryCommand(getDevice().getMdmAccessRights());
		// Example: for a pending run of three commands, the first two replies return false and the
		// third returns true. A reply outside a pending run, or a device with no last inventory
		// command, always returns true.
		return !updatePending || lastInventoryCommandForAccessRights == null || getMDMCommand() == lastInventoryCommandForAccessRights;
	}
}
