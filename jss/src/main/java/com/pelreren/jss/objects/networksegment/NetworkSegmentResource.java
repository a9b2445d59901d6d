/*
 * Serves network segments through the XML API by turning a segment into ordered name/value pairs
 * for output and parsing submitted XML back into pairs for create and update. A single segment is
 * found by URL-decoded name or by numeric ID. Output resolves each linked server, building and
 * department ID to that object's name. Input pairs are applied to a new segment or to a copy of
 * the stored one, then checked for a name, valid addresses and a unique name before a CRUDStatus
 * is returned.
 */
package com.pelreren.jss.objects.networksegment;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkSegmentResource extends APIResource<NetworkSegment> {

	public NetworkSegmentResource() {
		super(new NetworkSegment(), new NetworkSegmentHelper());
	}

	@Override
	protected NetworkSegment getObject(Map<String, Object> uriVariables) {
		// Name takes precedence over ID, and the ID is used only when it is all digits; with
		// neither usable the result is null.
		NetworkSegment o = null;

		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");

		if (StringUtils.isNotBlank(name)) {
			try {
				// Decoding turns "Main%20Office " into "Main Office"; if UTF-8 decoding throws,
				// the raw name is used untrimmed.
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
			}
			o = NetworkSegmentHelper.getNetworkSegmentByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			o = NetworkSegmentHelper.getNetworkSegmentByID(id);
		}
		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> attributes) {

		// Serialises the inherited crudObject, not anything in the attributes map.
		NetworkSegment o = crudObject;

		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

		// The first pair carries the list itself under the root element name, and the field pairs
		// follow it.
		objectXML.add(new XMLObjectPair("network_segment", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));
		objectXML.add(new XMLObjectPair("starting_address", o.getStartingAddress()));
		objectXML.add(new XMLObjectPair("ending_address", o.getEndingAddress()));

		// Each linked lookup below falls back to an empty string when the ID finds nothing, so
		// every element is always present in the output.
		String name = "";
		DistributionServer ds = DistributionServerHelper.getDistributionServerByID(o.getDistributionServerID());
		if (ds != null) {
			name = ds.getName();
		}
		objectXML.add(new XMLObjectPair("distribution_server", name));

		name = "";
		String url = "";

		// an ID of -2 refers to the cloud distribution point
		if (o.getDistributionPointID() == NetworkSegment.CLOUD_DISTRIBUTION_POINT_SELECTION_VALUE) {
			// When the cloud point is selected but not enabled, both name and url stay empty.
			if (CloudDistributionPointHelper.isCloudDistributionPointEnabled()) {
				name = "Cloud Distribution Point";
				url = CloudDistributionPointHelper.getCloudDistributionPoint().getCdnURL();
			}
		} else {
			DistributionPoint dp = DistributionPointHelper.getDistributionPointByID(o.getDistributionPointID());
			if (dp != null) {
				name = dp.getName();
				url = dp.getFileSharingURL();
			}
		}

		objectXML.add(new XMLObjectPair("distribution_point", name));
		objectXML.add(new XMLObjectPair("url", url));

		name = "";
		NetbootServer nbs = NetbootServerHelper.getNetbootServerByID(o.getNetbootServerID());
		if (nbs != null) {
			name = nbs.getName();
		}
		objectXML.add(new XMLObjectPair("netboot_server", name));

		name = "";
		SoftwareUpdateServer sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(o.getSoftwareUpdateServerID());
		if (sus != null) {
			name = sus.getName();
		}
		objectXML.add(new XMLObjectPair("swu_server", name));

		name = "";
		BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
		Building b = buildingHelper.getBuildingByID(o.getBuildingID());
		if (b != null) {
			name = b.getName();
		}
		objectXML.add(new XMLObjectPair("building", name));

		name = "";
		DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
		Department dept = departmentHelper.getDepartmentByID(o.getDepartmentID());
		if (dept != null) {
			name = dept.getName();
		}
		objectXML.add(new XMLObjectPair("department", name));

		objectXML.add(new XMLObjectPair("override_buildings", o.isOverrideBuildings()));
		objectXML.add(new XMLObjectPair("override_departments", o.isOverrideDepartments()));

		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
		// The list view gives only ID, name and address range for each segment, not the linked
		// servers.
		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
		try {
			List<NetworkSegment> results = NetworkSegmentHelper.getNetworkSegments();

			objectListXML.add(new XMLObjectPair("network_segments", objectListXML));
			objectListXML.add(new XMLObjectPair("size", results.size()));

			for (NetworkSegment o : results) {

				List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
				objectListXML.add(new XMLObjectPair("network_segment", objectXML));

				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
				objectXML.add(new XMLObjectPair("starting_address", o.getStartingAddress()));
				objectXML.add(new XMLObjectPair("ending_address", o.getEndingAddress()));
			}
		} catch (Exception e) {
			// Any failure is logged at debug level, and whatever pairs were added before it are
			// still returned.
			jamfLog.debug("Exception in network segment mapXMLObjectsToList" + e, e);
		}
		return objectListXML;
	}

	@Override
	protected CRUDStatus<NetworkSegment> createObject(List<XMLObjectPair> elements) {
		NetworkSegment networkSegment = new NetworkSegment();
		CRUDStatus<NetworkSegment> status =
		    new CRUDStatus<NetworkSegment>(true, networkSegment);

		// set_network_segment returns a blank string on success and an error message otherwise.
		String worked = networkSegment.set_network_segment(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			// The duplicate-name check runs even after this check fails, so when both fail the
			// reported message is "Duplicate name".
			status = checkRequiredFields(status);
			NetworkSegment check =
			    NetworkSegmentHelper.getNetworkSegmentByName(networkSegment.getName());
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
	protected CRUDStatus<NetworkSegment> updateObject(NetworkSegment crudObject, List<XMLObjectPair> elements) {
		// Changes are applied to the object from getCopy rather than to crudObject.
		NetworkSegment networkSegment = crudObject.getCopy();
		CRUDStatus<NetworkSegment> status =
		    new CRUDStatus<NetworkSegment>(true, networkSegment);

		String worked = networkSegment.set_network_segment(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			NetworkSegment check =
			    NetworkSegmentHelper.getNetworkSegmentByName(networkSegment.getName());
			// A match with the same ID is the segment being updated, so keeping its own name is
			// allowed.
			if (check != null && check.getID() != networkSegment.getID()) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	private CRUDStatus<NetworkSegment> checkRequiredFields(
	    CRUDStatus<NetworkSegment> status) {
		// Name is checked before addresses, so at most one message is set here.
		NetworkSegment networkSegment = status.getCrudObject();
		if (StringUtils.isBlank(networkSegment.getName())) {
			status.setSuccessful(false);
			status.setMessage("Network segment name is required");
		} else if (!networkSegment.isValidAddresses()) {
			status.setSuccessful(false);
			status.setMessage("Problem with ip addresses");
		}

		return status;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		// The root's direct children are flattened into pairs; nested structure below them is not
		// kept.
		List<XMLObjectPair> elements = parse_network_segment(root.getChildNodes());
		return elements;
	}

	protected List<XMLObjectPair> parse_network_segment(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			// only element nodes with no children or a single text value are taken
			if (!("#text".equals(nodeName))) {
				if (x.getLength() == 0) {
					arguments.add(new XMLObjectPair(nodeName,""));
				} else if (x.getLength() == 1) {
					// For example, <name> Lab </name> becomes the pair ("name", "Lab").
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}
}
