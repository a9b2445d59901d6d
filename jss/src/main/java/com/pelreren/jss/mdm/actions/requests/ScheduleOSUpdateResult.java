/*
 * Handles a device's reply to a scheduled OS update command. loadPlist runs from the
 * StatusUpdatePlist constructor. It reads the common status fields and turns each UpdateResults
 * entry into an UpdateStatus, collecting any ErrorChain entries. process then stores those results
 * for iOS devices and asks the OS update process manager tied to the command UUID for the next
 * command, which it queues. Base status processing runs last, and the lookup methods read the same
 * result list that loadPlist built.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.OSUpdateStatus;
import com.pelreren.jss.objects.mobiledevicemanagement.ScheduleOSUpdateInstallAction;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates.OSUpdateProcessManager;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ScheduleOSUpdateResult extends StatusUpdatePlist
{
    private static Logger jamfLog = Logger.getLogger(ScheduleOSUpdateResult.class);

    /**
     * Has no initializer, so the list that loadPlist assigns while the superclass constructor runs
     * is kept; an initializer would run afterwards and replace it.
     */
    List<UpdateStatus> updateResults;


    public ScheduleOSUpdateResult(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist data)
    {
        super(mdmSignature, requestContent, device, data);
    }

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        boolean success = false;
        // Only iOS devices store the per-product results. Computers skip storage but still
        // continue the update process, and any other device type leaves success false, so nothing
        // further is queued.
        switch(getDevice().getManageableType()) {
            case IOS:
                new MobileIOSDeviceHelper().updateScheduledOSUpdates((MobileIOSDevice)getDevice(), updateResults);
                success = true;
                break;
            case COMPUTER:
                success = true;
                break;
            default:
                break;
        }

        if(success)
        {
            try
            {
                //Continue triggering Schedule Update Process
                AbstractCommand command = OSUpdateProcessManager.managerFor(getCommandUUID()).continueFrom(this);
                // A null command means the process has no next step, which counts as success;
                // otherwise success follows the insert. If either exception is thrown, success
                // stays true from the switch.
                success = (command == null || CommandFactory.insertCommand(command, null));
            }
            catch (SQLException e)
            {
                jamfLog.error("Error creating the next OS update command after " + getCommandUUID(), e);
            }

            catch (OSUpdateProcessManager.OSUpdateProcessManagerNotFound osUpdateProcessManagerNotFound)
            {
                jamfLog.error(osUpdateProcessManagerNotFound);
            }
        }

        // The single & evaluates super.process even when success is false, so the base status
        // handling always runs.
        return success & super.process(request, response);
    }

    @Override
    public void loadPlist(Plist plist)
    {
        super.loadPlist(plist);

        //Build the list of Update Results
        List<MDMError> errorChain = new ArrayList<>();
        updateResults = new ArrayList<>();
        Array updates = plist.getDict().getArray("UpdateResults");

        // A missing UpdateResults array leaves the list of update results empty.
        if (updates == null)
        {
            return;
        }
        for (Object o : updates)
        {
            if (o instanceof Dict)
            {
                Dict updateResultsDict = (Dict) o;
                try
                {
                    // One error list is shared by all entries. Noting its size first lets subList
                    // pass just this entry's errors; for example, entries with 2 and 1 errors get
                    // slices [0,2) and [2,3).
                    int firstError = errorChain.size();
                    processErrorChain(errorChain, updateResultsDict);
                    updateResults.add(new UpdateStatus(updateResultsDict, errorChain.subList(firstError, errorChain.size())));
                }
                catch (Exception e)
                {
                    // Any entry that fails to parse is skipped and the remaining entries are still
                    // read, for example an InstallAction or Status name that valueOf rejects.
                    jamfLog.debug("Error parsing installed certificate", e);
                }

            }
        }
    }

    public List<UpdateStatus> getUpdateResults()
    {
        return updateResults;
    }

    /**
     * Returns the first result whose product key matches, or null if none does.
     */
    public UpdateStatus getUpdateStatusForProductKey(String productKey)
    {
        UpdateStatus status = null;
        for(UpdateStatus s : updateResults)
        {
            if (s.getProductKey().equals(productKey))
            {
                status = s;
                break;
            }
        }
        return status;
    }

    /**
     * Appends this entry's errors to the shared chain. When the chain is non-empty, it marks the
     * whole reply as Error and stores the chain built so far, which covers every entry read until
     * now, not only this one.
     */
    public void processErrorChain(List<MDMError> mdmErrorChain, Dict updateStatus)
    {
        Array errorChainDict = updateStatus.getArray("ErrorChain");
        if (errorChainDict != null && !errorChainDict.isEmpty())
        {
            for (Object e : errorChainDict)
            {
                if (e instanceof Dict)
                {
                    Dict error = (Dict) e;
                    mdmErrorChain.add(new MDMError(error.getString("LocalizedDescription"),
                            error.getString("USEnglishDescription"),
                            error.getString("ErrorDomain"),
                            error.getInteger("ErrorCode")));
                }
            }

            if (!mdmErrorChain.isEmpty())
            {
                setStatus(MDMStatus.Error);
                setErrorChain(mdmErrorChain);
            }
        }
    }


    public class UpdateStatus
    {
        String productKey;
        ScheduleOSUpdateInstallAction installAction;
        OSUpdateStatus status;
        List<MDMError> errorChain;

        public UpdateStatus(Dict dict, List<MDMError> errorChain)
        {
            this.errorChain = new ArrayList<>();

            productKey = dict.getString("ProductKey");
            installAction = ScheduleOSUpdateInstallAction.valueOf(dict.getString("InstallAction"));
            status = OSUpdateStatus.valueOf(dict.getString("Status"));
            // Copies the slice because a subList view depends on the shared backing list, and that
            // list keeps growing as later entries are parsed.
            this.errorChain.addAll(errorChain);
        }

        public String getProductKey()
        {
            return productKey;
        }

        public ScheduleOSUpdateInstallAction getInstallAction()
        {
            return installAction;
        }

        public OSUpdateStatus getStatus()
        {
            return status;
        }

        public List<MDMError> getErrorChain()
        {
            return errorChain;
        }

    }

}
