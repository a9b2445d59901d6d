/*
 * Serves advanced user searches over the XML API. getObject resolves a search from the name or id
 * URI variable, and mapObjectToXML then renders the inherited crudObject as nested XMLObjectPair
 * lists: criteria, the matching users with their display field values, the display fields and the
 * site. mapObjectsToXMLList gives a short id and name listing of the user searches returned by
 * AdvancedUserSearchHelper. Incoming XML is turned by mapXMLToObject and the parse_ methods into a
 * tree of name and value pairs. createObject and updateObject apply that tree through
 * set_advanced_user_search, and checkRequiredFields then validates the result.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdvancedUserSearchResource extends APIResource<AdvancedUserSearch> {

	private static Logger jamfLog = Logger.getLogger(AdvancedUserSearchResource.class);

	public AdvancedUserSearchResource() {
		super(new AdvancedUserSearch(), new AdvancedUserSearchHelper());

	}

	@Override
	protected AdvancedUserSearch getObject(Map<String,Object> uriVariables) {
		// Stays null when neither variable is usable or no search matches, so callers get null
		// rather than an exception.
		AdvancedUserSearch o = null;

		String name = ((String) uriVariables.get("name"));
		String id = ((String) uriVariables.get("id"));

		// A non-blank name wins over id; the id is consulted only when name is blank.
		if (StringUtils.isNotBlank(name)) {
			try {
				// The name arrives URL-encoded, so "Help%20Desk%20" becomes "Help Desk" after
				// decoding and trimming. If decoding throws, the raw, untrimmed value is kept.
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {

			}
			o = (AdvancedUserSearch) GenericAdvancedSearchHelper.getAdvancedSearchByName(name);
		} else if ((StringUtils.isNotBlank(id)) && (StringUtils.isNumeric(id))) {
			o = (AdvancedUserSearch) GenericAdvancedSearchHelper.getAdvancedSearchByID(id);
		}

		if (o != null) { // getter debug
			jamfLog.debug("AUS:" + o.getName());
		}

		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String,Object> uriVariables) {
		// Reads the inherited crudObject; uriVariables are not consulted here.
		AdvancedUserSearch o = crudObject;

		List<XMLObjectPair> objectXML = new ArrayList();

		// The first pair carries the root element name and refers back to this same list, the
		// layout each top-level list in this class uses.
		objectXML.add(new XMLObjectPair("advanced_user_search", objectXML));

		objectXML.add(new XMLObjectPair("id", Integer.valueOf(o.getID())));
		objectXML.add(new XMLObjectPair("name", o.getName()));

		// criteria
		List<XMLObjectPair> criteriaXML = new ArrayList();
		objectXML.add(new XMLObjectPair("criteria", criteriaXML));
		// Size falls back to 0 when getCriteria returns null.
		criteriaXML.add(new XMLObjectPair("size", Integer.valueOf(o.getCriteria() != null ? o.getCriteria().size() : 0)));

		for (ReconField criteria : o.getCriteria()) {
			List<XMLObjectPair> criterionXML = new ArrayList();
			criteriaXML.add(new XMLObjectPair("criterion", criterionXML));
			criterionXML.add(new XMLObjectPair("name", criteria.getName()));
			// The criterion's index is written out as priority.
			criterionXML.add(new XMLObjectPair("priority", Integer.valueOf(criteria.getIndex())));
			criterionXML.add(new XMLObjectPair("and_or", criteria.getAndOr()));
			criterionXML.add(new XMLObjectPair("search_type", criteria.getSearchType()));
			criterionXML.add(new XMLObjectPair("value", criteria.getCriteria()));
		}

		// users

		List<XMLObjectPair> usersXML = new ArrayList();
		objectXML.add(new XMLObjectPair("users", usersXML));
		// This size counts the stored object IDs, while the user elements below come from whatever
		// UserHelper.getUsers returns for those IDs.
		usersXML.add(new XMLObjectPair("size", Integer.valueOf(o.getObjectIDs().size())));

		for (User user : UserHelper.getUsers(o.getObjectIDs())) {
			List<XMLObjectPair> userXML = new ArrayList();
			usersXML.add(new XMLObjectPair("user", userXML));
			userXML.add(new XMLObjectPair("id", Integer.valueOf(user.getID())));
			userXML.add(new XMLObjectPair("name", user.getName()));

			// Each display field is read from the user and written as an element named after the
			// field. Blank values are left out, so a user with an empty value for a field gets no
			// element for it.
			for (ReconField rf : o.getDisplayFields()) {
				String value = rf.getValue(user);
				if (StringUtils.isNotBlank(value)) {
					userXML.add(new XMLObjectPair(rf.getName(), value));
				}
			}
		}

		// display fields
		List<ReconField> results = o.getDisplayFields();
		// The same display field list drives the per-user values above; here only the field names
		// are listed.
		List<XMLObjectPair> displayFieldsXML = new ArrayList();
		objectXML.add(new XMLObjectPair("display_fields", displayFieldsXML));
		displayFieldsXML.add(new XMLObjectPair("size", Integer.valueOf(results.size())));

		for (ReconField criteria : results) {
			List<XMLObjectPair> displayFieldXML = new ArrayList();
			displayFieldsXML.add(new XMLObjectPair("display_field", displayFieldXML));
			displayFieldXML.add(new XMLObjectPair("name", criteria.getName()));
		}

		objectXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));

		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String,Object> uriVariables) {
		List<XMLObjectPair> objectListXML = new ArrayList();

		try {
			// Any exception from here on is caught below and logged at debug, and the method
			// returns what was built so far, which may be empty or partial.
			List<AdvancedSearch> results = AdvancedUserSearchHelper.getSearches(AdvancedSearch.AdvancedSearchType.USER);

			objectListXML.add(new XMLObjectPair("advanced_user_searches", objectListXML));
			// Size comes from APIUtils.objectCount given the list and the current user, not from
			// results.size().
			objectListXML.add(new XMLObjectPair("size", Integer.valueOf(APIUtils.objectCount(results, user))));

			for (AdvancedSearch o : results) {
				List<XMLObjectPair> objectXML = new ArrayList();
				objectListXML.add(new XMLObjectPair("advanced_user_search", objectXML));
				objectXML.add(new XMLObjectPair("id", Integer.valueOf(o.getID())));
				objectXML.add(new XMLObjectPair("name", o.getName()));
			}
		} catch (Exception e) {
			jamfLog.debug("Exception in advanced user search mapXMLObjectsToList" + e);
		}

		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root) {
		// Only the root's children are parsed; the root element's own name is not checked.
		List<XMLObjectPair> elements = parse_advanced_user_search(root.getChildNodes());

		return elements;
	}



	/**
	 * Turns the children of the root element into name and value pairs, skipping whitespace text
	 * nodes named #text. Known container elements get nested pair lists. Any other element becomes
	 * a leaf: no children gives an empty string, one child gives its trimmed text, and two or more
	 * children drop the element. For example, <name> Sales </name> yields ("name", "Sales").
	 */
	protected List<XMLObjectPair> parse_advanced_user_search(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList children = n.getChildNodes();

			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if ("criteria".equals(nodeName)) {
					// criteria, criteria_additions and criteria_deletions are parsed identically;
					// only the pair name tells the consumer which one it is.
					arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(children)));
				} else if ("site".equals(nodeName)) {
					// parse_site is an instance method, hence the new APIScopeSiteUtils.
					arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(children)));
				} else if ("criteria_additions".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(children)));
				} else if ("criteria_deletions".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(children)));
				} else if ("users".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, parse_users(children)));
				} else if ("display_fields".equals(nodeName)) {
					// display_fields and its additions and deletions variants likewise share one
					// parser.
					arguments.add(new XMLObjectPair(nodeName, parse_display_fields(children)));
				} else if ("display_field_additions".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, parse_display_fields(children)));
				} else if ("display_field_deletions".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, parse_display_fields(children)));
				} else if (children.getLength() == 0) {
					arguments.add(new XMLObjectPair(nodeName, ""));
				} else if (children.getLength() == 1) {
					// A single child is normally a text node; if it is an element instead, its
					// whole text content is taken and trimmed.
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	/**
	 * Parses the children of <users>. Each <user> becomes a nested list via parse_user, and other
	 * elements become leaves under the same rules as the top level.
	 */
	protected List<XMLObjectPair> parse_users(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList children = n.getChildNodes();

			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if ("user".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, parse_user(children)));
				} else if (children.getLength() == 0) {
					arguments.add(new XMLObjectPair(nodeName, ""));
				} else if (children.getLength() == 1) {
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	/**
	 * Flattens one <user> into leaf pairs such as ("id", "12"); child elements with more than one
	 * child are dropped.
	 */
	protected List<XMLObjectPair> parse_user(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList children = n.getChildNodes();

			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if (children.getLength() == 0) {
					arguments.add(new XMLObjectPair(nodeName, ""));
				} else if (children.getLength() == 1) {
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	/**
	 * Same shape as parse_users, for <display_field> entries.
	 */
	protected List<XMLObjectPair> parse_display_fields(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList children = n.getChildNodes();

			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if ("display_field".equals(nodeName)) {
					arguments.add(new XMLObjectPair(nodeName, parse_display_field(children)));
				} else if (children.getLength() == 0) {
					arguments.add(new XMLObjectPair(nodeName, ""));
				} else if (children.getLength() == 1) {
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	/**
	 * Flattens one <display_field>, typically into a ("name", value) pair.
	 */
	protected List<XMLObjectPair> parse_display_field(NodeList nl) {
		List<XMLObjectPair> arguments = new ArrayList();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			NodeList children = n.getChildNodes();

			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if (children.getLength() == 0) {
					arguments.add(new XMLObjectPair(nodeName, ""));
				} else if (children.getLength() == 1) {
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	@Override
	protected CRUDStatus<AdvancedUserSearch> createObject(List<XMLObjectPair> elements) {
		// A new search starts blank, and everything it holds comes from the parsed elements.
		AdvancedUserSearch o = new AdvancedUserSearch();

		// Status starts successful and is only flipped by the steps below.
		CRUDStatus<AdvancedUserSearch> status = new CRUDStatus(true, o);

		// set_advanced_user_search returns error text; a blank result means the definition was
		// applied.
		String worked = o.set_advanced_user_search(this.getObjectDefinition(elements));


		if (StringUtils.isBlank(worked)) {
			// Required-field checks run only after a successful apply, so a failed apply reports
			// its own message.
			status = checkRequiredFields(status);
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}


		return status;
	}

	@Override
	protected CRUDStatus<AdvancedUserSearch> updateObject(AdvancedUserSearch crudObject, List<XMLObjectPair> elements) {
		// Changes go to the object returned by getCopy, and that object, not crudObject itself, is
		// what the returned status carries.
		AdvancedUserSearch o = crudObject.getCopy();

		CRUDStatus<AdvancedUserSearch> status = new CRUDStatus(true, o);
		String worked = o.set_advanced_user_search(this.getObjectDefinition(elements));

		if (StringUtils.isBlank(worked)) {
			status = checkRequiredFields(status);
		} else {
			status.setSuccessful(false);
			status.setMessage(worked);
		}


		return status;
	}

	/**
	 * Validates in order: name present, name not used by a different search, criteria free of
	 * cycles. The first two checks return at once on failure, so this method sets at most one
	 * message. For example, saving search id 5 under the name of existing search id 9 fails with
	 * Duplicate name, while saving id 5 under its own current name passes because the IDs match.
	 */
	private CRUDStatus<AdvancedUserSearch> checkRequiredFields(CRUDStatus<AdvancedUserSearch> status) {
		AdvancedUserSearch o = status.getCrudObject();

		if (StringUtils.isBlank(o.getName())) {
			status.setSuccessful(false);
			status.setMessage("Search name is required");
			return status;
		} else {
			AdvancedUserSearch check = (AdvancedUserSearch) GenericAdvancedSearchHelper.getAdvancedSearchByName(o.getName());
			if ((check != null) && (check.getID() != o.getID())) {
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
				return status;
			}
		}

		// Any non-empty result from checkForCycles fails the save; its text is discarded in favour
		// of a fixed message.
		String cycleCheck = new AdvancedUserSearchHelper().checkForCycles(o.getName(), o.getCriteria());
		if (!"".equals(cycleCheck)) {
			status.setSuccessful(false);
			status.setMessage("Group criteria contains a cycle");
		}

		return status;
	}
}
