/*
 * Serves iOS configuration profiles through an XML API. getObject looks a profile up by its
 * URL-decoded name or its numeric id. mapObjectToXML and mapObjectsToXMLList turn one profile, or
 * the site-filtered list of all profiles, into nested XMLObjectPair lists. The parse_ methods turn
 * an incoming DOM into the same kind of nested lists, which createObject and updateObject pass to
 * set_iosconfigurationprofile. Both write paths then run checkRequiredFields, which rejects a
 * blank name, any computer scope, and any mobile device or group whose site does not fit the
 * profile's site or the user's access. Beyond that, create fills in the payload UUID and
 * identifier and rejects duplicate names or payload identifiers, while update rejects only a name
 * held by a profile with a different id.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIScopeUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Resource class for iOS configuration profiles.
 */
public class IOSConfigurationProfileResource extends APIResource<IOSConfigurationProfile>
{

	/**
	 * ALL is written for redeploy_on_update when isRedployOnUpdate is true, and NEWLY_ASSIGNED
	 * when it is false.
	 */
	public static final String ALL = "All";
	public static final String NEWLY_ASSIGNED = "Newly Assigned";
	
	// deployment methods
	public static final String INSTALL_AUTOMATICALLY = "Install Automatically";	
	/**
	 * Written as deployment_method for any profile whose method is not
	 * ConfigurationProfile.DEPLOY_AUTOMATICALLY, so every other method value maps to this text.
	 */
	public static final String SELF_SERVICE_WEB_CLIP = "Make Available in Self Service";

	
	/**
	 * Bit flags ORed into the inherited subset mask; each is a distinct power of two, so each &
	 * test in mapObjectToXML isolates one section. For example, a request naming general and scope
	 * gives 1|2 = 3, which passes the General and Scope tests but not SelfService, because 3 & 4 =
	 * 0.
	 */
	private static final int General = 1;
	private static final int Scope = 2;
	private static final int SelfService = 4;

	
	/**
	 * {@link IOSConfigurationProfile} Resource.
	 */
	public IOSConfigurationProfileResource()
	{
		super(new IOSConfigurationProfile(), new IOSConfigurationProfileHelper());
	}

	@Override
	protected IOSConfigurationProfile getObject(Map<String, Object> uriVariables)
	{
		// Stays null when neither a non-blank name nor an all-digit id is supplied, and that null
		// is what gets returned.
		IOSConfigurationProfile o = null;

		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");

		// When both are given, name takes priority over id.
		if(StringUtils.isNotBlank(name))
		{
			try
			{
				// The name arrives URL-encoded, so "My%20Profile" becomes "My Profile", and
				// trimming drops surrounding spaces before the lookup. If decoding throws, name
				// keeps its raw value and is looked up as it is.
				name = URLDecoder.decode(name, "UTF-8").trim();
			}
			catch(UnsupportedEncodingException uee)
			{

			}

			o = IOSConfigurationProfileHelper.getIOSConfigurationProfileByName(name);
		}
		else if(StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			// Reached only when name is blank. StringUtils.isNumeric needs every character to be a
			// digit, so "12" is looked up, but "-3" or "1a" leaves o null.
			o = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(id);
		}
		
		// Loads category data onto the result before it is returned; this runs whether or not a
		// profile was found.
		CategoryHelper.readCategoriesForObject(o);
		
		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		// Reads the inherited crudObject rather than looking the profile up again.
		IOSConfigurationProfile o = crudObject;

		List<XMLObjectPair> generalXML, categoryXML, securityXML, selfServiceIconXML,
		categoriesXML, IOSConfigurationProfileXML, selfServiceXML;

		String subsets = (String) uriVariables.get("subset");
		if(StringUtils.isBlank(subsets))
			subset = subset | 0xfff; // no subset requested: include everything
		else
		{
			// Matching is a case-insensitive substring search, so "General,Scope" selects two
			// sections, and either "selfservice" or "self_service" selects SelfService. Bits are
			// ORed into whatever subset already holds, and nothing here clears them.
			subsets = subsets.toLowerCase();

			if(subsets.indexOf("general") != -1)
				subset = subset | General;
			if(subsets.indexOf("scope") != -1)
				subset = subset | Scope;

			if(subsets.indexOf("selfservice") != -1 || subsets.indexOf("self_service") != -1)
				subset = subset | SelfService;
		}

		// parent element
		IOSConfigurationProfileXML = new ArrayList<XMLObjectPair>();
		// The list's first entry names the root element and points back to the list itself; each
		// section is appended after it.
		IOSConfigurationProfileXML.add(new XMLObjectPair("configuration_profile", IOSConfigurationProfileXML));

		// general subset
		if((subset & General) != 0)
		{
			generalXML = new ArrayList<XMLObjectPair>();
			IOSConfigurationProfileXML.add(new XMLObjectPair("general", generalXML));
			generalXML.add(new XMLObjectPair("id", o.getID()));
			generalXML.add(new XMLObjectPair("name", o.getName()));
			generalXML.add(new XMLObjectPair("description", o.getDescription()));
			generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
			categoryXML = new ArrayList<XMLObjectPair>();
			generalXML.add(new XMLObjectPair("category", categoryXML));
			// A category id that resolves to nothing is written as id -1 with name Unknown, not
			// left out.
			Category c = CategoryHelper.getCategoryByID(o.getCategoryID());
			if(c == null)
			{
				categoryXML.add(new XMLObjectPair("id", -1));
				categoryXML.add(new XMLObjectPair("name", "Unknown"));
			}
			else
			{
				categoryXML.add(new XMLObjectPair("id", c.getID()));
				categoryXML.add(new XMLObjectPair("name", c.getName()));
			}
			generalXML.add(new XMLObjectPair("uuid", o.getPayloadUUID()));
			generalXML.add(new XMLObjectPair("deployment_method", (o.getDeploymentMethod() == ConfigurationProfile.DEPLOY_AUTOMATICALLY) ? 
				INSTALL_AUTOMATICALLY : SELF_SERVICE_WEB_CLIP));
			generalXML.add(new XMLObjectPair("redeploy_on_update", ((o.isRedployOnUpdate()) ? 
				ALL : NEWLY_ASSIGNED)));
			generalXML.add(new XMLObjectPair("redeploy_days_before_certificate_expires", o.getRedeployProfileBeforeCertificateExpiresInDays()));
			
			// payloads
			try
			{
				// If building the payload XML throws ConfigurationProfileException, only the
				// payloads element is missing; the rest of general is still emitted, and the error
				// is logged at debug level.
				generalXML.add(new XMLObjectPair("payloads", o.getPayloads().toXML()));
			}
			catch(ConfigurationProfileException cpe)
			{
				jamfLog.debug("toXML exception:" + cpe, cpe);
			}
		}
		// scope subset
		if((subset & Scope) != 0)
		{
			IOSConfigurationProfileXML.add(new XMLObjectPair("scope", APIScopeUtils.getScopeXml(o)));
		}
		
		// self service subset
		if((subset & SelfService) != 0)
		{
			selfServiceXML = new ArrayList<XMLObjectPair>();
			IOSConfigurationProfileXML.add(new XMLObjectPair("self_service", selfServiceXML));
			selfServiceXML.add(new XMLObjectPair("self_service_description", o.getSelfServiceDescription()));
			securityXML = new ArrayList<XMLObjectPair>();
			selfServiceXML.add(new XMLObjectPair("security", securityXML));
			// removal_disallowed is the string form of the payload setting. The removal passcode
			// is added only when that string equals "With Authorization", ignoring case.
			String disallowed = o.getPayloads().isPayloadRemovalDisallowed().toString();
			securityXML.add(new XMLObjectPair("removal_disallowed", disallowed));
			if( "With Authorization".equalsIgnoreCase(disallowed)){
				securityXML.add(new XMLObjectPair("password", o.getRemovalPasscode()));
			}
			selfServiceIconXML = new ArrayList<XMLObjectPair>();
			selfServiceXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));
			// With no icon, self_service_icon is emitted empty. Otherwise it carries the filename,
			// the download URI and the icon contents as Base64.
			Icon icon = o.getIcon();
			if(icon != null)
			{
				selfServiceIconXML.add(new XMLObjectPair("filename", icon.getName()));
				selfServiceIconXML.add(new XMLObjectPair("uri", o.getIcon().getDownloadURL()));

				Base64Encoder encoder = new Base64Encoder();
				String iconData = encoder.encode(o.getIcon().getContents());

				selfServiceIconXML.add(new XMLObjectPair("data", iconData));
			}
			selfServiceXML.add(new XMLObjectPair("feature_on_main_page", o.isFeatureOnMainPage()));
			categoriesXML = new ArrayList<XMLObjectPair>();
			selfServiceXML.add(new XMLObjectPair("self_service_categories", categoriesXML));
			// Walks every known category and keeps those whose id the profile holds. The output
			// therefore follows the helper's category order, and a profile id with no matching
			// category is not emitted. categoryXML is reused as a fresh list for each entry.
			for(Category category : CategoryHelper.getCategories())
			{
				if(o.getCategoryIDs().contains(category.getID()))
				{
					categoryXML = new ArrayList<XMLObjectPair>();
					categoriesXML.add(new XMLObjectPair("category", categoryXML));
					categoryXML.add(new XMLObjectPair("id", category.getID()));
					categoryXML.add(new XMLObjectPair("name", category.getName()));
				}
			}
		}
	
		return IOSConfigurationProfileXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

		try
		{
			// Any exception from here on is only logged, and whatever was already added to the
			// list is returned, so a failure part-way through yields a partial list.
			List<IOSConfigurationProfile> results = IOSConfigurationProfileHelper.getProfiles();
			objectListXML.add(new XMLObjectPair("configuration_profiles", objectListXML));
			// size comes from APIUtils.objectCount over the same results and user that the
			// SiteIterable below filters by.
			objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

			for(IOSConfigurationProfile o : new SiteIterable<IOSConfigurationProfile>(results, user))
			{
				List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
				objectListXML.add(new XMLObjectPair("configuration_profile", objectXML));
				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
			}
		}
		catch(Exception e)
		{
			jamfLog.debug("Exception in IOSConfigurationProfile mapXMLObjectsToList" + e, e);
		}

		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		// Parsing starts from the children of the root element, not from the root itself.
		List<XMLObjectPair> elements = parse_IOSConfigurationProfile(root.getChildNodes());
		return elements;
	}
	
	/**
	 * Sends each top-level element to its section parser. Whitespace text nodes are skipped, and
	 * any element other than general, scope or self_service is dropped without an error.
	 */
	protected List<XMLObjectPair> parse_IOSConfigurationProfile(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
				continue;

			if("general".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
			else if("scope".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
			else if("self_service".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_self_service(x)));

		}
		
		return arguments;
	}

	/**
	 * site and category get nested parsers; every other element becomes a name/text pair. An
	 * element with no children, such as <description/>, maps to "". One with exactly one child
	 * maps to that child's trimmed text. One with two or more child nodes, such as nested elements
	 * separated by whitespace, is dropped.
	 */
	protected List<XMLObjectPair> parse_general(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
				continue;

			if("site".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
			else if("category".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_category(x)));
			else if(x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if(x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}
	
	/**
	 * Reads only leaf elements such as id and name, using the same empty/one-child rule as
	 * parse_general; an element with more children is ignored.
	 */
	protected List<XMLObjectPair> parse_category(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
				continue;

			if(x.getLength() == 0)
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if(x.getLength() == 1)
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
		}

		return arguments;
	}
	
	/**
	 * security, self_service_icon and self_service_categories get nested parsers. The other
	 * elements follow the leaf rule: no children gives "", one child gives its trimmed text, and
	 * more children are dropped.
	 */
	protected List<XMLObjectPair> parse_self_service(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
				continue;

			if("security".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_security(x)));
			else if("self_service_icon".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_self_service_icon(x)));
			else if("self_service_categories".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_self_service_categories(x)));
			else if(x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if(x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}
	
	/**
	 * Reads flat leaf elements such as removal_disallowed and password with the same
	 * empty/one-child rule.
	 */
	protected List<XMLObjectPair> parse_security(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
				continue;

			if(x.getLength() == 0)
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if(x.getLength() == 1)
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
		}

		return arguments;
	}
	
	/**
	 * Each category element is parsed by parse_self_service_category. Any other leaf element is
	 * still kept as a name/text pair at this level.
	 */
	protected List<XMLObjectPair> parse_self_service_categories(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
				continue;

			if("category".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_self_service_category(x)));
			else if(x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if(x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}
	
	/**
	 * Reads the id and name leaves of one self-service category; an element with more than one
	 * child node is skipped.
	 */
	protected List<XMLObjectPair> parse_self_service_category(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
				continue;

			if(x.getLength() == 0)
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if(x.getLength() == 1)
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
		}

		return arguments;
	}
	

	@Override
	protected CRUDStatus<IOSConfigurationProfile> createObject(List<XMLObjectPair> elements)
	{

		// Starts from a fresh profile and a successful status, and each later check can only turn
		// it to failure.
		IOSConfigurationProfile o = new IOSConfigurationProfile();
		CRUDStatus<IOSConfigurationProfile> status = new CRUDStatus<>(true, o);

		// A blank return means the definition was applied. Any other text is the error, and it
		// becomes the status message.
		String worked = o.set_iosconfigurationprofile(getObjectDefinition(elements));

		if(StringUtils.isBlank(worked)) // everything looks okay
		{
			// checkRequiredFields returns the same status instance it receives, possibly marked
			// failed.
			status = checkRequiredFields(status);
			if(status.isSuccessful())
			{
				// If the payload has no UUID, one random UUID is used as both UUID and identifier
				// on the payload and on the profile, so a new profile's identifier then equals its
				// UUID.
				Configuration c = o.getPayloads();
				if(c != null){
					if(StringUtils.isBlank(c.getPayloadUUID())) {
						String uuid = UUID.randomUUID().toString();
						c.setPayloadUUID(uuid);
						c.setPayloadIdentifier(uuid);	
						o.setPayloadUUID(uuid);
						o.setPayloadIdentifier(uuid);
					}
				}
				// Profile fields still blank are copied from the payload, which covers a payload
				// that already carried its own UUID and identifier.
				if(StringUtils.isBlank(o.getPayloadIdentifier())) {
					o.setPayloadIdentifier(c.getPayloadIdentifier());
				}
				if(StringUtils.isBlank(o.getPayloadUUID())) {
					o.setPayloadUUID(c.getPayloadUUID());
				}

				// Any existing profile with this name fails the create. The payload display name
				// is set to the profile name only when no duplicate is found.
				IOSConfigurationProfile check;
				check = IOSConfigurationProfileHelper.getIOSConfigurationProfileByName(o.getName());
				if(check != null) // duplicate name has been found
				{
					status.setSuccessful(false);
					status.setMessage("Duplicate name");
				}
				else {
					c.setPayloadDisplayName(o.getName());
				}
				
				// The profile's category id also becomes its primary category.
				o.setPrimaryCategoryID(o.getCategoryID());
				// This check runs even after a duplicate name, so when both clash the message ends
				// as "Duplicate payload identifier".
				check = IOSConfigurationProfileHelper.getIOSConfigurationProfileByPayloadIdentifier(c.getPayloadIdentifier());
				if(check != null)
				{
					status.setSuccessful(false);
					status.setMessage("Duplicate payload identifier");
				}
			}
		}
		else // something wrong with XML data
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	@Override
	protected CRUDStatus<IOSConfigurationProfile> updateObject(IOSConfigurationProfile crudObject, List<XMLObjectPair> elements)
	{
		// Changes go onto the object returned by getCopy, and the status carries that copy, not
		// crudObject.
		IOSConfigurationProfile o = crudObject.getCopy();
		CRUDStatus<IOSConfigurationProfile> status = new CRUDStatus<IOSConfigurationProfile>(true, o);
		String worked = o.set_iosconfigurationprofile(getObjectDefinition(elements));
		if(StringUtils.isBlank(worked)) // everything looks okay
		{
			status = checkRequiredFields(status);
			if(status.isSuccessful())
			{
				IOSConfigurationProfile check;

				check = IOSConfigurationProfileHelper.getIOSConfigurationProfileByName(o.getName());
				// A name match counts as a duplicate only when its id differs, so saving a profile
				// under its own current name passes.
				if(check != null && check.getID() != o.getID()) // duplicate name has been found
				{
					status.setSuccessful(false);
					status.setMessage("Duplicate name");
				}
				else {
					Configuration c = o.getPayloads();
					c.setPayloadDisplayName(o.getName());
				}
				// As in create, the primary category follows the category id.
				o.setPrimaryCategoryID(o.getCategoryID());
			}
		}
		else // something wrong with XML data
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}	
	
	/**
	 * Records failures on the status and returns that same instance. The blank-name check does not
	 * return early, so a later failure overwrites its message; for example, a blank name together
	 * with a scoped computer reports the computer message. The four computer checks each return at
	 * the first hit.
	 */
	private CRUDStatus<IOSConfigurationProfile> checkRequiredFields(CRUDStatus<IOSConfigurationProfile> status)
	{
		IOSConfigurationProfile o = status.getCrudObject();
		// checking required fields
		if(StringUtils.isBlank(o.getName()))
		{
			status.setSuccessful(false);
			status.setMessage("IOSConfigurationProfile name is required");
		}

		// check device assignments
		if(!o.getComputers().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Computers cannot be assigned to an OS X profile");
			return status;
		}
		if(!o.getExcludedComputers().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Computers cannot be excluded from an OS X profile");
			return status;
			
		}
		if(!o.getComputerGroups().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Computer groups cannot be assigned to an OS X profile");
			return status;
			
		}
		if(!o.getExcludedComputerGroups().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Computer groups cannot be excluded from an OS X profile");
			return status;
		}
		

		// For each device: if the profile has a site, the device must have that same site, and a
		// user without full access must also be working in that site. If the profile has no site,
		// the device must have none, and the user needs full access. Example: profile site 5,
		// device site 5, limited user whose current site is 7 fails with "not site-enabled for
		// this user".
		if(o.getMobileDeviceIDs() != null)
		{
			for(Integer id : o.getMobileDeviceIDs())
			{
				MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
				Site mdsSite = SiteHelper.getSiteForObject(mds);
				if(o.getSite().isAssigned())
				{
					if(mdsSite.isAssigned() && mdsSite.getID() == o.getSite().getID())
					{
						// site on both objects, site ID's match up,
						if(user.getAccessLevel() != Account.FULL_ACCESS && user.getCurrentSiteID() != mdsSite.getID())
						{
							status.setSuccessful(false);
							status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
							return status;
						}
					}
					else
					{
						status.setSuccessful(false);
						status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this site");
						return status;
					}
				}
				else if(mdsSite.isAssigned())
				{
					status.setSuccessful(false);
					status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is enabled for a site.");
					return status;
				}
				else
				{
					if(user.getAccessLevel() != Account.FULL_ACCESS)
					{
						status.setSuccessful(false);
						status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
						return status;
					}
				}
			}
	
		}
		// Applies to assigned mobile device groups the same site and access rules used for devices
		// above, returning at the first group that fails.
		if(o.getMobileDeviceGroupIDs() != null)
		{
			for(Integer id : o.getMobileDeviceGroupIDs())
			{
				MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
				Site mdgSite = SiteHelper.getSiteForObject(mdg);
				if(o.getSite().isAssigned())
				{
					if(mdgSite.isAssigned() && mdgSite.getID() == o.getSite().getID())
					{
						// site on both objects, site ID's match up,
						if(user.getAccessLevel() != Account.FULL_ACCESS && user.getCurrentSiteID() != mdgSite.getID())
						{
							status.setSuccessful(false);
							status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
							return status;
						}
					}
					else
					{
						status.setSuccessful(false);
						status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");
						return status;
					}
				}
				else if(mdgSite.isAssigned())
				{
					status.setSuccessful(false);
					status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is enabled for a site.");
					return status;
				}
				else
				{
					if(user.getAccessLevel() != Account.FULL_ACCESS)
					{
						status.setSuccessful(false);
						status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
						return status;
					}
				}
			}
	
		}
		
		// Excluded devices must meet the same site and access rules as assigned ones.
		if(o.getExcludedMobileDeviceIDs() != null)
		{
			for(Integer id : o.getExcludedMobileDeviceIDs())
			{
				MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
				Site mdsSite = SiteHelper.getSiteForObject(mds);
				if(o.getSite().isAssigned())
				{
					if(mdsSite.isAssigned() && mdsSite.getID() == o.getSite().getID())
					{
						// site on both objects, site ID's match up,
						if(user.getAccessLevel() != Account.FULL_ACCESS && user.getCurrentSiteID() != mdsSite.getID())
						{
							status.setSuccessful(false);
							status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
							return status;
						}
					}
					else
					{
						status.setSuccessful(false);
						status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this site");
						return status;
					}
				}
				else if(mdsSite.isAssigned())
				{
					status.setSuccessful(false);
					status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is enabled for a site.");
					return status;
				}
				else
				{
					if(user.getAccessLevel() != Account.FULL_ACCESS)
					{
						status.setSuccessful(false);
						status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
						return status;
					}
				}
			}
	
		}
		
		// Excluded groups are held to the same site and access rules as assigned groups.
		if(o.getExcludedMobileDeviceGroupIDs() != null)
		{
			for(Integer id : o.getExcludedMobileDeviceGroupIDs())
			{
				MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
				Site mdgSite = SiteHelper.getSiteForObject(mdg);
				if(o.getSite().isAssigned())
				{
					if(mdgSite.isAssigned() && mdgSite.getID() == o.getSite().getID())
					{
						// site on both objects, site ID's match up,
						if(user.getAccessLevel() != Account.FULL_ACCESS && user.getCurrentSiteID() != mdgSite.getID())
						{
							status.setSuccessful(false);
							status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
							return status;
						}
					}
					else
					{
						status.setSuccessful(false);
						status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");
						return status;
					}
				}
				else if(mdgSite.isAssigned())
				{
					status.setSuccessful(false);
					status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is enabled for a site.");
					return status;
				}
				else
				{
					if(user.getAccessLevel() != Account.FULL_ACCESS)
					{
						status.setSuccessful(false);
						status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
						return status;
					}
				}
			}
	
		}
		
		// Reached only when no scope check returned early; the status is then successful unless
		// the name was blank.
		return status;
	}
}
