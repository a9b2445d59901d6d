/*
 * Serves a REST resource for mobile device extension attributes, moving them between stored
 * objects and nested XMLObjectPair lists. getObject picks the target from the URL-decoded name or
 * a numeric id, and mapObjectToXML turns the current crudObject into nested pairs for output. The
 * parse methods walk incoming XML one level each (top-level fields, then input_type, then
 * popup_choices) to build matching nested pairs. createObject and updateObject pass those pairs
 * through getObjectDefinition into set_mobile_device_extension_attribute, then require a non-blank
 * name held by no other attribute, and report the result in a CRUDStatus.
 */
package com.pelreren.jss.objects.mobiledevice;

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

/** 
 * The REST Resource for a MobileDeviceExtensionAttribute object. Implements various
 * methods for handling any REST HTTP request regarding a MobileDeviceExtensionAttribute
 * object. The object is referenced either by name or by numeric ID.
 */
public class MobileDeviceExtensionAttributeResource extends APIResource<MobileDeviceExtensionAttribute> {

    public MobileDeviceExtensionAttributeResource() {
        super(new MobileDeviceExtensionAttribute(), new MobileDeviceExtensionAttributeHelper());
    }

    /** 
     * Returns the MobileDeviceExtensionAttribute that this resource refers to. The name takes
     * precedence over the ID; if neither a name nor a numeric ID is present, returns null.
     * Other URI variables are ignored.
     */
    @Override
    protected MobileDeviceExtensionAttribute getObject(Map<String, Object> uriVariables) {
        MobileDeviceExtensionAttribute o = null;
        // Both variables are cast to String, so a non-String value under either key throws
        // ClassCastException; a missing key yields null, which isNotBlank treats as absent.
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotBlank(name)) {
            try {
                // Decoding turns percent escapes and '+' into characters, e.g. "Battery%20Level"
                // becomes "Battery Level", and the trim drops outer spaces before the name lookup;
                // if decode throws, name keeps its raw form.
                name = URLDecoder.decode(name, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException e) {
            }
            o = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByName(name);
        }
        else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByID(id);
        }
        return o;
    }

    /** 
     * Maps the current object to a list of XML key-value pairs.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // Reads the resource's crudObject field; uriVariables is not consulted.
        MobileDeviceExtensionAttribute o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("mobile_device_extension_attribute", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("description", o.getDescription()));
        // Any other data type value, including null, is passed through unchanged.
        String dataType = o.getDataTypeOption();
        // the Number data type is reported as Integer
        objectXML.add(new XMLObjectPair("data_type", "Number".equals(dataType) ? "Integer" : dataType));
        // The input_type list is stored in objectXML before it is filled, so the entries added
        // below still appear under input_type.
        List<XMLObjectPair> inputTypeXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("input_type", inputTypeXML));
        // Popup menus get a popup_choices list with one choice per menu value in order, LDAP types
        // get their attribute mapping, and every other type is reported as a plain text field.
        if (o.getType() == ExtensionAttribute.TYPE_POPUP_MENU) {
            inputTypeXML.add(new XMLObjectPair("type", "Pop-up Menu"));
            List<XMLObjectPair> popupChoiceXML = new ArrayList<>();
            inputTypeXML.add(new XMLObjectPair("popup_choices", popupChoiceXML));
            for (String choice : o.getPopupMenuValues()) {
                popupChoiceXML.add(new XMLObjectPair("choice", choice));
            }
        }
        else if (o.getType() == ExtensionAttribute.TYPE_LDAP) {
            inputTypeXML.add(new XMLObjectPair("type", "LDAP Attribute Mapping"));
            inputTypeXML.add(new XMLObjectPair("attribute_mapping", o.getLDAPAttributeMapping()));
        }
        else {
            inputTypeXML.add(new XMLObjectPair("type", "Text Field"));
        }
        objectXML.add(new XMLObjectPair("inventory_display", o.getDisplayInSection()));
        return objectXML;
    }

    /** 
     * Maps the children of the XML root element to key-value pairs.
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // Only direct children of root are read; the root element's own name is not checked.
        List<XMLObjectPair> elements = parse_mobile_device_extension_attribute(root.getChildNodes());
        return elements;
    }

    /** 
     * Parses document for mobile device extension attribute-specific fields into key-value pairs.
     */
    protected List<XMLObjectPair> parse_mobile_device_extension_attribute(NodeList nl) {
        // Each child element becomes one pair: "#text" nodes such as whitespace between tags are
        // skipped, input_type is parsed recursively, an empty element maps to "", and an element
        // with one child maps to that child's trimmed text, e.g. <name> Model </name> gives
        // ("name", "Model"). Elements with two or more children produce no pair.
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("input_type".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_input_type(x)));
                }
                else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /** 
     * Parses document for input type fields into key-value pairs.
     */
    protected List<XMLObjectPair> parse_input_type(NodeList nl) {
        // Same rules one level down, with popup_choices as the only element parsed further.
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("popup_choices".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_popup_choices(x)));
                }
                else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /** 
     * Parses document for popup choices field into key-value pairs.
     */
    protected List<XMLObjectPair> parse_popup_choices(NodeList nl) {
        // Leaf level with no further nesting: repeated choice elements each give their own pair,
        // kept in document order.
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<MobileDeviceExtensionAttribute> createObject(List<XMLObjectPair> elements) {
        // The status starts successful; a blank return from set_mobile_device_extension_attribute
        // means the fields were applied, and any other return becomes the failure message.
        MobileDeviceExtensionAttribute mobileDeviceExtensionAttribute = new MobileDeviceExtensionAttribute();
        CRUDStatus<MobileDeviceExtensionAttribute> status = new CRUDStatus<MobileDeviceExtensionAttribute>(true, mobileDeviceExtensionAttribute);
        String worked = mobileDeviceExtensionAttribute.set_mobile_device_extension_attribute(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // After the name check, any existing attribute with the same name fails the create;
            // its "Duplicate name" message replaces the required-name message if both apply.
            status = checkRequiredFields(status);
            MobileDeviceExtensionAttribute check = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByName(mobileDeviceExtensionAttribute.getName());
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
    protected CRUDStatus<MobileDeviceExtensionAttribute> updateObject(MobileDeviceExtensionAttribute crudObject, List<XMLObjectPair> elements) {
        // Changes are applied to the object from getClone rather than to crudObject itself, and
        // that object is what the status carries.
        MobileDeviceExtensionAttribute mobileDeviceExtensionAttribute = crudObject.getClone();
        CRUDStatus<MobileDeviceExtensionAttribute> status = new CRUDStatus<MobileDeviceExtensionAttribute>(true, mobileDeviceExtensionAttribute);
        String worked = mobileDeviceExtensionAttribute.set_mobile_device_extension_attribute(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            MobileDeviceExtensionAttribute check = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByName(mobileDeviceExtensionAttribute.getName());
            if (check != null) {
                // A name match counts as a duplicate only when it belongs to a different
                // attribute, so keeping the current name passes: updating id 5 named "Model" finds
                // id 5 and succeeds, while a match on id 8 fails.
                if (check.getID() != mobileDeviceExtensionAttribute.getID()) {
                    status.setSuccessful(false);
                    status.setMessage("Duplicate name");
                }
            }
        }
        else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Only the name is required; a blank name marks the given status failed and the same status
     * object is returned.
     */
    private CRUDStatus<MobileDeviceExtensionAttribute> checkRequiredFields(CRUDStatus<MobileDeviceExtensionAttribute> status) {
        MobileDeviceExtensionAttribute mobileDeviceExtensionAttribute = status.getCrudObject();
        if (StringUtils.isBlank(mobileDeviceExtensionAttribute.getName())) {
            status.setSuccessful(false);
            status.setMessage("MobileDeviceExtensionAttribute name is required");
        }
        return status;
    }
}
