/*
 * Runs a multi-step web wizard that applies one bulk action to the mobile devices of a search
 * result that the user saved earlier, found through the "uuid" request parameter. The actions are
 * editing location or site, GSX purchasing lookup, email, Self Service notification, delete,
 * remote MDM commands and cancelling queued commands. On each submit, processRequest reads the
 * last step and the form parameters, performs the action and picks the next step; generateSteps
 * then rebuilds the stage list and buttons for rendering. GSX lookup and delete run on the
 * ThreadPool and report progress through the shared MobileDeviceSearchAction target object, which
 * the monitor page polls over AJAX. GSX results move between steps through session attributes,
 * which finishGSXLookup removes at the end.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.AssistantMonitor;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.gsxws.GSXFault;
import com.pelreren.jss.gsxws.GSXService;
import com.pelreren.jss.gsxws.GSXSession;
import com.pelreren.jss.gsxws.GSXUtils;
import com.pelreren.jss.gsxws.WarrantyResponse;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconAjaxResponder;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnectionHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.mobiledevice.ApplicationPushTokenHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.EraseDeviceCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.LockCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.UnmanageDeviceCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates.OSUpdateCapableCalculator;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates.OSUpdateCommandBuilder;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates.OSUpdateProcessManager;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.pushnotification.ApplicationPushToken;
import com.pelreren.jss.objects.pushnotification.PushNotificationSettingsHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.system.smtpserver.SendMail;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.pushnotification.notifications.IOSSelfServiceNotification;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.Pair;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Selector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobileDeviceSearchActionAssistant extends Assistant<MobileDeviceSearchAction>
{
	/**
	 * Logger for step tracing, for the wipe and unmanage audit lines that name the acting user,
	 * and for errors from background jobs and check-in pushes.
	 */
	private static Logger jamfLog = Logger.getLogger(MobileDeviceSearchActionAssistant.class);

	public static final String TAB_NEW_DATA   		= "New Data Found ";
	public static final String TAB_NO_DATA    		= "Serial Numbers Not Found";
	public static final String TAB_NO_CHANGE  		= "Records Up To Date";

	/**
	 * Values of the "type" request parameter posted from the choose-type page; processRequest
	 * compares against them to route, and getActionsAsSelectOptions uses them as option values, so
	 * the two must stay in step.
	 */
	public static final String FIELD_GSX     		= "gsx";
	public static final String FIELD_EMAIL    		= "email";
	public static final String FIELD_LOCATION 		= "location";
	public static final String FIELD_DELETE			= "delete";
	public static final String FIELD_SITE_ENABLE 	= "siteEnable";
	public static final String FIELD_SEND_COMMANDS 	= "sendCommands";
	public static final String FIELD_FLUSH_COMMANDS = "flushCommands";
	public static final String FIELD_NOTIFICATION  	= "notificaiton";

	/**
	 * Display labels paired with the "type" values above in the action drop-down built by
	 * getActionsAsSelectOptions.
	 */
	public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_LOCATION 			= "Edit the Building and Department";
	public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_GSX      			= "Look up Purchasing Information from GSX";
	public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_EMAIL    			= "Send an Email";
	public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_DELETE   			= "Delete Mobile Devices";
	public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_SITE_ENABLE   	= "Edit the Site";

	/**
	 * Label for the notification action; like the labels above it, it is added to the drop-down
	 * only when its availability check passes.
	 */
	public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_NOTIFICATION  	= "Send a Notification to Mobile Devices with Self Service Mobile Installed";
	public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_SEND_COMMAND  	= "Send Remote Commands";
	public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_FLUSH_QUEUE  	= "Cancel Management Commands";

	/**
	 * Keys whose values equal their own names; the GSX results and no-updates keys are placed in
	 * the "message" request attribute by the GSX_UPDATE branch.
	 */
	public static final String FIELD_MASS_EDIT_GSX_LABEL                  					= "FIELD_MASS_EDIT_GSX_LABEL";
	public static final String FIELD_MASS_GSX_NEW_DATA_NOT_FOUND          					= "FIELD_MASS_GSX_NEW_DATA_NOT_FOUND";
	public static final String FIELD_MASS_GSX_ALL_SERIAL_NUMBER_MATCH     					= "FIELD_MASS_GSX_ALL_SERIAL_NUMBER_MATCH";
	public static final String FIELD_MASS_GSX_NO_RECORDS_UPTODATE         					= "FIELD_MASS_GSX_NO_RECORDS_UPTODATE";
	public static final String FIELD_MASS_GSX_RESULTS_MESG                					= "FIELD_MASS_GSX_RESULTS_MESG";
	public static final String FIELD_MASS_GSX_NO_UPDATES_MESG             					= "FIELD_MASS_GSX_NO_UPDATES_MESG";

	/**
	 * Possible values of the FIELD_MASS_EDIT_EMAIL_USE parameter; only "bcc" is tested, so "to",
	 * or any other value including a missing one, sends with blind copy turned off.
	 */
	public static final String FIELD_MASS_EDIT_EMAIL_USE_TO     			               = "to";
	public static final String FIELD_MASS_EDIT_EMAIL_USE_BCC     			               = "bcc";
	/**
	 * Request parameter names read by the EMAIL branch to build the outgoing mail.
	 */
	public static final String FIELD_MASS_EDIT_EMAIL_USE       				               = "FIELD_MASS_EDIT_EMAIL_USE";
	public static final String FIELD_MASS_EDIT_EMAIL_FROM           		               = "FIELD_MASS_EDIT_EMAIL_FROM";
	public static final String FIELD_MASS_EDIT_EMAIL_SUBJECT                               = "FIELD_MASS_EDIT_EMAIL_SUBJECT";
	public static final String FIELD_MASS_EDIT_EMAIL_REPLY_TO                              = "FIELD_MASS_EDIT_EMAIL_REPLY_TO";
	public static final String FIELD_MASS_EDIT_EMAIL_MESSAGE                               = "FIELD_MASS_EDIT_EMAIL_MESSAGE";
	/**
	 * Message keys for the results page: success, no recipients found at choose-type time, and a
	 * failed send.
	 */
	public static final String FIELD_MASS_EMAIL_RESULTS_MESG                               = "FIELD_MASS_EMAIL_RESULTS_MESG";
	public static final String FIELD_MASS_EMAIL_NO_RECIPIENTS_MESG                         = "FIELD_MASS_EMAIL_NO_RECIPIENTS_MESG";
	public static final String FIELD_MASS_EMAIL_SENDMAIL_FAILED_MESG                       = "FIELD_MASS_EMAIL_SENDMAIL_FAILED_MESG";

	public static final String FIELD_MASS_EDIT_LOCATION_NETBOOTSERVER			           = "FIELD_MASS_EDIT_LOCATION_NETBOOTSERVER";
	public static final String FIELD_MASS_EDIT_LOCATION_SOFTWARE_UPDATE_SERVER             = "FIELD_MASS_EDIT_LOCATION_SOFTWARE_UPDATE_SERVER";
	/**
	 * Parameter names holding the building and department IDs chosen on the location page; an ID
	 * that resolves to nothing leaves that field unchanged.
	 */
	public static final String FIELD_MASS_EDIT_LOCATION_MOBILE_DEVICE_DEPARTMENT           = "FIELD_MASS_EDIT_LOCATION_MOBILE_DEVICE_DEPARTMENT";
	public static final String FIELD_MASS_EDIT_LOCATION_MOBILE_DEVICE_BUILDING             = "FIELD_MASS_EDIT_LOCATION_MOBILE_DEVICE_BUILDING";
	public static final String FIELD_MASS_EDIT_LOCATION_RESULTS_MESG    			       = "FIELD_MASS_EDIT_LOCATION_RESULTS_MESG";
	public static final String FIELD_MASS_EDIT_LOCATION_FAILURE_MESG                       = "FIELD_MASS_EDIT_LOCATION_FAILURE_MESG";

	public static final String FIELD_MASS_EDIT_DELETE_MOBILE_DEVICES_MESG                  = "FIELD_MASS_EDIT_DELETE_MOBILE_DEVICES_MESG";
	public static final String FIELD_MASS_EDIT_DELETE_MOBILE_DEVICES_RESULTS_MESG          = "FIELD_MASS_EDIT_DELETE_MOBILE_DEVICES_RESULTS_MESG";

	public static final String FIELD_MASS_EDIT_SITE_ENABLE_MOBILE_DEVICES_SITE			   = "FIELD_MASS_EDIT_SITE_ENABLE_MOBILE_DEVICES_SITE";
	public static final String FIELD_MASS_EDIT_SITE_ENABLE_MOBILE_DEVICES_RESULTS_MESG     = "FIELD_MASS_EDIT_SITE_ENABLE_MOBILE_DEVICES_RESULTS_MESG";

	/**
	 * Parameter naming the chosen remote command; its value is one of the command keys below and
	 * selects the branch in the SEND_COMMANDS step.
	 */
	public static final String FIELD_MASS_SEND_COMMAND_CHOICE								= "FIELD_MASS_SEND_COMMAND_CHOICE";
	/**
	 * Request attribute set when the command form is shown again after a failed confirmation,
	 * carrying the command that was chosen so the page can reselect it.
	 */
	public static final String FIELD_MASS_SEND_COMMAND_CHOICE_VALUE							= "FIELD_MASS_SEND_COMMAND_CHOICE_VALUE";
	public static final String FIELD_MASS_SEND_COMMAND_RESULTS_MESG							= "FIELD_MASS_SEND_COMMAND_RESULTS_MESG";
	public static final String FIELD_MASS_SEND_COMMAND_RESULTS_FAILED_MESG					= "FIELD_MASS_SEND_COMMAND_RESULTS_FAILED_MESG";
	public static final String FIELD_MASS_SEND_COMMAND_LOCK							        = "FIELD_MASS_SEND_COMMAND_LOCK";
	public static final String FIELD_MASS_SEND_COMMAND_UPDATE_INVENTORY				        = "FIELD_MASS_SEND_COMMAND_UPDATE_INVENTORY";
	public static final String FIELD_MASS_SEND_COMMAND_CLEAR_PASSCODE				        = "FIELD_MASS_SEND_COMMAND_CLEAR_PASSCODE";
	/**
	 * Lock screen message and phone number parameters, passed unchanged into each LockCommand.
	 */
	public static final String FIELD_MASS_SEND_COMMAND_LOCK_MESSAGE							= "FIELD_MASS_SEND_COMMAND_LOCK_MESSAGE";
	public static final String FIELD_MASS_SEND_COMMAND_LOCK_PHONE							= "FIELD_MASS_SEND_COMMAND_LOCK_PHONE";
	public static final String FIELD_MASS_SEND_COMMAND_WALLPAPER							= "FIELD_MASS_SEND_COMMAND_WALLPAPER";
	public static final String FIELD_MASS_SEND_COMMAND_WIPE									= "FIELD_MASS_SEND_COMMAND_WIPE";
	public static final String FIELD_MASS_SEND_COMMAND_UNMANAGE								= "FIELD_MASS_SEND_COMMAND_UNMANAGE";
	public static final String FIELD_MASS_SEND_COMMAND_BAD_WALLPAPER				        = "FILED_MASS_SEND_COMMAND_BAD_WALLPAPER";
	public static final String FIELD_MASS_SEND_COMMAND_UNSUPPORTED_DEVICES_HEADER	        = "FIELD_MASS_SEND_COMMAND_UNSUPPORTED_DEVICES_HEADER";
	/**
	 * Checkbox parameter; its presence alone, whatever its value, turns on clearing activation
	 * lock in each EraseDeviceCommand.
	 */
	public static final String FIELD_MASS_SEND_COMMAND_WIPE_CLEAR_ACTIVATION_LOCK	        = "FIELD_MASS_SEND_COMMAND_WIPE_CLEAR_ACTIVATION_LOCK";
	public static final String FIELD_MASS_SEND_COMMAND_WIPE_CONFIRM_INPUT                   = "FIELD_MASS_SEND_COMMAND_WIPE_CONFIRM_INPUT";
	public static final String FIELD_MASS_SEND_COMMAND_UNMANAGE_CONFIRM_INPUT               = "FIELD_MASS_SEND_COMMAND_UNMANAGE_CONFIRM_INPUT";
	/**
	 * Used both as a request attribute, where populateWipeInfo stores the wipe count as a string,
	 * and as a posted parameter read back on submit; the typed confirmation must equal this posted
	 * value.
	 */
	public static final String MASS_SEND_COMMAND_WIPE_CONFIRM_STRING                        = "MASS_SEND_COMMAND_WIPE_CONFIRM_STRING";
	public static final String MASS_SEND_COMMAND_UNMANAGE_CONFIRM_STRING                    = "MASS_SEND_COMMAND_UNMANAGE_CONFIRM_STRING";
	/**
	 * Command key for OS updates; the chosen update mode is read from a parameter named by this
	 * same key, and the two values below select download only or download and install.
	 */
	public static final String FIELD_MASS_SEND_COMMAND_UPDATE_IOS                           = "FIELD_MASS_SEND_COMMAND_UPDATE_IOS";
	public static final String FIELD_MASS_SEND_COMMAND_UPDATE_IOS_DOWNLOAD_ONLY             = "FIELD_MASS_SEND_COMMAND_UPDATE_IOS_DOWNLOAD_ONLY";
	public static final String FIELD_MASS_SEND_COMMAND_UPDATE_IOS_DOWNLOAD_AND_INSTALL      = "FIELD_MASS_SEND_COMMAND_UPDATE_IOS_DOWNLOAD_AND_INSTALL";
	/**
	 * Command key for diagnostics and app analytics settings, with the parameter names and
	 * enable/disable values read by that branch; any value other than the enable ones counts as
	 * disable.
	 */
	public static final String FIELD_MASS_SEND_COMMAND_ANALYTICS                            = "FIELD_MASS_SEND_COMMAND_ANALYTICS";
	public static final String FIELD_MASS_SEND_COMMAND_DIAGNOSTICS                          = "FIELD_MASS_SEND_COMMAND_DIAGNOSTICS";
	public static final String FIELD_MASS_SEND_COMMAND_APP_ANALYTICS                        = "FIELD_MASS_SEND_COMMAND_APP_ANALYTICS";
	public static final String FIELD_MASS_SEND_COMMAND_ENABLE_DIAGNOSTICS                   = "FIELD_MASS_SEND_COMMAND_ENABLE_DIAGNOSTICS";
	public static final String FIELD_MASS_SEND_COMMAND_DISABLE_DIAGNOSTICS                  = "FIELD_MASS_SEND_COMMAND_DISABLE_DIAGNOSTICS";
	public static final String FIELD_MASS_SEND_COMMAND_ENABLE_APP_ANALYTICS                 = "FIELD_MASS_SEND_COMMAND_ENABLE_APP_ANALYTICS";
	public static final String FIELD_MASS_SEND_COMMAND_DISABLE_APP_ANALYTICS                = "FIELD_MASS_SEND_COMMAND_DISABLE_APP_ANALYTICS";

	//Mass assistant self service notification stuff
	public static final String SELF_SERVICE_NOTIFICATION_PUSH_OPTION_SEND_PUSH_IMMEDIATELY  = "SELF_SERVICE_NOTIFICATION_PUSH_OPTION_SEND_PUSH_IMMEDIATELY";
	/**
	 * Values of the push option parameter; only the send-immediately value triggers push
	 * notifications, and any other or missing value stores the notification without pushing it.
	 */
	public static final String SELF_SERVICE_NOTIFICATION_PUSH_OPTION_DO_NOT_SEND_PUSH	      = "SELF_SERVICE_NOTIFICATION_PUSH_OPTION_DO_NOT_SEND_PUSH";
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_PUSH_OPTION_TITLE       = "FIELD_MASS_SELF_SERVICE_NOTIFICATION_PUSH_OPTION_TITLE";
	/**
	 * Display labels for the two push options.
	 */
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_PUSH_OPTION_SEND_PUSH_IMMEDIATELY = "Send notification to Self Service and Notification Center.";
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_PUSH_OPTION_DO_NOT_SEND_PUSH = "Send notification to Self Service.";

	/**
	 * Wizard stages, each pairing a JSP page with a stage identifier; the order of the constants
	 * does not set the page order, which comes from the order in which stages are added to
	 * stagesAndPages.
	 */
	private enum Step implements AssistantStep
	{
		CHOOSE_TYPE("massActionDevicesAssistant.jsp", "STAGE_CHOOSE_TYPE"),
		MASS_EDIT_RESULTS("massEditDevicesResults.jsp", "STAGE_MASS_EDIT_RESULTS"),
		EMAIL("massEmailDevices.jsp", "STAGE_EMAIL"),
		LOCATION("massEditMobileDeviceLocation.jsp", "STAGE_LOCATION"),
		DELETE("massDeleteDevices.jsp", "STAGE_DELETE"),
		DELETE_MONITOR("massActionMonitor.jsp", "STAGE_MASS_DELETE_MONITOR"),
		SITE_ENABLE("massSiteEnableDevices.jsp", "STAGE_SITE_ENABLE"),
		GSX_MONITOR("massActionGsxMonitor.jsp", "STAGE_GSX_MONITOR"),
		GSX_UPDATE("massGSXDevicesUpdate.jsp", "STAGE_GSX_UPDATE"),
		SEND_COMMANDS("massSendCommands.jsp", "STAGE_SEND_COMMANDS"),
	    NOTIFICATION("massNotificationDevices.jsp", "STAGE_NOTIFICATION"),
		FLUSH_COMMANDS("massFlushMobileDeviceMDMCommands.jsp", "STAGE_FLUSH_COMANDS");

		private final String jsp;
		private final String stageIdentifier;

		Step(String jsp, String stageIdentifier)
		{
			this.jsp = jsp;
			this.stageIdentifier = stageIdentifier;
		}

		public String getJsp()
		{
			return jsp;
		}

		public String getStageIdentifier()
		{
			return stageIdentifier;
		}
	}
	
	/**
	 * Largest subject length accepted by the NOTIFICATION step: a subject of 140 characters
	 * passes, while one of 141 sends the user back to the form with an error.
	 */
	public static int MAX_NOTIFICATION_SUBJECT_LENGTH = 140;
	//FIELDs used to render the html
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECT					= "FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECT";
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_MESSAGE					= "FIELD_MASS_SELF_SERVICE_NOTIFICATION_MESSAGE";
	/**
	 * Message keys for the notification results; this class sets only the success key.
	 */
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_RESULTS_MESG_SUCCESS      = "FIELD_MASS_SELF_SERVICE_NOTIFICATION_RESULTS_MESG_SUCCESS";
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_RESULTS_MESG_FAILURE      = "FIELD_MASS_SELF_SERVICE_NOTIFICATION_RESULTS_MESG_FAILURE";
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_MAKE_PROXY_SERVER_TOKEN_PRE_LINK  = "FIELD_MASS_SELF_SERVICE_NOTIFICATION_MAKE_PROXY_SERVER_TOKEN_PRE_LINK";
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_MAKE_PROXY_SERVER_TOKEN_LINK      = "FIELD_MASS_SELF_SERVICE_NOTIFICATION_MAKE_PROXY_SERVER_TOKEN_LINK";
	public static final String FIELD_MASS_SELF_SERVICE_NOTIFICATION_MAKE_PROXY_SERVER_TOKEN_POST_LINK     = "FIELD_MASS_SELF_SERVICE_NOTIFICATION_MAKE_PROXY_SERVER_TOKEN_POST_LINK";

	/**
	 * Flush choice parameter and its values: pending cancels pending commands, failed cancels
	 * failed ones, and all runs both cancellations for each device.
	 */
	public static final String FIELD_MASS_FLUSH_COMMANDS_CHOICE                  = "FIELD_MASS_FLUSH_COMMANDS_CHOICE";
	public static final String FIELD_MASS_FLUSH_PENDING_COMMANDS                 = "FIELD_MASS_FLUSH_PENDING_COMMANDS";
	public static final String FIELD_MASS_FLUSH_FAILED_COMMANDS                  = "FIELD_MASS_FLUSH_FAILED_COMMANDS";
	public static final String FIELD_MASS_FLUSH_ALL_COMMANDS                     = "FIELD_MASS_FLUSH_ALL_COMMANDS";
	public static final String FIELD_MASS_FLUSH_COMMANDS_MESG                    = "FIELD_MASS_FLUSH_COMMANDS_MESG";

	/**
	 * AJAX action that returns the progress of the running background job from the target object.
	 */
	public static final String AJAX_ACTION_MONITOR = "AJAX_ACTION_MONITOR";

	/**
	 * Sets the URIs the wizard answers on and returns to, and creates the MobileDeviceSearchAction
	 * that carries background progress; generateSteps clears and rebuilds the stage list on each
	 * render, so the list built here is only the starting state.
	 */
	public MobileDeviceSearchActionAssistant()
	{
		super();
		this.respondToURI = "mobileDeviceSearchActionAssistant.html";
		setTargetObject(new MobileDeviceSearchAction());
		this.parentTabURI = "mobileDevices.html";
		this.selectedSideNavigationURI = "mobileDevices.html";
		this.redirectParentURI = "mobileDevices.html";

		stagesAndPages.add(Step.CHOOSE_TYPE);
		stagesAndPages.add(Step.EMAIL);
		stagesAndPages.add(Step.LOCATION);
		stagesAndPages.add(Step.GSX_UPDATE);
		stagesAndPages.add(Step.GSX_MONITOR);
		stagesAndPages.add(Step.DELETE);
		stagesAndPages.add(Step.DELETE_MONITOR);
		stagesAndPages.add(Step.SITE_ENABLE);
		stagesAndPages.add(Step.SEND_COMMANDS);
		stagesAndPages.add(Step.FLUSH_COMMANDS);
		stagesAndPages.add(Step.MASS_EDIT_RESULTS);
		stagesAndPages.add(Step.NOTIFICATION);

		this.showNextButton = true;
	}

	/**
	 * Supplies an empty Icon list under "uploads" for pages to read before any upload has
	 * happened.
	 */
	protected void init(HttpServletRequest request)
	{
		request.setAttribute("uploads", new ArrayList<Icon>());
		
	}

	/**
	 * Handles one submit: resolves the saved search, then either returns to choose-type on Back,
	 * or acts on the step just left and picks the next one, leaving results and errors in request
	 * attributes for the page.
	 */
	protected void processRequest()
	{
		// The search result comes from those stored on the user and is keyed by uuid; when none
		// matches, the user is redirected to 404, a failure of the redirect is ignored, and
		// responseAlreadyWritten marks the response as handled.
		MobileDeviceSearchResult result = user.getMobileDeviceSearchResult(request.getParameter("uuid"));
		MobileDeviceSearchAction searchAction = getTargetObject();
		if (result == null)
		{
			try
			{
				response.sendRedirect("404.html");
			}
			catch (Exception e)
			{
			}
			responseAlreadyWritten = true;
			return;
		}

		// Device objects may not be loaded yet; when the list is empty it is filled from the
		// stored IDs, so a result that loads no devices is inflated again on each request.
		if (result.getMobileDevices().isEmpty())
		{
			result.inflateMobileDevices();
		}

		// Back always returns to choose-type, whatever step the user is on.
		if (userAction != null && userAction.equals("Back"))
		{
			setNextStep(Step.CHOOSE_TYPE);
		}
		else
		{
			if (lastStepEquals(Step.CHOOSE_TYPE))
			{
				// Chosen action; an unknown or missing type matches no branch, so no next step is
				// set here.
				String type = request.getParameter("type");

				//Route to the step for the chosen action
				if (FIELD_LOCATION.equals(type))
				{
					setNextStep(Step.LOCATION);
				}
				else if (FIELD_DELETE.equals(type) && isDeleteAvailable())
				{
					setNextStep(Step.DELETE);
				}
				else if (FIELD_SITE_ENABLE.equals(type))
				{
					setNextStep(Step.SITE_ENABLE);
				}
				else if (FIELD_EMAIL.equals(type))
				{
					stagesAndPages.add(Step.EMAIL);
					stagesAndPages.add(Step.MASS_EDIT_RESULTS);

					// Collects unique, non-blank user emails in device order; for example devices
					// with addresses A, blank and A give one recipient, A. The contains check
					// makes this quadratic in the number of devices.
					List<String> emailNames = new ArrayList<String>();
					for (MobileDevice md : result.getMobileDevices())
					{
						String email = md.getLocationInformation().getEmail();
						if (StringUtils.isNotBlank(email) && !emailNames.contains(email))
						{
							emailNames.add(email);
						}
					}

					// With no recipients the compose page is skipped and the wizard goes straight
					// to results with the no-recipients message.
					if (emailNames.isEmpty())
					{
						request.setAttribute("message", FIELD_MASS_EMAIL_NO_RECIPIENTS_MESG);
						setNextStep(Step.MASS_EDIT_RESULTS);
					}
					else
					{
						setNextStep(Step.EMAIL);
					}
				}
				else if (FIELD_NOTIFICATION.equals(type))
				{
					setNextStep(Step.NOTIFICATION);
				}
				else if (FIELD_GSX.equals(type))
				{
					// The lookup is started before moving to the monitor page, which polls the
					// progress it reports.
					lookupGSXThread(result.getMobileDevices());
					setNextStep(Step.GSX_MONITOR);
				}
				else if (FIELD_SEND_COMMANDS.equals(type))
				{
					setNextStep(Step.SEND_COMMANDS);
					// Both confirmation counts are computed now and placed in the request, so the
					// page can show the number the user must type back to confirm a wipe or
					// unmanage.
					populateWipeInfo(result);
					populateUnmanageInfo(result);
				}
				else if (FIELD_FLUSH_COMMANDS.equals(type))
				{				
					setNextStep(Step.FLUSH_COMMANDS);
				}
			}
			else if (lastStepEquals(Step.DELETE) && isDeleteAvailable())
			{
				deleteMobileDevicesThread(result.getMobileDevices());
				setNextStep(Step.DELETE_MONITOR);
			}
			else if (lastStepEquals(Step.DELETE_MONITOR))
			{
				jamfLog.debug("Last step was Step.DELETE_MONITOR");
				// The monitor page is submitted again until the background job flags completion;
				// until then the wizard stays on the monitor.
				if (searchAction.isChangeComplete())
				{
					String resultsMessage = FIELD_MASS_EDIT_DELETE_MOBILE_DEVICES_RESULTS_MESG;

					// An error text from the job replaces the success key, so the user sees why
					// the delete stopped.
					if (StringUtils.isNotBlank(searchAction.getChangeException()))
					{
						resultsMessage = searchAction.getChangeException();
					}

					request.setAttribute("message", resultsMessage);

					// Empties the stored result and retitles it so the saved search no longer
					// lists the deleted devices.
					result.getMobileDeviceIDs().clear();
					result.getMobileDevices().clear();
					result.setTitle("No matches");

					setNextStep(Step.MASS_EDIT_RESULTS);
				}
				else
				{
					setNextStep(Step.DELETE_MONITOR);
				}
			}
			else if (lastStepEquals(Step.SITE_ENABLE))
			{
				String resultsMessage = FIELD_MASS_EDIT_SITE_ENABLE_MOBILE_DEVICES_RESULTS_MESG;
				String siteID = request.getParameter(FIELD_MASS_EDIT_SITE_ENABLE_MOBILE_DEVICES_SITE);

				// A missing or unknown site ID falls back to a freshly constructed Site, and
				// devices are compared with and assigned to that object.
				Site site = SiteHelper.getSiteByID(siteID);
				if (site == null)
				{
					site = new Site();
				}

				// Devices already on the chosen site are filtered out first, so they are neither
				// updated nor recalculated and are not passed to addSiteToDeviceUsers.
				List<MobileDevice> changeSiteList = new ArrayList<MobileDevice>();
				for (MobileDevice mobileDevice : result.getMobileDevices())
				{
					if (!mobileDevice.getSite().equals(site))
					{
						changeSiteList.add(mobileDevice);
					}
				}
				for (MobileDevice mobileDevice : changeSiteList)
				{
					SiteHelper.updateSiteForObject(mobileDevice, site);
					// Recalculates the device after its site changes so dependent data follows the
					// new site.
					MobileDeviceHelper.getInstance(mobileDevice).recalculate(mobileDevice);
				}
				ManagementShell.addSiteToDeviceUsers(changeSiteList, site);

				request.setAttribute("message", resultsMessage);

				setNextStep(Step.MASS_EDIT_RESULTS);
			}
			else if (lastStepEquals(Step.GSX_MONITOR))
			{
				// If the lookup has not finished, this branch sets no next step.
				if (searchAction.isChangeComplete())
				{
					// A lookup error skips the review page and shows the error text on results.
					if (StringUtils.isNotBlank(searchAction.getChangeException()))
					{
						String resultsMessage = searchAction.getChangeException();
						request.setAttribute("message", resultsMessage);
						setNextStep(Step.MASS_EDIT_RESULTS);
					}
					else
					{
						// Splits the lookup results into session lists for the review page before
						// it is shown.
						processGSXLookup();
						setNextStep(Step.GSX_UPDATE);
					}
				}
			}
			else if (lastStepEquals(Step.GSX_UPDATE))
			{
				// Applies the rows the user ticked; when none were ticked, finishGSXLookup sets
				// changeException, which switches the message to no-updates.
				finishGSXLookup();

				String resultsMessage = FIELD_MASS_GSX_RESULTS_MESG;
				if (StringUtils.isNotBlank(searchAction.getChangeException()))
				{
					resultsMessage = FIELD_MASS_GSX_NO_UPDATES_MESG;
				}

				request.setAttribute("message", resultsMessage);

				setNextStep(Step.MASS_EDIT_RESULTS);
			}
			else if (lastStepEquals(Step.EMAIL))
			{
				String resultsMessage = FIELD_MASS_EMAIL_RESULTS_MESG;

				String use     = request.getParameter(FIELD_MASS_EDIT_EMAIL_USE);
				String from    = request.getParameter(FIELD_MASS_EDIT_EMAIL_FROM);
				String subject = request.getParameter(FIELD_MASS_EDIT_EMAIL_SUBJECT);
				String replyTo = request.getParameter(FIELD_MASS_EDIT_EMAIL_REPLY_TO);
				String message = request.getParameter(FIELD_MASS_EDIT_EMAIL_MESSAGE);

				// Recipients are computed again from the current devices instead of being carried
				// over from the choose-type step.
				List<String> emailNames = new ArrayList<String>();
				for (MobileDevice c : result.getMobileDevices())
				{
					String email = c.getLocationInformation().getEmail();

					if (StringUtils.isNotBlank(email) && !emailNames.contains(email))
					{
						emailNames.add(email);
					}
				}

				// Sends one plain-text mail to all recipients, as To or BCC depending on the use
				// option; send reports failure by returning false, which switches the message to
				// the failure key.
				SendMail mailer = new SendMail();
				mailer.addRecipients(emailNames);
				mailer.setBlindCC(FIELD_MASS_EDIT_EMAIL_USE_BCC.equals(use));
				mailer.setSubject(subject);
				mailer.setSendFromName(from);
				mailer.setReplyTo(replyTo);
				mailer.setBody(message);
				mailer.setHtmlEmail(false);

				boolean ok = mailer.send();
				if (!ok)
				{
					resultsMessage = FIELD_MASS_EMAIL_SENDMAIL_FAILED_MESG;
				}
				request.setAttribute("message", resultsMessage);

				setNextStep(Step.MASS_EDIT_RESULTS);
			}
			else if (lastStepEquals(Step.NOTIFICATION))
			{
				String resultsMessage = FIELD_MASS_SELF_SERVICE_NOTIFICATION_RESULTS_MESG_SUCCESS;
				/*
				 * Find the push option
				 */
				String pushOptionParameter = request.getParameter(FIELD_MASS_SELF_SERVICE_NOTIFICATION_PUSH_OPTION_TITLE);
				// Null-safe check: a missing push option parameter means no push.
				boolean shouldPush = pushOptionParameter != null && pushOptionParameter.equals(SELF_SERVICE_NOTIFICATION_PUSH_OPTION_SEND_PUSH_IMMEDIATELY);
		
				String subject = request.getParameter(FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECT);
				String message = request.getParameter(FIELD_MASS_SELF_SERVICE_NOTIFICATION_MESSAGE);	
				
				// The length check comes before any records are created; when the subject is too
				// long, both inputs are echoed back, the step repeats, and the early return skips
				// the results page.
				if (subject.length() > MAX_NOTIFICATION_SUBJECT_LENGTH)
				 {
					 addErrorToRequest(FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECT, "Subject must be shorter");

					 request.setAttribute(FIELD_MASS_SELF_SERVICE_NOTIFICATION_MESSAGE, message);
					 request.setAttribute(FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECT, subject);
					 setNextStep(Step.NOTIFICATION);
					 return;
				 }
				
				 // Notification records are created for all devices in the result whatever the
				 // push option is; the returned notification's ID goes into each push below.
				 SelfServiceNotification notification = SelfServiceNotificationHelper.createNotificationAndAssociatedRecordsForiOSMessage(subject, message, user, result.getMobileDevices());
				 
				 if (shouldPush)
				 {
					 Collection<PushNotification<?, ?>> pushes = new LinkedList<PushNotification<?, ?>>();
					 ApplicationPushToken appPushToken = null;
					 // One DeployableTarget is reused, with its device reset on each pass before
					 // the badge count for that device is computed.
					 DeployableTarget target = new DeployableTarget();
					 
					 for (MobileDevice device : result.getMobileDevices())
					 {
						 // Devices with no Self Service push token, or a blank one, still get the
						 // stored notification but receive no push.
						 appPushToken = ApplicationPushTokenHelper.getiOSSelfServicePushToken(device);
					
						 if (appPushToken != null && com.pelreren.jss.utils.StringUtils.isNotBlank(appPushToken.getPushToken()))
						 {
							 target.setMobileDevice(device);
							 Integer badgeCount = SelfServiceNotificationHelper.getNotificationBadgeCount(target);
							 pushes.add(new IOSSelfServiceNotification(new IOSSelfServiceDeviceWrapperForPushNotifications(appPushToken, notification.getID()),subject,badgeCount));
						 }
					 } 
					
					// All gathered pushes are sent in one call, which may receive an empty
					// collection when no device had a token.
					PushNotificationUtility.sendPushNotifications(pushes, false);
				 }
				 request.setAttribute("message", resultsMessage);
				
				 setNextStep(Step.MASS_EDIT_RESULTS);
			}
			else if (lastStepEquals(Step.LOCATION))
			{
				String resultsMessage = FIELD_MASS_EDIT_LOCATION_RESULTS_MESG;

				String buildingID = request.getParameter(FIELD_MASS_EDIT_LOCATION_MOBILE_DEVICE_BUILDING);
				String departmentID = request.getParameter(FIELD_MASS_EDIT_LOCATION_MOBILE_DEVICE_DEPARTMENT);

				// Building and department are resolved through Spring beans; an unknown or missing
				// ID gives null, meaning leave that field alone.
				BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
				Building building = buildingHelper.getBuildingByID(buildingID);
				DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
				Department department = departmentHelper.getDepartmentByID(departmentID);

				// When both are null nothing is written, but the success message is still shown.
				if (building != null || department != null)
				{
					try
					{
						//bulk update
						for (MobileDevice mobileDevice : result.getMobileDevices())
						{
							// The stored location is reloaded by device ID and set on the device,
							// then copied, so the edits are made on a separate object from the
							// reloaded one.
							LocationInformation currentLocation = MobileDeviceHelper.getMobileDeviceLocationInformation(mobileDevice.getID());
							LocationInformation newLocation;
							if (currentLocation != null)
							{
								mobileDevice.setLocationInformation(currentLocation);
								newLocation = mobileDevice.getLocationInformation().getCopy();
							}
							else
							{
								// A device with no stored location starts from a blank record, so
								// any field not chosen stays at its default.
								newLocation = new LocationInformation();
							}

							// Each field is replaced only if it was chosen; for example, choosing
							// a building but no department sets the new building and keeps the
							// current department.
							if (building != null)
							{
								newLocation.setBuilding(building);
							}
							else if (currentLocation != null)
							{
								newLocation.setBuilding(currentLocation.getBuilding());
							}
							
							if (department != null)
							{
								newLocation.setDepartment(department);
							}
							else if (currentLocation != null)
							{
								newLocation.setDepartment(currentLocation.getDepartment());
							}
							MobileDeviceHelper.getInstance(mobileDevice).updateLocation(mobileDevice, newLocation);
						}
					}
					catch (Exception e)
					{
						resultsMessage = FIELD_MASS_EDIT_LOCATION_FAILURE_MESG;
					}
				}

				request.setAttribute("message", resultsMessage);
				setNextStep(Step.MASS_EDIT_RESULTS);
			}
			else if (lastStepEquals(Step.SEND_COMMANDS))
			{
				// issuedCommand becomes true once any device qualifies; success turns false only
				// when a wipe or unmanage confirmation fails, in which case the form is shown
				// again instead of results.
				String resultsMessage = FIELD_MASS_SEND_COMMAND_RESULTS_MESG;
				String command = request.getParameter(FIELD_MASS_SEND_COMMAND_CHOICE);

				boolean issuedCommand = false;
				boolean success = true;
				List<AbstractCommand> mdmCommands = new ArrayList<AbstractCommand>();
				// Devices that received work are collected here so a check-in push can be sent to
				// them after the commands are stored.
				List<AppleMDMCapable> capableDevices = new ArrayList<AppleMDMCapable>();
				// Lock requires its privilege; without it, or for any unknown command, the
				// remaining branches do not match, nothing is issued, and the failure message is
				// shown.
				if (command.equals(FIELD_MASS_SEND_COMMAND_LOCK) && user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_LOCK))
				{
					String lockMessage = request.getParameter(FIELD_MASS_SEND_COMMAND_LOCK_MESSAGE);
					String phoneNumber = request.getParameter(FIELD_MASS_SEND_COMMAND_LOCK_PHONE);
					AbstractCommand lockCommand = null;

					for (MobileDevice md : result.getMobileDevices())
					{
						// Each device is reloaded by ID so capability checks use current data and
						// not the copy held in the search result.
						md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());

						if (md.isMDMCapable())
						{
							lockCommand = new LockCommand(MDMCapableType.iPhone, "", lockMessage, phoneNumber);

							mdmCommands.add(CommandFactory.createCommand(MDMCapableType.iPhone, lockCommand, MDMCommand.DeviceLock, md.getId(), 0));

							capableDevices.add(md);
							issuedCommand = true;
						}
					}

				}
				else if (command.equals(FIELD_MASS_SEND_COMMAND_UPDATE_INVENTORY))
				{
					// Inventory updates are requested per device through MobileDeviceHelper and
					// add nothing to mdmCommands; the devices still count as capable so they get a
					// check-in push.
					for (MobileDevice md : result.getMobileDevices())
					{
						md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());
						if (md.isMDMCapable())
						{
							MobileDeviceHelper.requestInventoryUpdate(user, md);
							capableDevices.add(md);
							issuedCommand = true;
						}
					}

				}
				else if (command.equals(FIELD_MASS_SEND_COMMAND_CLEAR_PASSCODE) && user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_PASSCODE))
				{
					for (MobileDevice md : result.getMobileDevices())
					{
						md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());
						// Clear passcode skips personal devices as well as those that are not MDM
						// capable.
						if (md.isMDMCapable() && !md.isPersonal())
						{
							mdmCommands.add(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.ClearPasscode, md.getId()));
							capableDevices.add(md);
							issuedCommand = true;
						}
					}
				}
				else if (command.equals(FIELD_MASS_SEND_COMMAND_WALLPAPER))
				{
					// The wallpaper comes from an upload stored in the session; an ID of -1 marks
					// an icon not yet saved, and create stores it so each command can refer to a
					// real ID.
					String where = request.getParameter("FIELD_WALLPAPER_OPTIONS");
					Icon wallpaper = (Icon) session.getAttribute("UPLOADED_WALLPAPER");

					List<String> notCapableDeviceNames = new ArrayList<String>();
					if (wallpaper != null)
					{
						if (wallpaper.getID() == -1)
						{
							wallpaper.create(null);
						}

						for (MobileDevice md : result.getMobileDevices())
						{
							md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());

							if (md.isWallpaperCapable())
							{
								WallpaperCommand wallpaperCommand = new WallpaperCommand(md.getMDMCapableType(), wallpaper.getID(),	where);
								mdmCommands.add(CommandFactory.createCommand(md.getMDMCapableType(), wallpaperCommand, MDMCommand.Wallpaper, md.getID(), 0));
								capableDevices.add(md);
								issuedCommand = true;
							}
							else
							{
								notCapableDeviceNames.add(md.getName());
							}
						}

						//Set flash next page results
						if (!notCapableDeviceNames.isEmpty())
						{
							request.setAttribute("listMessageHeader", FIELD_MASS_SEND_COMMAND_UNSUPPORTED_DEVICES_HEADER);
							List<String> unsupportedDevices = new ArrayList<String>();
							for (String deviceName : notCapableDeviceNames)
							{
								unsupportedDevices.add(deviceName);
							}
							request.setAttribute("listMessageItems", unsupportedDevices);
							request.setAttribute("listMessage", true);
						}

						// The upload is removed from the session after use, so a later wallpaper
						// send needs a new upload.
						session.removeAttribute("UPLOADED_WALLPAPER");
					}
					else
					{
						// Without an upload no command is issued; because the message differs from
						// the default, the generic failure key does not replace it.
						resultsMessage = FIELD_MASS_SEND_COMMAND_BAD_WALLPAPER;
					}
				}
				else if (command.equals(FIELD_MASS_SEND_COMMAND_WIPE))
				{
					String confimValue = request.getParameter(FIELD_MASS_SEND_COMMAND_WIPE_CONFIRM_INPUT);
					String originalValue = request.getParameter(MASS_SEND_COMMAND_WIPE_CONFIRM_STRING);
					// The typed value must be non-blank, equal the posted count and be an integer.
					// The wipable devices are then counted again, and any mismatch aborts: for
					// example, if the page showed 5 and the user typed 5 but one device has since
					// become unmanaged, the recount is 4 and nothing is sent.
					if (StringUtils.isNotBlank(confimValue) && confimValue.equals(originalValue) && NumberUtils.isInteger(confimValue))
					{
						int confirmedDevicesToWipe = Integer.parseInt(confimValue);
						List<MobileDevice> wipableDevices = CollectionUtils.getAll(result.getMobileDevices(), WIPE_CRITERIA);
						jamfLog.info(user.getName() + " confirmed they want to wipe " + confirmedDevicesToWipe + " devices. We recalculated and found " + wipableDevices.size() + " devices.");
						if (confirmedDevicesToWipe != wipableDevices.size())
						{
							jamfLog.error("The number of applicable mobile devices does not match the confirmation number the user supplied. "
									+ "This could mean that something has gone wrong on our end. Exiting assistant...");
							resultsMessage = "Error wiping mobile devices.";
						}
						else
						{
							// The wipe privilege is checked only after the confirmation passes,
							// and a missing privilege gives an error message with nothing issued.
							boolean clearActivationLock = request.getParameter(FIELD_MASS_SEND_COMMAND_WIPE_CLEAR_ACTIVATION_LOCK) != null;
							if (user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WIPE))
							{
								jamfLog.info(user.getName() + " - Clear activation lock: " + clearActivationLock);
								jamfLog.info(user.getName() + " is proceeding to wipe the following devices:\n" + wipableDevices);
								
								for (MobileDevice md : wipableDevices)
								{
									// Commands are built from the reloaded device, so its current
									// MDM type decides the EraseDeviceCommand variant.
									md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());
	
									EraseDeviceCommand erase = new EraseDeviceCommand(md.getMDMCapableType());
									erase.setDeviceId(md.getID());
									erase.setClearActivationLock(clearActivationLock);
	
									mdmCommands.add(erase);
									capableDevices.add(md);
									issuedCommand = true;
								}
							}
							else
							{
								jamfLog.error("Error wiping mobile devices. The current user does not have the required privileges to execute the command.");
								resultsMessage = "Error wiping mobile devices. The current user does not have the required privileges to execute the command.";
							}
							
						}
					}
					else 
					{
						// A failed confirmation shows the form again with a freshly computed
						// count, a field error and the wipe choice selected; since success is
						// false, the results step is skipped.
						success = false;
						setNextStep(Step.SEND_COMMANDS);
						populateWipeInfo(result);
						addErrorToRequest(FIELD_MASS_SEND_COMMAND_WIPE_CONFIRM_INPUT, "Confirm the number of devices to wipe.");

						request.setAttribute(FIELD_MASS_SEND_COMMAND_CHOICE_VALUE, FIELD_MASS_SEND_COMMAND_WIPE);
					}
				}
				else if (command.equals(FIELD_MASS_SEND_COMMAND_UNMANAGE))
				{
					String confimValue = request.getParameter(FIELD_MASS_SEND_COMMAND_UNMANAGE_CONFIRM_INPUT);
					String originalValue = request.getParameter(MASS_SEND_COMMAND_UNMANAGE_CONFIRM_STRING);

					// Same confirmation scheme as wipe, counted with UNMANAGE_CRITERIA, which
					// excludes only personal devices and does not require them to be managed.
					if (StringUtils.isNotBlank(confimValue) && confimValue.equals(originalValue) && NumberUtils.isInteger(confimValue))
					{
						int confirmedDevicesToUnmanage = Integer.parseInt(confimValue);
						List<MobileDevice> unmanageableDevices = CollectionUtils.getAll(result.getMobileDevices(), UNMANAGE_CRITERIA);
						jamfLog.info(user.getName() + " confirmed they want to unmanage " + confirmedDevicesToUnmanage + " devices." + 
								" We recalculated and found " + unmanageableDevices.size() + " devices.");
						if (confirmedDevicesToUnmanage != unmanageableDevices.size())
						{
							jamfLog.error("The number of applicable mobile devices does not match the confirmation number the user supplied. "
									+ "This could mean that something has gone wrong on our end. Exiting assistant...");
							resultsMessage = "Error unmanaging mobile devices.";
						}
						else if (user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_UNMANAGE))
						{
							jamfLog.info(user.getName() + " is unmanaging the following devices:\n" + result.getMobileDevices());
							
							for (MobileDevice md : unmanageableDevices)
							{
								md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());
								
								UnmanageDeviceCommand unmanage = new UnmanageDeviceCommand(md.getMDMCapableType());
								unmanage.setDeviceId(md.getID());
								
								mdmCommands.add(unmanage);
								capableDevices.add(md);
								issuedCommand = true;
							}
						}
						else
						{
							jamfLog.error("Error unmanaging mobile devices. The current user does not have the required privileges to execute the command.");
							resultsMessage = "Error unmanaging mobile devices. The current user does not have the required privileges to execute the command.";
						}
					}
					else
					{
						// A failed confirmation shows the form again with a new count, a field
						// error and the unmanage choice selected.
						success = false;
						setNextStep(Step.SEND_COMMANDS);
						populateUnmanageInfo(result);
						addErrorToRequest(FIELD_MASS_SEND_COMMAND_UNMANAGE_CONFIRM_INPUT, "Confirm the number of devices to unmanage.");
						
						request.setAttribute(FIELD_MASS_SEND_COMMAND_CHOICE_VALUE, FIELD_MASS_SEND_COMMAND_UNMANAGE);
					}
					
				}
				else if (command.equals(FIELD_MASS_SEND_COMMAND_UPDATE_IOS))
				{
					String updateOption = request.getParameter(command);
					
					//get the selected devices
					List<MobileDevice> mobileDevices = result.getMobileDevices();					
					
					// Install implies download: "download and install" sets both flags, "download
					// only" sets download alone, and any other value sets neither, so the builder
					// runs with no options.
					boolean install  = FIELD_MASS_SEND_COMMAND_UPDATE_IOS_DOWNLOAD_AND_INSTALL.equals(updateOption);
					boolean download = FIELD_MASS_SEND_COMMAND_UPDATE_IOS_DOWNLOAD_ONLY.equals(updateOption) || install;
					
					OSUpdateCapableCalculator calculator = new OSUpdateCapableCalculator();
					OSUpdateCommandBuilder builder = OSUpdateCommandBuilder.builder(calculator, OSUpdateProcessManager.builder());
					if (download)
					{
						builder = builder.withDownload();
					}
					if (install)
					{
						builder = builder.withInstall();
					}
					
					// The builder decides which devices receive commands; capable devices are
					// found again with the same calculator for the check-in push, and
					// issuedCommand is set even when none qualify.
					mdmCommands.addAll(builder.buildFor(mobileDevices));
					
					//get all the devices that were supported
					for (MobileDevice md : mobileDevices)
					{
						if (calculator.isDeviceOSUpdateCapable(md))
						{
							md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());
							capableDevices.add(md);
						}
					}
					
					issuedCommand = true;
				}
				else if (FIELD_MASS_SEND_COMMAND_ANALYTICS.equals(command))
				{
					boolean setDiagnostics = FIELD_MASS_SEND_COMMAND_ENABLE_DIAGNOSTICS.equals(request.getParameter(FIELD_MASS_SEND_COMMAND_DIAGNOSTICS));
					boolean setAnalytics = FIELD_MASS_SEND_COMMAND_ENABLE_APP_ANALYTICS.equals(request.getParameter(FIELD_MASS_SEND_COMMAND_APP_ANALYTICS));

					// Only non-personal, multi-user devices are targeted.
					List<MobileDevice> mobileDevices = CollectionUtils.getAll(result.getMobileDevices(), ANALYTICS_CRITERIA);
					for (MobileDevice md : mobileDevices)
					{
						md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());
						
						AbstractCommand diagnosticsCommand;
						AbstractCommand analyticsCommand = null;
						
						// Enabling diagnostics also sends an enable or disable for app analytics,
						// following that choice; disabling diagnostics sends only the
						// disable-diagnostics command, and the app analytics choice is ignored.
						if (setDiagnostics)
						{

							diagnosticsCommand = CommandFactory.createCommand(md.getMDMCapableType(), MDMCommand.SettingsEnableDiagnosticSubmission, md.getId());
							if (setAnalytics)
							{
								analyticsCommand = CommandFactory.createCommand(md.getMDMCapableType(), MDMCommand.SettingsEnableAppAnalytics, md.getId());
							}
							else
							{
								analyticsCommand = CommandFactory.createCommand(md.getMDMCapableType(), MDMCommand.SettingsDisableAppAnalytics, md.getId());
							}
						}
						else
						{
							diagnosticsCommand = CommandFactory.createCommand(md.getMDMCapableType(), MDMCommand.SettingsDisableDiagnosticSubmission, md.getId());
						}
						
						// The device ID is set on each command, alongside the ID passed to the
						// factory.
						diagnosticsCommand.setDeviceId(md.getID());
						mdmCommands.add(diagnosticsCommand);
						if (analyticsCommand != null)
						{
							analyticsCommand.setDeviceId(md.getID());
							mdmCommands.add(analyticsCommand);
						}
						
						capableDevices.add(md);
						issuedCommand = true;
					}
				}
				
				if (success)
				{
					if (issuedCommand)
					{
						// Commands are stored together; check-in pushes go out when the list was
						// empty, as with inventory requests, or when the returned map is
						// non-empty, and a push failure is only logged while the results page
						// still shows success.
						Map<Integer, Boolean> successMap = CommandFactory.insertCommandList(mdmCommands, user);
						if (mdmCommands.isEmpty() || !successMap.isEmpty())
						{
							try
							{
								MdmApnsConnectionHelper.sendCheckInNotifications(capableDevices, PushNotificationSettingsHelper.getPushNotificationSettings().getMaxPushBatchSize());
							}
							catch (Exception e)
							{
								jamfLog.error(e,e);
							}
						}
					}
					else
					{
						// If no device qualified and no specific message was set, the generic
						// failure message is shown.
						if (resultsMessage.equals(FIELD_MASS_SEND_COMMAND_RESULTS_MESG))
						{
							resultsMessage = FIELD_MASS_SEND_COMMAND_RESULTS_FAILED_MESG;
						}
					}
	
					request.setAttribute("message", resultsMessage);
	
					setNextStep(Step.MASS_EDIT_RESULTS);
				}
			}
			else if (lastStepEquals(Step.FLUSH_COMMANDS))
			{
				String resultsMessage = FIELD_MASS_FLUSH_COMMANDS_MESG;
				// Pending and failed commands are cancelled per device according to the choice,
				// and the all choice runs both cancellations.
				String command = request.getParameter(FIELD_MASS_FLUSH_COMMANDS_CHOICE);

				for (MobileDevice c : result.getMobileDevices())
				{

					if (command.equals(FIELD_MASS_FLUSH_PENDING_COMMANDS) || command.equals(FIELD_MASS_FLUSH_ALL_COMMANDS))
					{
						MDMHelper.cancelAllPendingCommands(c);
					}

					if (command.equals(FIELD_MASS_FLUSH_FAILED_COMMANDS) || command.equals(FIELD_MASS_FLUSH_ALL_COMMANDS))
					{
						//delete any failed records
						MDMHelper.cancelAllFailedCommands(c);
					}

				}
				request.setAttribute("message", resultsMessage);
				setNextStep(Step.MASS_EDIT_RESULTS);
			}
		}
	}

	/**
	 * Counts wipable devices, logs them with the user's name, and puts the count as a string in
	 * the request; the count must match the recount done at submit for the wipe to go ahead.
	 */
	private void populateWipeInfo(MobileDeviceSearchResult result)
	{
		List<MobileDevice> devices = result.getMobileDevices();
		List<MobileDevice> wipableDevices = CollectionUtils.getAll(devices, WIPE_CRITERIA);
		jamfLog.info(user.getName() + " was presented with the following " + wipableDevices.size() + " devices to mass wipe:\n" + wipableDevices);
		request.setAttribute(MASS_SEND_COMMAND_WIPE_CONFIRM_STRING, Integer.toString(wipableDevices.size()));
	}

	/**
	 * Wipable means managed and not personal.
	 */
	private static Selector<MobileDevice> WIPE_CRITERIA = 
	new Selector<MobileDevice>()
	{
		@Override
		public boolean matches(MobileDevice o)
		{
			return o.isManaged() && !o.isPersonal();
		}
	};

	private void populateUnmanageInfo(MobileDeviceSearchResult result)
	{
		List<MobileDevice> devices = result.getMobileDevices();
		List<MobileDevice> unmanageableDevices = CollectionUtils.getAll(devices, UNMANAGE_CRITERIA);
		jamfLog.info(user.getName() + " was presented with the following " + unmanageableDevices.size() + " devices to mass unmanage:\n" + unmanageableDevices);
		request.setAttribute(MASS_SEND_COMMAND_UNMANAGE_CONFIRM_STRING, Integer.toString(unmanageableDevices.size()));
	}

	/**
	 * Unmanageable means not personal; management state is not checked.
	 */
	private static Selector<MobileDevice> UNMANAGE_CRITERIA = new Selector<MobileDevice>()
	{
		@Override
		public boolean matches(MobileDevice o)
		{
			return !o.isPersonal();
		}
	};
	
	/**
	 * Analytics commands go only to non-personal, multi-user devices.
	 */
	private static Selector<MobileDevice> ANALYTICS_CRITERIA = new Selector<MobileDevice>()
	{
		@Override
		public boolean matches(MobileDevice o)
		{
			return !o.isPersonal() && o.isMultiUser();
		}
	};

	/**
	 * Rebuilds the stage list on each render: it always starts with CHOOSE_TYPE and ends with
	 * MASS_EDIT_RESULTS, the stages in between depend on the next step, and the button flags are
	 * set to match.
	 */
	protected void generateSteps()
	{

		MobileDeviceSearchResult result = user.getMobileDeviceSearchResult(request.getParameter("uuid"));

		// A missing result redirects to 404, but the drop-down options and stage list are still
		// built afterwards.
		if (result == null)
		{
			try
			{
				response.sendRedirect("404.html");
			}
			catch (Exception e)
			{
			}
			responseAlreadyWritten = true;
		}
		else
		{
			pageTitle = "Take Action on " + result.getTitle();
			// Done and Cancel return to the listing of this same search instead of the plain
			// device page.
			redirectParentURI = "mobileDevices.html?uuid=" + request.getParameter("uuid");
		}

		//options to display in the drop down list
		request.setAttribute("options", getActionsAsSelectOptions());
		request.setAttribute("defaultOption", getDefaultAction());

		stagesAndPages.clear();
		stagesAndPages.add(Step.CHOOSE_TYPE);
		if (!nextStepIsNull())
		{
			showBackButton = true;
			// Delete and its monitor are listed together so the stage indicator shows the whole
			// path from the start.
			if (nextStepEquals(Step.DELETE))
			{
				stagesAndPages.add(Step.DELETE);
				stagesAndPages.add(Step.DELETE_MONITOR);
			}
			else if (nextStepEquals(Step.DELETE_MONITOR))
			{
				stagesAndPages.add(Step.DELETE);
				stagesAndPages.add(Step.DELETE_MONITOR);
				// Back is hidden while the delete runs, since the job cannot be undone from here.
				showBackButton = false;
			}
			else if (nextStepEquals(Step.EMAIL))
			{
				stagesAndPages.add(Step.EMAIL);
			}
			else if (nextStepEquals(Step.LOCATION))
			{
				pageTitle = "Edit Location on " + result.getTitle();
				stagesAndPages.add(Step.LOCATION);
			}
			else if (nextStepEquals(Step.SITE_ENABLE))
			{
				stagesAndPages.add(Step.SITE_ENABLE);
			}
			else if (nextStepEquals(Step.GSX_MONITOR) || nextStepEquals(Step.GSX_UPDATE))
			{
				// Back is hidden on both GSX pages, and Next is hidden on the monitor page until
				// the lookup finishes.
				showBackButton = false;
				stagesAndPages.add(Step.GSX_MONITOR);
				stagesAndPages.add(Step.GSX_UPDATE);

				if (nextStepEquals(Step.GSX_MONITOR))
				{
					// hide the next button while the GSX lookup is running
					showNextButton = false;
				}
			}
			else if (nextStepEquals(Step.NOTIFICATION))
			{
				jamfLog.debug("notificaiton step unimplemented...returning to choose type step");
				stagesAndPages.add(Step.NOTIFICATION);
			}
			else if (nextStepEquals(Step.MASS_EDIT_RESULTS))
			{
				jamfLog.debug("Next step is the Results page!");
				showNextButton = false;
				showCancelButton = false;
				// keep back button disabled!
				showBackButton = false;
				showDoneButton = true;

				if (lastStepEquals(Step.SITE_ENABLE))
				{
					stagesAndPages.add(Step.SITE_ENABLE);
				}
				else if (lastStepEquals(Step.EMAIL))
				{
					stagesAndPages.add(Step.EMAIL);
				}
				else if (lastStepEquals(Step.DELETE_MONITOR))
				{
					stagesAndPages.add(Step.DELETE);
					stagesAndPages.add(Step.DELETE_MONITOR);
				}
				else if (lastStepEquals(Step.GSX_MONITOR) || lastStepEquals(Step.GSX_UPDATE))
				{
					stagesAndPages.add(Step.GSX_MONITOR);
					stagesAndPages.add(Step.GSX_UPDATE);
				}
				// Removes the session attribute of that name once the wizard reaches results.
				session.removeAttribute("mobileDeviceSearchAction");
			}
			else if (nextStepEquals(Step.SEND_COMMANDS))
			{
				stagesAndPages.add(Step.SEND_COMMANDS);
			}
			else if (nextStepEquals(Step.FLUSH_COMMANDS))
			{
				stagesAndPages.add(Step.FLUSH_COMMANDS);
			}
			else if (nextStepEquals(Step.CHOOSE_TYPE))
			{
				// choose type rendered --> disable back button
				showBackButton = false;
			}
		}
		else
		{
			// choose type rendered --> disable back button
			showBackButton = false;
		}

		// add results page as last step
		stagesAndPages.add(Step.MASS_EDIT_RESULTS);
		super.generateSteps();
	}

	/**
	 * Cancel returns to the listing of this search when the uuid still resolves; otherwise the
	 * default parent URI is used.
	 */
	@Override
	protected int processCancel()
	{
		MobileDeviceSearchResult result = user.getMobileDeviceSearchResult(request.getParameter("uuid"));
		if (result != null)
		{
			redirectParentURI = "mobileDevices.html?uuid=" + request.getParameter("uuid");
		} 
		return super.processCancel();
	}

	/**
	 * The details list is stored in the session before the job starts, so processGSXLookup later
	 * reads the same list that the job fills; the method itself always returns true.
	 */
	@SuppressWarnings("unchecked")
	private boolean lookupGSXThread(final List<MobileDevice> mobileDevices)
	{
		boolean worked = true;

		final List<Pair<MobileDevice,WarrantyResponse>> gsxDetails = new ArrayList<Pair<MobileDevice,WarrantyResponse>>();
		session.setAttribute("gsxDetails", gsxDetails);

		final MobileDeviceSearchAction searchAction = getTargetObject();

		PriorityRunnable pr = new PriorityRunnable()
		{
			public void run()
			{
				GSXService service = GSXService.getInstance();
				GSXSession session = null;
				try
				{
					session = service.openSession();

					int mobileDeviceCount = 0;
					for (MobileDevice md : mobileDevices)
					{
						// When the webapp is shutting down, the job returns without flagging
						// completion and logs how many devices were skipped.
						if (ThreadPool.shouldNotContinue())
						{
							jamfLog.warn("Webapp shutdown, GSX lookup not completed for " + (mobileDevices.size()-mobileDeviceCount) + " mobile devices.");
							return;
						}

						jamfLog.debug("GSX Lookup: " + md.getID());
						WarrantyResponse detail = new WarrantyResponse();
						mobileDeviceCount++;
						// Progress counts every device, including skipped personal ones; for
						// example, device 3 of 8 gives round(37.5) = 38 percent.
						searchAction.setChangePercentComplete(Math.round(100f * mobileDeviceCount / mobileDevices.size()));

						// personal devices are skipped
						if (!md.isPersonal())
						{
							// A blank serial, or one GSX rejects as invalid, pairs the device with
							// an empty WarrantyResponse; any other GSX fault is thrown again and
							// aborts the whole lookup.
							if (StringUtils.isNotBlank(md.getSerialNumber()))
							{

								try
								{
									detail = service.getWarranty(session, md.getSerialNumber());
								}
								catch (GSXFault f)
								{
									if (!f.isInvalidSerial())
									{
										throw f;
									}
								}

							}

							gsxDetails.add(new Pair<MobileDevice,WarrantyResponse>(md, detail));
							jamfLog.debug("Threaded WarrantyDetail (" + mobileDeviceCount + "): " + detail);
						}

						// The flag stays false until the last device is counted, and it is set on
						// that device even if the device was skipped.
						searchAction.setChangeComplete(mobileDeviceCount == mobileDevices.size());
					}
				}
				catch (Exception e)
				{
					jamfLog.debug("Threaded exception: " + e, e);
					searchAction.setChangeComplete(true);
					searchAction.setChangeException(e.getMessage());
				}
				finally
				{
					// The GSX session is closed on every exit, including the early return on
					// shutdown.
					service.closeSession(session);
				}
			}
		};

		ThreadPool.submit(pr);

		return worked;
	}

	/**
	 * Deletes the devices one at a time as the acting user on the ThreadPool, then removes their
	 * group memberships together; the method itself always returns true.
	 */
	private boolean deleteMobileDevicesThread(final List<MobileDevice> mobileDevices)
	{
		boolean worked = true;

		final MobileDeviceSearchAction searchAction = getTargetObject();

		PriorityRunnable r = new PriorityRunnable()
		{
			public void run()
			{
				try
				{
					int mobileDeviceCount = 0;

					for (MobileDevice mobileDevice : mobileDevices)
					{
						// On shutdown the job stops without flagging completion, and the devices
						// not yet reached stay in place.
						if (ThreadPool.shouldNotContinue())
						{
							jamfLog.warn("Webapp is shutting down, about " + (mobileDevices.size() - mobileDeviceCount) + " device were not deleted.");
							return;
						}
						jamfLog.debug("Deleting device: " + mobileDevice.getName());
						mobileDeviceCount++;
						searchAction.setChangePercentComplete(Math.round(100f * mobileDeviceCount / mobileDevices.size()));
						mobileDevice.delete(user);

						// Completion is flagged on the last delete, before the group memberships
						// are removed, so the monitor can report done while that cleanup is still
						// running.
						searchAction.setChangeComplete(mobileDeviceCount == mobileDevices.size());
					}
					MobileDeviceGroup.deleteDeviceMembership(mobileDevices);
				}
				catch (Exception e)
				{
					jamfLog.debug("Threaded exception: " + e, e);
					searchAction.setChangeException(e.getMessage());
					searchAction.setChangeComplete(true);
				}
				jamfLog.debug("Threaded mass change done");
			}
		};
		ThreadPool.submit(r);

		return worked;
	}

	/**
	 * Sorts each lookup pair into three lists: no serial returned by GSX, nothing to change, or
	 * new data. It stores them in the session for the review page, together with the IDs of
	 * new-data devices whose purchasing record is still fully empty.
	 */
	private boolean processGSXLookup()
	{
		boolean worked = true;

		List<Pair<MobileDevice,WarrantyResponse>> newData = new ArrayList<Pair<MobileDevice,WarrantyResponse>>();
		List<MobileDevice> noSerial = new ArrayList<MobileDevice>();
		List<MobileDevice> noChange = new ArrayList<MobileDevice>();

		@SuppressWarnings("unchecked")
		List<Pair<MobileDevice, WarrantyResponse>> gsxDetails = (List<Pair<MobileDevice, WarrantyResponse>>)session.getAttribute("gsxDetails");

		jamfLog.debug("processGSXLookup: " + gsxDetails.size());

		for (Pair<MobileDevice,WarrantyResponse> pair : gsxDetails)
		{
			MobileDevice mobileDevice = pair.getFirst();
			WarrantyResponse detail = pair.getSecond();

			PurchasingInformation pi = mobileDevice.getPurchasingInformation();
			String ced  = detail.getCoverageEndDate();
			String cced = detail.getContractCoverageEndDate();
			Date d1 = GSXUtils.appleGSXDateFormat(ced);
			Date d2 = GSXUtils.appleGSXDateFormat(cced);
			// The warranty date compared is the later of the coverage end date and the contract
			// coverage end date.
			Date latestDate = GSXUtils.getLatestDate(d1, d2);
			String appleCoverageDate = GSXUtils.appleGSXDisplayDateString(latestDate);

			String epd = detail.getEstimatedPurchaseDate();
			String applePoDate = GSXUtils.appleGSXDisplayDateString(GSXUtils.appleGSXDateFormat(epd));

			String appleCareId = GSXUtils.getBlankOrNull(detail.getWarrantyReferenceNo());

			// Because && binds before ||, a date matches when both sides are blank, or when the
			// GSX display string equals the stored date's legacy display, ignoring case.
			boolean poSame  = GSXUtils.isBlankOrNull(applePoDate) && DateUtils.getDisplayDate(pi.getPoDate(), null).equals("")   || applePoDate.equalsIgnoreCase(APIUtils.getLegacyDateDisplay(pi.getPoDate(), null));
			boolean warrantySame = GSXUtils.isBlankOrNull(appleCoverageDate) && DateUtils.getDisplayDate(pi.getWarrantyDate(), null).equals("") || appleCoverageDate.equalsIgnoreCase(APIUtils.getLegacyDateDisplay(pi.getWarrantyDate(), null));
			// A blank AppleCare ID from GSX counts as a match, so a missing GSX value alone never
			// marks a device as changed.
			boolean appleCareIDSame = GSXUtils.isBlankOrNull(appleCareId) || appleCareId.equalsIgnoreCase(pi.getAppleCareID());

			// A detail without a serial, such as the empty response kept for an invalid or blank
			// serial, lands in noSerial whatever the dates are.
			if (GSXUtils.isNotBlankOrNull(detail.getSerialNumber()))
			{
				if (poSame && warrantySame && appleCareIDSame)
				{
					noChange.add(mobileDevice);
				}
				else
				{
					newData.add(new Pair<MobileDevice,WarrantyResponse>(mobileDevice, detail));
				}
			}
			else
			{
				noSerial.add(mobileDevice);
			}
		}

		session.setAttribute("newData", newData);
		session.setAttribute("noSerial", noSerial);
		session.setAttribute("noChange", noChange);

		List<String> choices = new ArrayList<String>();
		for (Pair<MobileDevice,WarrantyResponse> pair : newData)
		{
			MobileDevice mobileDevice = pair.getFirst();

			PurchasingInformation pi = mobileDevice.getPurchasingInformation();
			// Only new-data devices with no PO date, no warranty date and an empty AppleCare ID
			// are added, as ID strings.
			if (DateUtils.getDisplayDate(pi.getPoDate(), null).equals("") &&
					DateUtils.getDisplayDate(pi.getWarrantyDate(), null).equals("") &&
					pi.getAppleCareID().equalsIgnoreCase("")
					)
			{
				choices.add("" + mobileDevice.getID());
			}
		}

		session.setAttribute("choices", choices);

		return worked;
	}

	/**
	 * Writes the GSX values into the purchasing records of the devices the user ticked, then
	 * clears all the GSX session attributes; the method always returns true.
	 */
	private boolean finishGSXLookup()
	{
		boolean worked = true;

		String[] ids = request.getParameterValues("update");

		@SuppressWarnings("unchecked")
		List<Pair<MobileDevice,WarrantyResponse>> gsxDetails = (List<Pair<MobileDevice,WarrantyResponse>>)session.getAttribute("gsxDetails");

		// Nothing ticked: this exception text makes the GSX_UPDATE branch show the no-updates
		// message.
		if (ids == null)
		{
			getTargetObject().setChangeException(FIELD_MASS_GSX_NO_UPDATES_MESG);
		}
		else
		{
			for (Pair<MobileDevice,WarrantyResponse> pair : gsxDetails)
			{
				MobileDevice mobileDevice = pair.getFirst();
				WarrantyResponse detail = pair.getSecond();

				boolean contains = false;
				for (int i = 0; i < ids.length && !contains; i++)
				{
					// Each submitted "update" value is compared with the device serial number,
					// stopping at the first match.
					contains = ids[i].equals(mobileDevice.getSerialNumber());
				}

				if (contains)
				{
					PurchasingInformation pi = mobileDevice.getPurchasingInformation();
					String ced  = detail.getCoverageEndDate();
					String cced = detail.getContractCoverageEndDate();
					Date d1 = GSXUtils.appleGSXDateFormat(ced);
					Date d2 = GSXUtils.appleGSXDateFormat(cced);
					Date warrantyDate = GSXUtils.getLatestDate(d1, d2);

					String epd = detail.getEstimatedPurchaseDate();
					Date applePoDate = GSXUtils.appleGSXDateFormat(epd);

					String appleCareId = GSXUtils.getBlankOrNull(detail.getWarrantyReferenceNo());

					// A date GSX did not return is written as the epoch-0 value, replacing any
					// stored date.
					if (warrantyDate != null)
					{
						pi.setWarrantyDate(warrantyDate);
					}
					else
					{
						pi.setWarrantyDate(DateUtils.getGCFromEpoch(0));
					}

					if (applePoDate != null)
					{
						pi.setPoDate(applePoDate);
					}
					else
					{
						pi.setPoDate(DateUtils.getGCFromEpoch(0));
					}

					pi.setAppleCareID(appleCareId);

					// The purchasing record is saved first, then the device is recalculated from
					// the saved data.
					MobileDeviceHelper.getInstance(mobileDevice).updatePurchasingInformation(mobileDevice);
					MobileDeviceHelper.getInstance(mobileDevice).recalculate(mobileDevice);

				}
			}
		}

		// Runs on both paths, so the next lookup starts with an empty session.
		session.removeAttribute("gsxDetails");
		session.removeAttribute("newData");
		session.removeAttribute("noSerial");
		session.removeAttribute("noChange");
		session.removeAttribute("choices");

		return worked;
	}

	/**
	 * Picks the first available action in the same order the drop-down uses, or "" when none is
	 * available; flushing commands is never the default.
	 */
	public String getDefaultAction()
	{
		if (isUpdateAvailable())
		{
			return FIELD_LOCATION;
		}
		else if (isUpdateSiteAvailable())
		{
			return FIELD_SITE_ENABLE;
		}
		else if (isGSXAvailable())
		{
			return FIELD_GSX;
		}
		else if (isSendEmailAvailable())
		{
			return FIELD_EMAIL;
		}
		else if (isNotificationAvailable())
		{
			return FIELD_NOTIFICATION;
		}
		else if (isDeleteAvailable())
		{
			return FIELD_DELETE;
		}
		else if (isMDMCommandAvailable())
		{
			return FIELD_SEND_COMMANDS;
		}
		return "";
	}

	/**
	 * Builds the drop-down from the availability checks; the MDM command privilege check unlocks
	 * both sending commands and cancelling them.
	 */
	public InputField.SelectOptions getActionsAsSelectOptions()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();

		if (isUpdateAvailable())
		{
			options.addOption(FIELD_LOCATION, FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_LOCATION);
		}
		if (isUpdateSiteAvailable())
		{
			options.addOption(FIELD_SITE_ENABLE, FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_SITE_ENABLE);
		}
		if (isGSXAvailable())
		{
			options.addOption(FIELD_GSX, FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_GSX);
		}
		if (isSendEmailAvailable())
		{
			options.addOption(FIELD_EMAIL, FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_EMAIL);
		}
		if (isNotificationAvailable())
		{
			options.addOption(FIELD_NOTIFICATION, FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_NOTIFICATION);
		}
		if (isDeleteAvailable())
		{
			options.addOption(FIELD_DELETE, FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_DELETE);
		}
		if (isMDMCommandAvailable())
		{
			options.addOption(FIELD_SEND_COMMANDS, FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_SEND_COMMAND);
			options.addOption(FIELD_FLUSH_COMMANDS, FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_ACTION_FLUSH_QUEUE);

		}

		return options;
	}

	/**
	 * Answers the progress monitor poll, passes icon upload actions on to IconAjaxResponder, and
	 * answers 400 to anything else.
	 */
	public int respondToAJAXRequest(Document xmldoc, Element root)
	{
		IconAjaxResponder iconAjaxResponder = new IconAjaxResponder();

		if (ajaxAction.equals(AJAX_ACTION_MONITOR))
		{
			MobileDeviceSearchAction	searchAction = getTargetObject();
			return AssistantMonitor.respondToAJAXRequest(xmldoc, root, searchAction);
		}
		else if (iconAjaxResponder.respondsTo(ajaxAction))
		{
			return iconAjaxResponder.respondToAjaxRequest(ajaxAction, xmldoc, root, request);
		}
		else
		{
			return HttpServletResponse.SC_BAD_REQUEST;
		}
	}

	/**
	 * Opening the wizard requires only the target object's read privilege; each action checks its
	 * own privilege separately.
	 */
	protected boolean isPrivileged(Account user)
	{
		return user.isPrivileged(getTargetObject().getPrivilegeRead());
	}

	/**
	 * The wizard can run when at least one action is available to the current user.
	 */
	protected boolean assistantCanBeRun()
	{
		return (isSendEmailAvailable() || isDeleteAvailable() || isUpdateSiteAvailable() || isUpdateAvailable() || isGSXAvailable() || isNotificationAvailable() || isMDMCommandAvailable());
	}

	/**
	 * Sets the user field as a side effect, since every availability check reads it.
	 */
	public boolean assistantCanBeRun(Account user)
	{
		this.user = user;
		return assistantCanBeRun();
	}

	/**
	 * Email needs the send-email privilege and a configured SMTP server.
	 */
	private boolean isSendEmailAvailable()
	{
		return user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_SEND_EMAIL_TO_USERS) && SMTPServerHelper.isSMTPServerConfigured();
	}

	/**
	 * The delete privilege name comes from a freshly created device object, so it follows whatever
	 * that type declares.
	 */
	private boolean isDeleteAvailable()
	{
		return user.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeDelete());
	}

	/**
	 * Any one of these five privileges unlocks the command actions; the branches in processRequest
	 * then check further privileges for lock, clear passcode, wipe and unmanage.
	 */
	private boolean isMDMCommandAvailable()
	{
		return (user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_PASSCODE)
			|| user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_LOCK)
			|| user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_INVENTORY_REQUEST)			
			|| user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WIPE)
			|| user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_OS_UPDATES));
	}

	/**
	 * Site editing needs the update privilege, site awareness turned on, and an account with full
	 * access.
	 */
	private boolean isUpdateSiteAvailable()
	{
		return user.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeUpdate()) &&
					SiteHelper.isSiteAware() && user.getAccessLevel() == Account.AccessLevelType.FullAccess;
	}

	private boolean isUpdateAvailable()
	{
		return user.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeUpdate());
	}

	/**
	 * GSX lookup needs the update privilege and a GSX connection that exists and is enabled.
	 */
	private boolean isGSXAvailable()
	{
		GSXConnectionHelper gsxConnectionHelper = SpringBridge.beans().getGSXConnectionHelper();
		GSXConnection gsxConnection = gsxConnectionHelper.getGSXConnection();
		return user.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeUpdate()) && gsxConnection != null && gsxConnection.isEnableGSX();
	}

	/**
	 * Self Service notifications need only the send-messages privilege.
	 */
	private boolean isNotificationAvailable()
	{
		return user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_SEND_MESSAGES_TO_SELF_SERVICE);
	}
}
