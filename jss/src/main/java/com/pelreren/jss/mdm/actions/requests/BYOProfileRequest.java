/*
 * Extends status handling for replies to commands split into BYO profile subcommands. The
 * constructor finds the subcommand by the reply's command UUID and, when one exists, loads its
 * parent command and a BYOProfileResponse for it. process records errors or deletes acknowledged
 * subcommands, holds back the database status while the parent has subcommands left, and otherwise
 * reports under the parent's UUID before the parent class's process runs. The hooks reached from
 * there queue follow-up commands and update app deployment state.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestDataLayer;
import com.pelreren.jss.mdm.actions.responses.BYOProfileResponse;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ApplyRedemptionCodeCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.utils.Tuple;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class BYOProfileRequest<T extends MDMRequestDataLayer> extends StatusUpdate<T>
{
	private static final Logger jamfLog = Logger.getLogger(BYOProfileRequest.class);

	private final BYOProfileSubcommand subcommand;
	private MobileDeviceManagementCommand command;
	/**
	 * Set only when an acknowledged subcommand leaves others pending; while true,
	 * shouldUpdateDBStatus returns false and no UpdateInventory is queued.
	 */
	private boolean shouldOverride = false;
	private boolean hasFailedSubcommands = false;

	/**
	 * Null when the reply's UUID matches no subcommand, which turns off the parts of both hooks
	 * that use it.
	 */
	private BYOProfileResponse previousAction;

	public BYOProfileRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, T dataLayer)
	{
		super(mdmSignature, requestContent, device, dataLayer);

		subcommand = BYOProfileSubcommandCommandHelper.getSubcommandByUuid(getCommandUUID());

		if(subcommand != null)
		{
			command = loadCommand(subcommand);

			previousAction = new BYOProfileResponse(command, getDevice());
		}
	}

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		// An error leaves shouldOverride false, so it falls through to reporting under the parent
		// command's UUID below.
		if(getStatus() == MDMStatus.Error && subcommand != null)
		{
			// Only applies when a subcommand exists; other responses skip subcommand handling.
			BYOProfileSubcommandCommandHelper.updateStatus(subcommand.getMobileDeviceId(), getCommandUUID(), getStatus(), getLastErrorInChain());
		}

		// The delete comes before hasSubcommands so the acknowledged one is not counted; e.g. with
		// two pending, acknowledging one leaves one and shouldOverride becomes true.
		if(getStatus() == MDMStatus.Acknowledged && subcommand != null)
		{
			// clear off the subcommand
			BYOProfileSubcommandCommandHelper.deleteSubcommand(subcommand);

			//We now need to check if there are any other subcommands to run
			shouldOverride = BYOProfileSubcommandCommandHelper.hasSubcommands(command);
		}

		// once no subcommands remain, report the status under the parent command's UUID
		if(!shouldOverride && subcommand != null)
		{
			int subcommandID = subcommand.getCommandId();
			// Runs after the Error update above, so a failure recorded in this call is already
			// stored when the check runs.
			hasFailedSubcommands = BYOProfileSubcommandCommandHelper.hasFailedSubcommands(command);

			MobileDeviceManagementCommand mdmc = MDMHelper.getCommandByJSSID(subcommandID);
			if(mdmc != null && StringUtils.isNotBlank(mdmc.getUuid()))
			{
				// Swapping the UUID makes super.process treat this reply as the parent command's;
				// a missing command or blank UUID keeps the subcommand's own.
				setCommandUUID(mdmc.getUuid());
			}
		}


		return super.process(request, response);
	}

	public boolean isSubcommand()
	{
		return subcommand != null;
	}

	private MobileDeviceManagementCommand loadCommand(BYOProfileSubcommand subcommand)
	{
		return( MDMHelper.getCommandByJSSID(subcommand.getCommandId() ));
	}

	@Override
	public boolean shouldUpdateDBStatus()
	{
		return !shouldOverride;
	}

	@Override
	public boolean hasFailedSubcommands()
	{
		return hasFailedSubcommands;
	}

	@Override
	protected boolean shouldMarkInactive()
	{
		return false;
	}

	@Override
	protected void createAccompanyingCommands()
	{
		if(previousAction != null)
		{
			for(Tuple<MDMCommandRequest, AppleMDMCapable> command : previousAction.getAccompanyingCommandsDevices())
			{
				// Commands listed in updateInventoryOrder are skipped here, leaving inventory
				// requests to the UpdateInventory queued below.
				if(!MDMHelper.updateInventoryOrder.contains(command.x.getCommand()))
				{
					MDMHelper.addToQueue(command.y, command.x);
				}
			}
		}

		if(shouldUpdateDBStatus())
		{
			MDMHelper.addToQueue(getDevice(), new MDMCommandRequest(MDMCommand.UpdateInventory));
		}
	}

	@Override
	protected void updateState()
	{
		MobileDeviceApp app = null;
		if(previousAction != null && previousAction.isInstall())
		{
			app = previousAction.getApp();
		}
		// Only install actions with a non-blank State touch the app deployment queue.
		if(app != null && StringUtils.isNotBlank(getState()))
		{
			AppDeployment.updateStatusForAppDeploymentQueue(getDevice(), app.getID(), getState());

			//If the app needs redemption, queue an ApplyRedemptionCode command.
			if(getState().equals("NeedsRedemption"))
			{
				// Inserted for the same device and app, with the MDMCapableType fixed to iPhone
				// whatever the device's model.
				ApplyRedemptionCodeCommand mdmc = new ApplyRedemptionCodeCommand(MDMCapableType.iPhone, app.getID());
				mdmc.setDeviceId(getDevice().getID());
				CommandFactory.insertCommand(mdmc, null);
			}
		}
	}
}
