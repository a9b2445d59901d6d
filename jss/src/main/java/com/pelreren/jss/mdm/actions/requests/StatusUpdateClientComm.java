/*
 * Handles a status report that arrives through the client communication layer rather than as a
 * plist. The constructor takes the Android check-in from the request content and sets the status
 * from it. process stores any non-blank device token and looks up the command by UUID; for an
 * acknowledged InstallBYOProfile it deletes the subcommands and flags an inventory request.
 * createAccompanyingCommands reads that flag, so it queues UpdateInventory only after process has
 * run.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.communication.beans.AndroidCheckinRequest;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.jss.mdm.actions.MDMRequestClientCommLayer;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StatusUpdateClientComm extends StatusUpdate<MDMRequestClientCommLayer>
{
    private final static Logger jamfLog = Logger.getLogger(StatusUpdateClientComm.class);

    private AndroidCheckinRequest checkinRequest;
    private MobileDeviceManagementCommand command;
    private boolean shouldRequestInventory = false;

    public StatusUpdateClientComm(byte[] mdmSignature, byte[] requestContent, 
    		AppleMDMCapable device, RequestContent content)
    {
        super(mdmSignature, requestContent, device, new MDMRequestClientCommLayer(content));
        this.checkinRequest = content.getCommandData().getAndroidCheckin();
        setStatus(MDMStatus.getTypeForValue(checkinRequest.getStatus()));
    }

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
    	boolean tokenUpdatedSuccessfully = true;
    	// A blank token leaves the stored one untouched and does not count as a failure.
    	if( StringUtils.isNotBlank(this.checkinRequest.getDeviceToken())) {
    		tokenUpdatedSuccessfully = updateToken(this.checkinRequest.getDeviceToken());
    	}
        this.command = MDMHelper.getCommandByUUID(getCommandUUID());
        
        if (command != null && command.getCommand() == MDMCommand.InstallBYOProfile
                && getStatus() == MDMStatus.Acknowledged)
        {
            BYOProfileSubcommandCommandHelper.deleteSubcommands(command.getId(), getDevice().getID());
            shouldRequestInventory = true;
        }

        // The token update has already run by this point. super.process is evaluated first, and
        // both its result and the token result must be true.
        return super.process(request, response) && tokenUpdatedSuccessfully;
    }
    
    private boolean updateToken(String token) {
    	if(StringUtils.isBlank(token) ) {
    		jamfLog.warn("Attempted to update token to '' for device: " + getDevice() );
    		return false;
    	}
    	Android droid = null;
    	// Uses the device directly when it is already an Android object, otherwise looks one up by
    	// UDID. If none is found the token cannot be stored and false is returned.
    	if( getDevice() instanceof Android ) {
    		droid = (Android)getDevice();
    	}
    	else {
            droid  = AndroidHelper.getAndroidByUDID( getDevice().getUDID() );
    	}
    	if( droid != null ) {
	    	droid.setApnToken(token);
	    	return droid.update(null);
    	}
    	else {
    		return false;
    	}
    }

    @Override
    protected void createAccompanyingCommands()
    {
        if (shouldRequestInventory)
        {
            MDMHelper.addToQueue(getDevice(), new MDMCommandRequest(MDMCommand.UpdateInventory));
        }
    }

}
