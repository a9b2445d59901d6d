/*
 * Maps user extension attributes between the object model and XML for an API resource built on
 * APIResource. getObject finds the target by its URL-decoded name or, failing that, by a numeric
 * id. mapObjectToXML turns the object in the inherited crudObject field into a nested
 * XMLObjectPair tree whose input_type branch depends on the attribute type. mapXMLToObject walks
 * incoming DOM children through three nested parsers into a similar tree. createObject and
 * updateObject feed that tree, through getObjectDefinition, into set_user_extension_attribute and
 * then run the required-name and duplicate-name checks on the returned CRUDStatus.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserExtensionAttributeResource extends APIResource<UserExtensionAttribute> {

	public UserExtensionAttributeResource() {
		super(new UserExtensionAttribute(), new UserExtensionAttributeHelper());
	}
	
	/**
	 * A non-blank name wins over the id when both are present. The id is used only when it is all
	 * digits, and anything else returns null, as does a lookup miss.
	 */
	@Override
	protected UserExtensionAttribute getObject(Map<String, Object> uriVariables) {
		UserExtensionAttribute o = null;
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		if (StringUtils.isNotBlank(name)) {
			try {
				// The name arrives URL-encoded, so it is decoded as UTF-8 and trimmed before the
				// lookup; for example "Dept+Code%20" becomes "Dept Code " and then "Dept Code".
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {}
			o = UserExtensionAttributeHelper.getUserExtensionAttributeByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			o = UserExtensionAttributeHelper.getUserExtensionAttributeByID(id);
		}		
		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
		// Serialises the object held in crudObject; uriVariables is not consulted here.
		UserExtensionAttribute o = this.crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("user_extension_attribute", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));
		objectXML.add(new XMLObjectPair("description", o.getDescription()));
		
		String dataType = o.getDataTypeOption();
		// A data type option of "Number" is written as "Integer", and every other value, including
		// null, passes through unchanged.
		objectXML.add(new XMLObjectPair("data_type", "Number".equals(dataType) ? "Integer" : dataType));
		
		List<XMLObjectPair> inputTypeXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("input_type", inputTypeXML));
		// Pop-up, script and LDAP types each get their own details, and any other type is written
		// as a plain text field.
		if (o.getType() == ExtensionAttribute.TYPE_POPUP_MENU) {
			inputTypeXML.add(new XMLObjectPair("type", "Pop-up Menu"));
			List<XMLObjectPair> popupChoiceXML = new ArrayList<XMLObjectPair>();
			inputTypeXML.add(new XMLObjectPair("popup_choices", popupChoiceXML));
			for (String choice : o.getPopupMenuValues()) {
				popupChoiceXML.add(new XMLObjectPair("choice", choice));		
			}
		} else if (o.getType() == ExtensionAttribute.TYPE_SCRIPT) {
			inputTypeXML.add(new XMLObjectPair("type", "script"));
			// At most one script is written: the Mac script when it is non-blank, otherwise the
			// Windows script with its language. If both are blank, only the type element appears.
			if (StringUtils.isNotBlank(o.getScriptContentsMac())) {
				inputTypeXML.add(new XMLObjectPair("platform", "Mac"));
				inputTypeXML.add(new XMLObjectPair("script", o.getScriptContentsMac()));
			} else if (StringUtils.isNotBlank(o.getScriptContentsWindows())) {
				inputTypeXML.add(new XMLObjectPair("platform", "Windows"));
				inputTypeXML.add(new XMLObjectPair("scripting_language", o.getScriptTypeWindows()));
				inputTypeXML.add(new XMLObjectPair("script", o.getScriptContentsWindows()));
			}
		} else if (o.getType() == ExtensionAttribute.TYPE_LDAP) {
			inputTypeXML.add(new XMLObjectPair("type", "LDAP Attribute Mapping"));
			inputTypeXML.add(new XMLObjectPair("attribute_mapping", o.getLDAPAttributeMapping()));
		} else {
			inputTypeXML.add(new XMLObjectPair("type", "Text Field"));
		}
		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		List<XMLObjectPair> elements = this.parse_user_extension_attribute(root.getChildNodes());
		return elements;
	}

    /**
     * Whitespace text nodes (named "#text") are skipped, input_type recurses into
     * parse_input_type, an empty element becomes "", and an element with exactly one child yields
     * that child's trimmed text. Elements with two or more children are left out of the list.
     */
    protected List<XMLObjectPair> parse_user_extension_attribute(NodeList nl) {
    	List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
    	for (int i = 0; i < nl.getLength(); i++) {
    		Node n = nl.item(i);
    		NodeList x = n.getChildNodes();
    		String nodeName = n.getNodeName();
    		if (!"#text".equals(nodeName)) {
    			if ("input_type".equals(nodeName)) {
    				arguments.add(new XMLObjectPair(nodeName, this.parse_input_type(x)));
    			} else if (x.getLength() == 0) {
    				arguments.add(new XMLObjectPair(nodeName, ""));
    			} else if (x.getLength() == 1) {
    				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
    			}
    		}
    	}
    	return arguments;
    }
    
    /**
     * Applies the same rules one level down, except that popup_choices is handed to
     * parse_popup_choices.
     */
    protected List<XMLObjectPair> parse_input_type(NodeList nl) {
    	List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
    	for (int i = 0; i < nl.getLength(); i++) {
    		Node n = nl.item(i);
    		NodeList x = n.getChildNodes();
    		String nodeName = n.getNodeName();
    		if (!"#text".equals(nodeName)) {
    			if ("popup_choices".equals(nodeName)) {
    				arguments.add(new XMLObjectPair(nodeName, this.parse_popup_choices(x)));
    			} else if (x.getLength() == 0) {
    				arguments.add(new XMLObjectPair(nodeName, ""));
    			} else if (x.getLength() == 1) {
    				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
    			}
    		}
    	}
    	return arguments;
    }
    
    /**
     * Each choice element becomes its own pair with its trimmed text, so repeated "choice" names
     * produce repeated pairs in document order.
     */
    protected List<XMLObjectPair> parse_popup_choices(NodeList nl) {
    	List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
    	for (int i = 0; i < nl.getLength(); i++) {
    		Node n = nl.item(i);
    		NodeList x = n.getChildNodes();
    		String nodeName = n.getNodeName();
    		if (!"#text".equals(nodeName)) {
    			if (x.getLength() == 0) {
    				arguments.add(new XMLObjectPair(nodeName, ""));
    			} else if (x.getLength() == 1) {
    				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
    			}
    		}
    	}
    	return arguments;
    }

	/**
	 * The status starts successful and holds a fresh object. set_user_extension_attribute returns
	 * a blank string on success or an error message, which becomes the status message. The
	 * required-name check runs before the duplicate check, so a duplicate message replaces an
	 * earlier one.
	 */
	@Override
	protected CRUDStatus<UserExtensionAttribute> createObject(List<XMLObjectPair> elements) {
		UserExtensionAttribute userExtensionAttribute = new UserExtensionAttribute();
		CRUDStatus<UserExtensionAttribute> status = new CRUDStatus<UserExtensionAttribute>(true, userExtensionAttribute);		
		String worked = userExtensionAttribute.set_user_extension_attribute(super.getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {			
			status = this.checkRequiredFields(status);
			// On create, any stored attribute with the same name is a conflict.
			UserExtensionAttribute check = UserExtensionAttributeHelper.getUserExtensionAttributeByName(userExtensionAttribute.getName());
			if (check != null) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");						
			}
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}

	@Override
	protected CRUDStatus<UserExtensionAttribute> updateObject(UserExtensionAttribute crudObject, List<XMLObjectPair> elements) {
		// Changes are applied to a clone, so the object passed in is not altered by this method.
		UserExtensionAttribute userExtensionAttribute = crudObject.getClone();
		CRUDStatus<UserExtensionAttribute> status = new CRUDStatus<UserExtensionAttribute>(true, userExtensionAttribute);
		String worked = userExtensionAttribute.set_user_extension_attribute(super.getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {		
			status = this.checkRequiredFields(status);
			UserExtensionAttribute check = UserExtensionAttributeHelper.getUserExtensionAttributeByName(userExtensionAttribute.getName());
			// On update, a name match is a conflict only when it belongs to another ID, so keeping
			// an attribute's own name passes; for example IDs 7 and 7 pass, while 7 and 9 fail.
			if (check != null && (check.getID() != userExtensionAttribute.getID())) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");						
			}
			
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}

	/**
	 * Only the name is required, and a blank or whitespace-only name fails. The same status
	 * instance is returned.
	 */
	private CRUDStatus<UserExtensionAttribute> checkRequiredFields(CRUDStatus<UserExtensionAttribute> status) {
		UserExtensionAttribute userExtensionAttribute = status.getCrudObject();
		if (StringUtils.isBlank(userExtensionAttribute.getName())) {			
			status.setSuccessful(false);
			status.setMessage("UserExtensionAttribute name is required");			
		}
		return status;
	}
}
