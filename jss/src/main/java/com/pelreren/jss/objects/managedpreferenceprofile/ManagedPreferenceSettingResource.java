/*
 * Serves one managed preference domain over REST and also accepts posted mobile device commands.
 * doInit decodes the name and domain path attributes and turns the optional subset attribute into
 * a bitmask. It then checks the caller's role for the HTTP method and, for GET, looks up the
 * domain by title or by domain string into the domain field. toXml builds the reply from that
 * field and the mask, and toJSOn converts the XML. The POST handler parses the body through
 * createFormFromXml and the parse_ methods into nested XMLObjectPair lists, builds an iPhone
 * command from them, checks site access and role, then queues the command and notifies each
 * device.
 */
package com.pelreren.jss.objects.managedpreferenceprofile;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ManagedPreferenceSettingResource extends ServerResource {
	private static Logger jamfLog = Logger.getLogger(ManagedPreferenceSettingResource.class);
	/**
	 * Bit flags for the subset mask; a blank subset attribute sets 0xFFF, which includes both
	 * bits.
	 */
	private static final int General = 0x01;
	private static final int Definition = 0x02;
	/**
	 * Set only by a successful GET lookup in doInit; it stays null for POST, for lookup misses and
	 * when neither name nor domain is given, and toXml then returns a document with no root
	 * element.
	 */
	private ManagedPreferenceDomain domain = null;
	private int subset = 0;
	private Request request;
	private Account user;
	
	@Override
	protected void doInit() throws ResourceException {
		request = getRequest();
		ClientInfo cli = request.getClientInfo();
		// Account taken from the response attributes; checkRequiredFields reads its access level
		// and current site for every posted device.
		this.user = (Account) getResponse().getAttributes().get("user");

		String jssId = (String) request.getAttributes().get("id");
		String name = (String) request.getAttributes().get("name");
		String domain = (String) request.getAttributes().get("domain");
		
		if (StringUtils.isNotBlank(name)) {
			// Every Java platform supports UTF-8, so this catch does not fire in practice; if it
			// did, the still-encoded value would be kept.
			try {
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		if (StringUtils.isNotBlank(domain)) {
			try {
				domain = URLDecoder.decode(domain, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		String subsets = (String) request.getAttributes().get("subset");
		if (StringUtils.isBlank(subsets)){
			// No subset means every section: 0xFFF sets both the General and Definition bits.
			subset |= 0xFFF;
		}else {
			subsets = subsets.toLowerCase();
			
			// Matching is by substring on the lowercased value, so "General&Definition" contains
			// both words and yields mask 0x03; unknown words add nothing, and a mask of 0 gives a
			// root element with no sections.
			if (subsets.indexOf("general") != -1){
				subset |= General;
			}
			
			if (subsets.indexOf("definition") != -1){
				subset |= Definition;
			}
		}
		
		setStatus(Status.SUCCESS_OK);

		// The required privilege comes from APIResource.getPrivilege for the HTTP method name
		// against a fresh ManagedPreferenceProfile; failing the role check gives 401.
		if (!APIUtils.isInRole(cli.getRoles(), APIResource.getPrivilege(new ManagedPreferenceProfile(), request.getMethod().getName()))){
			setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		} else if (request.getMethod() == Method.GET) {
			// Only the first non-blank selector is used, in the order id, name, domain; id is
			// answered with 404, name is matched against titles, domain against domain strings.
			if (StringUtils.isNotBlank(jssId)) {
				setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Search by id is not supported");
			}  else if (StringUtils.isNotBlank(name)) {
				this.domain = ManagedPreferenceProfileHelper.getMCXManifestByTitle(name);
				if (this.domain == null) {
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				}
			} else if (StringUtils.isNotBlank(domain)) {
				this.domain = ManagedPreferenceProfileHelper.getMCXManifestByDomain(domain);
				if (this.domain == null) {
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				}
			}
		}
		else if (request.getMethod() == Method.POST) {
		} else {
			// Methods other than GET and POST, such as PUT or DELETE, get 403 even after passing
			// the role check.
			setStatus(Status.CLIENT_ERROR_FORBIDDEN);
		}
	}

	/**
	 * Gets the managed preference setting in xml format
	 * 
	 * If an error occurs then it returns null.
	 * 
	 * @return The setting
	 */
	@Get("xml")
	public Representation toXml() {
		try {
			// Sections are added only when their bit is set in subset, under a root named
			// mobile_device_command.
			DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
			Document d = representation.getDocument();

			if (this.domain != null) {

				Element element = d.createElementNS( null, "mobile_device_command" );
				d.appendChild(element);
				if ((subset & General) != 0){
					Element nestedElement = d.createElementNS( null, "general" );
					element.appendChild(nestedElement);
					// The id is always -1, since domains are found by title or domain string
					// rather than by id.
					nestedElement.appendChild(APIUtils.getValue("id", -1, d));
					nestedElement.appendChild(APIUtils.getValue("name", domain.getName(), d));
					nestedElement.appendChild(APIUtils.getValue("description", domain.getDescription(), d));
		
					// The first true flag wins, in the order system enforced, user at every login,
					// user enforced; if none is true, apply_setting_to is left out.
					if (domain.defaultSystemLevelManaged) {
						nestedElement.appendChild(APIUtils.getValue("apply_setting_to", "System Level Enforced", d));
					} else if (domain.defaultUserLevel) {
						nestedElement.appendChild(APIUtils.getValue("apply_setting_to", "User Level At Every Login", d));
					} else if (domain.defaultUserLevelManaged) {
						nestedElement.appendChild(APIUtils.getValue("apply_setting_to", "User Level Enforced", d));
					}
				}
				if ((subset & Definition) != 0){
					Element nestedElement = d.createElementNS( null, "definition" );
					element.appendChild(nestedElement);
					// The definition section holds only empty values for each key, whatever the
					// domain contains.
					nestedElement.appendChild(APIUtils.getValue("domain", "", d));
					nestedElement.appendChild(APIUtils.getValue("key_name", "", d));
					nestedElement.appendChild(APIUtils.getValue("key_type", "", d));
					nestedElement.appendChild(APIUtils.getValue("key_value", "", d));
					nestedElement.appendChild(APIUtils.getValue("upk", "", d));
				}
			}
			d.normalizeDocument();
			return representation;
		} catch (IOException e) {
			jamfLog.error(" toXML:" + e);
			return null;
		}
	}

	/**
	 * Gets the managed preference setting in json format
	 * 
	 * If an error occurs then it returns null.
	 * 
	 * @return The setting
	 */
	@Get("json")
	public Representation toJSOn() {
		JsonRepresentation representation = null;
		// Reuses the XML reply and converts it with org.json's XML.toJSONObject; if toXml returned
		// null, getText throws, the catch logs it and null is returned.
		Representation d = toXml();
		try {
			JSONObject j = XML.toJSONObject(d.getText());
			representation = new JsonRepresentation(j);
		} catch (Exception e) {
			jamfLog.error("IPhone toJSOn:" + e);
		}
		return representation;
	}

	@SuppressWarnings("unchecked")
	@Post
	public Representation createMobileDeviceCommand(Representation entity) throws IOException
	{
		Representation returnRep = null;
		
		MediaType t = entity.getMediaType();

		List<XMLObjectPair> form = null;
		// Starts at 201 and is replaced by 400 or 401 when a step below fails.
		setStatus(Status.SUCCESS_CREATED);
		
		// Any media type whose name contains "form" is rejected; everything else, including a
		// missing type, is parsed as XML.
		if(t!=null && t.toString().contains("form")) {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Command must be specified as an xml file.");
		}
		else {
			// Returns a one-entry list when the root element matches the command label and an
			// empty list otherwise; parse errors surface as a 500 ResourceException.
			form = createFormFromXml(entity);
		}
		
		if(form != null) {
			MobileDeviceManagementCommand newCommand = new MobileDeviceManagementCommand (MDMCapableType.iPhone);

			// The first entry's value is the nested pair list from mapXMLToObject; a non-blank
			// return is an error message.
			String worked = newCommand.set_mobile_device_command((List<XMLObjectPair>) form.get(0).getSecond());
			
			if(newCommand != null && StringUtils.isBlank(worked)) {
				worked = this.checkRequiredFields(newCommand);

				if (StringUtils.isBlank(worked)) {
					// Only commands in mobileDeviceActionMap with at least one device proceed, and
					// the caller must also hold that command's own privilege, checked after the
					// site check.
					if (isValidMobileDeviceCommand(newCommand.getCommand()) && !newCommand.getDevices().isEmpty()) {
						if (!APIUtils.isInRole(request.getClientInfo().getRoles(), getUserAction(newCommand.getCommand()))) {
							setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
							return returnRep;
						}
						try {
							// Each device is queued and notified in turn; the first exception ends
							// the loop, so devices already handled stay queued and later ones are
							// skipped.
							for (MobileDevice mobileDevice : newCommand.getDevices()) {
								MDMHelper.addToQueue(newCommand, Collections.singletonList(mobileDevice), -1);
								MdmApnsConnectionHelper.sendCheckInNotification(mobileDevice);
							}
						} catch (Exception e) {
							jamfLog.error("Exception calling sendCheckInNotification: " + e.toString());
							worked = "Problem when sending command";
						}
					} else {
						worked = "Invalid command or device list";
					}
				}
			}
			
			// On success the reply carries the command's id and uuid; otherwise the message from
			// the steps above becomes the 400 reason.
			if (StringUtils.isBlank(worked))
				returnRep = this.getReturnRep(newCommand);
			else
				setStatus(Status.CLIENT_ERROR_BAD_REQUEST, worked);
		}
		else {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Unable to parse posted XML");
		}
		
		return returnRep;
	}
	
	/**
	 * Returns "" when every device passes, or a message naming the first device whose site differs
	 * from the user's current site; full-access accounts skip the comparison.
	 */
	private String checkRequiredFields(MobileDeviceManagementCommand command)
	{
		String worked = "";
				
		if(command.getDevices() != null) {
			for(MobileDevice md : command.getDevices()) {
				
				Site mobileDeviceSite = SiteHelper.getSiteForObject(md);
				if (user.getAccessLevel() != Account.FULL_ACCESS && user.getCurrentSiteID() != mobileDeviceSite.getID()) {
					return "Device (ID:"+md.getID()+", Name:"+md.getName()+") is not site-enabled for this user";
				}
			}
		}
		
		return worked;
	}
	
	/**
	 * On IOException the error is logged and the representation made so far is returned.
	 */
	private Representation getReturnRep(MobileDeviceManagementCommand newC)
	{
		DomRepresentation representation = null;
		try {
		representation = new DomRepresentation(MediaType.TEXT_XML);
		Document d = representation.getDocument();
		
		Element element = d.createElementNS( null, "mobile_device_command" );
		d.appendChild(element);
		
		element.appendChild(APIUtils.getValue("id", newC.getID(), d));
		element.appendChild(APIUtils.getValue("uuid", newC.getUuid(), d));
		
		d.normalizeDocument();
		}
		catch(IOException e) {
			jamfLog.error("MobileDeviceCommand Return Exception:" + e);
		}
		
		return representation;
	}
	
	/**
	 * Any exception while reading the body, such as malformed XML, is logged and rethrown as a 500
	 * ResourceException.
	 */
	public List<XMLObjectPair> createFormFromXml(Representation entity) throws ResourceException
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		String rootName = null;

		try {
			DomRepresentation xmlRep = new DomRepresentation(entity);
			// Keep external entities in posted XML from being loaded
			xmlRep.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty InputSource, rather than null, makes the parser read nothing in
					// place of the entity's systemId.
					return new InputSource(new StringReader(""));
				}
			});

			Document xmlDoc = xmlRep.getDocument();
			Element root = xmlDoc.getDocumentElement();

			// The accepted root name is whatever APIUtils.getXMLLabel maps the command label to.
			rootName = APIUtils.getXMLLabel("mobile_device_command");
			if(root != null && root.getNodeName().equals(rootName)) {
				arguments.add(new XMLObjectPair(rootName, mapXMLToObject(root)));
			}
				
		} catch (Exception e) {
			jamfLog.error("createFormFromXml exception: " + e);
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
		}

		return arguments;
	}
	
	/**
	 * Logs the pair tree at debug level, recursing into every value that is not a String, so
	 * values must be either a String or a List of XMLObjectPair.
	 */
	@SuppressWarnings("unchecked")
	protected void printElements(List<XMLObjectPair> elements)
	{
		for(XMLObjectPair element : elements) {
			Object o = element.getSecond();
			
			if(o.getClass().equals(String.class))
				jamfLog.debug(element.getFirst() + " = " + o.toString());
			else {
				jamfLog.debug("Composite: " + element.getFirst());
				printElements((List<XMLObjectPair>) o);
			}
		}
	}
	
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		List<XMLObjectPair> elements = parse_mobile_device_command(root.getChildNodes());
		
		return elements;
	}

	/**
	 * Maps child elements to name/value pairs: general and mobile_devices become nested lists, an
	 * element with no children maps to "", one with exactly one child maps to that child's trimmed
	 * text, and elements with two or more children are dropped. For example, <command> DeviceLock
	 * </command> gives (command, "DeviceLock").
	 */
	protected List<XMLObjectPair> parse_mobile_device_command(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			// Whitespace text between elements has the DOM node name #text and is skipped.
			if ("#text".equals(nodeName))
				continue;
				
			if ("general".equals(nodeName)) 
				arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
			else if ("mobile_devices".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
			else if (x.getLength() == 0) 
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}
	
	/**
	 * Flat mapping only: no nested sections are recognised under general.
	 */
	protected List<XMLObjectPair> parse_general(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			if ("#text".equals(nodeName))
				continue;
				
			if (x.getLength() == 0) 
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}
	
	/**
	 * mobile_device children become nested lists via parse_mobile_device; any other child becomes
	 * a flat pair.
	 */
	protected List<XMLObjectPair> parse_mobile_devices(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			if ("#text".equals(nodeName))
				continue;
				
			if ("mobile_device".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_mobile_device(x)));
			else if (x.getLength() == 0) 
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}
	
	/**
	 * Flat pairs for one device, for example <id>5</id> gives (id, "5").
	 */
	protected List<XMLObjectPair> parse_mobile_device(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			if ("#text".equals(nodeName))
				continue;
				
			if (x.getLength() == 0) 
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}
	
	/**
	 * Returns null unless the id is non-blank and all digits, so "12" is looked up but "12a" or
	 * "-1" is not.
	 */
	private MobileDeviceManagementCommand getMobileDeviceCommand(String jssId) {
		MobileDeviceManagementCommand c = null;
		
		if (StringUtils.isNotBlank(jssId) && StringUtils.isNumeric(jssId)) {
			c = MDMHelper.getCommandByJSSID(jssId);
		}
		
		return c;	
	}
	
	/**
	 * Null for a blank uuid; otherwise whatever MDMHelper finds.
	 */
	private MobileDeviceManagementCommand getMobileDeviceCommandByUuid(String uuid) {
		MobileDeviceManagementCommand c = null;
		
		if (StringUtils.isNotBlank(uuid)) {
			c = MDMHelper.getCommandByUUID(uuid);
		}
		
		return c;	
	}
	
	/**
	 * Null for a blank command name; otherwise the result of a fresh MDMHelper's lookup.
	 */
	private List<MobileDeviceManagementCommand> getMobileDeviceCommands(String command) {
		List<MobileDeviceManagementCommand> c = null;
		
		// Look up commands by command name
		if (StringUtils.isNotBlank(command)) {
			c = new MDMHelper().LookupMDMCommandsByCommand(command);
		}
		
		return c;	
	}
	
	/**
	 * The keys are the only commands POST accepts, and each value is the role the caller must hold
	 * to send that command.
	 */
	private static Map<MDMCommand, String> mobileDeviceActionMap = new HashMap<MDMCommand, String>();
	static {
		mobileDeviceActionMap.put(MDMCommand.Settings, "Send Mobile Device Managed Settings Command");
		mobileDeviceActionMap.put(MDMCommand.DeviceLock, "Send Mobile Device Remote Lock Command");
		mobileDeviceActionMap.put(MDMCommand.EraseDevice, "Send Mobile Device Remote Wipe Command");
		mobileDeviceActionMap.put(MDMCommand.ClearPasscode, "Send Mobile Device Remove Passcode Command");
		mobileDeviceActionMap.put(MDMCommand.UnmanageDevice, "Unmanage Mobile Devices");
		mobileDeviceActionMap.put(MDMCommand.UpdateInventory, "Send Inventory Requests to Mobile Devices");
	}

	public static boolean isValidMobileDeviceCommand(MDMCommand c) {
		return mobileDeviceActionMap.keySet().contains(c);		
	}

	/**
	 * Null for commands outside the table; createMobileDeviceCommand calls this only after
	 * isValidMobileDeviceCommand has passed.
	 */
	public static String getUserAction(MDMCommand command) {
		if (isValidMobileDeviceCommand(command)) {
			return mobileDeviceActionMap.get(command);
		} else {
			return null;
		}
	}	

}
