/*
 * Lists every managed preference domain over REST as XML or JSON. doInit checks the caller's role
 * for the HTTP method, using getPrivilege to map the method to the profile's read, update, create
 * or delete privilege, and sets 401 or 200. toXml builds a managed_preferences document with a
 * size count and one entry per domain, and toJSOn converts that XML with org.json.
 */
package com.pelreren.jss.objects.managedpreferenceprofile;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ManagedPreferenceSettingsResource extends ServerResource {
	private static Logger jamfLog = Logger.getLogger(ManagedPreferenceSettingsResource.class);
	private Account user;
	
	@Override
	protected void doInit() throws ResourceException {
		Request request = getRequest();
		ClientInfo cli = request.getClientInfo();
		// The account is only logged here; the listing is not filtered by it.
		this.user = (Account) getResponse().getAttributes().get("user");
		jamfLog.debug("User:" + this.user);

		if (!APIUtils.isInRole(cli.getRoles(), getPrivilege(new ManagedPreferenceProfile(), request.getMethod().getName()))){
			setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		}
		else {
			setStatus(Status.SUCCESS_OK);
		}
	}
		
	/**
	 * Gets the managed preferences in xml format
	 * 
	 * If an error occurs then it returns null.
	 * 
	 * @return The managed preferences
	 */
	@Get("xml")
	public Representation toXml() {
		// Fetched outside the try, so an exception from the helper is not caught here; an empty
		// list gives size 0 and no entries.
		List<ManagedPreferenceDomain> domains = ManagedPreferenceProfileHelper.getAllMCXManifests();
		
		try {
			DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
			Document d = representation.getDocument();

				Element element = d.createElementNS( null, "managed_preferences" );
				d.appendChild(element);
				
				element.appendChild(APIUtils.getValue("size", domains.size(), d));
				
				for (ManagedPreferenceDomain domain : domains) {		
					Element nestedElement = d.createElementNS( null, "managed_preference" );
					element.appendChild(nestedElement);
					
					// Every entry gets id -1; name is the domain's title and domain is its domain
					// string.
					nestedElement.appendChild(APIUtils.getValue("id", -1, d));
					nestedElement.appendChild(APIUtils.getValue("name", domain.getTitle(), d));
					nestedElement.appendChild(APIUtils.getValue("domain", domain.getDomain(), d));
				}
			d.normalizeDocument();
			return representation;
		} catch (IOException e) {
			jamfLog.error("managed preferences toXML:" + e);
			return null;
		}
	}

	/**
	 * Gets the managed preferences in json format
	 * 
	 * If an error occurs then it returns null.
	 * 
	 * @return The managed preferences
	 */
	@Get("json")	
	public Representation toJSOn() {
		JsonRepresentation representation = null;
		// If toXml returned null, getText throws, the catch logs it and null is returned.
		Representation d = toXml();
		try {
			JSONObject j = XML.toJSONObject(d.getText());
			representation = new JsonRepresentation(j);
		} catch (Exception e) {
			jamfLog.error("managed preferences toJSOn:" + e);
		}
		return representation;
	}
		
	/**
	 * Maps an HTTP method name to the object's matching privilege, for example "GET" to
	 * getPrivilegeRead; matching is case-sensitive, and any other name, such as "get" or "HEAD",
	 * returns "".
	 */
	public static String getPrivilege(CRUDObject object, String privilege) {
		String s = "";
		if ("GET".equals(privilege)) {
			s = object.getPrivilegeRead();
		}
		else if ("PUT".equals(privilege)) {
			s = object.getPrivilegeUpdate();
		}
		else if ("POST".equals(privilege)) {
			s = object.getPrivilegeCreate();
		}
		else if ("DELETE".equals(privilege)) {
			s = object.getPrivilegeDelete();
		}
		jamfLog.debug("Check API Privilege: " + s);
		return s;
	}

}
