/*
 * Handles a client's report that a blacklisted process was killed. The report's details are
 * logged, and an admin notification is sent if the matching restricted software record asks for
 * one. verifyContent rejects a request with no device or no blacklist notification data. This must
 * happen before processContent, which reads both without null checks. processContent reads the
 * report, looks up the record by the reported ID and may call sendEmailNotification. It then
 * returns the shared response content that generateResponseContent fills with an empty blacklist
 * notification response. The notification body links to the record's page under the server's HTTPS
 * URL, built by getRestrictedSoftwareURI.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.BlacklistNotificationRequest;
import com.pelreren.communication.beans.BlacklistNotificationResponse;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftwareHTMLResponse;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftwareHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wherein the client notifies the server of a blacklist violation
 */
@ActionMapping( command = "com.pelreren.jamf.blacklistnotificationrequest" )
public class BlacklistNotification extends ClientCommunicationAction
{
    //~--- fields -------------------------------------------------------------

	private static final Logger jamfLog;
	
    //~--- constructors -------------------------------------------------------

    public BlacklistNotification()
    {
    }

    //~--- methods ------------------------------------------------------------
    @Override
    public boolean isValidSignatureRequired()
    {
        // A valid signature is required before this report is accepted.
        return true;
    }

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        // This relies on verifyContent having already confirmed that the command data and
        // blacklist notification are present.
        BlacklistNotificationRequest request = getRequestContent().getCommandData().getBlacklistNotification();
        int blacklistID = request.getBlacklistID();
        String process = request.getProcess();
        String owner = request.getOwner();
        int pid = request.getPid();
        
        // The log names the device by name and ID, followed by the four reported values, one per
        // line.
        jamfLog.info("The following blacklisted process was killed on device " + getDevice().getName() + " (ID - " + getDevice().getID() + "):\n" + 
                        "ID: " + blacklistID + "\n" +
                        "Process: " + process + "\n" +
                        "Owner: " + owner + "\n" + 
                        "PID: " + pid
                );

        // The record is looked up by the ID the client reported. If no record is found, no
        // notification is sent, but the client still gets a response.
        RestrictedSoftware restrictedSoftware = RestrictedSoftwareHelper.getRestrictedSoftwareTitleByID(blacklistID);

        if ((restrictedSoftware != null) && restrictedSoftware.isSendNotificationToAdmins())   // notify admins if necessary
        {
            sendEmailNotification(restrictedSoftware, owner, pid, getDevice());
        }

        return CollectionUtils.arrayListWithObjects(generateResponseContent());
    }
    
    /**
     * Sends the notification without building the text up front. The violation event and the
     * record go to UserNotificationService, along with a callback that supplies the subject and
     * body. The record, owner, PID and shell are final so the anonymous callback can capture them.
     */
    public void sendEmailNotification( final RestrictedSoftware restrictedSoftware, final String owner, final int pid, final ManagementShell shell )
    {
        UserNotificationService.notify(
                UserNotifications.UserNotificationEvent.RESTRICTED_SOFTWARE_VIOLATION,
                restrictedSoftware,
                new UserNotificationService.UserNotificationCallback()
                {
                    @Override
                    public String getSubject()
                    {
                        // For computer "Lab-01" and record "Games", the subject reads: Computer
                        // "Lab-01" Violated Restricted Software Record "Games".
                        return "Computer \"" + shell.getName() + "\" Violated Restricted Software Record \"" + restrictedSoftware.getName() + "\"";
                    }

                    @Override
                    public String getMessage()
                    {
                    	// Lines are separated with CRLF. A blank line separates the intro and
                    	// record link from the detail lines.
                    	String message = "The computer \"" + shell.getName() + "\" has violated the restricted software record "+ 
								"\"" + restrictedSoftware.getName() + "\". This record restricts the process " + 
								"\"" + restrictedSoftware.getProcess() + "\". It is available in the JSS at:\r\n" + 
								getRestrictedSoftwareURI(restrictedSoftware) + "\r\n\r\n";
                    	
                    	// The process shown here comes from the record, not the process name the
                    	// client reported. Owner and PID come from the report.
                    	message += "Process:" + "\t " + restrictedSoftware.getProcess() + "\r\n";
                    	message += "Owner:" + "\t " + owner + "\r\n";
                    	message += "PID:" + "\t\t " + pid + "\r\n";
                    	
                        return message;
                    }
                }
        );

    }


    public ResponseContent generateResponseContent()
    {
        // Setting the command type marks this as the blacklist notification response. Any earlier
        // command data is replaced with a fresh holder.
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_BLACKLISTNOTIFICATIONRESPONSE);

        getResponseContent().setCommandData(new ResponseCommandData());
        // The response body is an empty BlacklistNotificationResponse, which acknowledges the
        // report.
        getResponseContent().getCommandData().setBlacklistNotification(new BlacklistNotificationResponse());

        return getResponseContent();
    }

    @Override
    public void verifyContent( boolean isSignatureValid ) throws JSSCommunicationException
    {
        // Checking the device first means a missing device raises DeviceNotFoundException even
        // when the content is also invalid.
        if (getDevice() == null)
        {
            throw new DeviceNotFoundException();
        }
        // Each level is null-checked in order, so processContent can read the blacklist
        // notification directly.
        if ((getRequestContent() == null) || (getRequestContent().getCommandData() == null) || (getRequestContent().getCommandData().getBlacklistNotification() == null))
        {
            throw new InvalidContentException();
        }
    }
    
    private String getRestrictedSoftwareURI( RestrictedSoftware restrictedSoftware )
    {
        String jssUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        if(!jssUrl.endsWith("/"))
        {
            jssUrl+="/";
        }
        return jssUrl + new RestrictedSoftwareHTMLResponse().getRespondToURI() + "?id=" + restrictedSoftware.getID();
    }
    
    static
    {
        // The logger is set once when the class loads and is shared by every instance.
        jamfLog = Logger.getLogger(BlacklistNotification.class);
    }
}
