/*
 * A servlet that receives MDM messages on any HTTP verb and handles them all in one method.
 * `process` reads the body and the MDM-Signature header, has `MDMActionFactory` build a request
 * action, and checks the device against the limited-access mode. It then runs the computer
 * certificate pre-step, verifies the signature, processes the message and fires event
 * notifications. Finally it chooses the next queued command for the device and writes it as the
 * response. Status codes: 403 for a disallowed device or forbidden plist, 500 when processing or
 * building the response fails, and 400 for any exception thrown along the way.
 */
package com.pelreren.jss.mdm.enrollment;

import com.pelreren.VersionUtils;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDeviceCheckIn;
import com.pelreren.eventnotifications.events.MobileDeviceCommandCompleted;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.exceptions.mdm.InvalidMDMMessageException;
import com.pelreren.jss.mdm.actions.DeviceConfiguredHelper;
import com.pelreren.jss.mdm.actions.MDMActionFactory;
import com.pelreren.jss.mdm.actions.MDMRequestAction;
import com.pelreren.jss.mdm.actions.MDMRequestDataLayer;
import com.pelreren.jss.mdm.actions.MDMResponseAction;
import com.pelreren.jss.mdm.actions.requests.ForbiddenPlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.system.limitedaccess.LimitedAccessSettingsHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * MDMController.java
 * A simple HTTPServlet to process MDM messages from various endpoints
 * We map 4 HTTP verbs, but route to the same method, process
 *
 */
public class MDMController extends HttpServlet
{
	/**
	 * Shared by every request; its debug level also decides whether whole message bodies are
	 * logged.
	 */
	private static Logger               jamfLog = Logger.getLogger(MDMController.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Always true, so whether message bodies are dumped depends only on the logger's debug level.
	 */
	private static final boolean LOG_MDM_MESSAGES = true;
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET, POST, PUT and DELETE all go through `process`, so the verb never changes the
		// handling.
		process(request, response);
	}
	
    
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}
	
    
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}
	
    
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}
	
	/**
	 * Routes the request to the proper MDMRequestHandler, simply
	 * processes the request, and formats an MDMResponse.  Logs any exceptions
	 * set the proper HTTP response code
	 * @param request
	 * @param response
	 */
    private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	// Declared outside the try so the catch block can still report the device ID and command
    	// UUID when a later step throws.
    	AppleMDMCapable                   device = null;
    	MDMRequestAction<? extends MDMRequestDataLayer> mra = null;
        try
        {
            // process the request body as appropriate, passing the content type and headers in
            byte[] buf           = IOUtils.toByteArray(request.getInputStream());
            // The header is base64-decoded here and passed to the factory along with the body, the
            // invitation query parameter and the content type; a decode failure lands in the catch
            // block and gives a 400.
            byte[] mdmSignature  = EncodingUtils.base64Decode(request.getHeader("MDM-Signature"));
            String invitation    = request.getParameter("invitation");
            String contentType   = request.getContentType();

            // The body is decoded as UTF-8 only for the debug log; the raw bytes are what the
            // factory receives.
            if (LOG_MDM_MESSAGES && jamfLog.isDebugEnabled())
            {
                jamfLog.debug("MDM message received : " + new String(buf, "UTF-8"));                
            }

            // create the request action
            mra = MDMActionFactory.createActionForRequest(buf, mdmSignature, invitation, contentType);

            // get the device and verify whether or not the request is allowed
            device = mra.getDevice();
            // The access check runs on the device found before the pre-action. A
            // `ForbiddenPlistAction` from the factory is rejected with the same 403, and no body
            // is written in either case.
            boolean isAllowed = isAllowed(device);
            if (!isAllowed || mra instanceof ForbiddenPlistAction)
            {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            
            // do we need to do any pre processing
            performPreAction(mra);

            // after perform pre action the above lookup may be return null
            device = mra.getDevice();

            // process the mdm
            boolean    success     = false;
            boolean    isSignatureVerified = false;
            // With no device, `success` stays false and the request ends in the 500 branch, which
            // logs an `InvalidMDMMessageException`.
            if (device != null)
            {
                // Verification runs after `performPreAction`, so an affected computer's new
                // certificate from the request is already in place when the signature is checked.
                isSignatureVerified = mra.verifySignature();
                if ((!mra.isDeviceRequired() || device != null) && isSignatureVerified)
                {
                    // The check-in event is fired before the action processes the message, and
                    // only when the signature has verified.
                    sendCheckinEventNotification(device);
                    
                    success = mra.process(request, response);
                }
            }
            // The command-completed event is sent before the next command is chosen, using the
            // request action that has just been processed.
            if (success)
            {
            	sendCommandCompleteEventNotification(device, mra);
            	
            	// check for next command
            	MobileDeviceManagementCommand mdmc      = null;
            	boolean                       isValid   = false;
            	
            	// This loop picks the command to send back. An override command from the request
            	// action takes precedence over the device's queue. An invalid command is deleted
            	// and the loop tries again. A valid command that is not ready is delayed and the
            	// loop tries again. The loop is skipped when the device is not MDM capable,
            	// leaving `mdmc` null.
            	while (!isValid && device != null && device.isMDMCapable())
            	{
                	mdmc = mra.getOverrideCommand();
                	if (mdmc == null)
                	{
                		mdmc = MDMHelper.getNextCommandForDevice(device);
                	}
                	
                	// A null command counts as valid here, so the loop can only end with no
                	// command once `verifyComplete` has also returned true.
                	isValid = (mdmc == null || MDMHelper.isValidCommand(mdmc, device));
                	
                	if (!isValid)
                	{
                		MDMHelper.deleteCommand(mdmc);
                	} 
                	else if (mdmc != null)
                	{
                		// A valid command can still be held back; if it is not ready, `isValid`
                		// becomes false and the loop repeats after the delay is recorded.
                		isValid = MDMHelper.isCommandReady(mdmc, device);
                		
                		// The delay is 5 minutes converted to milliseconds, which is 300000, after
                		// which the loop fetches the next command.
                		if (!isValid)
                		{
                			// schedule command to retry 5 minutes in future
                			MDMHelper.delayCommand(mdmc, TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));                			
                		}
                	}
                	
                	if (mdmc == null)
                	{                		
                		// When nothing is queued, the device-configured check decides the outcome:
                		// a false result sends the loop round again to look for a command.
                		DeviceConfiguredHelper deviceConfiguredManager = new DeviceConfiguredHelper(device);
                		isValid = deviceConfiguredManager.verifyComplete();
                	}
            	}

                // No command left means a plain 200. For Android devices the body carries an
                // encryption-enforcement response instead of being empty.
                if (mdmc == null)
                {
                	response.setStatus(HttpServletResponse.SC_OK);
                	
                	// There is nothing else to send. If the device is Android, enforce its encryption.
                	if(device.getMDMCapableType() == MDMCapableType.Android)
                	{
                		MDMResponseAction responseAction = MDMActionFactory.createAndroidEnforeEncryptionResponse(device);
                		applyActionToResponse(responseAction, response);                		
                	}
                	
                	jamfLog.debug("Successfully responded to action");
                }
                else if (mdmc.getCommand() == MDMCommand.UnmanageDevice && false == isAndroidDevice(device))
                {
                    // For UnmanageDevice on a non-Android device, the command is recorded as
                    // Acknowledged with status -1 and empty fields, and the response is 401 rather
                    // than a command payload. The device's management data is then deleted without
                    // acknowledging back to it.
                    MDMHelper.enterAPNSResultStatusForCommand(mdmc.getUuid(),
                                                              "Acknowledged",
                                                              -1,
                                                              "",
                                                              "",
                                                              "",
                                                              device);
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    
                    deleteManagementInformation(device);
                }
                else
                {
                    // get the MDMResponseAction
                    MDMResponseAction responseAction = MDMActionFactory.createActionForResponse(mdmc, device);
    
                    // The factory may return null; that case skips the override chain and falls
                    // through to the 500 branch below.
                    if (null != responseAction)
                    {
                        responseAction.setPreviousMDMRequestAction(mra);

                        MDMResponseAction prev          = responseAction;
                        int               sanityCheck   = 0;
                        // Follows the chain of override actions to its last link. For example, if
                        // A overrides to B and B has none, B is sent. `sanityCheck` stops the walk
                        // after 100 hops so a cyclic chain cannot loop forever.
                        while ((prev = responseAction.getOverrideCommand()) != null && sanityCheck++ < 100)
                        {
                            responseAction = prev;
                        }                        
                    }

                    // if we have a valid action, prepare it for deployment
                    if (responseAction != null && responseAction.prepareForDeployment(device, mdmc))
                    {
                        // apply it to the response
                        applyActionToResponse(responseAction, response);
                    }
                    else
                    {
                        // Reached when no response action could be built or `prepareForDeployment`
                        // returned false for it.
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        jamfLog.error("Could not create MDMResponseAction, returning " + HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        jamfLog.debug("Device: " + (device == null ? "Null" : device.getID()) + ", Command: " + (mdmc == null ? "Null" : mdmc.getID()));
                    }
                }
            }
            else
            {
                // Reached when the device was null, the signature failed, or `mra.process`
                // returned false. The exception records the message and whether the signature
                // verified, for the log.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                
                InvalidMDMMessageException exception = new InvalidMDMMessageException(mra, isSignatureVerified);                
                exception.logMDMMessage();
                jamfLog.error(exception.getExtendedMessage());
            }
        }
        catch (Exception e)
        {
        	// Any exception from parsing, lookup, processing or writing becomes a 400. If output
        	// was already written before the failure, the status set here may not reach the
        	// client.
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	jamfLog.error("Error processing mdm request, returning " + HttpServletResponse.SC_BAD_REQUEST + ". Device: " + (device == null ? "Null" : device.getID()) + ", CommandUUID: " + (mra == null ? "mraNull" : mra.getCommandUUID()));
        	jamfLog.debug(e, e);
        }
    }
    
    /**
     * Take a MDMResponseAction and apply it to the response
     *
     * @param responseAction
     * @param response
     * @throws IOException
     *
     */
    private void applyActionToResponse(final MDMResponseAction responseAction, final HttpServletResponse response) throws IOException, UnsupportedEncodingException
    {        
        // The version header is sent only when a non-blank version string is available.
        if (StringUtils.isNotBlank(Versions.getJssVersion()))
        {
            response.setHeader("JSS-VERSION", Versions.getJssVersion());
        }
        // The debug dump below and the body written to the client use this same byte array.
        byte[] outBuf = responseAction.getResponseData();
        
        if (LOG_MDM_MESSAGES && jamfLog.isDebugEnabled())
        {
            jamfLog.debug("MDM message sent : " + new String(outBuf, "UTF-8"));                
        }
        // result with request stream containing XML
        ByteArrayInputStream bais = new ByteArrayInputStream(outBuf);
        // set response content type
        response.setContentType(responseAction.getContentType());
        // set response content length, not sure if this is necessary
        response.setContentLength(outBuf.length);
        // Content type and length are set before the output stream is fetched, because headers
        // cannot change once the body starts.
        OutputStream os = response.getOutputStream();
        // write response
        IOUtils.copy(bais, os);

        // after this command has been written to the response object
        // notify the response action that we have done so
        responseAction.commandWritten();
    }

    /**
     * Perform any pre action, before any checkin or other MDM messages have been processed
     * of acknowledged
     *
     * @param mra
     *
     */
    private void performPreAction(final MDMRequestAction<? extends MDMRequestDataLayer> mra)
    {
         AppleMDMCapable device = mra.getDevice();
         if (device != null && device.getManageableType() == DeviceType.COMPUTER)
         {
             ComputerShell             shell  = (ComputerShell)device;
             // Both conditions must hold: the comparison of "10.9" with the computer's OS version,
             // and the dirty-certificate flag combined with `&=` on the next line.
             boolean                   affected = VersionUtils.isVersionLessThan("10.9", shell.getOperatingSystemVersion());
             affected &= shell.isMdmCertDirty();

             if (affected)
             {
                 jamfLog.debug("Replacing dirty MDM cert");
                 // take in the new cert, and sign with the new cert
                 mra.takeComputerCertFromRequest();
             }
         }
    }
    
    /**
     * Send an event notification for MobileDeviceCheckIn event
     * 
     * @param device
     */
    private void sendCheckinEventNotification(AppleMDMCapable device)
    {
        // Only mobile-device shells trigger this event, and the event object is built only when
        // some monitor is registered for it.
        if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceCheckIn) &&
            (device instanceof MobileDeviceShell))
        {
            MobileDeviceShell shell = (MobileDeviceShell)device;
            
            JAMFEventNotificationCenter.getInstance().eventOccurred(new MobileDeviceCheckIn(shell.getEventObject()));            
        }
    }
    
    /**
     * Send an event notification for MobileDeviceCommandCompleted event
     * 
     * @param device
     * @param mra        The MDM Command object which completed
     */
    private void sendCommandCompleteEventNotification(AppleMDMCapable device, final MDMRequestAction<? extends MDMRequestDataLayer> mra)
    {
    	if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceCommandCompleted) &&
    			(device instanceof MobileDeviceShell))
    	{
    		// The request action may return no event object; in that case nothing is sent.
    		MobileDeviceCommandCompleted mdcc = mra.getCommandCompletedEventsObject();
    		
    		if (mdcc != null)
    		{
    			JAMFEventNotificationCenter.getInstance().eventOccurred(mdcc);    	        
    		}
    	}
    }
    
    
    /**
     * This method uses the limited access settings to determine if the type of device is allowed access to the server
     *
     * @param  device
     *
     */
    private boolean isAllowed(AppleMDMCapable device)
    {
        // A null device counts as mobile and not computer. In COMPUTER mode an unknown device is
        // refused, while in MOBILE mode it is allowed; USER devices are treated as computers.
        boolean computer = false;
        boolean mobileDevice;

        if (device == null)
        {
          mobileDevice = true;
        }
        else
        {
          mobileDevice = device.getManageableType() == DeviceType.IOS;
          computer     = device.getManageableType() == DeviceType.COMPUTER || device.getManageableType() == DeviceType.USER;
        }


        // BOTH, FULL and any other mode admit every device; only COMPUTER and MOBILE filter by
        // type.
        switch (LimitedAccessSettingsHelper.getCurrentLimitedAccessSettings().getLimitedAccessMode())
        {
            case BOTH:
                return true;

            case COMPUTER:
                return computer;

            case MOBILE:
                return mobileDevice;

            case FULL:
                return true;

            default:
                return true;
        }
    }
    
    /**
     * Delete all management information without acknoledging the event back to the device
     * 
     *         
     */
    public static void deleteManagementInformation(AppleMDMCapable device)
    {
        // Only COMPUTER and IOS types are handled; any other type returns without deleting
        // anything. Computers are looked up again by ID to get the detailed record that the helper
        // needs.
        if (device.getManageableType() == DeviceType.COMPUTER)
        {
            Computer comp = ComputerHelper.lookupDetailedComputer(device.getID());
            ComputerHelper.deleteManagementInformation(comp, false);                        
        }
        else if (device.getManageableType() == DeviceType.IOS)
        {
            MobileDeviceShell md = (MobileDeviceShell)device;
            MobileDeviceHelper.getDefaultInstance().deleteManagementInformation(md, false);            
        }
    }
    
    /**
     * A null capable type yields false, so the UnmanageDevice branch treats such a device as
     * non-Android.
     */
    private boolean isAndroidDevice(final AppleMDMCapable device)
    {
    	if(device.getMDMCapableType() != null && device.getMDMCapableType() == MDMCapableType.Android)
    	{
    		return true;
    	}
    	
    	return false;
    }
}
