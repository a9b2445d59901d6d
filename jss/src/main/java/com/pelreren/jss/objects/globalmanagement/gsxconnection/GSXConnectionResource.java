/*
 * Exposes the single GSX connection settings object over the API. getObject fetches it from the
 * Spring-managed helper, mapObjectToXML writes selected fields as XML pairs, and mapXMLToObject
 * turns the request body's direct children into name and value pairs. updateObject applies those
 * pairs to a copy of the object and reports any error message from the setter.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.OneToOneAPIResource;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * REST resource for the single GSX connection settings object; there is one instance, so no id is
 * read from the URI.
 */
public class GSXConnectionResource extends OneToOneAPIResource<GSXConnection> {

	public GSXConnectionResource() {
		super(new GSXConnection(), SpringBridge.beans().getGSXConnectionHelper());
	}

	@Override
	protected GSXConnection getObject(Map<String, Object> uriVariables) {
		// Ignores the URI variables and always returns the helper's one connection.
		return SpringBridge.beans().getGSXConnectionHelper().getGSXConnection();
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
		GSXConnection o = crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("gsx_connection", objectXML));
		objectXML.add(new XMLObjectPair("enabled", o.isEnableGSX()));
		objectXML.add(new XMLObjectPair("username", o.getUserName()));
		// The password pair is given SHA256 from HashUtils and a SINCE attribute, which
		// XMLObjectPair uses when writing this entry.
		objectXML.add(new XMLObjectPair("password", o.getPassword(), HashUtils.HashAlgorithm.SHA256,
				new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
		objectXML.add(new XMLObjectPair("account_number", o.getServiceAccountNo()));
		objectXML.add(new XMLObjectPair("region", o.getRegion()));
		objectXML.add(new XMLObjectPair("uri", o.getUri()));
		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		return parse_gsx_connection(root.getChildNodes());
	}

	/**
	 * Only elements with no child or one text child become arguments, as for the SMTP server.
	 */
	protected List<XMLObjectPair> parse_gsx_connection(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			// Whitespace between elements shows up as text nodes, which are skipped.
			if ("#text".equals(nodeName)) {
				continue;
			} else if (x.getLength() == 0) {
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1) {
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	@Override
	protected CRUDStatus<GSXConnection> updateObject(CRUDObject crudObject, List<XMLObjectPair> elements) {
		// Works on a copy so a failed parse leaves the stored object untouched.
		GSXConnection gsxConnection = ((GSXConnection) crudObject).getCopy();
		// Starts as successful and only flips if set_gsx_connection returns a message.
		CRUDStatus<GSXConnection> status = new CRUDStatus<GSXConnection>(true, gsxConnection);

		// A non-blank return is the error message; blank or null means the values were applied.
		String worked = gsxConnection.set_gsx_connection(getObjectDefinition(elements));
		if (StringUtils.isNotBlank(worked)) {
			status.setSuccessful(false);
			status.setMessage(worked);
		}
		// The status carries the changed copy; this method itself stores nothing.
		return status;
	}
}
