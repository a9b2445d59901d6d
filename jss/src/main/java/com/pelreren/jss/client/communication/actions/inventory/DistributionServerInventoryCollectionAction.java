package com.pelreren.jss.client.communication.actions.inventory;

import com.pelreren.communication.beans.DistributionServerInventoryRequest;
import com.pelreren.communication.beans.DistributionServerInventoryResponse;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandQueue;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerManagementCommand;
import com.pelreren.jss.objects.distributionserver.DistributionServerManagementCommand.DSCommandStatus;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Action to handle inventory collections from distribution servers
 */
@ActionMapping(command = "com.pelreren.jamf.distributionserverinventoryrequest")
public class DistributionServerInventoryCollectionAction extends InventoryCollectionAction {

    private static final Logger jamfLog = Logger.getLogger(DistributionServerInventoryCollectionAction.class);

    /**
     * Copies a distribution server's reported inventory onto its stored record and saves it. On
     * success it completes pending REMOVEFILE and UPDATEINVENTORY commands, and in either case it
     * re-checks child servers.
     */
    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        RequestContent requestContent = getRequestContent();
        ResponseContent responseContent = getResponseContent();
        responseContent.setCommandData(new ResponseCommandData());

        // Get command data for quick access
        DistributionServerInventoryRequest inventoryBean = requestContent.getCommandData().getDistributionServerInventory();

        // Set the data using the superclass method. Once set we can just use the distribution server
        DistributionServer server = (DistributionServer) super.getDevice();
        server.setAfpConns(inventoryBean.getAfpConns());
        server.setBinaryVersion(inventoryBean.getBinaryVersion());

        // Installed files are only taken from a distribution point whose report contains a files element;
        // in every other case the installed files are cleared.
        if (server.isDistributionPoint() && inventoryBean.getFiles() != null) {
            server.setFilesInstalled(inventoryBean.getFiles().getFile());
        } else {
            server.clearInstalledFiles();
        }
        server.setFreeRamMB(inventoryBean.getFreeRAM());
        server.setReportedHostname(inventoryBean.getHostname());
        // lastSUSSync arrives as epoch time and is converted to a calendar before storing.
        server.setLastSUSSync(DateUtils.getGCFromEpoch(inventoryBean.getLastSUSSync()));
        server.setNetbootDiskUsageKB(inventoryBean.getNetbootDiskUsage());
        server.setNumOfBranches(inventoryBean.getNumOfBranches());
        server.setOsVersion(inventoryBean.getOsVersion());
        server.setPackageDiskUsageKB(inventoryBean.getPackageDiskUsage());
        server.setPercentDiskUsed(inventoryBean.getPercentDiskUsed());
        server.setPlatform(inventoryBean.getPlatform());
        server.setPrimaryDiskSizeKB(inventoryBean.getPrimaryDiskSize());
        server.setProcessorArchitecture(inventoryBean.getProcessorArchitecture());
        server.setReportedIpAddress(inventoryBean.getReportedIP());
        server.setShadowDiskUsageKB(inventoryBean.getShadowDiskUsage());
        // Software updates are only replaced when the report includes them. A missing element
        // keeps the previously stored list, unlike installed files, which are cleared.
        if (inventoryBean.getSoftwareUpdates() != null) {
            server.setAvailableSoftwareUpdates(inventoryBean.getSoftwareUpdates().getUpdate());
        }
        server.setSusDiskUsageKB(inventoryBean.getSusDiskUsage());
        server.setTotalRamMB(inventoryBean.getTotalRAM());
        server.setUptimeReport(inventoryBean.getUptimeReport());

        // Save details for distribution server
        boolean worked = new DistributionServerHelper().update(server, null);
        DistributionServerInventoryResponse response = new DistributionServerInventoryResponse();
        if (!worked) {
            Status status = new Status();
            status.setCode(StatusCode.DistributionServerInventoryUpdateError);
            status.setTimestamp(System.currentTimeMillis());
            responseContent.setStatus(status);
            jamfLog.warn("Unable to insert distribution server inventory into inventory");
        } else {

            // Process REMOVEFILE commands that are pending to see if we should change them to Complete
            List<DistributionServerManagementCommand> commands = DistributionServerCommandQueue.getManagementCommands(server, 
                    DSCommandStatus.PENDING, DistributionServerCommandType.REMOVEFILE);
            // A removal counts as complete once the file is absent from the file list just saved.
            // Because non-distribution points had their files cleared, their pending removals
            // always complete here.
            for (DistributionServerManagementCommand command : commands) {
                if (!server.hasFile(command.getFileName())) {
                    // The file is no longer on the server, so the removal is complete
                    command.setStatus(DSCommandStatus.COMPLETE);
                    command.setDateCompleted(DateUtils.now());
                    DistributionServerCommandQueue.update(command);
                }
            }

            // Mark pending UPDATEINVENTORY commands as Complete
            commands = DistributionServerCommandQueue.getManagementCommands(server, 
                        DSCommandStatus.PENDING, DistributionServerCommandType.UPDATEINVENTORY);
            // Receiving any inventory report satisfies every pending inventory request, so all of
            // them complete at once.
            for (DistributionServerManagementCommand command : commands) {
                command.setStatus(DSCommandStatus.COMPLETE);
                command.setDateCompleted(DateUtils.now());
                DistributionServerCommandQueue.update(command);
            }
        }

        // Now that the inventory has been updated, check for child servers that might need to check
        // in to retrieve a new set of commands
        for (DistributionServer ds : DistributionServerHelper.getDistributionServers()) {
            // The == comparison assumes getID returns a primitive. If it returned a boxed type,
            // this would compare references.
            if (ds.getParentDistributionServerID() == server.getID()) {
                // One condition here - if recalculateCommands succeeds, we tell the client to check in
                if (DistributionServerHelper.recalculateCommands(ds)) {
                    // A check-in is only requested when recalculateCommands reports success.
                    ds.requestCheckin();
                }
            }
        }

        // Send the response
        ResponseCommandData commandData = new ResponseCommandData();
        // The response always carries the server ID, even when an update error status was set.
        response.setDistributionServerID(server.getID());
        commandData.setDistributionServerInventory(response);
        responseContent.setCommandData(commandData);
        return CollectionUtils.arrayListWithObjects(responseContent);
    }

    @Override
    public void verifyContent(boolean isSignatureValid)
            throws JSSCommunicationException {
        // Signature validity is not used here. Only the presence of the inventory section is
        // checked, which processContent relies on.
        if (getRequestContent().getCommandData() == null || getRequestContent().getCommandData().getDistributionServerInventory() == null) {
            throw new InvalidContentException("A Distribution Server Inventory section could not be found.");
        }
    }
}
