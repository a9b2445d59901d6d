/*
 * Exposes directory bindings as an XML API resource. getObject finds a stored binding from the
 * URI's name or numeric id. directoryBindingXML turns a binding into name/value pairs: the shared
 * fields, then one nested block for its subtype. mapXMLToObject turns a request body back into
 * pairs. createObject picks the subclass from the submitted type text. Both createObject and
 * updateObject then apply the parsed definition, require a name and reject a name held by another
 * binding, reporting the outcome in a CRUDStatus.
 */
package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectoryBindingResource extends APIResource<DirectoryBinding> {

	/**
	 * The base class receives an empty DirectoryBinding and the helper bean; the other methods
	 * fetch the helper again from SpringBridge each time they need it.
	 */
	public DirectoryBindingResource() {
		super(new DirectoryBinding(), SpringBridge.beans().getDirectoryBindingHelper());
		
	}

	/**
	 * A non-blank name takes precedence over id. The id is used only when StringUtils.isNumeric
	 * accepts it, so "12" looks up binding 12, while "-12", "12a" or having neither value returns
	 * null.
	 */
	@Override
	protected DirectoryBinding getObject(Map<String, Object> uriVariables) {
		DirectoryBinding o = null;
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
		if (StringUtils.isNotBlank(name)) {
			try {
				// The name is URL-decoded as UTF-8 and trimmed before the lookup, so
				// "Main%20AD%20" is looked up as "Main AD".
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
			}
			o = directoryBindingHelper.getDirectoryBindingByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			o = directoryBindingHelper.getDirectoryBindingByID(id);
		}
		
		
		return o;
	}
	
	
	
	/**
	 * Serializes the inherited crudObject field; uriVariables is not consulted here.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
		DirectoryBinding o = crudObject;
		return directoryBindingXML(o);
	}
	
	
	
	
	/**
	 * The shared fields are written first in a fixed order. They are followed by a nested list
	 * whose element name is the lowercased XML label of the type display text.
	 */
	public static List<XMLObjectPair> directoryBindingXML(DirectoryBinding o) {
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("directory_binding", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));
		objectXML.add(new XMLObjectPair("priority", o.getPriority()));
		objectXML.add(new XMLObjectPair("domain", o.getDomain()));
		objectXML.add(new XMLObjectPair("username", o.getUsername()));
		objectXML.add(new XMLObjectPair("password", o.getPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<XMLObjectPair.XMLAttribute,String>(XMLObjectPair.XMLAttribute.SINCE,"9.23")));
		objectXML.add(new XMLObjectPair("computer_ou", o.getOu()));
		objectXML.add(new XMLObjectPair("type", o.getTypeDisplay()));
		List<XMLObjectPair> typeXML = new ArrayList<XMLObjectPair>();
		// typeXML is added while still empty and is filled by the switch below through the same
		// reference. For Likewise and unrecognised type codes it stays empty.
		objectXML.add(new XMLObjectPair(APIUtils.getXMLLabel(o.getTypeDisplay()).toLowerCase(), typeXML));
		// Each case casts o to the subclass for its type code, so a binding whose type code does
		// not match its class would throw ClassCastException here.
		switch (o.getType()) {
			case DirectoryBinding.TYPE_BUILT_IN_AD: // ActiveDirectory
				typeXML.add(new XMLObjectPair("forest", ((ActiveDirectory) o).getForest()));
				typeXML.add(new XMLObjectPair("cache_last_user", ((ActiveDirectory) o).isCacheLastUser()));
				typeXML.add(new XMLObjectPair("require_confirmation", ((ActiveDirectory) o).isRequireConfirmation()));
				typeXML.add(new XMLObjectPair("local_home", ((ActiveDirectory) o).isLocalHome()));
				typeXML.add(new XMLObjectPair("use_unc_path", ((ActiveDirectory) o).isUseUNCPath()));
				typeXML.add(new XMLObjectPair("mount_style", ((ActiveDirectory) o).getMountStyle()));
				typeXML.add(new XMLObjectPair("default_shell", ((ActiveDirectory) o).getDefaultShell()));
				typeXML.add(new XMLObjectPair("uid", ((ActiveDirectory) o).getMapUIDtoAttribute()));
				typeXML.add(new XMLObjectPair("user_gid", ((ActiveDirectory) o).getMapUserGIDtoAttribute()));
				typeXML.add(new XMLObjectPair("gid", ((ActiveDirectory) o).getMapGroupGIDtoAttribute()));
				typeXML.add(new XMLObjectPair("multiple_domains", ((ActiveDirectory) o).isMultipleDomains()));
				typeXML.add(new XMLObjectPair("preferred_domain", ((ActiveDirectory) o).getPreferredDomainServer()));
				typeXML.add(new XMLObjectPair("admin_groups", ((ActiveDirectory) o).getAdminGroups()));
				break;
			case DirectoryBinding.TYPE_BUILT_IN_OD: // OpenDirectory
				typeXML.add(new XMLObjectPair("encrypt_using_ssl", ((OpenDirectory) o).isEncryptUsingSSL()));
				typeXML.add(new XMLObjectPair("perform_secure_bind", ((OpenDirectory) o).isPerformSecureBind()));
				typeXML.add(new XMLObjectPair("use_for_authentication", ((OpenDirectory) o).isUseForAuthentication()));
				typeXML.add(new XMLObjectPair("use_for_contacts", ((OpenDirectory) o).isUseForContacts()));
				break;
			case DirectoryBinding.TYPE_ADMIT_MAC: // ADmitMac
				typeXML.add(new XMLObjectPair("require_confirmation", ((ADmitMac) o).isRequireConfirmation()));
				// ADmitMac reports local_home as the display text of its home directory type,
				// whereas the Active Directory case reports a boolean under the same name.
				typeXML.add(new XMLObjectPair("local_home", ((ADmitMac) o).getHomeDirectoryTypeDisplay()));
				typeXML.add(new XMLObjectPair("mount_style", ((ADmitMac) o).getMountStyle()));
				typeXML.add(new XMLObjectPair("default_shell", ((ADmitMac) o).getDefaultShell()));
				typeXML.add(new XMLObjectPair("mount_network_home", ((ADmitMac) o).isMountNetworkHome()));
				typeXML.add(new XMLObjectPair("place_home_folders", ((ADmitMac) o).getPlaceHomeFolders()));
				typeXML.add(new XMLObjectPair("uid", ((ADmitMac) o).getMapUIDtoAttribute()));
				typeXML.add(new XMLObjectPair("user_gid", ((ADmitMac) o).getMapUserGIDtoAttribute()));
				typeXML.add(new XMLObjectPair("gid", ((ADmitMac) o).getMapGroupGIDtoAttribute()));
				typeXML.add(new XMLObjectPair("admin_group", ((ADmitMac) o).getAdminGroup()));
				typeXML.add(new XMLObjectPair("cached_credentials", ((ADmitMac) o).getCachedCredentials()));
				typeXML.add(new XMLObjectPair("add_user_to_local", ((ADmitMac) o).isAddUserToLocal()));
				typeXML.add(new XMLObjectPair("users_ou", ((ADmitMac) o).getUsersOU()));
				typeXML.add(new XMLObjectPair("groups_ou", ((ADmitMac) o).getGroupsOU()));
				typeXML.add(new XMLObjectPair("printers_ou", ((ADmitMac) o).getPrintersOU()));
				typeXML.add(new XMLObjectPair("shared_folders_ou", ((ADmitMac) o).getSharedFoldersOU()));				
				break;
			case DirectoryBinding.TYPE_CENTRIFY: // Centrify
				typeXML.add(new XMLObjectPair("workstation_mode", ((Centrify) o).isWorkstationMode()));
				typeXML.add(new XMLObjectPair("overwrite_existing", ((Centrify) o).isOverwrite()));
				typeXML.add(new XMLObjectPair("update_PAM", ((Centrify) o).isUpdatePAM()));
				typeXML.add(new XMLObjectPair("zone", ((Centrify) o).getZone()));
				typeXML.add(new XMLObjectPair("preferred_domain_server", ((Centrify) o).getPreferredDomainServer()));
				
				break;
			case DirectoryBinding.TYPE_LIKEWISE: // Likewise
				break;
			default:
				break;
		}
		return objectXML;
	}
	
	/**
	 * Only the root's children are parsed here; subtype blocks are handled one level deeper by
	 * parse_directory_binding.
	 */
	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		List<XMLObjectPair> elements = parse_directory_binding(root.getChildNodes());
		return elements;
	}
	
	
	/**
	 * Whitespace text nodes are skipped. The five known subtype blocks become pairs holding a list
	 * of their leaf pairs. Any other element becomes a string pair: empty when it has no children,
	 * its trimmed text when it has exactly one child, and it is dropped when it has more. For
	 * example, <name> Main </name> yields ("name", "Main").
	 */
	protected List<XMLObjectPair> parse_directory_binding(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
				continue;
			else if ("active_directory".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_directory(x)));
			else if ("open_directory".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_directory(x)));
			else if ("admitmac".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_directory(x)));
			else if ("centrify".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_directory(x)));
			else if ("likewise".equals(nodeName))
				arguments.add(new XMLObjectPair(nodeName, parse_directory(x)));
			else if (x.getLength() == 0)
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if (x.getLength() == 1)
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
		}
		return arguments;
	}
	
	/**
	 * Applies the same leaf rules without recognising nested blocks. An element with exactly one
	 * child keeps that child's trimmed text content, and one with several children is dropped.
	 */
	protected List<XMLObjectPair> parse_directory(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
				continue;
			else if (x.getLength() == 0)
				arguments.add(new XMLObjectPair(nodeName, ""));
			else if (x.getLength() == 1)
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
		}
		return arguments;
	}
	
	
	/**
	 * Expects the first pair's value to be a list of pairs and takes the first "type" entry in it,
	 * matching type names case-insensitively. A missing or unknown type returns an unsuccessful
	 * status whose object is null.
	 */
	@Override
	protected CRUDStatus<DirectoryBinding> createObject(List<XMLObjectPair> elements) {
		DirectoryBinding o = null;
		CRUDStatus<DirectoryBinding> status = new CRUDStatus<DirectoryBinding>(true, o);
		String type = "";
		for (XMLObjectPair op : (List<XMLObjectPair>) elements.get(0).getValue()) {
			if ("type".equals(op.getName())) {
				type = (String) op.getValue();
				break;
			}
		}
		if ("Active Directory".equalsIgnoreCase(type))
			o = new ActiveDirectory();
		else if ("Open Directory".equalsIgnoreCase(type))
			o = new OpenDirectory();
		else if ("ADmitMac".equalsIgnoreCase(type))
			o = new ADmitMac();
		else if ("Centrify".equalsIgnoreCase(type))
			o = new Centrify();
		else if ("Likewise".equalsIgnoreCase(type))
			o = new Likewise();
		else {
			status.setSuccessful(false);
			status.setMessage("Problem with directory binding type");
			return status;
		}
		status = new CRUDStatus<DirectoryBinding>(true, o);
		// set_directory_binding returns a blank string on success and otherwise an error message,
		// which becomes the status message.
		String worked = o.set_directory_binding(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			// The name check runs before the duplicate lookup, so when both fail the later
			// "Duplicate name" message replaces the required-name message.
			status = checkRequiredFields(status);
			
			DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
			DirectoryBinding check = directoryBindingHelper.getDirectoryBindingByName(o.getName());
			// On create, any stored binding with the same name counts as a duplicate.
			if (check != null) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		}
		else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}

	@Override
	protected CRUDStatus<DirectoryBinding> updateObject(DirectoryBinding crudObject, List<XMLObjectPair> elements) {
		// Changes are applied to the object returned by getCopy, not to crudObject, and that
		// object is what the status carries.
		DirectoryBinding o = crudObject.getCopy();
		CRUDStatus<DirectoryBinding> status = new CRUDStatus<DirectoryBinding>(true, o);
		String worked = o.set_directory_binding(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			
			DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
			DirectoryBinding check = directoryBindingHelper.getDirectoryBindingByName(o.getName());
			// A match with the same ID is the binding being updated, so keeping its own name is
			// not treated as a duplicate.
			if (check != null && check.getID() != o.getID()) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		}
		else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}
	
	/**
	 * Only the name is required. The given status is changed in place and returned, and it is left
	 * untouched when the name is non-blank.
	 */
	private CRUDStatus<DirectoryBinding> checkRequiredFields(CRUDStatus<DirectoryBinding> status) {
		DirectoryBinding o = status.getCrudObject();
		
		if (StringUtils.isBlank(o.getName())) {
			status.setSuccessful(false);
			status.setMessage("Directory binding name is required");
		}
		return status;
	}

}
