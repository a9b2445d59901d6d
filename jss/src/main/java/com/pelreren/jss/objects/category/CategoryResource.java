/*
 * Exposes categories through the XML API. getObject finds a category in CategoryHelper's cache by
 * URI name or ID. mapObjectToXML writes id, name and priority. parse_category turns a request
 * body's child elements into name/value pairs. createObject and updateObject apply those pairs via
 * set_category, then check for a required name and a case-insensitive duplicate name, and report
 * the result in a CRUDStatus.
 */
package com.pelreren.jss.objects.category;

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

public class CategoryResource extends APIResource<Category> {

	public CategoryResource() {
		super(new Category(), new CategoryHelper());
	}

    @Override
    protected Category getObject(Map<String, Object> uriVariables) {
        Category o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");

        if (StringUtils.isNotBlank(name)) {
            try {
                // URLDecoder turns "+" into a space. UTF-8 is a charset every Java platform must
                // support, so the empty catch is not reached.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {}
            o = CategoryHelper.getCategoryByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = CategoryHelper.getCategoryByID(id);
        }
        return o;
    }

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        Category o = this.crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("category", objectXML));
		objectXML.add(new XMLObjectPair("id", o.getID()));
		objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("priority", o.getPriority()));
		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		List<XMLObjectPair> elements = parse_category(root.getChildNodes());
		return elements;
	}

	/**
	 * Skips "#text" nodes, such as whitespace between tags. It keeps elements with zero or one
	 * child. For example, <name>Apps</name> gives ("name", "Apps") and <name/> gives ("name", "").
	 * An element with several children is dropped.
	 */
	protected List<XMLObjectPair> parse_category(NodeList nl){
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName)) {
				if (x.getLength() == 0) {
					// this tag has no value
					arguments.add(new XMLObjectPair(nodeName, ""));
				} else if (x.getLength() == 1) {
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	@Override
	protected CRUDStatus<Category> createObject(List<XMLObjectPair> elements) {
		// The new category keeps ID -1 and priority 9 unless the XML sets a priority.
		Category o = new Category();
		CRUDStatus<Category> status = new CRUDStatus<Category>(true, o);
		String worked = o.set_category(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			Category check = CategoryHelper.getCategoryByName(o.getName());
			// Any existing category matches here, compared without case, because a new object has
			// no ID of its own to exclude. This message replaces the one from checkRequiredFields.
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
	protected CRUDStatus<Category> updateObject(Category crudObject, List<XMLObjectPair> elements) {
        // Edits a copy so the cached instance stays unchanged while the changes are validated.
        Category o = crudObject.getCopy();
		CRUDStatus<Category> status = new CRUDStatus<Category>(true, o);
		String worked = o.set_category(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
			Category check = CategoryHelper.getCategoryByName(o.getName());
			// Excluding the category's own ID lets an update keep its current name, including a
			// change of case only.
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
     * Mutates the given status and returns that same object.
     */
    private CRUDStatus<Category> checkRequiredFields(CRUDStatus<Category> status) {
        Category o = status.getCrudObject();
        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("Category name is required");
        }
        return status;
    }
}
