/*
 * Maps scripts between the API's XML and Script objects on top of APIResource. Lookup takes a
 * URL-decoded name or a numeric ID from the URI variables and resolves it through the ScriptHelper
 * cache. Output is a nested list of XMLObjectPair entries; input is flattened from child elements
 * into name/value pairs that set_script applies to a new script or to a copy of the current one.
 * Create and update fail with a message when set_script reports an error, the name is blank, or
 * another script already has the name.
 */
package com.pelreren.jss.objects.script;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScriptResource extends APIResource<Script> {

    public ScriptResource() {
        super(new Script(), new ScriptHelper());
    }

    @Override
    protected Script getObject(Map<String, Object> uriVariables) {
        Script script = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotBlank(name)) {
            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) { }
            script = ScriptHelper.getScriptByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            script = ScriptHelper.getScriptByID(id);
        }
        return script;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        Script script = crudObject;
        return scriptXML(script);
    }

    public static List<XMLObjectPair> scriptXML(Script s) {
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("script", objectXML));
        objectXML.add(new XMLObjectPair("id", s.getID()));
        objectXML.add(new XMLObjectPair("name", s.getName()));
        String category = "";
        // An unknown category ID gives an empty category name rather than a missing element.
        Category c = CategoryHelper.getCategoryByID(s.getCategoryID());
        if (c != null)
            category = c.getName();
        objectXML.add(new XMLObjectPair("category", category));
        objectXML.add(new XMLObjectPair("filename", s.getFileName()));
        objectXML.add(new XMLObjectPair("info", s.getInfo()));
        objectXML.add(new XMLObjectPair("notes", s.getNotes()));
        objectXML.add(new XMLObjectPair("priority", s.getPriority()));
        List<XMLObjectPair> parametersXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("parameters", parametersXML));
        // Stored parameters 1 to 8 are written as parameter4 to parameter11, and blank ones are
        // left out, so a script with only parameter 2 set yields just a parameter5 element.
        if (StringUtils.isNotBlank(s.getParameter1()))
            parametersXML.add(new XMLObjectPair("parameter4", s.getParameter1()));
        if (StringUtils.isNotBlank(s.getParameter2()))
            parametersXML.add(new XMLObjectPair("parameter5", s.getParameter2()));
        if (StringUtils.isNotBlank(s.getParameter3()))
            parametersXML.add(new XMLObjectPair("parameter6", s.getParameter3()));
        if (StringUtils.isNotBlank(s.getParameter4()))
            parametersXML.add(new XMLObjectPair("parameter7", s.getParameter4()));
        if (StringUtils.isNotBlank(s.getParameter5()))
            parametersXML.add(new XMLObjectPair("parameter8", s.getParameter5()));
        if (StringUtils.isNotBlank(s.getParameter6()))
            parametersXML.add(new XMLObjectPair("parameter9", s.getParameter6()));
        if (StringUtils.isNotBlank(s.getParameter7()))
            parametersXML.add(new XMLObjectPair("parameter10", s.getParameter7()));
        if (StringUtils.isNotBlank(s.getParameter8()))
            parametersXML.add(new XMLObjectPair("parameter11", s.getParameter8()));
        objectXML.add(new XMLObjectPair("os_requirements", s.getOsRequirements()));
        // Contents are written twice, raw and base64-encoded; null contents give an empty encoded
        // value.
        String contents = s.getScriptContents();
        objectXML.add(new XMLObjectPair("script_contents", contents));
        String contentsEncoded = "";
        if (contents != null)
            contentsEncoded = new String(EncodingUtils.base64Encode(contents), EncodingUtils.DEFAULT_CHARSET);
        objectXML.add(new XMLObjectPair("script_contents_encoded", contentsEncoded));
        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_script(root.getChildNodes());
        return elements;
    }

    /**
     * Nodes named "#text" are skipped. An element with no children becomes "", one with a single
     * child gives that child's trimmed text, e.g. <name> Foo </name> gives ("name", "Foo"), and
     * one with more children is dropped, except "parameters", which is parsed one level deeper.
     */
    protected List<XMLObjectPair> parse_script(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList();
        //add to list
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("parameters".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_parameters(x)));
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
     * Same rules as parse_script for the children of "parameters", without further nesting.
     */
    protected List<XMLObjectPair> parse_parameters(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList();
        //add to list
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

    @Override
    protected CRUDStatus<Script> createObject(List<XMLObjectPair> elements) {
        Script script = new Script();
        CRUDStatus<Script> status = new CRUDStatus<Script>(true, script);
        // set_script returns a blank string on success, otherwise the error message used as the
        // status message.
        String worked = script.set_script(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // checkRequiredFields may already have failed the status; the duplicate check still
            // runs and its message replaces the earlier one. Any existing script with the name,
            // ignoring case, counts as a duplicate.
            status = checkRequiredFields(status);
            Script check = ScriptHelper.getScriptByName(script.getName());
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
    protected CRUDStatus<Script> updateObject(Script crudObject, List<XMLObjectPair> elements) {
        // Edits go to the object from getCopy, not to crudObject itself.
        Script script = crudObject.getCopy();
        CRUDStatus<Script> status = new CRUDStatus<Script>(true, script);
        String worked = script.set_script(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            Script check = ScriptHelper.getScriptByName(script.getName());
            // Unlike create, a match with the same ID is the script being updated and is not
            // treated as a duplicate.
            if (check != null && check.getID() != script.getID()) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    private CRUDStatus<Script> checkRequiredFields(CRUDStatus<Script> status) {
        Script script = status.getCrudObject();
        // Blank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(script.getName())) {
            status.setSuccessful(false);
            status.setMessage("Script name is required");
        }
        return status;
    }

}
