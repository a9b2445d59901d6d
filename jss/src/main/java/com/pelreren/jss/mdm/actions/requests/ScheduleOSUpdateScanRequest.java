/*
 * Handles the reply to a scheduled OS update scan. loadPlist reads whether the device reports that
 * the scan started; if it did, processUpdate asks the OS update process manager for this command
 * UUID to produce the next command and queues it.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates.OSUpdateProcessManager;
import com.pelreren.jss.plist.parsing.Plist;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ScheduleOSUpdateScanRequest extends InventoryResponse
{
    private final Logger jamfLog = Logger.getLogger(ScheduleOSUpdateScanRequest.class);
    /**
     * Set by loadPlist and read by processUpdate; false skips continuing the update process.
     */
    private boolean success;

    public ScheduleOSUpdateScanRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist)
    {
        super(mdmSignature, requestContent, device, plist);
    }

    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response)
    {
        if (success)
        {
            try
            {
                //Continue triggering Schedule Update Process
                AbstractCommand command = OSUpdateProcessManager.managerFor(getCommandUUID()).continueFrom(this);
                // A null command means there is no next step. A failed insert or either exception
                // only changes this field or is logged, because the method returns true in every
                // case.
                success = command == null || CommandFactory.insertCommand(command, null);
            }
            catch (SQLException e)
            {
                jamfLog.error("Error creating the next OS update command after " + getCommandUUID(), e);
            }
            catch (OSUpdateProcessManager.OSUpdateProcessManagerNotFound osUpdateProcessManagerNotFound)
            {
                jamfLog.debug(osUpdateProcessManagerNotFound);
            }
        }
        return true;
    }

    @Override
    public MDMCommand getMDMCommand()
    {
        return MDMCommand.ScheduleOSUpdateScan;
    }

    @Override
    public void loadPlist(Plist plist)
    {
        super.loadPlist(plist);
        try
        {
            // The first key spelling is tried before the second; a missing key shows up here as a
            // NullPointerException.
            success = plist.getDict().getBool("ScanInititated");
        }
        catch (NullPointerException e)
        {
            // Key absent: fall back to the alternate spelling
            success = plist.getDict().getBool("ScanInitiated");
        }
    }

}
