/*
 * Serves a read-only history view of one computer as a tree of XMLObjectPair nodes for the API
 * layer. mapObjectToXML turns the optional "subset" URI variable into a bitmask. For each selected
 * category it has ComputerHelper, or the audit helper, load that history onto the shared Computer
 * object, then copies the loaded entries into a named child list. Each timestamped entry is
 * written three ways: a display string, epoch milliseconds and a UTC string. The list and
 * XML-to-object mappings return empty lists, create and update return null, and DELETE is rejected
 * with a client error.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.audit.JSSAudit;
import com.pelreren.jss.objects.audit.JSSAuditHelper;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.logs.LogActionHelper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.policy.history.PolicyHistory;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.w3c.dom.Element;

public class ComputerHistoryResource extends APIResource<Computer>
{
	/**
	 * Each category flag is a distinct power of two, so several can be OR'd into the subset
	 * bitmask and tested independently with a bitwise AND against the same value.
	 */
	private static final int MANAGEMENT = 1;
	private static final int USERLOCATION = 2;
	private static final int AUDIT = 4;
	private static final int APPLICATIONS = 8;
	private static final int USAGE = 16;
	private static final int GENERAL = 32;
	private static final int POLICY = 64;
	private static final int CASPERREMOTE = 128;
	private static final int SCREENSHARING = 256;
	private static final int CASPERIMAGING = 512;
	
	public ComputerHistoryResource()
	{
		super(new Computer(), new ComputerHelper());
	}

	/**
	 * Resolves the computer by delegating to ComputerResource, so this history endpoint accepts
	 * the same URI variables and identifies the same computer as the main computer resource.
	 */
	protected Computer getObject(Map<String, Object> uriVariables)
	{
		return new ComputerResource().getObject(uriVariables);
	}

	/**
	 * Sections are emitted in a fixed order: general, usage, audit, policy, remote, screen
	 * sharing, imaging, commands, location, applications. The order of words in the subset string
	 * does not change it. Each section runs its lookup on the computer before it iterates the
	 * matching getter.
	 */
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		Computer computer = crudObject;

		// A missing "subset" variable yields null, which isBlank treats like an empty string. The
		// else branch is then skipped and 0xFFF is OR'd in, which covers all ten flags from 1 to
		// 512.
		String subsets = (String) uriVariables.get("subset");
		if (StringUtils.isBlank(subsets))
			subset |= 0xFFF;
		else
		{
			// Lower-casing makes the match case-insensitive, and indexOf matches substrings. So
			// "Policies" hits "polic", and a value such as "General&Usage" sets 32 | 16 = 48.
			// Several keywords can map to one flag, such as "management" or "command".
			subsets = subsets.toLowerCase();
			if (subsets.indexOf("general") != -1)
				subset |= GENERAL;
			if (subsets.indexOf("usage") != -1)
				subset |= USAGE;
			if (subsets.indexOf("polic") != -1)
				subset |= POLICY;
			if (subsets.indexOf("management") != -1 || subsets.indexOf("command") != -1)
				subset |= MANAGEMENT;
			if (subsets.indexOf("location") != -1 || subsets.indexOf("user") != -1)
				subset |= USERLOCATION;
			if (subsets.indexOf("audit") != -1)
				subset |= AUDIT;
			if (subsets.indexOf("application") != -1 || subsets.indexOf("app") != -1)
				subset |= APPLICATIONS;
			if (subsets.indexOf("remote") != -1)
				subset |= CASPERREMOTE;
			if (subsets.indexOf("screen") != -1)
				subset |= SCREENSHARING;
			if (subsets.indexOf("imaging") != -1)
				subset |= CASPERIMAGING;
		}

		Site currentSite;
		// Only accounts below full access get a site, their current one, and it is passed to the
		// MDM command lookups later. Full-access accounts pass null instead.
		if (user.getAccessLevel() != Account.FULL_ACCESS)
			currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
		else
			currentSite = null;

		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("computer_history", objectXML));

		// The general section copies identity fields straight from the computer and needs no extra
		// lookup.
		if ((subset & GENERAL) != 0)
		{
			List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("general", generalXML));

			generalXML.add(new XMLObjectPair("id", computer.getID()));
			generalXML.add(new XMLObjectPair("name", computer.getName()));
			generalXML.add(new XMLObjectPair("udid", computer.getUdid()));
			generalXML.add(new XMLObjectPair("serial_number", computer.getSerialNumber()));
			generalXML.add(new XMLObjectPair("mac_address", computer.getMacAddress()));
		}

		if ((subset & USAGE) != 0)
		{
			// Usage logs are loaded onto the computer here, before getComputerUsageLogs is read in
			// the loop below.
			ComputerHelper.lookupComputerUsageLogs(computer);

			List<XMLObjectPair> computerUsageXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("computer_usage_logs", computerUsageXML));

			for (Computer.UsageEvent event : computer.getComputerUsageLogs())
			{
				List<XMLObjectPair> usageXML = new ArrayList<XMLObjectPair>();
				computerUsageXML.add(new XMLObjectPair("usage_log", usageXML));

				usageXML.add(new XMLObjectPair("event", event.getEvent()));
				usageXML.add(new XMLObjectPair("username", event.getUsername()));
				// Every date is written three ways: a display string with a null second argument,
				// raw epoch milliseconds, and a UTC display string. Clients can therefore read
				// whichever form they need.
				usageXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(event.getLogDate(), null)));
				usageXML.add(new XMLObjectPair("date_time_epoch", event.getLogDate().getTimeInMillis()));
				usageXML.add(new XMLObjectPair("date_time_utc", APIUtils.getUTCDateTimeDisplay(event.getLogDate(), null)));
			}
		}

		if ((subset & AUDIT) != 0)
		{
			// Audit history comes from a helper bean obtained through SpringBridge rather than
			// from a static ComputerHelper call. The helper returns the list directly and does not
			// fill a field on the computer.
			JSSAuditHelper jssAuditHelper = SpringBridge.beans().getJSSAuditHelper();
			List<JSSAudit> audits = jssAuditHelper.lookupAuditHistoryForChildObject(computer);

			List<XMLObjectPair> auditsXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("audits", auditsXML));

			for (JSSAudit audit : audits)
			{
				List<XMLObjectPair> auditXML = new ArrayList<XMLObjectPair>();
				auditsXML.add(new XMLObjectPair("audit", auditXML));

				auditXML.add(new XMLObjectPair("event", audit.getHumanReadableDescription()));
				auditXML.add(new XMLObjectPair("username", audit.getWho()));
				// getWhen holds epoch time, so it is converted to a calendar with getGCFromEpoch
				// for the two display strings. The raw value is written unchanged as
				// date_time_epoch.
				auditXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(DateUtils.getGCFromEpoch(audit.getWhen()), null)));
				auditXML.add(new XMLObjectPair("date_time_epoch", audit.getWhen()));
				auditXML.add(new XMLObjectPair("date_time_utc", APIUtils.getUTCDateTimeDisplay(DateUtils.getGCFromEpoch(audit.getWhen()), null)));
			}
		}

		if ((subset & POLICY) != 0)
		{
			ComputerHelper.lookupPolicyRemoteLogs(computer);

			List<XMLObjectPair> policiesXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("policy_logs", policiesXML));

			for (PolicyHistory history : computer.getPolicyLogs())
			{
				List<XMLObjectPair> policyXML = new ArrayList<XMLObjectPair>();
				policiesXML.add(new XMLObjectPair("policy_log", policyXML));

				// The policy id comes from getSelfServiceObjectId on the history entry.
				policyXML.add(new XMLObjectPair("policy_id", history.getSelfServiceObjectId()));
				policyXML.add(new XMLObjectPair("policy_name", history.getName()));
				policyXML.add(new XMLObjectPair("username", history.getUsername()));
				policyXML.add(new XMLObjectPair("date_completed", DateUtils.getDisplayDateTime(history.getDateCompleted(), null)));
				policyXML.add(new XMLObjectPair("date_completed_epoch", history.getDateCompleted().getTimeInMillis()));
				policyXML.add(new XMLObjectPair("date_completed_utc", APIUtils.getUTCDateTimeDisplay(history.getDateCompleted(), null)));
				// The status is derived only from the log's error flag: an error gives "Failed",
				// anything else gives "Completed".
				policyXML.add(new XMLObjectPair("status", history.getLog().isError() ? "Failed" : "Completed"));
			}
		}

		if ((subset & CASPERREMOTE) != 0)
		{
			// lookupPolicyRemoteLogs fills both the policy logs and the remote logs. It runs here
			// only when the policy section has not already called it in this request, so the same
			// data is not loaded twice.
			if ((subset & POLICY) == 0)
				ComputerHelper.lookupPolicyRemoteLogs(computer);

			List<XMLObjectPair> casperRemoteXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("casper_remote_logs", casperRemoteXML));

			for (PolicyHistory history : computer.getCasperRemoteLogs())
			{
				List<XMLObjectPair> remoteXML = new ArrayList<XMLObjectPair>();
				casperRemoteXML.add(new XMLObjectPair("casper_remote_log", remoteXML));

				remoteXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(history.getDateCompleted(), null)));
				remoteXML.add(new XMLObjectPair("date_time_epoch", history.getDateCompleted().getTimeInMillis()));
				remoteXML.add(new XMLObjectPair("date_time_utc", APIUtils.getUTCDateTimeDisplay(history.getDateCompleted(), null)));
				remoteXML.add(new XMLObjectPair("status", history.getLog().isError() ? "Failed" : "Completed"));
			}
		}

		if ((subset & SCREENSHARING) != 0)
		{
			// After the logs are loaded, each log's actions are read by its id and attached. The
			// details element below depends on getLogActions being populated.
			ComputerHelper.lookupScreenSharingLogs(computer);
			for (Log log : computer.getScreenSharingLogs())
				log.setLogActions(new LogActionHelper().read(log.getID()));

			List<XMLObjectPair> screenSharingXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("screen_sharing_logs", screenSharingXML));

			for (Log log : computer.getScreenSharingLogs())
			{
				List<XMLObjectPair> logXML = new ArrayList<XMLObjectPair>();
				screenSharingXML.add(new XMLObjectPair("screen_sharing_log", logXML));

				logXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(log.getDateEntered(), null)));
				logXML.add(new XMLObjectPair("date_time_epoch", log.getDateEntered().getTimeInMillis()));
				logXML.add(new XMLObjectPair("date_time_utc", APIUtils.getUTCDateTimeDisplay(log.getDateEntered(), null)));
				logXML.add(new XMLObjectPair("status", log.isError() ? "Failed" : "Completed"));
				// details is written only when the log has at least one action, and it holds the
				// first action. A log with no actions gets no details element.
				if (!log.getLogActions().isEmpty())
					logXML.add(new XMLObjectPair("details", log.getLogActions().get(0).getAction()));
			}
		}

		if ((subset & CASPERIMAGING) != 0)
		{
			ComputerHelper.lookupImagingLogs(computer);

			List<XMLObjectPair> casperImagingXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("casper_imaging_logs", casperImagingXML));

			for (Log log : computer.getImagingLogs())
			{
				List<XMLObjectPair> logXML = new ArrayList<XMLObjectPair>();
				casperImagingXML.add(new XMLObjectPair("casper_imaging_log", logXML));

				logXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(log.getDateEntered(), null)));
				logXML.add(new XMLObjectPair("date_time_epoch", log.getDateEntered().getTimeInMillis()));
				logXML.add(new XMLObjectPair("date_time_utc", APIUtils.getUTCDateTimeDisplay(log.getDateEntered(), null)));
				logXML.add(new XMLObjectPair("status", log.isError() ? "Failed" : "Completed"));
			}
		}

		if ((subset & MANAGEMENT) != 0)
		{
			// Commands are loaded with the site worked out earlier, so an account below full
			// access gets its current site passed along. Completed, pending and failed lists are
			// read after this one call.
			ComputerHelper.lookupMDMCommands(computer, currentSite);

			List<XMLObjectPair> commandsXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("commands", commandsXML));

			// The completed, pending and failed containers are always added, even when the
			// matching command list is empty.
			List<XMLObjectPair> completedXML = new ArrayList<XMLObjectPair>();
			commandsXML.add(new XMLObjectPair("completed", completedXML));
			for (MobileDeviceManagementCommand command : computer.getManagementCommands())
			{
				List<XMLObjectPair> commandXML = new ArrayList<XMLObjectPair>();
				completedXML.add(new XMLObjectPair("command", commandXML));

				commandXML.add(new XMLObjectPair("name", command.getCommandDisplay()));
				commandXML.add(new XMLObjectPair("completed", DateUtils.getDisplayDateTime(command.getDateCompleted(), null)));
				commandXML.add(new XMLObjectPair("completed_epoch", command.getDateCompleted().getTimeInMillis()));
				commandXML.add(new XMLObjectPair("completed_utc", APIUtils.getUTCDateTimeDisplay(command.getDateCompleted(), null)));

				// The username defaults to an empty string when the command has no users.
				// Otherwise it is the short name of the first user in the list.
				String username = "";
				if (!command.getUsers().isEmpty())
					username = command.getUsers().get(0).getUserShortName();
				commandXML.add(new XMLObjectPair("username", username));
			}

			List<XMLObjectPair> pendingXML = new ArrayList<XMLObjectPair>();
			commandsXML.add(new XMLObjectPair("pending", pendingXML));
			for (MobileDeviceManagementCommand command : computer.getPendingCommands())
			{
				List<XMLObjectPair> commandXML = new ArrayList<XMLObjectPair>();
				pendingXML.add(new XMLObjectPair("command", commandXML));

				commandXML.add(new XMLObjectPair("name", command.getCommandDisplay()));
				// For pending commands the status is the formatted APNs result. Failed commands
				// use getHumanReadableError instead.
				commandXML.add(new XMLObjectPair("status", command.getApnsResultStatusFormated()));
				commandXML.add(new XMLObjectPair("issued", DateUtils.getDisplayDateTime(command.getDateSent(), null)));
				commandXML.add(new XMLObjectPair("issued_epoch", command.getDateSent().getTimeInMillis()));
				commandXML.add(new XMLObjectPair("issued_utc", APIUtils.getUTCDateTimeDisplay(command.getDateSent(), null)));
				commandXML.add(new XMLObjectPair("last_push", DateUtils.getDisplayDateTime(command.getLastPushNotificationSent(), null)));
				commandXML.add(new XMLObjectPair("last_push_epoch", command.getLastPushNotificationSent().getTimeInMillis()));
				commandXML.add(new XMLObjectPair("last_push_utc", APIUtils.getUTCDateTimeDisplay(command.getLastPushNotificationSent(), null)));

				String username = "";
				if (!command.getUsers().isEmpty())
					username = command.getUsers().get(0).getUserShortName();
				commandXML.add(new XMLObjectPair("username", username));
			}

			List<XMLObjectPair> failedXML = new ArrayList<XMLObjectPair>();
			commandsXML.add(new XMLObjectPair("failed", failedXML));
			for (MobileDeviceManagementCommand command : computer.getFailedCommands())
			{
				List<XMLObjectPair> commandXML = new ArrayList<XMLObjectPair>();
				failedXML.add(new XMLObjectPair("command", commandXML));

				commandXML.add(new XMLObjectPair("name", command.getCommandDisplay()));
				commandXML.add(new XMLObjectPair("status", command.getHumanReadableError()));
				commandXML.add(new XMLObjectPair("issued", DateUtils.getDisplayDateTime(command.getDateSent(), null)));
				commandXML.add(new XMLObjectPair("issued_epoch", command.getDateSent().getTimeInMillis()));
				commandXML.add(new XMLObjectPair("issued_utc", APIUtils.getUTCDateTimeDisplay(command.getDateSent(), null)));
				// The failure time written here is the command's last push notification time.
				commandXML.add(new XMLObjectPair("failed", DateUtils.getDisplayDateTime(command.getLastPushNotificationSent(), null)));
				commandXML.add(new XMLObjectPair("failed_epoch", command.getLastPushNotificationSent().getTimeInMillis()));
				commandXML.add(new XMLObjectPair("failed_utc", APIUtils.getUTCDateTimeDisplay(command.getLastPushNotificationSent(), null)));

				String username = "";
				if (!command.getUsers().isEmpty())
					username = command.getUsers().get(0).getUserShortName();
				commandXML.add(new XMLObjectPair("username", username));
			}
		}

		if ((subset & USERLOCATION) != 0)
		{
			ComputerHelper.lookupLocationHistory(computer);

			List<XMLObjectPair> userLocationXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("user_location", userLocationXML));

			for (GregorianCalendar date : computer.getLocationHistory().keySet())
			{
				// Each location entry is looked up by its date key. That date supplies the three
				// timestamp fields, and the location value supplies the user and contact fields.
				LocationInformation location = computer.getLocationHistory().get(date);

				List<XMLObjectPair> locationXML = new ArrayList<XMLObjectPair>();
				userLocationXML.add(new XMLObjectPair("location", locationXML));

				locationXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(date, null)));
				locationXML.add(new XMLObjectPair("date_time_epoch", date.getTimeInMillis()));
				locationXML.add(new XMLObjectPair("date_time_utc", APIUtils.getUTCDateTimeDisplay(date, null)));
				locationXML.add(new XMLObjectPair("username", location.getUsername()));
				locationXML.add(new XMLObjectPair("full_name", location.getRealname()));
				locationXML.add(new XMLObjectPair("email_address", location.getEmail()));
				locationXML.add(new XMLObjectPair("phone_number", location.getPhone()));
				// Department and building are written by name, read through the objects returned
				// by getDepartment and getBuilding.
				locationXML.add(new XMLObjectPair("department", location.getDepartment().getName()));
				locationXML.add(new XMLObjectPair("building", location.getBuilding().getName()));
				locationXML.add(new XMLObjectPair("room", location.getRoom()));
				locationXML.add(new XMLObjectPair("position", location.getPosition()));
			}
		}

		if ((subset & APPLICATIONS) != 0)
		{
			// This section runs the same lookupMDMCommands call and site as the management section
			// before it reads the installed, pending and failed application lists.
			ComputerHelper.lookupMDMCommands(computer, currentSite);

			List<XMLObjectPair> applicationsXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("mac_app_store_applications", applicationsXML));

			List<XMLObjectPair> installedXML = new ArrayList<XMLObjectPair>();
			applicationsXML.add(new XMLObjectPair("installed", installedXML));
			for (ComputerApplication app : computer.getApplications())
			{
				// Only applications flagged as Mac App Store ones are listed under installed;
				// every other installed application is skipped.
				if (app.isMacAppStore())
				{
					List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
					installedXML.add(new XMLObjectPair("app", appXML));

					appXML.add(new XMLObjectPair("name", app.getName()));
					appXML.add(new XMLObjectPair("version", app.getVersion()));
					appXML.add(new XMLObjectPair("size_mb", app.getSizeMB()));
				}
			}

			List<XMLObjectPair> pendingXML = new ArrayList<XMLObjectPair>();
			applicationsXML.add(new XMLObjectPair("pending", pendingXML));
			// Pending and failed applications share the same name, version, deployed and
			// last-update fields, and only failed entries add a status.
			for (InstalledApplication app : computer.getPendingApplications())
			{
				List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
				pendingXML.add(new XMLObjectPair("app", appXML));

				appXML.add(new XMLObjectPair("name", app.getApplicationName()));
				appXML.add(new XMLObjectPair("version", app.getApplicationVersion()));
				appXML.add(new XMLObjectPair("deployed", DateUtils.getDisplayDateTime(app.getDeployed(), null)));
				appXML.add(new XMLObjectPair("deployed_epoch", app.getDeployed().getTimeInMillis()));
				appXML.add(new XMLObjectPair("deployed_utc", APIUtils.getUTCDateTimeDisplay(app.getDeployed(), null)));
				appXML.add(new XMLObjectPair("last_update", DateUtils.getDisplayDateTime(app.getLastUpdate(), null)));
				appXML.add(new XMLObjectPair("last_update_epoch", app.getLastUpdate().getTimeInMillis()));
				appXML.add(new XMLObjectPair("last_update_utc", APIUtils.getUTCDateTimeDisplay(app.getLastUpdate(), null)));
			}

			List<XMLObjectPair> failedXML = new ArrayList<XMLObjectPair>();
			applicationsXML.add(new XMLObjectPair("failed", failedXML));
			for (InstalledApplication app : computer.getFailedApplications())
			{
				List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
				failedXML.add(new XMLObjectPair("app", appXML));

				appXML.add(new XMLObjectPair("name", app.getApplicationName()));
				appXML.add(new XMLObjectPair("version", app.getApplicationVersion()));
				appXML.add(new XMLObjectPair("status", app.getStatus()));
				appXML.add(new XMLObjectPair("deployed", DateUtils.getDisplayDateTime(app.getDeployed(), null)));
				appXML.add(new XMLObjectPair("deployed_epoch", app.getDeployed().getTimeInMillis()));
				appXML.add(new XMLObjectPair("deployed_utc", APIUtils.getUTCDateTimeDisplay(app.getDeployed(), null)));
				appXML.add(new XMLObjectPair("last_update", DateUtils.getDisplayDateTime(app.getLastUpdate(), null)));
				appXML.add(new XMLObjectPair("last_update_epoch", app.getLastUpdate().getTimeInMillis()));
				appXML.add(new XMLObjectPair("last_update_utc", APIUtils.getUTCDateTimeDisplay(app.getLastUpdate(), null)));
			}
		}
		// The returned list starts with the computer_history pair, followed by one pair per
		// selected section in the order above.
		return objectXML;
	}

	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		// A list view is not produced for this resource, so the result is always an empty list.
		return Collections.emptyList();
	}

	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		// Incoming XML is not mapped onto a computer here, so the result is always an empty list.
		return Collections.emptyList();
	}

	@Override
	protected CRUDStatus<Computer> createObject(List<XMLObjectPair> elements)
	{
		// Creation through this resource always returns null.
		return null;
	}

	@Override
	protected CRUDStatus<Computer> updateObject(Computer crudObject, List<XMLObjectPair> elements)
	{
		// Updates through this resource always return null, whatever elements are passed.
		return null;
	}

	@Delete("xml")
	public Representation deleteJSSObject()
	{
		// A DELETE request always gets a 400 status with a message, and no representation is
		// returned.
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "DELETE not supported");
		return null;
	}

}
