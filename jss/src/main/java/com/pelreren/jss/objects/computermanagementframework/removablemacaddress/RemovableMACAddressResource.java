/*
 * Exposes removable MAC addresses through the XML API. getObject finds the target by name or id in
 * the helper's cache, and mapXMLToObject flattens the request body into name/value pairs.
 * createObject and updateObject apply those pairs to a new object or to a copy of the existing
 * one, then check that a name is present and not already taken. The returned status carries the
 * object and, on failure, a message.
 */
package com.pelreren.jss.objects.computermanagementframework.removablemacaddress;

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

public class RemovableMACAddressResource extends APIResource<RemovableMACAddress> {

	public RemovableMACAddressResource() {
		super(new RemovableMACAddress(), new RemovableMACAddressHelper());
	}

	@Override
	protected RemovableMACAddress getObject(Map<String, Object> uriVariables) {
		RemovableMACAddress o = null;

		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");

		// A non-blank name takes precedence over id, and the decoded, trimmed name is looked up
		// without regard to case. If decoding throws, the raw name is used unchanged.
		if (StringUtils.isNotBlank(name)) {
			try {
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				;
			}

			o = RemovableMACAddressHelper.getRemovableMACAddressByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			o = RemovableMACAddressHelper.getRemovableMACAddressByID(id);
		}

		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
		RemovableMACAddress o = crudObject;

		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("removable_mac_address", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));

		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		List<XMLObjectPair> elements = parse_removable_mac_address(root.getChildNodes());

		return elements;
	}

	/**
	 * Only direct children are read. Text nodes between elements are skipped, an empty element
	 * gives an empty string, an element with one child gives that child's trimmed text, and
	 * elements with more children are dropped. For example, <name> aa </name> becomes the pair
	 * name, "aa".
	 */
	protected List<XMLObjectPair> parse_removable_mac_address(NodeList nodeList) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			NodeList children = node.getChildNodes();
			String nodeName = node.getNodeName();

			if ("#text".equals(nodeName)) {
				// do nothing
			} else if (children.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (children.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}

	@Override
	protected CRUDStatus<RemovableMACAddress> createObject(List<XMLObjectPair> elements) {
		RemovableMACAddress o = new RemovableMACAddress();
		CRUDStatus<RemovableMACAddress> status = new CRUDStatus<RemovableMACAddress>(true, o);;

		String worked = o.set_removable_mac_address(getObjectDefinition(elements));

		if (StringUtils.isBlank(worked)) {
			// The duplicate check runs after the required-field check, so when both fail its
			// message replaces the "name is required" message.
			status = checkRequiredFields(status);

			// The lookup ignores case, so an address that differs from an existing one only in
			// letter case counts as a duplicate.
			RemovableMACAddress check = RemovableMACAddressHelper.getRemovableMACAddressByName(o.getName());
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
	protected CRUDStatus<RemovableMACAddress> updateObject(RemovableMACAddress crudObject, List<XMLObjectPair> elements) {
		// Changes go onto a copy, so the cached object stays untouched if validation fails.
		RemovableMACAddress o = crudObject.getCopy();
		CRUDStatus<RemovableMACAddress> status = new CRUDStatus<RemovableMACAddress>(true, o);

		String worked = o.set_removable_mac_address(getObjectDefinition(elements));

		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);

			RemovableMACAddress check = RemovableMACAddressHelper.getRemovableMACAddressByName(o.getName());
			// The copy keeps the existing id because set_removable_mac_address ignores incoming
			// ids, so finding the object itself by name is not treated as a duplicate.
			if ((check != null) && (check.getID() != o.getID())) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	private CRUDStatus<RemovableMACAddress> checkRequiredFields(CRUDStatus<RemovableMACAddress> status) {
		RemovableMACAddress o = status.getCrudObject();
		if (StringUtils.isBlank(o.getName())) {
			status.setSuccessful(false);
			status.setMessage("RemovableMACAddress name is required");
		}

		return status;
	}
}
