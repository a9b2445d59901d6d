/*
 * Answers a distribution server's check-in with one response listing what the server should do
 * next. If the server's last update is more than a day old, it queues an inventory update. It then
 * recalculates and reads the server's command queue and turns each queued command into the
 * matching response element. File URLs point either at the JSS itself or at the parent
 * distribution server. After the response is built, pending software update, NetBoot and
 * distribution point commands are marked complete and saved back to the queue.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.DSCommandAddFile;
import com.pelreren.communication.beans.DSCommandDistributionPoint;
import com.pelreren.communication.beans.DSCommandRemoveFile;
import com.pelreren.communication.beans.DSCommandUpdateInventory;
import com.pelreren.communication.beans.DSCommandUpdateWebServerCertificate;
import com.pelreren.communication.beans.DSSecuritySettings;
import com.pelreren.communication.beans.DistributionServerCheckinResponse;
import com.pelreren.communication.beans.DistributionServerCommands;
import com.pelreren.communication.beans.FileType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidDeviceInformationException;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandQueue;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandType;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerManagementCommand;
import com.pelreren.jss.objects.downloadablefile.DownloadableFileHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ActionMapping(command="com.pelreren.jamf.distributionservercheckinrequest")
public class DistributionServerCheckin extends ClientCommunicationAction
{
    private static final Logger jamfLog = Logger.getLogger(DistributionServerCheckin.class);
    /**
     * The server this one hangs under, or null. When set, add-file URLs come from it instead of
     * the JSS download endpoint.
     */
    private DistributionServer parent = null;
    /**
     * The checking-in device; it is set at the start of processContent and read throughout
     * getCommands, so getCommands must not run before it.
     */
    private DistributionServer server = null;

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        // The cast relies on verifyContent having already confirmed that the device is a
        // DistributionServer.
        server = (DistributionServer) getDevice();
        if (server != null)
            parent = DistributionServerHelper.getDistributionServerByID(server.getParentDistributionServerID());

        List<ResponseContent> responses = new ArrayList<ResponseContent>();

        // The threshold is 1000 * 60 * 60 * 24 = 86,400,000 ms. For example, a server last updated
        // 25 hours ago gets a new UPDATEINVENTORY command queued here.
        if (System.currentTimeMillis() - server.getLastUpdate() > (1000 * 60 * 60 * 24)) {
            // it's been twenty four hours. ask for an inventory update
            try
            {
            	DistributionServerCommandQueue.addCommandToQueue(DistributionServerManagementCommand.getFilelessCommand(DistributionServerCommandType.UPDATEINVENTORY, server.getID()));
            } catch (SQLException e)
            {
            	jamfLog.error("Unable to add command " + DistributionServerCommandType.UPDATEINVENTORY + " to database", e);
            }
        }

        // A fresh response with its own random UUID is used rather than the base-class response,
        // so this reply does not echo the request's UUID.
        ResponseContent rc = getNewResponseContent();
        DistributionServerCheckinResponse dscr = rc.getCommandData().getDistributionServerCheckin();
        responses.add(rc);

        // Fills dscr in place; because dscr already belongs to the response in the list, the added
        // commands reach the returned reply.
        getCommands(dscr);
        // Runs after getCommands has read the queue. Each pending software update, NetBoot or
        // distribution point command is then marked complete with the current date and saved.
        List<DistributionServerManagementCommand> commands = DistributionServerCommandQueue.getManagementCommands(server, DistributionServerManagementCommand.DSCommandStatus.PENDING, DistributionServerCommandType.SOFTWAREUPDATE, DistributionServerCommandType.NETBOOT, DistributionServerCommandType.DISTRIBUTIONPOINT);
        for (DistributionServerManagementCommand command : commands)
        {
        	command.setStatus(DistributionServerManagementCommand.DSCommandStatus.COMPLETE);
        	command.setDateCompleted(DateUtils.now());
        	
        	DistributionServerCommandQueue.update(command);
        }
        return responses;
    }

    private ResponseContent getNewResponseContent()
    {
        ResponseContent rc = new ResponseContent();
        // The status is set here because this response does not come from the base-class
        // constructor: OK code, current time and a random UUID.
        rc.setCommandType(CommandType.COM_PELREREN_JAMF_DISTRIBUTIONSERVERCHECKINRESPONSE);
        rc.setCommandData(new ResponseCommandData());
        rc.getCommandData().setDistributionServerCheckin(
                new DistributionServerCheckinResponse());

        Status status = new Status();
        status.setCode(StatusCode.StatusOK);
        status.setTimestamp(System.currentTimeMillis());
        rc.setStatus(status);
        rc.setUuid(UUID.randomUUID().toString());
        return rc;
    }

    private void getCommands(DistributionServerCheckinResponse response)
    {
        // A new commands container is created on every call, so nothing carries over from an
        // earlier check-in.
        response.setCommands(new DistributionServerCommands());

        DSSecuritySettings securitySettings = new DSSecuritySettings();
        securitySettings.setUuid(UUID.randomUUID().toString());
        // Every check-in reports whether the JSS client-security certificate is currently valid,
        // under a new random UUID.
        securitySettings.setJssValidCertificate(ClientSecurityHelper.getJSSClientSecurity().isCertificateValid());
        response.getCommands().setSecuritySettings(securitySettings);

    	// Runs before the queue is read, so the loop below works on the recalculated commands.
    	DistributionServerHelper.recalculateCommands(server);
        for (DistributionServerManagementCommand managementCommand : DistributionServerCommandQueue.getCommandQueue(server))
        {
            // Inventory update, distribution point and web server certificate are single values on
            // the response, so if the queue holds several of one kind the last one wins. Add-file
            // and remove-file commands are appended to lists instead.
            if (managementCommand.getCommandType() == DistributionServerCommandType.UPDATEINVENTORY)
            {
                DSCommandUpdateInventory updateInventory = new DSCommandUpdateInventory();
                updateInventory.setUuid(managementCommand.getUuid());
                response.getCommands().setUpdateInventory(updateInventory);
            }
            else if (managementCommand.getCommandType() == DistributionServerCommandType.ADDFILE)
            {
                DSCommandAddFile addFile = new DSCommandAddFile();
                addFile.setUuid(managementCommand.getUuid());
                String url = null;
                // Without a parent, the file is served by the JSS itself: the URL is the JSS HTTPS
                // address plus the download endpoint and the file ID looked up by name. With a
                // parent, url stays null and each branch asks the parent for the file's full URL.
                if (parent == null) {
                	int id = DownloadableFileHelper.lookupIDForName(managementCommand.getFileName());
                	url = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/distributionserverfiledownload?fileId=" + id;
                }

                // Each file type is loaded by its resource ID. When no record is found, the
                // addFile fields stay unset and the check below drops the command.
                if (managementCommand.getFileType() == DistributionServerFileType.PACKAGE) {
                    com.pelreren.jss.objects.packages.Package pack = PackageHelper.getPackageByID(managementCommand.getResourceID());
                    if (pack != null) {
	                    addFile.setUrl(parent == null ? url : parent.getFullURLForFile(pack));
	                    addFile.setName(pack.getFileName());
	                    addFile.setType(FileType.PACKAGE);
	                    addFile.setMd5Hash(pack.getMD5());
	                    addFile.setId(pack.getID());
                    }
                } else if (managementCommand.getFileType() == DistributionServerFileType.MOBILE_DEVICE_APP) {
                    MobileDeviceApp mda = MobileDeviceAppHelper.getMobileDeviceAppByID(managementCommand.getResourceID());
                    if (mda != null) {
	                    addFile.setUrl(parent == null ? url : parent.getFullURLForFile(mda));
	                    addFile.setName(mda.getIpaName());
	                    addFile.setType(FileType.MOBILE_DEVICE_APP);
	                    addFile.setMd5Hash(mda.getMD5());
	                    addFile.setId(mda.getID());
                    }
                } else if (managementCommand.getFileType() == DistributionServerFileType.EBOOK) {
                    EBook ebook = EBookHelper.getEBookByID(managementCommand.getResourceID());
                    if (ebook != null) {
	                    addFile.setUrl(parent == null ? url : parent.getFullURLForFile(ebook));
	                    addFile.setName(ebook.getFileName());
	                    addFile.setType(FileType.E_BOOK);
	                    addFile.setMd5Hash(ebook.getMD5());
	                    addFile.setId(ebook.getID());
                    }
                }

                // An add-file command is sent only when its name, URL and MD5 hash are all
                // non-blank; otherwise it is logged at debug level and left out of the reply.
                if (StringUtils.isNotBlank(addFile.getName()) && StringUtils.isNotBlank(addFile.getUrl()) && StringUtils.isNotBlank(addFile.getMd5Hash())) {
                	response.getCommands().getAddFile().add(addFile);
                } else {
                	jamfLog.debug("Unable to process command id " + addFile.getId() + ". Required information is missing");
                }
            }
            else if (managementCommand.getCommandType() == DistributionServerCommandType.REMOVEFILE)
            {
                DSCommandRemoveFile removeFile = new DSCommandRemoveFile();
                removeFile.setName(managementCommand.getFileName());
                // Unlike add-file, removal needs no lookup: the name and type come straight from
                // the queued command.
                removeFile.setType(managementCommand.getFileType().getCommType());
                removeFile.setUuid(managementCommand.getUuid());
                response.getCommands().getRemoveFile().add(removeFile);
            }
            else if (managementCommand.getCommandType() == DistributionServerCommandType.DISTRIBUTIONPOINT) {
            	// The distribution point element is built from the server's current settings,
            	// including its WebDAV read-only and read-write credentials, not from the command
            	// itself.
            	response.getCommands().setDistributionPoint(new DSCommandDistributionPoint());
            	DSCommandDistributionPoint dp = response.getCommands().getDistributionPoint();

            	dp.setCertBasedCommunication(server.isCertificateCommEnabled());
            	dp.setRateLimit(server.getRateLimit());
            	dp.setEnabled(server.isDistributionPoint());
            	dp.setWebdavReadUser(server.getWebDavReadOnlyUsername());
            	dp.setWebdavReadPassword(server.getWebDavReadOnlyPassword());
            	dp.setWebdavWriteUser(server.getWebDavReadWriteUsername());
            	dp.setWebdavWritePassword(server.getWebDavReadWritePassword());
            }
            else if (managementCommand.getCommandType() == DistributionServerCommandType.UPDATEWEBSERVERCERT) {
                DSCommandUpdateWebServerCertificate webServerUpdate = new DSCommandUpdateWebServerCertificate();
                webServerUpdate.setUuid(managementCommand.getUuid());
                response.getCommands().setUpdateWebServerCertificate(webServerUpdate);
            }
            else if (managementCommand.getCommandType() == DistributionServerCommandType.NETBOOT || managementCommand.getCommandType() == DistributionServerCommandType.SOFTWAREUPDATE) {
            	// nothing to send for these command types
            }
            else
            {
            	// Any other command type produces nothing in the reply beyond a debug log entry.
            	jamfLog.debug("Unhandled Command: " + managementCommand.getCommandType());
            }
        }
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {
        // This check is what lets the cast in processContent succeed; any other device type is
        // rejected with an exception instead of being answered.
        if (getDevice() == null || !(getDevice() instanceof DistributionServer))
        {
            throw new InvalidDeviceInformationException("Could not find distribution server with specified device information.");
        }
    }

}
