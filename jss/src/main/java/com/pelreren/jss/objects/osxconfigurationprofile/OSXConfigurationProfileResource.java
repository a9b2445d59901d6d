/*
 * Serves OS X configuration profiles over a REST-style API: it finds a profile by URL-decoded name
 * or numeric id, renders it or the list of profiles into nested XMLObjectPair trees, and parses
 * incoming XML into the same tree shape for create and update. Output is split into general, scope
 * and self-service sections, chosen by a bit mask built from the "subset" URI variable. The
 * parse_* methods walk DOM child nodes level by level and skip text nodes, so each level becomes a
 * list of name/value pairs or nested lists. createObject and updateObject apply the parsed
 * definition to a profile and then run checkRequiredFields. That check rejects any mobile-device
 * scope, and any computer or group target whose site does not fit the profile's site or the
 * caller's access level.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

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
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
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
 * Binds the generic resource to OSXConfigurationProfile. The fields crudObject, subset and user,
 * and the logger used below, are not declared in this class.
 */
public class OSXConfigurationProfileResource extends
		APIResource<OSXConfigurationProfile> {
	/**
	 * ALL and NEWLY_ASSIGNED are the two text values written for redeploy_on_update, chosen by
	 * isRedployOnUpdate().
	 */
	public static final String ALL = "All";
	public static final String NEWLY_ASSIGNED = "Newly Assigned";
	/**
	 * The two distribution_method values. Any deployment method other than DEPLOY_AUTOMATICALLY is
	 * reported as SELF_SERVICE_WEB_CLIP.
	 */
	public static final String INSTALL_AUTOMATICALLY = "Install Automatically";
	public static final String SELF_SERVICE_WEB_CLIP = "Make Available in Self Service";
	/**
	 * Each section is a separate bit, so sections can be OR-ed into the subset mask and tested
	 * with &. For example, "general,scope" gives 1|2 = 3.
	 */
	private static final int General = 1, Scope = 2, SelfService = 4;

	public OSXConfigurationProfileResource() {
		super(new OSXConfigurationProfile(), new OSXConfigurationProfileHelper());
	}

	@Override
	protected OSXConfigurationProfile getObject(Map<String, Object> uriVariables) {
		OSXConfigurationProfile o = null;
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		if (StringUtils.isNotBlank(name)) {
			try {
				// Names arrive URL-encoded, so "My%20Profile" becomes "My Profile" before the
				// lookup. UTF-8 is a charset every Java runtime must support, so the empty catch
				// is not reached in practice.
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
			}
			o = OSXConfigurationProfileHelper
					.getOSXConfigurationProfileByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			o = OSXConfigurationProfileHelper
					.getOSXConfigurationProfileByID(id);
		}

		if (o != null) {
			CategoryHelper.readCategoriesForObject(o);
		}
		return o;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected  List<XMLObjectPair>mapObjectToXML(Map<String, Object> uriVariables) {
		OSXConfigurationProfile o = crudObject;
		String subsets= (String) uriVariables.get("subset");
		if (StringUtils.isBlank(subsets)) {
			// no subset requested: include all sections
			subset |= 4095;
		} 
		else {
			subsets = subsets.toLowerCase();
			if (subsets.indexOf("general")!=-1) {
				subset |= General;
			} 
			if (subsets.indexOf("scope")!=-1) {
				subset |= Scope;
			} 
			if (subsets.indexOf("selfservice")!=-1 || subsets.indexOf("self_service")!=-1) {
				subset |= SelfService;
			} 
		}
		
		List<XMLObjectPair> OSXConfigurationProfileXML = new ArrayList<XMLObjectPair>();
		// The first entry names the root element and holds this same list as its value. The list
		// view uses the same pattern.
		OSXConfigurationProfileXML.add(new XMLObjectPair("os_x_configuration_profile", OSXConfigurationProfileXML));

		if ((subset & General)!=0) {
			List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
			OSXConfigurationProfileXML.add(new XMLObjectPair("general", generalXML));
			generalXML.add(new XMLObjectPair("id", o.getID()));
			generalXML.add(new XMLObjectPair("name", o.getName()));
			generalXML.add(new XMLObjectPair("description", o.getDescription()));
			generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
			List<XMLObjectPair> categoryXML = new ArrayList<XMLObjectPair>();
			generalXML.add(new XMLObjectPair("category", categoryXML));
			// When the category id matches no category, the element still appears, with id -1 and
			// name "Unknown".
			Category c = CategoryHelper.getCategoryByID(o.getCategoryID());
			if (c==null) {
				categoryXML.add(new XMLObjectPair("id", -1));
				categoryXML.add(new XMLObjectPair("name", "Unknown"));
			} else {
				categoryXML.add(new XMLObjectPair("id", c.getID()));
				categoryXML.add(new XMLObjectPair("name", c.getName()));
			}
			generalXML.add(new XMLObjectPair("distribution_method", o.getDeploymentMethod() == ConfigurationProfile.DEPLOY_AUTOMATICALLY ? INSTALL_AUTOMATICALLY
							: SELF_SERVICE_WEB_CLIP));
			generalXML.add(new XMLObjectPair("user_removable", o.isUserRemovable()));

			generalXML.add(new XMLObjectPair("level", o.getLevel()));
			// The uuid element carries the payload identifier. createObject sets both the
			// identifier and the UUID to the same random value.
			generalXML.add(new XMLObjectPair("uuid", o.getPayloads().getPayloadIdentifier()));
			generalXML.add(new XMLObjectPair("redeploy_on_update", o.isRedployOnUpdate() ? ALL : NEWLY_ASSIGNED));
			// If serializing the payloads fails, the error is logged at debug level and the
			// payloads element is left out. The rest of the general section is still returned.
			try {
				generalXML.add(new XMLObjectPair("payloads", o.getPayloads().toXML()));
			} catch (ConfigurationProfileException e) {
				jamfLog.debug("toXML exception:" + e,e);
			}

		}

		if ((subset & Scope)!=0) {
			OSXConfigurationProfileXML.add(new XMLObjectPair("scope", APIScopeUtils.getScopeXml(o)));
		}
		if ((subset & SelfService)!=0) {
			List<XMLObjectPair> selfServiceXML = new ArrayList<XMLObjectPair>();
			OSXConfigurationProfileXML.add(new XMLObjectPair("self_service", selfServiceXML));
			selfServiceXML.add(new XMLObjectPair("install_button_text", o.getInstallButtonText()));
			selfServiceXML.add(new XMLObjectPair("self_service_description", o.getSelfServiceDescription()));
			selfServiceXML.add(new XMLObjectPair("force_users_to_view_description", o.isForceUsersToViewDescription()));

			List<XMLObjectPair> securityXML = new ArrayList<XMLObjectPair>();
			selfServiceXML.add(new XMLObjectPair("security", securityXML));
			// removal_disallowed is the string form of the payload flag. The password element is
			// added only when that string equals "With Authorization", ignoring case.
			String disallowed = o.getPayloads().isPayloadRemovalDisallowed()
					.toString();
			securityXML.add(new XMLObjectPair("removal_disallowed", disallowed));
			// password
			if ("With Authorization"
					.equalsIgnoreCase(disallowed)) {
				securityXML.add(new XMLObjectPair("password",o.getRemovalPasscode()));
			}

			// icon
			List<XMLObjectPair> selfServiceIconXML = new ArrayList<XMLObjectPair>();
			// The self_service_icon element is always written. It stays empty when the profile has
			// no icon, and otherwise holds the name, the download URL and the Base64-encoded
			// contents.
			selfServiceXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));
			Icon icon = o.getIcon();
			if (icon!=null) {
				selfServiceIconXML.add(new XMLObjectPair("filename", icon.getName()));
				selfServiceIconXML.add(new XMLObjectPair("uri", o.getIcon().getDownloadURL()));
				String iconData = new Base64Encoder().encode(o.getIcon().getContents());
				selfServiceIconXML.add(new XMLObjectPair("data", iconData));
			}

			selfServiceXML.add(new XMLObjectPair("feature_on_main_page", o.isFeatureOnMainPage()));
			List<XMLObjectPair> categoriesXML = new ArrayList<XMLObjectPair>();
			selfServiceXML.add(new XMLObjectPair("self_service_categories",categoriesXML));
			// Walks every known category, in the order CategoryHelper returns them, and emits only
			// those whose ids are in the profile's category set. display_in is always true, and
			// feature_in is true only for ids in the featured set.
			for (Category category : CategoryHelper.getCategories()) {
				if (o.getCategoryIDs().contains(category.getID())) {
					List<XMLObjectPair> categoryXML = new ArrayList<XMLObjectPair>();
					categoriesXML.add(new XMLObjectPair("category", categoryXML));
					categoryXML.add(new XMLObjectPair("id", category.getID()));
					categoryXML.add(new XMLObjectPair("name", category.getName()));
					categoryXML.add(new XMLObjectPair("display_in", true));
					categoryXML.add(new XMLObjectPair("feature_in", o.getFeaturedCategoryIDs().contains(category.getID())));
				}
			}
			// The notification fields are written only when Self Service notifications are enabled
			// globally, whatever the profile's own notification setting.
			if (SelfServiceHelper.getSelfService().isNotificationsEnabled()) {
				selfServiceXML.add(new XMLObjectPair("notification", o.getNotification().isEnabled()));
				selfServiceXML.add(new XMLObjectPair("notification_subject", o.getNotification().getSubject()));
				selfServiceXML.add(new XMLObjectPair("notification_message", o.getNotification().getMessage()));
			}

		}

		return OSXConfigurationProfileXML;
	}

	@Override
	protected List<XMLObjectPair>mapObjectsToXMLList(Map<String, Object> uriVariables) {
		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
		List<OSXConfigurationProfile> results;

		try {
			results = OSXConfigurationProfileHelper.getProfiles();
			objectListXML.add(new XMLObjectPair("os_x_configuration_profiles",objectListXML));
			objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

			for (OSXConfigurationProfile o : new SiteIterable<OSXConfigurationProfile>(results,user)) {
				List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
				objectListXML.add(new XMLObjectPair("os_x_configuration_profile", objectXML));

				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));

			}
		} catch (Exception e) {
			jamfLog.debug("Exception in OSXConfigurationProfile mapXMLObjectsToList" + e,e);
		}
		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
			{
		// Parsing starts at the children of the root element, so the root's own name is not
		// checked here.
		List<XMLObjectPair> elements = parse_OSXConfigurationProfile(root.getChildNodes());
		return elements;
	}

	/**
	 * Only general, scope and self_service are recognised at the top level. Other element names
	 * are ignored, and "#text" nodes such as whitespace between tags are skipped. The scope
	 * section is parsed by APIScopeSiteUtils.
	 */
	protected List<XMLObjectPair> parse_OSXConfigurationProfile(NodeList nl){

		List<XMLObjectPair>arguments= new ArrayList<XMLObjectPair>();

		for (int i=0;i<nl.getLength();i++) {
			Node n=nl.item(i); 
			NodeList x=n.getChildNodes();
			String nodeName=n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if ("general".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,parse_general(x)));

				} 
				else if ("scope".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,new APIScopeSiteUtils().parse_scope(x)));

				} 
				else if ("self_service".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,parse_self_service(x)));

				} 
			}
		}
		return arguments;
	}

	/**
	 * site and category become nested lists. Every other element becomes a leaf: an element with
	 * no child nodes yields "", and one with a single child yields its trimmed text. For example,
	 * <name> Foo </name> gives ("name", "Foo"). Elements with more than one child node add no
	 * pair.
	 */
	protected List<XMLObjectPair> parse_general(NodeList nl){

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		
		for (int i=0;i<nl.getLength();i++) {
			Node n=nl.item(i);
			NodeList x=n.getChildNodes();
			String nodeName=n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if ("site".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,new APIScopeSiteUtils().parse_site(x)));
				}
				else if ("category".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,parse_category(x)));
				}
				else {
					if (x.getLength()==0) {
					arguments.add(new XMLObjectPair(nodeName,""));
					} 
					else if (x.getLength()==1) {
						arguments.add(new XMLObjectPair(nodeName,n.getFirstChild().getTextContent().trim()));
					}

				}
			}
		}
		return arguments;
	}
	
	
	/**
	 * Flat level: every non-text child follows the same leaf rule as in parse_general.
	 */
	protected List<XMLObjectPair> parse_category(NodeList nl){

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		
		for (int i=0;i<nl.getLength();i++) {
			Node n=nl.item(i);
			NodeList x=n.getChildNodes();
			String nodeName=n.getNodeName();
			if (!"#text".equals(nodeName)) {
				{
					if (x.getLength()==0) {
					arguments.add(new XMLObjectPair(nodeName,""));
					} 
					else if (x.getLength()==1) {
						arguments.add(new XMLObjectPair(nodeName,n.getFirstChild().getTextContent().trim()));
					}

				}
			}
		}
		return arguments;
	}

	/**
	 * security, self_service_icon and self_service_categories are parsed as nested lists, the icon
	 * by APIScopeSiteUtils. The other children follow the leaf rule: no child gives "", one child
	 * gives trimmed text.
	 */
	protected List<XMLObjectPair> parse_self_service(NodeList nl){

		List<XMLObjectPair>arguments= new ArrayList<XMLObjectPair>();

		for (int i=0;i<nl.getLength();i++) {
			Node n=nl.item(i); 
			NodeList x=n.getChildNodes();
			String nodeName=n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if ("security".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,parse_security(x)));
				}
				else if ("self_service_icon".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,new APIScopeSiteUtils().parse_self_service_icon(x)));
				}
				else if ("self_service_categories".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,parse_self_service_categories(x)));
				}
				else {
					if (x.getLength()==0) {
					arguments.add(new XMLObjectPair(nodeName,""));
					} 
					else if (x.getLength()==1) {
						arguments.add(new XMLObjectPair(nodeName,n.getFirstChild().getTextContent().trim()));
					}

				}
			}
		}
		return arguments;
	}
	
	/**
	 * Flat level: each child of security, such as removal_disallowed or password, becomes a leaf
	 * pair.
	 */
	protected List<XMLObjectPair> parse_security(NodeList nl){

		List<XMLObjectPair>arguments= new ArrayList<XMLObjectPair>();

		for (int i=0;i<nl.getLength();i++) {
			Node n=nl.item(i); 
			NodeList x=n.getChildNodes();
			String nodeName=n.getNodeName();
			if (!"#text".equals(nodeName)) {
				
				{
					if (x.getLength()==0) {
					arguments.add(new XMLObjectPair(nodeName,""));
					} 
					else if (x.getLength()==1) {
						arguments.add(new XMLObjectPair(nodeName,n.getFirstChild().getTextContent().trim()));
					}
				}
			}
		}
		return arguments;
	}
	/**
	 * Each category child becomes its own nested list, so several categories keep separate pairs
	 * in document order.
	 */
	protected List<XMLObjectPair> parse_self_service_categories(NodeList nl){

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		
		for (int i=0;i<nl.getLength();i++) {
			Node n=nl.item(i);
			NodeList x=n.getChildNodes();
			String nodeName=n.getNodeName();
			if (!"#text".equals(nodeName)) {

				if ("category".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName,parse_self_service_category(x)));
				} 
				else {
					if (x.getLength()==0) {
					arguments.add(new XMLObjectPair(nodeName,""));
					} 
					else if (x.getLength()==1) {
						arguments.add(new XMLObjectPair(nodeName,n.getFirstChild().getTextContent().trim()));
					}

				}
			}
		}
		return arguments;
	}
	/**
	 * Leaf fields of a single self-service category, such as id, name and feature_in.
	 */
	protected List<XMLObjectPair> parse_self_service_category(NodeList nl){

		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		
		for (int i=0;i<nl.getLength();i++) {
			Node n=nl.item(i);
			NodeList x=n.getChildNodes();
			String nodeName=n.getNodeName();
			if (!"#text".equals(nodeName)) {

				{
					if (x.getLength()==0) {
					arguments.add(new XMLObjectPair(nodeName,""));
					} 
					else if (x.getLength()==1) {
						arguments.add(new XMLObjectPair(nodeName,n.getFirstChild().getTextContent().trim()));
					}

				}
			}
		}
		return arguments;
	}
	
	@Override
	protected CRUDStatus<OSXConfigurationProfile> createObject(List<XMLObjectPair> elements) {
		OSXConfigurationProfile o = new OSXConfigurationProfile();
		CRUDStatus<OSXConfigurationProfile> status = new CRUDStatus<OSXConfigurationProfile>(
				true, o);
		String worked = o.set_osxconfigurationprofile(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			if (status.isSuccessful()) {
				Configuration c = o.getPayloads();
				// use a random RFC 4122 id as payload UUID and identifier
				if (c != null) {
					String uuid = UUID.randomUUID().toString();
					c.setPayloadUUID(uuid);
					c.setPayloadIdentifier(uuid);
					o.setPayloadIdentifier(c.getPayloadIdentifier());
					o.setPayloadUUID(c.getPayloadUUID());
				}
				else {
					// Creation needs a payload configuration, and the later steps dereference c,
					// so the method returns here.
					status.setSuccessful(false);
					status.setMessage("Payloads are required");
					return status;
				}

				// check for duplicate name
				OSXConfigurationProfile check = OSXConfigurationProfileHelper
						.getOSXConfigurationProfileByName(o.getName());
				if (check != null) {
					status.setSuccessful(false);
					status.setMessage("Duplicate name");
				}
				else {
					// The payload display name follows the profile name only when no other profile
					// already uses that name.
					c.setPayloadDisplayName(o.getName());
				}

				// The primary category is always taken from the general category id, so the two
				// cannot differ after a create.
				o.setPrimaryCategoryID(o.getCategoryID());

				// check for duplicate payload identifier
				check = OSXConfigurationProfileHelper
						.getOSXConfigurationProfileByPayloadIdentifier(c.getPayloadIdentifier());
				// A profile with the same stored identifier rejects the create, even though the
				// identifier was just randomly generated.
				if (check != null) {
					status.setSuccessful(false);
					status.setMessage("Duplicate payload identifier");
				}
			}
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}

	@Override
	protected CRUDStatus<OSXConfigurationProfile> updateObject(OSXConfigurationProfile crudObject,
			List<XMLObjectPair> elements) {
		// Edits are applied to the object returned by getCopy(), and the status carries that
		// object.
		OSXConfigurationProfile o = crudObject.getCopy();
		CRUDStatus<OSXConfigurationProfile> status = new CRUDStatus<OSXConfigurationProfile>(
				true, o);
		String worked = o.set_osxconfigurationprofile(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			if (status.isSuccessful()) {

				// check for duplicate name
				OSXConfigurationProfile check = OSXConfigurationProfileHelper
						.getOSXConfigurationProfileByName(o.getName());
				// A name match is a clash only when it belongs to a different profile. Saving a
				// profile under its own name passes because the ids are equal.
				if (check != null && check.getID() != o.getID()) {
					status.setSuccessful(false);
					status.setMessage("Duplicate name");
				}
				else {
					Configuration c = o.getPayloads();
					// The payload display name is kept in step with the new name when there is no
					// clash.
					c.setPayloadDisplayName(o.getName());
				}
				o.setPrimaryCategoryID(o.getCategoryID());
			}
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	/**
	 * A blank name marks failure but checking goes on, so a later failure can replace that
	 * message. Each other failure returns at once with the first offending item. Scope may not
	 * include or exclude mobile devices or mobile device groups. Computers and groups, both
	 * included and excluded, must fit the site rule applied in each loop below.
	 */
	private CRUDStatus<OSXConfigurationProfile> checkRequiredFields(
			CRUDStatus<OSXConfigurationProfile> status) {
		OSXConfigurationProfile o = status.getCrudObject();
		if (StringUtils.isBlank(o.getName())) {
			status.setSuccessful(false);
			status.setMessage("OSXConfigurationProfile name is required");
		}
		if (!o.getMobileDevices().isEmpty()) {
			status.setSuccessful(false);
			status.setMessage("Mobile devices cannot be assigned to an OS X profile");
			return status;
		}
		if (!o.getExcludedMobileDevices().isEmpty()) {
			status.setSuccessful(false);
			status.setMessage("Mobile devices cannot be excluded from an OS X profile");
			return status;
		}
		if (!o.getMobileDeviceGroups().isEmpty()) {
			status.setSuccessful(false);
			status.setMessage("Mobile device groups cannot be assigned to an OS X profile");
			return status;
		}
		if (!o.getExcludedMobileDeviceGroups().isEmpty()) {
			status.setSuccessful(false);
			status.setMessage("Mobile device groups cannot be excluded from an OS X profile");
			return status;
		}
		// Site rule for a profile with a site: the target must belong to the same site, and a user
		// without FULL_ACCESS must be working in that site. For example, profile site 3, computer
		// site 3 and user site 5 gives "not site-enabled for this user".
		if (o.getComputerIDs() != null) {
			Site csSite;
			for (Integer id : o.getComputerIDs()) {
				ComputerShell cs = ComputerHelper.getComputerByID(id);
				csSite = SiteHelper.getSiteForObject(cs);
				if (o.getSite().isAssigned()) {
					if (csSite.isAssigned()
							&& csSite.getID() == o.getSite().getID()) {
						if ((user.getAccessLevel() != Account.FULL_ACCESS)
								&& user.getCurrentSiteID() != csSite.getID()) {
							status.setSuccessful(false);
							status.setMessage("Computer (ID:" + cs.getID()
									+ ", Name:" + cs.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
					else {
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID()
								+ ", Name:" + cs.getName()
								+ ") is not site-enabled for this site");
						return status;
					}
				}
				else {
					// For a profile with no site, any target that has a site is rejected.
					// Otherwise only FULL_ACCESS users may scope it.
					if (csSite.isAssigned()) {
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID()
								+ ", Name:" + cs.getName()
								+ ") is enabled for a site.");
						return status;
					}
					if ((user.getAccessLevel() != Account.FULL_ACCESS)) {
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:"
								+ cs.getName()	+ ") is not site-enabled for this user");
						return status;
					}
				}
			}
		}
		// Included computer groups go through the same site rule as computers, with ComputerGroup
		// in the messages.
		if (o.getComputerGroupIDs() != null) {
			Site cgSite;
			for (Integer id : o.getComputerGroupIDs()) {
				ComputerGroup cg  = ComputerGroupHelper.getComputerGroupByID(id);
				cgSite = SiteHelper.getSiteForObject(cg);
				if (o.getSite().isAssigned()) {
					if (cgSite.isAssigned()
							&& cgSite.getID() == o.getSite().getID()) {
						if ((user.getAccessLevel() != Account.FULL_ACCESS)
								&& user.getCurrentSiteID() != cgSite.getID()) {
							status.setSuccessful(false);
							status.setMessage("ComputerGroup (ID:" + cg.getID()
									+ ", Name:" + cg.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
					else {
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID()
								+ ", Name:" + cg.getName()
								+ ") is not site-enabled for this site");
						return status;
					}
				}
				else {
					if (cgSite.isAssigned()) {
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID()
								+ ", Name:" + cg.getName()
								+ ") is enabled for a site.");
						return status;
					}
					if ((user.getAccessLevel() != Account.FULL_ACCESS)) {
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:"
								+ cg.getName()	+ ") is not site-enabled for this user");
						return status;
					}
				}
			}
		}
		// Excluded computers go through the same site rule as included ones, so a user cannot
		// exclude a computer they could not scope.
		if (o.getExcludedComputerIDs() != null) {
			Site csSite;
			for (Integer id : o.getExcludedComputerIDs()) {
				ComputerShell cs = ComputerHelper.getComputerByID(id);
				csSite = SiteHelper.getSiteForObject(cs);
				if (o.getSite().isAssigned()) {
					if (csSite.isAssigned()
							&& csSite.getID() == o.getSite().getID()) {
						if ((user.getAccessLevel() != Account.FULL_ACCESS)
								&& user.getCurrentSiteID() != csSite.getID()) {
							status.setSuccessful(false);
							status.setMessage("Computer (ID:" + cs.getID()
									+ ", Name:" + cs.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
					else {
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID()
								+ ", Name:" + cs.getName()
								+ ") is not site-enabled for this site");
						return status;
					}
				}
				else {
					if (csSite.isAssigned()) {
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID()
								+ ", Name:" + cs.getName()
								+ ") is enabled for a site.");
						return status;
					}
					if ((user.getAccessLevel() != Account.FULL_ACCESS)) {
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:"
								+ cs.getName()	+ ") is not site-enabled for this user");
						return status;
					}
				}
			}
		}
		// Excluded computer groups go through the same site rule. The status is returned unchanged
		// once every target passes.
		if (o.getExcludedComputerGroupIDs() != null) {
			Site cgSite;
			for (Integer id : o.getExcludedComputerGroupIDs()) {
				ComputerGroup cg  = ComputerGroupHelper.getComputerGroupByID(id);
				cgSite = SiteHelper.getSiteForObject(cg);
				if (o.getSite().isAssigned()) {
					if (cgSite.isAssigned()
							&& cgSite.getID() == o.getSite().getID()) {
						if ((user.getAccessLevel() != Account.FULL_ACCESS)
								&& user.getCurrentSiteID() != cgSite.getID()) {
							status.setSuccessful(false);
							status.setMessage("ComputerGroup (ID:" + cg.getID()
									+ ", Name:" + cg.getName()
									+ ") is not site-enabled for this user");
							return status;
						}
					}
					else {
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID()
								+ ", Name:" + cg.getName()
								+ ") is not site-enabled for this site");
						return status;
					}
				}
				else {
					if (cgSite.isAssigned()) {
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID()
								+ ", Name:" + cg.getName()
								+ ") is enabled for a site.");
						return status;
					}
					if ((user.getAccessLevel() != Account.FULL_ACCESS)) {
						status.setSuccessful(false);
						status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:"
								+ cg.getName()	+ ") is not site-enabled for this user");
						return status;
					}
				}
			}
		}
		return status;
	}
}
