/*
 * Serves the department API. getObject finds a department from the name or id URI variable,
 * mapObjectToXML turns the current crudObject into id and name pairs, and parse_department reads a
 * posted element's children into name/value pairs. createObject and updateObject feed those pairs
 * to Department.set_department, then require a non-blank name that no other department uses, and
 * return the outcome in a CRUDStatus. Every department lookup goes through the DepartmentHelper
 * bean from SpringBridge.
 */
package com.pelreren.jss.objects.department;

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

/**
 * REST resource for departments. It looks them up by name or ID and maps XML to and from Department
 * objects.
 */
public class DepartmentResource extends APIResource<Department> {

    public DepartmentResource() {

        super(new Department(), SpringBridge.beans().getDepartmentHelper());
    }

    @Override
    protected Department getObject(Map<String, Object> uriVariables) {

        Department o = null;
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();

        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");

        // A name wins over an id when both are given. An id is used only when it is all digits, so
        // "12" is looked up but "-1" or "12a" give null.
        if (StringUtils.isNotBlank(name)) {
            try {
                // Names arrive URL-encoded in the path, for example "Human%20Resources" becomes
                // "Human Resources". They are trimmed so padded names still match.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                // should never get here
            }
            // Null when no department has the decoded name.
            o = departmentHelper.getDepartmentByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = departmentHelper.getDepartmentByID(id);
        }
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {

        Department o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("department", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {

        return parse_department(root.getChildNodes());
    }

    protected List<XMLObjectPair> parse_department(NodeList nl) {

        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {

            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            // Skips the text nodes, such as whitespace, that sit between the child elements.
            if (!"#text".equals(nodeName)) {
                // An empty element such as <name/> gives the pair ("name", ""), and a single text
                // child gives its trimmed text, so <name> HR </name> gives ("name", "HR"). An
                // element with several children is left out.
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
    protected CRUDStatus<Department> createObject(List<XMLObjectPair> elements) {


        /*creation, return and modification objects*/

        Department department = new Department();

        CRUDStatus<Department> status = new CRUDStatus<Department>(true, department);


        String worked = department.set_department(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            // Runs only when the fields applied without error. If the name is both blank and
            // taken, the duplicate message is the one returned, because it is set last.
            status = checkRequiredFields(status);

            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();

            // nameExists ignores a match with the same ID, but a new department still has ID -1,
            // so any stored department with this name counts as a duplicate.
            if (departmentHelper.nameExists(department)) {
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
    protected CRUDStatus<Department> updateObject(Department crudObject, List<XMLObjectPair> elements) {

        /*creation, return and modification objects*/

        Department department = crudObject.getCopy();
        // Edits go to the copy, so crudObject keeps its values when the status comes back
        // unsuccessful.
        CRUDStatus<Department> status = new CRUDStatus<Department>(true, department);


        String worked = department.set_department(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();

            // Keeping the department's own name passes, since the match found has the same ID.
            if (departmentHelper.nameExists(department)) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }

        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    private CRUDStatus<Department> checkRequiredFields(CRUDStatus<Department> status) {

        Department department = status.getCrudObject();
        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(department.getName())) {
            status.setSuccessful(false);
            status.setMessage("Department name is required");
        }

        return status;

    }
}
