/*
 * Serves a REST resource for mobile device management commands. On GET it looks up one stored
 * command by numeric id or uuid, or every command with a given name, and renders the result as
 * XML; JSON is converted from that XML. On POST it reads an XML body or URL attributes into a
 * nested list of name/value pairs, and consumeXml copies that list into the create* fields. It
 * then builds one command per matched device, inserts it and sends a check-in push. doInit must
 * run first, because it fills the request, user, commandText, subset and lookup fields that both
 * handlers read. Which commands may be posted, and the privilege each needs, come from a static
 * map.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.mobiledevice.DeviceName;
import com.pelreren.jss.objects.mobiledevice.DeviceNameType;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.util.Base64;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds per-request state, so both the GET and POST handlers depend on the fields set in doInit
 * and in the consume* parsers.
 */
public class MobileDeviceCommandResource extends ServerResource {
	private static Logger jamfLog = Logger.getLogger(MobileDeviceCommandResource.class);

	private Request request;
	private Account user;
	
	/**
	 * Set only by an id or uuid lookup; toXml renders this single command when it is non-null and
	 * falls back to the commands list otherwise.
	 */
	private MobileDeviceManagementCommand command = null;
	private List<MobileDeviceManagementCommand> commands = null;	
	
	/**
	 * Taken from the command attribute, or from the name attribute when that is blank;
	 * createFormFromURL may overwrite it, and POST uses it when the body names no command.
	 */
	private  String  commandText = "";
	
	/**
	 * Bit mask of output sections. A blank subset sets 0xfff, which covers both bits. Otherwise
	 * each keyword found as a substring adds its bit, so "General&Mobile_Devices" lowercases to
	 * text containing both and gives 1 | 2 = 3.
	 */
	private int subset = 0;
	private static final int General = 1;
	private static final int Devices = 2;

	/**
	 * Runs before any handler: reads the path attributes, checks the generic privilege and, for
	 * GET only, loads the command or commands that toXml renders.
	 */
	protected void doInit() throws ResourceException {
		request = getRequest();
		ClientInfo cli = request.getClientInfo();
		user = (Account) this.getResponse().getAttributes().get("user");


		// Parse out request path and attributes
		// These will be null if they are not specified
		// by the client
		String jssId = (String) request.getAttributes().get("id");
		String uuid = (String) request.getAttributes().get("uuid");
		// The command attribute takes precedence; name is only consulted when command is blank.
		commandText = (String)request.getAttributes().get("command");														
		if (StringUtils.isBlank(commandText)) {										  
			commandText = (String) request.getAttributes().get("name");
		}			  
		if (StringUtils.isNotBlank(commandText)) {
			try {
				// Java always supports UTF-8, so the catch only satisfies the checked exception;
				// on it the raw text would be kept.
				commandText = URLDecoder.decode(commandText, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {}
		}

		String subsets = (String) request.getAttributes().get("subset");
		if (StringUtils.isBlank(subsets)) {
			// no subset given: include all of them
			subset |= 0xfff;
		} else {
			subsets = subsets.toLowerCase();
			if (subsets.indexOf("general") != -1) {
				subset |= General;
			}
			if (subsets.indexOf("mobile_devices") != -1) {
				subset |= Devices;
			}
		}
				
		// OK is the default, and the checks below downgrade it to 401 or 404.
		setStatus(Status.SUCCESS_OK);

		// check role and instantiate the resource if possible
		if (!APIUtils.isInRole(cli.getRoles(), APIResource.getPrivilege(MobileDeviceHelper.getDefaultInstance().createNewObject(), request.getMethod().getName()))) {
			// The privilege here comes from a fresh mobile device object and the HTTP method name,
			// so it is the same for every command; the per-command privilege is checked later in
			// the POST handler.
			setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		} else if (request.getMethod() == Method.GET) {
			 				 				 
			// Lookup precedence is numeric id, then uuid, then command name; only one of them is
			// used.
			if ( StringUtils.isNotBlank(jssId)) {
				// A non-numeric id is never looked up and yields null, so it ends as 404.
				command = getMobileDeviceCommand(jssId);				
				if (command == null) {
				    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				}
			} else if (StringUtils.isNotBlank(uuid)) {
				 command = getMobileDeviceCommandByUuid(uuid);	
				 
				  // retry with the URL-decoded uuid
				if (command == null) {
					// The first attempt uses the attribute as received; the retry covers a uuid
					// that arrived still percent-encoded.
					try {
						uuid = URLDecoder.decode(uuid, "UTF-8").trim();
						command = getMobileDeviceCommandByUuid(uuid);
					} catch (UnsupportedEncodingException e) {}
				}
				
				if (command == null) {
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				}
			} else if (StringUtils.isNotBlank(commandText)) {
				 // An empty result list is reported as 404 rather than as an empty collection.
				 commands = getMobileDeviceCommands(commandText);	
				 if (commands.size() == 0) {
					 setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				 }
			}
		}
	}


	/**
	 * Handle XML GET calls for the resource results, converting the resulting
	 * command or command list to a DOM document.
	 *
	 * @return The results list XML representation.
	 */
	@Get("xml")
	public Representation toXml() {
		// Requires doInit to have set either command or commands.
		try {
			DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
			Document document = representation.getDocument();
			
			// Only the single-command branch honours the subset bits; the list branch below always
			// writes every general field together with the device list.
			if (command != null) {				 
				Element element = document.createElementNS(null, "mobile_device_command");
				document.appendChild(element);
				if ((this.subset & General) != 0) {
					Element nestedElement = document.createElementNS(null, "general");
					element.appendChild(nestedElement);
					nestedElement.appendChild(APIUtils.getValue("id", command.getID(), document));
					nestedElement.appendChild(APIUtils.getValue("command", command.getCommandName(), document));
					// Both udid and uuid carry the command's uuid, so clients reading either name
					// get the same value.
					nestedElement.appendChild(APIUtils.getValue("udid", command.getUuid(), document));
					nestedElement.appendChild(APIUtils.getValue("uuid", command.getUuid(), document));
					nestedElement.appendChild(APIUtils.getValue("profile_id", command.getProfileID(), document));
					// The command-specific fields are written only for their own command type; the
					// list branch writes lock_message but never device_name.
					if (command.getCommand() == MDMCommand.DeviceLock) {
						nestedElement.appendChild(APIUtils.getValue("lock_message", command.getLockMessage(), document));	
					}
					if (command.getCommand() == MDMCommand.DeviceName) {
						nestedElement.appendChild(APIUtils.getValue("device_name", command.getDeviceName(), document));	
					}
					// The same send time is written three ways: legacy display text, milliseconds
					// since the epoch, and UTC text.
					nestedElement.appendChild(APIUtils.getValue("date_sent", APIUtils.getLegacyDateTimeDisplay(command.getDateSent(), null), document));
					nestedElement.appendChild(APIUtils.getValue("date_sent_epoch", command.getDateSent().getTimeInMillis(), document));
					nestedElement.appendChild(APIUtils.getValue("date_sent_utc", APIUtils.getUTCDateTimeDisplay(command.getDateSent(), null), document));
					nestedElement.appendChild(APIUtils.getValue("apns_result_status", command.getApnsResultStatus(), document));
					nestedElement.appendChild(APIUtils.getValue("profile_udid", command.getProfileUDID(), document));
				}
				
				if ((this.subset & Devices) != 0) {
					Element nestedElement = document.createElementNS(null, "mobile_devices");
					element.appendChild(nestedElement);
					List<MobileDevice> devices = command.getDevices();
					// The size comes from objectCount with the same user that is given to the
					// SiteIterable driving the loop below.
					nestedElement.appendChild(APIUtils.getValue("size", APIUtils.objectCount(devices, user), document));
					for (MobileDevice mobileDevice : new SiteIterable<MobileDevice>(devices, user)) {
						Element nestedElement1 = document.createElementNS(null, "mobile_device");
						nestedElement.appendChild(nestedElement1);
						nestedElement1.appendChild(APIUtils.getValue("id", mobileDevice.getID(), document));
						nestedElement1.appendChild(APIUtils.getValue("udid", mobileDevice.getUdid(), document));
						nestedElement1.appendChild(APIUtils.getValue("serial_number", mobileDevice.getSerialNumber(), document));
						nestedElement1.appendChild(APIUtils.getValue("phone_number", mobileDevice.getPhoneNumber(), document));
						nestedElement1.appendChild(APIUtils.getValue("wifi_mac_address", mobileDevice.getWifiMacAddress(), document));
					}
				}
			} else {
				Element element = document.createElementNS(null, "mobile_device_commands");
				document.appendChild(element);
				element.appendChild(APIUtils.getValue("size", commands.size(), document));
				for (int i=0; i<commands.size(); i++) {
					// This local shadows the command field inside the loop.
					MobileDeviceManagementCommand command = commands.get(i);
					Element nestedElement = document.createElementNS(null, "mobile_device_command");
					element.appendChild(nestedElement);
					
					nestedElement.appendChild(APIUtils.getValue("id", command.getID(), document));
					nestedElement.appendChild(APIUtils.getValue("command", command.getCommandName(), document));
					nestedElement.appendChild(APIUtils.getValue("udid", command.getUuid(), document));
					nestedElement.appendChild(APIUtils.getValue("uuid", command.getUuid(), document));
					nestedElement.appendChild(APIUtils.getValue("profile_id", command.getProfileID(), document));
					if (command.getCommand() == MDMCommand.DeviceLock) {
						nestedElement.appendChild(APIUtils.getValue("lock_message", command.getLockMessage(), document));	
					}
					nestedElement.appendChild(APIUtils.getValue("date_sent", APIUtils.getLegacyDateTimeDisplay(command.getDateSent(), null), document));
					nestedElement.appendChild(APIUtils.getValue("date_sent_epoch", command.getDateSent().getTimeInMillis(), document));
					nestedElement.appendChild(APIUtils.getValue("date_sent_utc", APIUtils.getUTCDateTimeDisplay(command.getDateSent(), null), document));
					nestedElement.appendChild(APIUtils.getValue("apns_result_status", command.getApnsResultStatus(), document));
					nestedElement.appendChild(APIUtils.getValue("profile_udid", command.getProfileUDID(), document));

					Element nestedElement1 = document.createElementNS(null, "mobile_devices");
					nestedElement.appendChild(nestedElement1);
					List<MobileDevice> devices = command.getDevices();
					nestedElement1.appendChild(APIUtils.getValue("size", APIUtils.objectCount(devices, user), document));
					for (MobileDevice mobileDevice : new SiteIterable<MobileDevice>(devices, user)) {
						Element nestedElement2 = document.createElementNS(null, "mobile_device");
						nestedElement1.appendChild(nestedElement2);
						nestedElement2.appendChild(APIUtils.getValue("id", mobileDevice.getID(), document));
						nestedElement2.appendChild(APIUtils.getValue("udid", mobileDevice.getUdid(), document));
						nestedElement2.appendChild(APIUtils.getValue("serial_number", mobileDevice.getSerialNumber(), document));
						nestedElement2.appendChild(APIUtils.getValue("phone_number", mobileDevice.getPhoneNumber(), document));
						nestedElement2.appendChild(APIUtils.getValue("wifi_mac_address", mobileDevice.getWifiMacAddress(), document));
					}
				}
			}
			// Merges adjacent text nodes before the DOM is returned.
			document.normalizeDocument();
			return representation;
		} catch (IOException e) {
			// On an IOException the response body is null.
			jamfLog.error(" toXML:" + e);
			return null;
		}
	}

	/**
	 * Handle JSON GET calls for the resource results, leveraging the
	 * XML representation and converting it to JSON.
	 *
	 * @return The results list JSON representation.
	 */
	@Get("json")
	public Representation toJSOn() {
		// Builds the XML first and converts its text with org.json, so element nesting becomes
		// nested JSON objects. Any exception, including a null XML representation, is logged, and
		// null is returned.
		JsonRepresentation representation = null;
		Representation d = toXml();
		try { 
			JSONObject j = XML.toJSONObject(d.getText());
			representation = new JsonRepresentation(j);
		} catch (Exception e) {
			jamfLog.error("IPhone toJSOn:" + e);
		}
		return representation;
	}
	
	/**
	 * Creates and sends a command to every listed device. Parse errors, site errors and per-device
	 * errors are reported as 400 with the collected message, an unsupported command as 409, and a
	 * missing privilege as 401. On success the response lists each device's outcome.
	 */
	@Post
	public Representation createMobileDeviceCommand (Representation entity) throws IOException {
		Representation returnRep = null;
		List<XMLObjectPair> form = null;
		// Created is preset and is replaced by an error status on any failure path below.
		setStatus(Status.SUCCESS_CREATED);
		// A posted body is parsed as XML; without one, the command and device ids must come from
		// URL attributes.
		if (entity != null){
			form = createFormFromXml(entity);
		} else {
			form = createFormFromURL();
		}

		if (form != null) {
			// here we iterate over the XML form and populate member data in this object. This parsing
			// may or may not result in insertable data. The worked flag indicates if it still does
			// after parsing.
			String worked = consumeXml(form);

			// A command element in the body overrides the command named in the URL.
			if (createCommand == null) {
				createCommand = commandText;
			}
			MDMCommand mdmCommand = MDMCommand.fromString(createCommand);
			// Only commands present in the privilege map can be posted, so a name such as an
			// unknown or unmapped command ends here with 409.
			if (!MobileDeviceCommandResource.isValidMobileDeviceCommand(mdmCommand)) {
				jamfLog.warn("Invalid command: " + createCommand);
				setStatus(Status.CLIENT_ERROR_CONFLICT,"Unsupported command");
				return returnRep;
			} else {
				// user role check
				if (!APIUtils.isInRole(request.getClientInfo().getRoles(), MobileDeviceCommandResource.getUserAction(mdmCommand))) {
					// Setting worked to the reason phrase makes the final branch below report it,
					// although the status is already 401.
					setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
					worked = Status.CLIENT_ERROR_UNAUTHORIZED.getReasonPhrase();
				} else {	
					AbstractCommand lastCommand = null;
					List<Pair<String, String>> commandReport = new ArrayList<Pair<String, String>>();
					// A parse error from consumeXml skips site checks and sending, and it becomes
					// the 400 message.
					if (StringUtils.isBlank(worked)) {
						// All devices are site-checked before any command is sent, so one
						// disallowed device stops the whole request.
						worked = checkSiteAccess(createMobileDevices);
						if (StringUtils.isBlank(worked)) {
							// The loop stops at the first device whose command cannot be built.
							// Commands already inserted for earlier devices stay inserted.
							for (MobileDevice md: createMobileDevices) {
								Pair<String,AbstractCommand> commandPair = createCommand(md);
								worked = commandPair.getKey();
								AbstractCommand command = commandPair.getValue();
								if (!StringUtils.isBlank(worked)) {
									break;
								} else {
									
									try {
										// BlankPush is never inserted and always counts as a
										// success, so only the push below is sent for it.
										boolean commandSuccess =  command.getCommand().equals(MDMCommand.BlankPush) || CommandFactory.insertCommand(command, user);
										if (commandSuccess) {
											lastCommand = command;
											// One success is good for the call as a whole
											commandReport.add(new ImmutablePair<String, String>(String.valueOf(md.getID()), new String("Command sent")));
											jamfLog.debug("Sending command: " + command.getCommand() + " to device: " + md.getName());
										} else {
											commandReport.add(new ImmutablePair<String, String>(String.valueOf(md.getID()), new String("Problem sending command, prior command may be pending")));									
										}
										// The device name and display name were set in memory by
										// createCommand; they are persisted only when the insert
										// succeeded.
										if (commandSuccess && command instanceof DeviceNameCommand) {
											// update the device in the database.
											MobileDeviceHelper.getInstance(md).updateGeneral(md);					
										}

										// The check-in push is sent through the APNS connection
										// helper first; only when that returns false is the second
										// utility used.
										if (commandSuccess && !MdmApnsConnectionHelper.sendCheckInNotification(md)) {
                                            jamfLog.warn("Failed to send APNS check in notification");
                                            PushNotificationUtility.sendCheckInNotification(md, true);
										}
									} catch (Exception e) {
										// An exception from inserting or pushing stops the loop
										// and turns the request into a 400.
										jamfLog.error("Exception calling sendCheckInNotification: " + e.toString());
										worked = "Problem when sending command: Exception calling sendCheckInNotification.";
										break;
									}
								}

							}
						}
					}
					// A response body requires no error and at least one successful insert. For
					// example, if both of two devices return false from insertCommand, lastCommand
					// stays null and worked stays blank, so the reply is 400 "Command may be
					// pending.".
					if (StringUtils.isBlank(worked) && lastCommand != null) {
						returnRep = getReturnRep(lastCommand, commandReport);
					} else {
						setStatus(Status.CLIENT_ERROR_BAD_REQUEST,StringUtils.isNotBlank(worked) ? worked : "Command may be pending.");
					}
				}
			}
		} else {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST,"Unable to parse XML in posted file or missing parameter(s) in URL");
		}
		return returnRep;
	}


	/**
	 * Builds the command for one device from the parsed create* fields. It returns a pair of error
	 * text and command, where blank text means success and the command is null whenever the text
	 * is set.
	 */
	private ImmutablePair<String,AbstractCommand> createCommand(MobileDevice device) {
		String worked = "";
		MDMCommand comm = MDMCommand.fromString(createCommand);
		AbstractCommand mdmCommand = null;
		if (comm == MDMCommand.DeviceLock) {
			String lockMessage = createLockMessage;
			AbstractCommand lockCommand = new LockCommand(device.getMDMCapableType(),"",lockMessage);
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), lockCommand, MDMCommand.DeviceLock, device.getId(),0);
		} else if (comm == MDMCommand.UpdateInventory) {
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(),MDMCommand.UpdateInventory, device.getId());
		} else if (comm == MDMCommand.EraseDevice) {
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(),MDMCommand.EraseDevice, device.getId());
		} else if (comm == MDMCommand.UnmanageDevice) {
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(),MDMCommand.UnmanageDevice, device.getId());
		} else if (comm == MDMCommand.CorporateWipe) {
			// CorporateWipe is built as an UnmanageDevice command with the iPhone capable type,
			// whatever the device's own type.
			mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone,MDMCommand.UnmanageDevice, device.getId());
		} else if (comm == MDMCommand.ClearPasscode) {
			AbstractCommand clearCommand = new ClearPasscodeCommand(device.getMDMCapableType());
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(),clearCommand,MDMCommand.ClearPasscode, device.getId(),0);
		} else if (comm == MDMCommand.ClearRestrictionsPassword) {
			AbstractCommand clearCommand = new ClearRestrictionsPasswordCommand(device.getMDMCapableType());
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(),clearCommand,MDMCommand.ClearRestrictionsPassword, device.getId(),0);
		} else if (comm.getCommandName().startsWith(MDMCommand.Settings.getCommandName())) {
			// Any Settings* command is created directly from its command type
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(),comm,device.getId());
		} else if (comm == MDMCommand.BlankPush) {
			// A bare command object is enough here because the POST loop never inserts BlankPush.
			mdmCommand = new MobileDeviceManagementCommand();
			((MobileDeviceManagementCommand)mdmCommand).setCommand(MDMCommand.BlankPush);			
		} else if (comm == MDMCommand.DeviceName) {
			try {
				if (StringUtils.isNotBlank(createDeviceName)) {
				 // The name is resolved as admin-managed for this device, and its resolved value
				 // is what the device is told to use.
				 DeviceName dn = DeviceName.determineDeviceName(DeviceNameType.AdminManaged, createDeviceName, device);
				 AbstractCommand deviceNameCommand = new DeviceNameCommand(device.getMDMCapableType(), dn.getDeviceNameValue());
				 mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), deviceNameCommand, MDMCommand.DeviceName, device.getId(), 0);				
	                device.setDeviceName(dn);	
	                device.setName(createDeviceName);
				} else {
					worked = "Invalid parameters for DeviceName command";
				}
			} catch (Exception e) {
				worked = "There was a problem sending the DeviceName command";
			}
		} else if (comm == MDMCommand.Wallpaper) {
			// A wallpaper icon must have been set by wallpaper_content or wallpaper_id during
			// parsing.
			if (createWallpaper != null) {
				AbstractCommand wallpaperCommand = new WallpaperCommand(device.getMDMCapableType(), createWallpaper.getID(), createWallpaperSetting);				
				mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), wallpaperCommand, MDMCommand.Wallpaper, device.getID(), 0);								
			} else {
				worked = "Invalid parameters for Wallpaper command";
			}
		} else {
			worked = "Invalid command";
		}

		// The optional overrides are applied only to a successfully built command; a profile id of
		// -1 means none was given.
		if (StringUtils.isBlank(worked)) {
			if (StringUtils.isNotBlank(createUuid)) {
				mdmCommand.setUuid(createUuid);
			}
			if (createProfileId != -1) {
				mdmCommand.setProfileID(createProfileId);
			}
			if (StringUtils.isNotBlank(createProfileUdid)) {
				mdmCommand.setProfileUDID(createProfileUdid);
			}
			if (StringUtils.isNotBlank(createApnsResultStatus)) {
				mdmCommand.setApnsResultStatus(createApnsResultStatus);
			}
			if (createDateSent != null) {
				// The parsed Date is wrapped in a GregorianCalendar because that is the type the
				// command stores.
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(createDateSent);
				mdmCommand.setDateSent(cal);
			}
		}

		return new ImmutablePair<String,AbstractCommand>(worked,mdmCommand);
	}


	// create fields
	private List<MobileDevice> createMobileDevices = new ArrayList<MobileDevice>();
	/**
	 * Filled by consumeDetailXml from the command or general element; when it stays null, POST
	 * falls back to commandText.
	 */
	private String createCommand;
	private String createLockMessage;
	private String createUuid;
	/**
	 * -1 marks "not supplied", so createCommand leaves the command's profile id untouched.
	 */
	private int createProfileId = -1;
	/**
	 * Whichever of date_sent, date_sent_utc or date_sent_epoch is parsed last sets this value.
	 */
	private Date createDateSent;
	private String createApnsResultStatus;
	private String createProfileUdid;
	private String createDeviceName;
	/**
	 * Set either by uploading decoded wallpaper_content as a new icon or by loading an existing
	 * icon by wallpaper_id.
	 */
	private Icon createWallpaper;
	private String createWallpaperSetting;



	/**
	 * Only entries named mobile_device_command are consumed, and if several appear the last one's
	 * result is returned.
	 */
	private String consumeXml(List<XMLObjectPair> fields) {
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			if ("mobile_device_command".equals(fieldName)) {
				worked = consumeDetailXml((List<XMLObjectPair>) fieldValue);
			}
		}
		return worked;
	}

	/**
	 * Copies recognised fields into the create* fields and returns the first error message, or
	 * blank. It recurses into general, so the same field names are accepted either inside general
	 * or directly under the command element.
	 */
	private String consumeDetailXml(List<XMLObjectPair> fields) {
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try {
				if ("general".equals(fieldName)) {
					worked = consumeDetailXml((List<XMLObjectPair>) fieldValue);
				} else if ("mobile_devices".equals(fieldName)) {
					worked = consumeMobileDevicesXml((List<XMLObjectPair>) fieldValue);
				} else if ("id".equals(fieldName)) {
				} else if ("command".equals(fieldName)) {
					createCommand = (String) fieldValue;
				}  else if ("lock_message".equals(fieldName)) {
					createLockMessage = (String) fieldValue; 
				} else if ("uuid".equals(fieldName) || "udid".equals(fieldName)) {
					createUuid = (String) fieldValue; 
				} else if ("profile_id".equals(fieldName)) {							
					try {
						createProfileId = Integer.parseInt((String)fieldValue);
					} catch (Exception e) {
						worked = "Problem with profile_id";
					}
				} else if ("date_sent".equals(fieldName)) {							
					// A blank date is skipped rather than treated as an error; each date form
					// replaces any earlier one.
					if (StringUtils.isNotBlank((String)fieldValue)) {
						try {
							createDateSent = APIUtils.getStandardDateTime((String)fieldValue);
						} catch (Exception e) {
							worked = "Problem with date_sent, use format: yyyy-MM-dd HH:mm:ss";
						}
					}
				} else if ("date_sent_utc".equals(fieldName)) {							
					if (StringUtils.isNotBlank((String)fieldValue)) {
						try {
							createDateSent = APIUtils.getUTCDateTime((String)fieldValue);
						} catch (Exception e) {
							worked = "Problem with date_sent_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
						}
					}
				} else if ("date_sent_epoch".equals(fieldName)) {							
					if (StringUtils.isNotBlank((String)fieldValue)) {
						try {
							createDateSent = new Date(Long.parseLong((String)fieldValue));
						} catch (Exception e) {
							worked = "Problem with date_sent_epoch";
						}
					}
				} else if ("apns_result_status".equals(fieldName)) {
					createApnsResultStatus = (String) fieldValue;						
				} else if ("profile_udid".equals(fieldName)) {
					createProfileUdid = (String) fieldValue;						
				} else if ("device_name".equals(fieldName)) {
					createDeviceName = (String) fieldValue;						
				} else if ("wallpaper_setting".equals(fieldName)) {
					createWallpaperSetting = (String) fieldValue;	
				} else if ("wallpaper_content".equals(fieldName)) {
					try {
						// The content is Base64-decoded and saved as a new icon immediately,
						// during parsing, before any command is built.
						byte[] wallBytes = Base64.decodeBase64((String) fieldValue);
						if (wallBytes != null && wallBytes.length > 0) {
							String filename = "apiupload" + ".png";
							createWallpaper = new Icon(filename, wallBytes, Icon.Extension.UNSUPPORTED_FOR_WALLPAPER);
							createWallpaper.create(null);							
						} else {
							worked = "Problem with wallpaper_content, invalid content";
						}
					} catch (Exception e) {
						worked = "Problem with wallpaper_content, invalid content";
					}
					
				} else if ("wallpaper_id".equals(fieldName)) {					
					try {
						// A non-numeric id reports "not a number"; a number with no matching icon
						// reports "not found".
						int wallId = Integer.parseInt((String)fieldValue);
						createWallpaper = IconHelper.getIconByID(wallId);
						
						if (createWallpaper == null) {
							worked = "Problem with wallpaper_id, not found";
						}
					} catch (Exception e) {
						worked = "Problem with wallpaper_id, not a number";
					}												
				} 
				
				// Parsing stops at the first error, so later fields are not read.
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				// Catches a failed cast, such as a general or mobile_devices entry whose value is
				// a string rather than a list.
				worked = "Problem with mobile_device_command";
			}
		}
		return worked;
	}

	/**
	 * Clears the device list first, so a second mobile_devices block replaces the devices of the
	 * first; size entries are ignored.
	 */
	public String consumeMobileDevicesXml(List<XMLObjectPair> fields) {
		String worked = "";
		createMobileDevices.clear();
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("size".equals(fieldName)) {
				} else if ("mobile_device".equals(fieldName)) {
					worked = consumeMobileDeviceXml((List<XMLObjectPair>) fieldValue);
				}
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with mobile_devices";
			}
		}
		return worked;
	}

	/**
	 * Matches one device by the first recognised identifier among id, name, mac_address,
	 * serial_number and udid. Unrecognised fields are skipped, and the loop breaks after the first
	 * recognised field whether or not it matched. A lookup exception is recorded, and the next
	 * field is tried.
	 */
	public String consumeMobileDeviceXml(List<XMLObjectPair> fields) {
		String worked = "";
		MobileDeviceShell mds = null;
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID((String) fieldValue);
				} else if ("name".equals(fieldName)) {
					mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName((String) fieldValue);
				} else if ("mac_address".equals(fieldName)) {
					mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress((String) fieldValue);
				} else if ("serial_number".equals(fieldName)) {
					mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber((String) fieldValue);
				} else if ("udid".equals(fieldName)) {

					mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID((String) fieldValue);
				} else {
					continue;
				}
				break;
			} catch (Exception e) {
				jamfLog.error(e,e);
				worked = "Problem matching mobile_device " + e;
			}
		}

		// An unmatched device overwrites any earlier message with a generic one, and the whole
		// request then fails.
		if (mds == null) {
			worked = "Unable to match mobile_device ";
		} else {
			// The shell only supplies the id; the full device is reloaded, and a device listed
			// twice is added once.
			MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(mds.getID());
			if (!createMobileDevices.contains(md)) {
				createMobileDevices.add(md);
			}
		}
		return worked;
	}


	/**
	 * Builds the same nested pair structure that createFormFromXml yields, using URL attributes.
	 * It returns null, which POST turns into 400, when no command can be determined or no id is
	 * given.
	 */
	public List<XMLObjectPair> createFormFromURL() {
		List<XMLObjectPair> objectXML = new ArrayList<>();
		try {
			// The outer list is also the value of its own mobile_device_command entry. consumeXml
			// descends only into that entry, and this is how it reaches the general and
			// mobile_devices entries added alongside it.
			objectXML.add(new XMLObjectPair("mobile_device_command", objectXML));

			List<XMLObjectPair> generalXML = new ArrayList<>();
			objectXML.add(new XMLObjectPair("general", generalXML));
			
			String deviceName = (String) request.getAttributes().get("deviceName");
			if (StringUtils.isNotBlank(deviceName)) {
				try {
					deviceName = URLDecoder.decode(deviceName, "UTF-8").trim();
				} catch (UnsupportedEncodingException e) {}
				generalXML.add(new XMLObjectPair("device_name", deviceName));
				// A device name attribute selects the DeviceName command, and a lock message
				// checked after it selects DeviceLock, so when both are given the lock command
				// wins.
				commandText = MDMCommand.DeviceName.getCommandName();
			}
			String lockMessage = (String) request.getAttributes().get("lockMessage");
			if (StringUtils.isNotBlank(lockMessage)) {
				try {
					lockMessage = URLDecoder.decode(lockMessage, "UTF-8").trim();
				} catch (UnsupportedEncodingException e) {}
				generalXML.add(new XMLObjectPair("lock_message", lockMessage));
				commandText = MDMCommand.DeviceLock.getCommandName();
			}
			
			if (StringUtils.isBlank(commandText)) {
				return null;
			}
			generalXML.add(new XMLObjectPair("command", commandText));

			List<XMLObjectPair> mobileDevicesXML = new ArrayList<>();
			objectXML.add(new XMLObjectPair("mobile_devices", mobileDevicesXML));
			String ids = (String) request.getAttributes().get("id");
			if (StringUtils.isBlank(ids)) {
				return null;
			} else {
				// Ids are comma-separated; for example "5,9" yields two mobile_device entries with
				// ids "5" and "9".
				for(String id : ids.split(",")) {
					List<XMLObjectPair> mobileDeviceXML = new ArrayList<>();
					mobileDevicesXML.add(new XMLObjectPair("mobile_device", mobileDeviceXML));
					mobileDeviceXML.add(new XMLObjectPair("id", id));
				}

			}
		} catch (Exception e) {
			jamfLog.error("createFormFromURL exception: " + e);
			// Any failure while building the form becomes a 500.
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());			
		}
		return objectXML;
	}


	/**
	 * Returns an empty list when the root element is not the expected label. POST then finds no
	 * devices, and with no insert the reply is 400 "Command may be pending.".
	 */
	public List<XMLObjectPair> createFormFromXml(Representation entity) throws ResourceException {
		List<XMLObjectPair> arguments = new ArrayList<>();
		try {

			DomRepresentation xmlRep = new DomRepresentation(entity);
			// do not expand entity references from posted XML
			xmlRep.setExpandingEntityRefs(false);
			Document xmlDoc = xmlRep.getDocument();
			Element root = xmlDoc.getDocumentElement();

			String rootName = APIUtils.getXMLLabel("mobile_device_command") ;
			if (root != null && root.getNodeName().equals(rootName)) {
				arguments.add(new XMLObjectPair(rootName, mapXMLToObject(root)));
			}
		} catch (Exception e) {
			// Unparseable XML surfaces as a 500 rather than a 400.
			jamfLog.error("createFormFromXml exception: " + e);
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
		}
		return arguments;
	}


	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		List<XMLObjectPair> elements = null;
		elements = parse_mobile_device_command(root.getChildNodes());
		return elements;
	}

	/**
	 * Converts child elements to pairs. Whitespace text nodes are skipped, general and
	 * mobile_devices are parsed as nested lists, an empty element maps to "" and an element with
	 * exactly one child maps to that child's trimmed text. Any other element with more children is
	 * dropped silently.
	 */
	protected List<XMLObjectPair> parse_mobile_device_command(NodeList nodes) {
		List<XMLObjectPair> arguments = new ArrayList<>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NodeList childNodes = node.getChildNodes();
			final String nodeName = node.getNodeName();
			if ("#text".equals(nodeName))
				;
			else if ("general".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_general(childNodes)));
			} else if ("mobile_devices".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(childNodes)));
			} else if (childNodes.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (childNodes.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}


	/**
	 * Keeps only leaf values; general has no nested lists.
	 */
	protected List<XMLObjectPair> parse_general(NodeList nodes) {
		List<XMLObjectPair> arguments = new ArrayList<>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NodeList childNodes = node.getChildNodes();
			final String nodeName = node.getNodeName();
			if ("#text".equals(nodeName))
				;
			
			else if (childNodes.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (childNodes.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Each mobile_device becomes its own list, so several devices keep their identifiers apart.
	 */
	protected List<XMLObjectPair> parse_mobile_devices(NodeList nodes) {
		List<XMLObjectPair> arguments = new ArrayList<>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NodeList childNodes = node.getChildNodes();
			final String nodeName = node.getNodeName();
			if ("#text".equals(nodeName))
				;
			
			else if ("mobile_device".equals(nodeName)) {
				arguments.add(new XMLObjectPair(nodeName, parse_mobile_device(childNodes)));
			} else if (childNodes.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (childNodes.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}
	/**
	 * Leaf identifiers of one device, kept in document order, because consumeMobileDeviceXml uses
	 * the first recognised one.
	 */
	protected List<XMLObjectPair> parse_mobile_device(NodeList nodes) {
		List<XMLObjectPair> arguments = new ArrayList<>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NodeList childNodes = node.getChildNodes();
			final String nodeName = node.getNodeName();
			if ("#text".equals(nodeName))
				;
			
			else if (childNodes.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (childNodes.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Users with full access pass for every device. For other users each device's site id must
	 * equal the current site id, and the first mismatch returns a message naming that device; a
	 * null list passes.
	 */
	private String checkSiteAccess(List<MobileDevice> devices) {
		String worked = "";
		// check for access to the sites/mobile devices
		if (devices != null) {
			for (MobileDevice md : devices ) {
				Site mobileDeviceSite = SiteHelper.getSiteForObject(md);
				if (user.getAccessLevel() != Account.FULL_ACCESS ) {
					if (user.getCurrentSiteID() != mobileDeviceSite.getID()) {
						return "Device (ID:" + md.getID() + ", Name:" + md.getName() + ") is not site-enabled for this user";
					}
				}
			}
		} 
		return worked;
	}

	/**
	 * Reports the id, uuid and command name of the last successful command, plus one status entry
	 * per device attempted, including devices whose insert failed.
	 */
	private Representation getReturnRep(AbstractCommand newCommand, List<Pair<String, String>> commandReport) {
		DomRepresentation representation = null;
		try {
			representation = new DomRepresentation(MediaType.TEXT_XML);
			Document document = representation.getDocument();
			Element element = document.createElementNS(null, "mobile_device_command");
			document.appendChild(element);
			
			element.appendChild(APIUtils.getValue("id", newCommand.getID(), document));
			element.appendChild(APIUtils.getValue("uuid", newCommand.getUuid(), document));
			element.appendChild(APIUtils.getValue("command", newCommand.getCommand().getCommandName(), document));
			
			Element devicesElement = document.createElementNS(null, "mobile_devices");
			element.appendChild(devicesElement);
			
			for (Pair<String,String> deviceReport : commandReport) {
				Element deviceElement = document.createElementNS(null, "mobile_device");
				devicesElement.appendChild(deviceElement);
				deviceElement.appendChild(APIUtils.getValue("id", deviceReport.getKey(), document));
				deviceElement.appendChild(APIUtils.getValue("status", deviceReport.getValue(), document));
			}
			
		
			document.normalizeDocument();
		}
		catch (IOException e) {
			// On an IOException the representation may be returned without its content.
			jamfLog.error("MobileDeviceCommand Return Exception:" + e);
		}
		return representation;
	}
		
	
	/**
	 * Only digit-only ids are looked up, so "abc" returns null and GET answers 404.
	 */
	private MobileDeviceManagementCommand getMobileDeviceCommand(String jssId) {
		MobileDeviceManagementCommand c = null;
		if (StringUtils.isNotBlank(jssId)&&StringUtils.isNumeric(jssId)) {
			c = MDMHelper.getCommandByJSSID(jssId);			
		}
		return c;
	}
	
	private MobileDeviceManagementCommand getMobileDeviceCommandByUuid(String uuid) {
		MobileDeviceManagementCommand c = null;
	   if (StringUtils.isNotBlank(uuid)) {
			c = MDMHelper.getCommandByUUID(uuid);
		}
		return c;
	}
	
	/**
	 * Looks up every stored command with this name; doInit turns an empty result into 404.
	 */
	private List<MobileDeviceManagementCommand> getMobileDeviceCommands(String command) {
		List<MobileDeviceManagementCommand> c = null;
		   if (StringUtils.isNotBlank(command)) {
				c = (new MDMHelper()).LookupMDMCommandsByCommand(command);
		   }
		return c;
	}
	
	
	/**
	 * Keys are the only commands POST accepts, and values are the privilege each requires; all
	 * four analytics settings commands share one privilege.
	 */
	private static Map<MDMCommand,String> mobileDeviceActionMap;
	static {        
    	mobileDeviceActionMap = new HashMap<MDMCommand,String>();
    	mobileDeviceActionMap.put(MDMCommand.Settings, "Send Mobile Device Managed Settings Command");
    	mobileDeviceActionMap.put(MDMCommand.DeviceLock, "Send Mobile Device Remote Lock Command");
    	mobileDeviceActionMap.put(MDMCommand.EraseDevice, "Send Mobile Device Remote Wipe Command");
    	mobileDeviceActionMap.put(MDMCommand.ClearPasscode, "Send Mobile Device Remove Passcode Command");
    	mobileDeviceActionMap.put(MDMCommand.UnmanageDevice, "Unmanage Mobile Devices");
    	mobileDeviceActionMap.put(MDMCommand.UpdateInventory, "Send Inventory Requests to Mobile Devices");
    	mobileDeviceActionMap.put(MDMCommand.ClearRestrictionsPassword, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_CLEAR_RESTRICTIONS_PASSWORD.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.SettingsEnableDataRoaming, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_ENABLEDATAROAMING.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.SettingsDisableDataRoaming, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_DISABLEDATAROAMING.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.SettingsEnableVoiceRoaming, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_ENABLEVOICEROAMING.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.SettingsDisableVoiceRoaming, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_DISABLEVOICEROAMING.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.BlankPush, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_BLANKPUSH.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.Wallpaper, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WALLPAPER.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.DeviceName, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_NAME.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.SettingsEnableDiagnosticSubmission, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_ANALYTICS.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.SettingsDisableDiagnosticSubmission, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_ANALYTICS.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.SettingsEnableAppAnalytics, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_ANALYTICS.getPrivilege());
    	mobileDeviceActionMap.put(MDMCommand.SettingsDisableAppAnalytics, PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_ANALYTICS.getPrivilege());
	}

	/**
	 * A null or unmapped command returns false, because no such key is ever put into the map.
	 */
	public static boolean isValidMobileDeviceCommand(MDMCommand c) {
		return mobileDeviceActionMap.keySet().contains(c);
	}

	/**
	 * Returns null for commands that POST would reject.
	 */
	public static String getUserAction(MDMCommand command) {
		if (isValidMobileDeviceCommand(command)) {
			return mobileDeviceActionMap.get(command);
		} else {
			return null;
		}
	}
}
