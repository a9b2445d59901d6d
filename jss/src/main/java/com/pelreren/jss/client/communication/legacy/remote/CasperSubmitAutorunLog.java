/*
 * Records the outcome of an imaging autorun reported by a legacy request for one computer. process
 * finds the computer, resolves a pre-stage ID, creates a log, links it to the matching pre-stage
 * record, then adds one action per "event" parameter and flags errors by keyword. After saving, it
 * notifies admins if there was an error, clears the computer's MDM queue and publishes an imaging
 * event. success and failWhale each write a one-element XML response and close the stream.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.events.EventLogPublisher;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.objects.autorun.AutoRunData;
import com.pelreren.jss.objects.autorun.PreStageLog;
import com.pelreren.jss.objects.autorun.PreStageLogHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.logs.LogAction;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *   
 * Legacy communication between Casper Imaging and the JSS.
 *
 */
@Deprecated
public class CasperSubmitAutorunLog extends Action
{
	private final static Logger jamfLog = Logger.getLogger(CasperSubmitAutorunLog.class);

	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		// -1 means "no pre-stage"; a malformed prestageID parameter leaves it at -1, so the
		// linking step below is skipped.
		int prestageID = -1;

		//Lookup the computer shell
		ComputerShell computerShell = ComputerHelper.lookupComputerForLegacyRequest(request);

		// An unknown computer, or one with ID -1, stops processing with false before any log is
		// created.
		if (computerShell == null || computerShell.getID() == -1) {
			return(false);
		}

		String prestageIdParam = request.getParameter("prestageID");
		if (prestageIdParam == null) {
			// With no parameter given, the ID comes from a lookup of a pending pre-stage log for
			// this computer.
			prestageID = PreStageLogHelper.getPendingLogForComputer(computerShell);
		} else {
			try {
				prestageID = Integer.parseInt(prestageIdParam);
			} catch (NumberFormatException e) {
				jamfLog.debug("Error parsing prestageID", e);
			}
		}

		//Create a log and save it
		Log log = new Log(computerShell, null, "Autorun");
		// The log is created before linking so that log.getID() can be stored on the pre-stage
		// record.
		LogHelper.create(log);

		//Link the new log to the pre-stage log
		if (prestageID != -1) {
			PreStageLog prestagelog = PreStageLogHelper.getPreStageLogForComputerAndPrestage(computerShell.getID(), prestageID);
			if (prestagelog != null) {
				prestagelog.setLogID(log.getID());
				prestagelog.update(null);
			}
		}

		log.setComputerID(computerShell.getID());
		log.setType("Autorun");

		String[] events = null;
		if (!(request.getParameter("event") == null))
		{
			events = request.getParameterValues("event");

			for (int i = 0; i < events.length; i++)
			{
				String thisAction = events[i];
				LogAction logAction = new LogAction();
				logAction.setAction(thisAction);
				// The event order is the parameter's index, so actions keep the order in which the
				// request sent them.
				logAction.setEventOrder(i);
				log.addLogAction(logAction);

				String thisActionLower = thisAction.toLowerCase();
				// Matching is a case-insensitive substring test: "Install Failed" lowercases to
				// "install failed", which contains "fail", so the whole log is flagged after any
				// one matching event.
				if (thisActionLower.indexOf("error") != -1 || thisActionLower.indexOf("fail") != -1 || thisActionLower.indexOf("to be repaired") != -1)
				{
					log.setError(true);
				}
			}
		}

		// This save stores the actions and error flag gathered above; the notification and the
		// event status both read that same flag.
		LogHelper.save(log);

		if(log.isError()) {
			sendEmailNotification(computerShell, log);
		}

		//Clear the MDM command queue for the computer
		UpdateMDMCommandQueue.clearMDMQueue(computerShell);

		// Publish an Imaging Event
		EventLogStatus eventLogStatus = log.isError() ? EventLogStatus.Failed : EventLogStatus.Completed;
		// events is still null here when the request sent no "event" parameter.
		EventLogPublisher.getInstance().publishImagingEvent(computerShell, log, prestageID, eventLogStatus, events);

		return(true);
	}

	public static void sendEmailNotification(final ComputerShell computerShell, final Log log) {

		// Recipients are the admins returned as notifiable for autorun errors.
		List<Account> users = new AutoRunData().getNotifiableAdminsError();

		UserNotificationService.notify(users, computerShell, new UserNotificationService.UserNotificationCallback() {
			@Override
			public String getSubject () {
				return "Error Occurred While Imaging Computer \"" + computerShell.getName() + "\"";
			}

			@Override
			public String getMessage () {
				StringBuilder message = new StringBuilder();
				message.append("An error occurred while imaging the computer \"").append(computerShell.getName()).append("\"\r\n\r\n");
				message.append("Actions from Casper Imaging log:\r\n");
				for (LogAction logAction : log.getLogActions()) {
					// Each "<BR>" inside an action becomes a newline plus tab, so continuation
					// lines stay indented under the action.
					message.append("\t").append(logAction.getAction().replaceAll("<BR>", "\n\t")).append("\n");
				}
				message.append("\r\n");
				message.append("Computer ID: ").append(computerShell.getID());
				return message.toString();
			}
		});
	}

	public boolean success(HttpServletRequest request, OutputStream out)
	{
		try
		{
			out.write(getXml("response", "done.").getBytes(EncodingUtils.DEFAULT_CHARSET));
		}
		catch(Exception e)
		{
			jamfLog.error("Error writing submit autorun success response", e);
		}
		finally
		{
			// The stream is closed whether or not the write succeeded, and any failure while
			// closing is ignored.
			try{out.close();}catch(Exception e){ /*Just close */ }
		}

		return(true);
	}

	/**
	 * Writes a "Computer not Found" XML response and still returns true.
	 */
	public boolean failWhale(HttpServletRequest request, OutputStream out)
	{
		try
		{
			out.write(getXml("response", "Computer not Found").getBytes(EncodingUtils.DEFAULT_CHARSET));
		}
		catch(Exception e)
		{
			jamfLog.error("Error writing submit autorun error response", e);
		}
		finally
		{
			try{out.close();}catch(Exception e){ /*Just close */ }
		}

		return(true);
	}
}
