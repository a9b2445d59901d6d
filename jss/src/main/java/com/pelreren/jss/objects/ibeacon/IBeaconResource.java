/*
 * Exposes beacon definitions through the XML API by filling APIResource's hooks: lookup by name or
 * id, rendering one or all beacons as nested XMLObjectPair lists, turning a request element into
 * name/value pairs, and validating create and update requests. Every data access goes through the
 * IBeaconHelper bean obtained from SpringBridge, and validation reports problems as CRUDStatus
 * messages instead of exceptions.
 */
package com.pelreren.jss.objects.ibeacon;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IBeaconResource extends APIResource<IBeacon> {

	public static final String IBEACON_RESOURCE_FIELD_CLASSNAME = "ibeacon";
	public static final String IBEACON_RESOURCE_FIELD_CLASSNAME_PLURAL = "ibeacons";
	public static final String IBEACON_RESOURCE_FIELD_ID = "id";
	public static final String IBEACON_RESOURCE_FIELD_NAME = "name";
	public static final String IBEACON_RESOURCE_FIELD_UUID = "uuid";
	public static final String IBEACON_RESOURCE_FIELD_MAJOR = "major";
	public static final String IBEACON_RESOURCE_FIELD_MINOR = "minor";
	public static final String IBEACON_RESOURCE_FIELD_SIZE = "size";


	public IBeaconResource() {
		super(new IBeacon(), SpringBridge.beans().getIBeaconHelper());
	}

	@Override
	protected IBeacon getObject(Map<String, Object> uriVariables) {
		IBeacon o = null;


		String name = (String) uriVariables.get(IBEACON_RESOURCE_FIELD_NAME);
		String id = (String) uriVariables.get(IBEACON_RESOURCE_FIELD_ID);
		IBeaconHelper iBeaconHelper = SpringBridge.beans().getIBeaconHelper();
		// A name in the URI wins over an id; the id is tried only when the name is blank.
		if (StringUtils.isNotBlank(name)) {
			try {
				// Names arrive URL-encoded, so Lobby%20A becomes Lobby A; if the encoding
				// exception is raised, the raw untrimmed name is used.
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				//whocares!
			}
			o = iBeaconHelper.getIBeaconByName(name);
		} else if (StringUtils.isNotBlank(id)) {
			// A non-numeric id leaves o null instead of reaching parseInt.
			if(StringUtils.isNumeric(id)) {
				o = iBeaconHelper.getIBeaconByID(id);
			}
		}

		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> attributes) {
		// Renders the beacon held in the resource's crudObject field; the attributes map is not
		// consulted.
		IBeacon o = crudObject;

		List<XMLObjectPair> objectXML = new ArrayList<>();
		objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_CLASSNAME, objectXML));
		objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_ID, o.getID()));
		objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_NAME, o.getName()));
		objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_UUID, o.getUuidString()));
		objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_MAJOR, o.getMajorValue()));
		objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_MINOR, o.getMinorValue()));
		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
		List<XMLObjectPair> objectListXML = new ArrayList<>();
		try {

			List<IBeacon> results = SpringBridge.beans().getIBeaconHelper().getIBeacons();
			objectListXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_CLASSNAME_PLURAL, objectListXML));
			objectListXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_SIZE, results.size()));

			for (IBeacon o : results) {
				List<XMLObjectPair> objectXML = new ArrayList<>();
				// The per-beacon pair list is added to the outer list before it is filled; the
				// later adds still appear because the same list object is referenced.
				objectListXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_CLASSNAME, objectXML));
				objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_ID, o.getID()));
				objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_NAME, o.getName()));
				objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_UUID, o.getUuidString()));
				objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_MAJOR, o.getMajorValue()));
				objectXML.add(new XMLObjectPair(IBEACON_RESOURCE_FIELD_MINOR, o.getMinorValue()));
			}
		} catch (Exception e) {
			// Any failure is logged at debug level and the partly built list is returned.
			jamfLog.debug("Exception in network segment mapXMLObjectsToList" + e, e);
		}
		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		NodeList nl = root.getChildNodes();
		List<XMLObjectPair> arguments = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();
			// Text nodes, such as the whitespace between elements, are skipped by name.
			if (!"#text".equals(nodeName)) {

				// An empty element like <uuid/> yields an empty string and one with a single child
				// yields that child's trimmed text, so <name> Lobby </name> gives name=Lobby;
				// elements with two or more children are dropped.
				if (x.getLength() == 0) {
					arguments.add(new XMLObjectPair(nodeName, ""));
				} else if (x.getLength() == 1) {
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	@Override
	protected CRUDStatus<IBeacon> createObject(List<XMLObjectPair> elements) {
		IBeacon beacon = new IBeacon();
		CRUDStatus<IBeacon> status = new CRUDStatus<>(true, beacon);
		// set_beacon returns an error message, or a blank string when the definition was accepted.
		String worked = beacon.set_beacon(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			// Required fields are checked first; a duplicate name then overwrites their message,
			// so only the last failure is reported.
			status = checkRequiredFields(status);
			IBeacon check = SpringBridge.beans().getIBeaconHelper().getIBeaconByName(beacon.getName());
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
	protected CRUDStatus<IBeacon> updateObject(IBeacon crudObject, List<XMLObjectPair> elements) {
		IBeacon beacon = crudObject.getCopy();
		CRUDStatus<IBeacon> status = new CRUDStatus<>(true, beacon);
		String worked = beacon.set_beacon(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			IBeacon check = SpringBridge.beans().getIBeaconHelper().getIBeaconByName(beacon.getName());
			// A name match counts as a duplicate only when it belongs to another beacon, so an
			// update that keeps its own name passes.
			if (check != null && check.getID() != beacon.getID()) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		return status;
	}

	private CRUDStatus<IBeacon> checkRequiredFields(CRUDStatus<IBeacon> status) {
		IBeacon segment = status.getCrudObject();
		// Name is checked before uuid, so when both are blank only the name message is set.
		if (StringUtils.isBlank(segment.getName())) {
			status.setSuccessful(false);
			status.setMessage("IBeacon name is required");
		} else if (StringUtils.isBlank(segment.getUuidString())) {
			status.setSuccessful(false);
			status.setMessage("IBeacon uuid is required");
		}
		return status;
	}
}
