/*
 * Serves computer extension attributes through the API. getObject finds the target by decoded name
 * or numeric id. mapObjectToXML turns the inherited crudObject into nested XMLObjectPair lists for
 * output, while mapXMLToObject and the parse_ methods turn an incoming element tree into pair
 * lists of the same shape. createObject and updateObject pass those pairs through
 * getObjectDefinition into set_computer_extension_attribute, then check that a name is present and
 * not taken, and report the outcome in a CRUDStatus.
 */
package com.pelreren.jss.objects.computer;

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

public class ComputerExtensionAttributeResource extends APIResource<ComputerExtensionAttribute> {

    public ComputerExtensionAttributeResource() {
        super(new ComputerExtensionAttribute(), new ComputerExtensionAttributeHelper());
    }

    @Override
    protected ComputerExtensionAttribute getObject(Map<String, Object> uriVariables) {
        ComputerExtensionAttribute o = null;

        // When both name and id are non-blank, the name lookup is used and the id is ignored.
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");

        if (StringUtils.isNotBlank(name)) {
            try {
                // Percent-decoding turns "Disk%20Type" into "Disk Type" before the lookup, and the
                // trim drops any surrounding spaces.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                // noop
            }
            o = ComputerExtensionAttributeHelper.getComputerExtensionAttributeByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = ComputerExtensionAttributeHelper.getComputerExtensionAttributeByID(id);
        }

        // Null when neither key is present or the matching lookup finds nothing.
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // Output comes from the inherited crudObject, not from uriVariables, so that field must
        // already hold the object to describe.
        ComputerExtensionAttribute o = crudObject;

        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("computer_extension_attribute", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("description", o.getDescription()));

        List<XMLObjectPair> inputTypeXML;

        String dataType = o.getDataTypeOption();
        // A data type of "Number" is written as "Integer"; any other value passes through
        // unchanged.
        objectXML.add(new XMLObjectPair("data_type", "Number".equals(dataType) ? "Integer" : dataType));
        // Each platform with a non-blank script adds its own input_type entry, so a script
        // attribute yields zero, one or two of them, for example two when both Mac and Windows
        // scripts are set.
        if (o.getType() == ExtensionAttribute.TYPE_SCRIPT) {
            if (StringUtils.isNotBlank(o.getScriptContentsMac())) {
                inputTypeXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("input_type", inputTypeXML));
                inputTypeXML.add(new XMLObjectPair("type", "script"));
                inputTypeXML.add(new XMLObjectPair("platform", "Mac"));
                inputTypeXML.add(new XMLObjectPair("script", o.getScriptContentsMac()));
            }
            if (StringUtils.isNotBlank(o.getScriptContentsWindows())) {
                inputTypeXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("input_type", inputTypeXML));
                inputTypeXML.add(new XMLObjectPair("type", "script"));
                inputTypeXML.add(new XMLObjectPair("platform", "Windows"));
                inputTypeXML.add(new XMLObjectPair("scripting_language", o.getScriptTypeWindows()));
                inputTypeXML.add(new XMLObjectPair("script", o.getScriptContentsWindows()));
            }
        } else {
            // Non-script types get exactly one input_type entry; a type matching none of the three
            // branches below leaves that entry empty.
            inputTypeXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("input_type", inputTypeXML));
            if (o.getType() == ExtensionAttribute.TYPE_POPUP_MENU) {
                inputTypeXML.add(new XMLObjectPair("type", "Pop-up Menu"));
                List<XMLObjectPair> popupChoiceXML = new ArrayList<>();
                inputTypeXML.add(new XMLObjectPair("popup_choices", popupChoiceXML));
                // One choice element is written per pop-up value, in list order.
                for (String choice : o.getPopupMenuValues()) {
                    popupChoiceXML.add(new XMLObjectPair("choice", choice));
                }
            } else if (o.getType() == ExtensionAttribute.TYPE_LDAP) {
                inputTypeXML.add(new XMLObjectPair("type", "LDAP Attribute Mapping"));
                inputTypeXML.add(new XMLObjectPair("attribute_mapping", o.getLDAPAttributeMapping()));
            } else if (o.getType() == ExtensionAttribute.TYPE_TEXT) {
                inputTypeXML.add(new XMLObjectPair("type", "Text Field"));
            }
        }
        objectXML.add(new XMLObjectPair("inventory_display", o.getDisplayInSection()));
        objectXML.add(new XMLObjectPair("recon_display", o.getPromptInSection()));
        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // The root's direct children become top-level pairs keyed by element name.
        List<XMLObjectPair> elements = parse_computer_extension_attribute(root.getChildNodes());
        return elements;
    }

    /**
     * "#text" nodes, such as whitespace between elements, are skipped and input_type is parsed one
     * level deeper. A leaf with no children becomes an empty string, one with a single child
     * becomes its trimmed text, so <name> Foo </name> gives ("name", "Foo"). An element with two
     * or more children is dropped without notice.
     */
    protected List<XMLObjectPair> parse_computer_extension_attribute(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("input_type".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_input_type(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, StringUtils.EMPTY));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Same rules as the level above, with popup_choices as the only element parsed further.
     */
    protected List<XMLObjectPair> parse_input_type(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("popup_choices".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_popup_choices(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, StringUtils.EMPTY));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Each child element of popup_choices becomes one pair under the same empty, text or dropped
     * rule, with no further nesting.
     */
    protected List<XMLObjectPair> parse_popup_choices(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, StringUtils.EMPTY));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<ComputerExtensionAttribute> createObject(List<XMLObjectPair> elements) {

        ComputerExtensionAttribute computerExtensionAttribute = new ComputerExtensionAttribute();
        CRUDStatus<ComputerExtensionAttribute> status = new CRUDStatus<>(true, computerExtensionAttribute);
        // A blank return means the definition was applied; any other string becomes the failure
        // message.
        String worked = computerExtensionAttribute.set_computer_extension_attribute(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            // The name check runs before the duplicate check, so when both fail the later
            // "Duplicate name" message replaces the first.
            status = checkRequiredFields(status);
            // Any existing attribute with the same name blocks creation.
            ComputerExtensionAttribute check = ComputerExtensionAttributeHelper.getComputerExtensionAttributeByName(computerExtensionAttribute.getName());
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
    protected CRUDStatus<ComputerExtensionAttribute> updateObject(ComputerExtensionAttribute crudObject, List<XMLObjectPair> elements) {

        // Changes go onto the object returned by getClone, and that object is what the status
        // carries.
        ComputerExtensionAttribute computerExtensionAttribute = crudObject.getClone();
        CRUDStatus<ComputerExtensionAttribute> status = new CRUDStatus<>(true, computerExtensionAttribute);
        String worked = computerExtensionAttribute.set_computer_extension_attribute(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            ComputerExtensionAttribute check = ComputerExtensionAttributeHelper.getComputerExtensionAttributeByName(computerExtensionAttribute.getName());
            // A matching name passes only when it belongs to this same id, so keeping one's own
            // name succeeds while taking another attribute's name fails.
            if (check != null && check.getID() != computerExtensionAttribute.getID()) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    private CRUDStatus<ComputerExtensionAttribute> checkRequiredFields(CRUDStatus<ComputerExtensionAttribute> status) {
        ComputerExtensionAttribute computerExtensionAttribute = status.getCrudObject();
        // Name is the only required field; an all-whitespace name counts as blank.
        if (StringUtils.isBlank(computerExtensionAttribute.getName())) {
            status.setSuccessful(false);
            status.setMessage("ComputerExtensionAttribute name is required");
        }
        return status;
    }
}
