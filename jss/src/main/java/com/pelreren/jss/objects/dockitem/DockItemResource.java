/*
 * Handles the dock item API. getObject finds the item from URI variables, mapObjectToXML writes it
 * as field pairs, and parse_dock_item turns posted XML into pairs that createObject and
 * updateObject apply through DockItem.set_dock_item. Both then check required fields and name
 * uniqueness, and they return a CRUDStatus carrying the item and any failure message. The helper
 * is fetched from the Spring bridge once, when the class loads.
 */
package com.pelreren.jss.objects.dockitem;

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

public class DockItemResource extends APIResource<DockItem> {
    public static DockItemHelper dockItemHelper;

    static {
        dockItemHelper = SpringBridge.beans().getDockItemHelper();
    }

    public DockItemResource() {
        super(new DockItem(), dockItemHelper);
    }

    protected DockItem getObject(Map<String, Object> uriVariables) {
        DockItem o = null;
        // supports by name or id
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        // name
        if (StringUtils.isNotBlank(name)) {
            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
            o = dockItemHelper.getDockItemByName(name);
        } else // id
            if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
                o = dockItemHelper.getDockItemByID(id);
            }
        return o;
    }

    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        DockItem o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        // The first pair, named dock_item, holds this same list as its value, and the field pairs
        // follow it.
        objectXML.add(new XMLObjectPair("dock_item", objectXML));
        objectXML.add(new XMLObjectPair("id", Integer.valueOf(o.getID())));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("type", o.getType()));
        objectXML.add(new XMLObjectPair("path", o.getPath()));
        // Contents go out through getViewableContents, not as stored.
        objectXML.add(new XMLObjectPair("contents", o.getViewableContents()));
        return objectXML;
    }

    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_dock_item(root.getChildNodes());
        return elements;
    }

    /**
     * Skips whitespace text nodes and reads only elements with no children, which give an empty
     * string, or with one child, which give its trimmed text; elements with more children are
     * dropped.
     */
    protected List<XMLObjectPair> parse_dock_item(NodeList nl) {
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

    protected CRUDStatus<DockItem> createObject(List<XMLObjectPair> elements) {
        DockItem dockItem = new DockItem();
        DockItemHelper dockItemHelper = SpringBridge.beans().getDockItemHelper();
        CRUDStatus<DockItem> status = new CRUDStatus<DockItem>(true, dockItem);
        String worked = dockItem.set_dock_item(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // Required fields are checked before the duplicate test, whose message replaces any
            // earlier one.
            status = checkRequiredFields(status);
            DockItem check = dockItemHelper.getDockItemByName(dockItem.getName());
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

    protected CRUDStatus<DockItem> updateObject(DockItem crudObject, List<XMLObjectPair> elements) {
        // Works on a copy, so the loaded item stays unchanged when validation fails.
        DockItem dockItem = crudObject.getCopy();
        DockItemHelper dockItemHelper = SpringBridge.beans().getDockItemHelper();
        CRUDStatus<DockItem> status = new CRUDStatus<DockItem>(true, dockItem);
        String worked = dockItem.set_dock_item(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            DockItem check = dockItemHelper.getDockItemByName(dockItem.getName());
            // The item's own row may keep its name.
            if (check != null && check.getID() != dockItem.getID()) {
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
     * Each failed check overwrites the message, so with a blank name and a blank path the caller
     * sees only Dock item path is required.
     */
    private CRUDStatus<DockItem> checkRequiredFields(CRUDStatus<DockItem> status) {
        DockItem dockItem = status.getCrudObject();
        if (StringUtils.isBlank(dockItem.getName())) {
            status.setSuccessful(false);
            status.setMessage("Dock item name is required");
        }
        if (StringUtils.isBlank(dockItem.getType())) {
            status.setSuccessful(false);
            status.setMessage("Dock item type is required");
        }
        if (StringUtils.isBlank(dockItem.getPath())) {
            status.setSuccessful(false);
            status.setMessage("Dock item path is required");
        }
        return status;
    }
}
