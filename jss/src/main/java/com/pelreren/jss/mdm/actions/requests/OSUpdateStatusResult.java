/*
 * Handles a device's reply to an OS update status query and advances the OS update command
 * sequence. loadPlist builds an OSUpdateStatusInfo from each dictionary in the "OSUpdateStatus"
 * array. process runs the base processing, stores the list on iOS devices, accepts computers
 * without storing anything and fails every other type. On success it asks the OS update process
 * manager tied to this command's UUID for the next command, passing itself in, and inserts that
 * command.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.OSUpdateStatus;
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

public class OSUpdateStatusResult extends StatusUpdatePlist {
    private final Logger jamfLog = Logger.getLogger(OSUpdateStatusResult.class);

    private List<OSUpdateStatusInfo> updateStatusList;

    public OSUpdateStatusResult(byte[] mdmSignature, byte[] requestContent,
            AppleMDMCapable device, Plist data) {
        super(mdmSignature, requestContent, device, data);
    }

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        // success starts as the base result; the later "&= true" steps leave it unchanged, so IOS
        // and COMPUTER keep the base result and any other type is forced to false.
        boolean success = super.process(request, response);
        switch (getDevice().getManageableType()) {
            case IOS: {
                new MobileIOSDeviceHelper().updateOSUpdateStatus((MobileIOSDevice) getDevice(), updateStatusList);
                success &= true;
                break;
            }
            case COMPUTER: {
            	//no status update for computers
            	success &= true;
            	break;
            }
            default: {
                success = false;
                break;
            }
        }

        // Create the next command in the sequence
        if (success) {
            try {
                // A null next command counts as success; otherwise success becomes the result of
                // inserting the command.
                AbstractCommand command = OSUpdateProcessManager.managerFor(getCommandUUID()).continueFrom(this);
                success = command == null || CommandFactory.insertCommand(command, null);
            } catch (SQLException e) {
                jamfLog.error("Error creating the next OS update command after " + getCommandUUID(), e);
            } catch (OSUpdateProcessManager.OSUpdateProcessManagerNotFound e) {
                jamfLog.error(e);
            }
        }
        return success;
    }

    @Override
    public void loadPlist(Plist plist) {
        super.loadPlist(plist);
        updateStatusList = new ArrayList<OSUpdateStatusInfo>();
        Array statusUpdates = plist.getDict().getArray("OSUpdateStatus");

        // Items in the array that are not dictionaries are skipped.
        for (Object o : statusUpdates) {
            if (o instanceof Dict) {
                updateStatusList.add(new OSUpdateStatusInfo((Dict)o));
            }
        }
    }

    public List<OSUpdateStatusInfo> getUpdateStatusList() {
        return updateStatusList;
    }

    /**
     * Returns the first entry whose product key equals the given key, or null when none matches.
     */
    public OSUpdateStatusInfo getUpdateStatusForProductKey(String productKey) {
        OSUpdateStatusInfo info = null;
        for (OSUpdateStatusInfo i : updateStatusList) {
            if (i.getProductKey().equals(productKey)) {
               info = i;
               break;
            }
        }
        return info;
    }

    /**
     * One entry of the reported status array: download progress, whether the update is downloaded,
     * its product key and its status.
     */
    public class OSUpdateStatusInfo {
        private float percentComplete;
        private boolean isDownloaded;
        private String productKey;
        private OSUpdateStatus status;

        public OSUpdateStatusInfo(Dict dict) {
            // The reported double is narrowed to float.
            percentComplete = dict.getDouble("DownloadPercentComplete").floatValue();
            isDownloaded = dict.getBool("IsDownloaded");
            productKey = dict.getString("ProductKey");
            // valueOf requires the Status string to match an OSUpdateStatus constant name exactly;
            // any other value throws IllegalArgumentException.
            status = OSUpdateStatus.valueOf(dict.getString("Status"));
        }

        public OSUpdateStatus getStatus() {
            return status;
        }

        public void setStatus(OSUpdateStatus status) {
            this.status = status;
        }

        public float getPercentComplete() {
            return percentComplete;
        }

        public void setPercentComplete(float percentComplete) {
            this.percentComplete = percentComplete;
        }

        public boolean isDownloaded() {
            return isDownloaded;
        }

        public void setIsDownloaded(boolean isDownloaded) {
            this.isDownloaded = isDownloaded;
        }

        public String getProductKey() {
            return productKey;
        }

        public void setProductKey(String productKey) {
            this.productKey = productKey;
        }

    }
}
