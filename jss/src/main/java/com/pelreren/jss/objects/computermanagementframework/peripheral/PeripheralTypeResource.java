/*
 * Exposes peripheral types through the XML API on top of the PeripheralTypeHelper caches. A
 * request resolves its object by URL-decoded name, or else by numeric ID. Output XML lists each
 * named field with its order, type and, for menu fields, its choices. Incoming XML is turned into
 * nested name/value pairs by four parse methods, one per nesting level, and the result is applied
 * through set_peripheral_type. Creates and updates are then checked for a required name and for a
 * duplicate name.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PeripheralTypeResource extends APIResource<PeripheralType> {

	public PeripheralTypeResource() {
		super(new PeripheralType(), new PeripheralTypeHelper());
	}

	@Override
	protected PeripheralType getObject(Map<String, Object> uriVariables) {
		// A non-blank name takes precedence over the ID. The name lookup is exact and
		// case-sensitive after trimming, and isNumeric rejects signs and decimals, so "-1" or
		// "2.0" finds nothing.
		PeripheralType o = null;
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		if (StringUtils.isNotBlank(name)) {
			try {
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException uee) {
			}
			o = PeripheralTypeHelper.getPeripheralTypeByName(name);
		} else {
			if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
				o = PeripheralTypeHelper.getPeripheralTypeByID(id);
			}
		}
		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
		PeripheralType o = crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("peripheral_type", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));
		List<XMLObjectPair> fieldsXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("fields", fieldsXML));
		// Field slots with a blank name are left out. The order shown is one more than
		// getFieldNumber returns for the name. Every field gets a choices element, but it is
		// filled only when the type equals TYPE_MENU exactly, with a case-sensitive comparison.
		for (PeripheralTypeField ptf : o.getFields()) {
			String name = ptf.getName();
			String type = ptf.getType();
			if (StringUtils.isNotBlank(name)) {
				List<XMLObjectPair> fieldXML = new ArrayList<XMLObjectPair>();
				fieldsXML.add(new XMLObjectPair("field", fieldXML));
				fieldXML.add(new XMLObjectPair("name", name));
				fieldXML.add(new XMLObjectPair("order", o.getFieldNumber(name) + 1));
				fieldXML.add(new XMLObjectPair("type", type));
				List<XMLObjectPair> choicesXML = new ArrayList<XMLObjectPair>();
				fieldXML.add(new XMLObjectPair("choices", choicesXML));
				if (PeripheralType.TYPE_MENU.equals(type)) {
					for (String choice : ptf.getChoices()) {
						choicesXML.add(new XMLObjectPair("choice", choice));
					}
				}
			}
		}
		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		List<XMLObjectPair> elements = parse_peripheral_type(root.getChildNodes());
		return elements;
	}

	/**
	 * Whitespace text nodes are skipped. The fields element recurses into parse_fields, a
	 * childless element maps to an empty string, and a single-child element maps to its trimmed
	 * text, so <name> Printer </name> gives ("name", "Printer"). Elements with more children are
	 * dropped.
	 */
	protected List<XMLObjectPair> parse_peripheral_type(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if ("fields".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, parse_fields(x)));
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
	 * Each field element recurses into parse_field; other children follow the same empty,
	 * single-text or dropped rules.
	 */
	protected List<XMLObjectPair> parse_fields(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if ("field".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, parse_field(x)));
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
	 * A choices element recurses into parse_choices, and leaves such as name, order and type map
	 * to their trimmed text.
	 */
	protected List<XMLObjectPair> parse_field(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName)) {
				if ("choices".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, parse_choices(x)));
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
	 * Each child keeps its own tag name as the pair name, so every choice element becomes a
	 * separate ("choice", text) pair.
	 */
	protected List<XMLObjectPair> parse_choices(NodeList nl) {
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
	 * set_peripheral_type returns a blank string on success, or otherwise a message, which becomes
	 * the failure message. A name already present in the cache fails creation, and that message
	 * replaces a required-name message.
	 */
	@Override
	protected CRUDStatus<PeripheralType> createObject(List<XMLObjectPair> elements) {
		PeripheralType o = new PeripheralType();
		CRUDStatus<PeripheralType> status = new CRUDStatus<PeripheralType>(true, o);
		String worked = o.set_peripheral_type(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			PeripheralType check = PeripheralTypeHelper.getPeripheralTypeByName(o.getName());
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
	protected CRUDStatus<PeripheralType> updateObject(PeripheralType crudObject, List<XMLObjectPair> elements) {
		// Changes are applied to the object from getCopy, and the status carries that object.
		PeripheralType o = crudObject.getCopy();
		CRUDStatus<PeripheralType> status = new CRUDStatus<PeripheralType>(true, o);
		String worked = o.set_peripheral_type(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			PeripheralType check = PeripheralTypeHelper.getPeripheralTypeByName(o.getName());
			// A match with the same ID is the object itself, so a type may keep its current name.
			if (check != null && check.getID() != o.getID()) {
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
	 * Only the name is required, and a blank or whitespace-only name fails.
	 */
	private CRUDStatus<PeripheralType> checkRequiredFields(CRUDStatus<PeripheralType> status) {
		PeripheralType o = status.getCrudObject();
		if (StringUtils.isBlank(o.getName())) {
			status.setSuccessful(false);
			status.setMessage("PeripheralType name is required");
		}
		return status;
	}
}
