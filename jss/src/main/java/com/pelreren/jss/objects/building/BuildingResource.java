/*
 * Handles building API requests: it finds the building named in the URI, writes a building out as
 * id and name pairs, and reads request XML into name/value pairs that set_building applies to a
 * Building. Creation and update share one validation path: parse errors from set_building first,
 * then a required name, then a name held by another building, each recorded on the returned
 * CRUDStatus. The helper comes from SpringBridge, both for the superclass and inside each method.
 */
package com.pelreren.jss.objects.building;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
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

public class BuildingResource extends APIResource<Building> {

    public BuildingResource() {

        super(new Building(), SpringBridge.beans().getBuildingHelper());
    }

    @Override
    protected Building getObject(Map<String, Object> uriVariables) {

        Building o = null;
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();

        // A name in the URI takes precedence; id is consulted only when name is blank.
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");

        if (StringUtils.isNotBlank(name)) {
            try {
                // Decoding turns escapes such as %20 and + into spaces, so Main%20Hall looks up
                // Main Hall; surrounding spaces are then trimmed.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                // should never get here
            }
            o = buildingHelper.getBuildingByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = buildingHelper.getBuildingByID(id);
        }
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {

        Building o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("building", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {

        List<XMLObjectPair> elements = parse_building(root.getChildNodes());
        return elements;
    }

    protected List<XMLObjectPair> parse_building(NodeList nl) {

        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {

            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            // Text nodes, including whitespace between elements, are skipped; only the other child
            // nodes become pairs.
            if (!"#text".equals(nodeName)) {
                // A childless node gives an empty value, one with a single child gives that
                // child's trimmed text, and one with more children is skipped, so nested structure
                // is not read here.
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
    protected CRUDStatus<Building> createObject(List<XMLObjectPair> elements) {


        /*creation, return and modification objects*/

        Building building = new Building();

        CRUDStatus<Building> status = new CRUDStatus<Building>(true, building);


        // set_building returns an error message, or a blank string when the definition was
        // applied.
        String worked = building.set_building(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            // The duplicate check runs after the required-name check, so when both fail the
            // message left on the status is Duplicate name.
            status = checkRequiredFields(status);

            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            boolean check = buildingHelper.nameExists(building);

            if (check) {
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
    protected CRUDStatus<Building> updateObject(Building crudObject, List<XMLObjectPair> elements) {

        /*creation, return and modification objects*/

        Building building = crudObject.getCopy();
        CRUDStatus<Building> status = new CRUDStatus<Building>(true, building);


        // Same checks as createObject, but on the object from crudObject.getCopy, which keeps the
        // existing ID, so nameExists treats keeping the same name as no duplicate.
        String worked = building.set_building(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            boolean check = buildingHelper.nameExists(building);

            if (check) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }

        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    private CRUDStatus<Building> checkRequiredFields(CRUDStatus<Building> status) {

        Building building = status.getCrudObject();
        // A blank name, including one of spaces only, fails the status; the status is changed in
        // place and also returned.
        if (StringUtils.isBlank(building.getName())) {
            status.setSuccessful(false);
            status.setMessage("Building name is required");
        }

        return status;

    }
}
