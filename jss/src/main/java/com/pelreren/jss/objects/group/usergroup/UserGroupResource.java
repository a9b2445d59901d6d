/*
 * Serves user groups over the REST API. It finds a group by numeric id or by URL-decoded name,
 * renders one group or the site-filtered list as nested XMLObjectPair lists, parses request XML
 * into nested argument pairs, and creates or updates groups from those pairs. Privilege checks run
 * in two steps: the client-level isPrivileged stores smart and static flags in fields, and the
 * object-level overload reads them once the group's kind is known, so the client check must run
 * first. Create and update share checkRequiredFields, which checks the name and the site of every
 * pending member ID.
 */
package com.pelreren.jss.objects.group.usergroup;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.ClientInfo;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserGroupResource extends APIResource<UserGroup>
{

	/**
	 * Set by the client-level isPrivileged and read by the object-level one; both start false, so
	 * if the client check has not run only a null object passes.
	 */
	boolean hasSmartPermission = false;
	boolean hasStaticPermission = false;

	public UserGroupResource()
	{
		super(new StaticUserGroup(), new StaticUserGroupHelper());
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Derives crudHelper from the crudObject the base init left in place, replacing the static
		// helper passed to the constructor.
		crudHelper = UserGroupHelper.get(crudObject);
	}

	@Override
	protected boolean isPrivileged(ClientInfo client, UserGroup crudObject)
	{
		// Both privileges are looked up for the current HTTP method name, so a client holding
		// either one passes here; the per-object overload narrows this later.
		hasSmartPermission = APIUtils.isInRole(client.getRoles(), getPrivilege(new SmartUserGroup(), request.getMethod().getName()));
		hasStaticPermission = APIUtils.isInRole(client.getRoles(), getPrivilege(new StaticUserGroup(), request.getMethod().getName()));

		return hasSmartPermission || hasStaticPermission;
	}

	@Override
	protected boolean isPrivileged(UserGroup crudObject)
	{
		// A null object passes. Otherwise the flag must match the group's kind: a smart group with
		// only the static privilege gives false.
		return crudObject == null || crudObject.isSmart() && hasSmartPermission || !crudObject.isSmart() && hasStaticPermission;
	}

	@Override
	protected UserGroup getObject(Map<String, Object> uriVariables)
	{
		UserGroup crudObject = null;
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		// A numeric id wins over name: id "12" is looked up by ID, while "abc" falls through to
		// the name branch; isNotBlank keeps an empty id out, since isNumeric accepts "".
		if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			crudObject = UserGroupHelper.getUserGroupById(Integer.parseInt(id));
		} else if (StringUtils.isNotBlank(name))
		{
			try
			{
				// Decodes and trims, so "My%20Group%20" becomes "My Group"; if decoding throws,
				// the raw name is used unchanged.
				name = java.net.URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException e)
			{

			}
			crudObject = UserGroupHelper.getUserGroupByName(name);
		}
		return crudObject;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		UserGroup object = crudObject;
		List<XMLObjectPair> xml = new ArrayList<XMLObjectPair>();
		xml.add(new XMLObjectPair("user_group", xml));
		xml.add(new XMLObjectPair("id", object.getID()));
		xml.add(new XMLObjectPair("name", object.getName()));
		xml.add(new XMLObjectPair("is_smart", object.isSmart()));
		xml.add(new XMLObjectPair("is_notify_on_change", object.isNotifyOnChange()));
		xml.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(object.getSite())));

		List<XMLObjectPair> criteria_xml = new ArrayList<XMLObjectPair>();
		xml.add(new XMLObjectPair("criteria", criteria_xml));
		// Size is 0 when the group has no criteria list.
		criteria_xml.add(new XMLObjectPair("size", object.getCriteria() != null ? object.getCriteria().size() : 0));

		for (ReconField search_criteria : object.getCriteria())
		{
			List<XMLObjectPair> criteria_node = new ArrayList<XMLObjectPair>();
			criteria_xml.add(new XMLObjectPair("criterion", criteria_node));
			criteria_node.add(new XMLObjectPair("name", search_criteria.getName()));
			// The priority element carries the criterion's index.
			criteria_node.add(new XMLObjectPair("priority", search_criteria.getIndex()));
			criteria_node.add(new XMLObjectPair("and_or", search_criteria.getAndOr()));
			criteria_node.add(new XMLObjectPair("search_type", search_criteria.getSearchType()));
			criteria_node.add(new XMLObjectPair("value", search_criteria.getCriteria()));
		}

		// Members are loaded from the group's stored object IDs, one entry per user returned.
		List<User> members = UserHelper.getUsers(object.getObjectIDs());
		List<XMLObjectPair> users_node = new ArrayList<XMLObjectPair>();
		xml.add(new XMLObjectPair("users", users_node));
		// The size comes from APIUtils.objectCount with the requesting user rather than from
		// members.size().
		users_node.add(new XMLObjectPair("size", APIUtils.objectCount(members, user)));

		for (User u : members)
		{
			List<XMLObjectPair> user_node = new ArrayList<XMLObjectPair>();
			users_node.add(new XMLObjectPair("user", user_node));

			user_node.add(new XMLObjectPair("id", u.getID()));
			user_node.add(new XMLObjectPair("username", u.getUsername()));
			user_node.add(new XMLObjectPair("full_name", u.getRealname()));
			user_node.add(new XMLObjectPair("phone_number", u.getPhone()));
			user_node.add(new XMLObjectPair("email_address", u.getEmail()));
		}

		return xml;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		List<XMLObjectPair> xmlList = new ArrayList<XMLObjectPair>();
		try
		{
			List<UserGroup> search_objects = UserGroupHelper.getAllGroups();
			xmlList.add(new XMLObjectPair("user_groups", xmlList));
			// Both the count and the loop below pass the requesting user, so the list follows
			// SiteIterable's filtering for that user.
			xmlList.add(new XMLObjectPair("size", APIUtils.objectCount(search_objects, user)));

			for (UserGroup object : new SiteIterable<UserGroup>(search_objects, user))
			{
				List<XMLObjectPair> xml = new ArrayList<XMLObjectPair>();
				xmlList.add(new XMLObjectPair("user_group", xml));
				xml.add(new XMLObjectPair("id", object.getID()));
				xml.add(new XMLObjectPair("name", object.getName()));
				xml.add(new XMLObjectPair("is_smart", object.isSmart()));
				xml.add(new XMLObjectPair("is_notify_on_change", object.isNotifyOnChange()));
			}
		} catch (Exception e)
		{
			// Any failure is logged at debug level and whatever was built so far is returned, so
			// the caller gets a partial list rather than an error.
			jamfLog.debug("Exception in user group mapXMLObjectsToList" + e, e);
		}
		return xmlList;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			// Whitespace text between elements shows up as "#text" nodes and is ignored.
			if ("#text".equals(nodeName))
			{
				// skip
			} else if ("site".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
			} else if ("users".equals(nodeName))
			{
				// The element name is kept as the key, so full lists, additions and deletions
				// reach the caller as separate entries with the same inner shape.
				arguments.add(new XMLObjectPair(nodeName, parse_users(x)));
			} else if ("user_additions".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_users(x)));
			} else if ("user_deletions".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_users(x)));
			} else if ("criteria".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
			} else if ("criteria_additions".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
			} else if ("criteria_deletions".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
			} else if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Parses a users block: each user element becomes a nested list via parse_user, and flat
	 * siblings such as a size element are kept as text values.
	 */
	protected List<XMLObjectPair> parse_users(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				// skip
			} else if ("user".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_user(x)));
			} else if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	/**
	 * Parses one user element into flat name/value pairs, skipping any child that has more than
	 * one node.
	 */
	protected List<XMLObjectPair> parse_user(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if ("#text".equals(nodeName))
			{
				// skip
			} else if (x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			} else if (x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}
		return arguments;
	}

	@Override
	protected CRUDStatus<UserGroup> createObject(List<XMLObjectPair> arguments)
	{
		UserGroup object = null;
		List<XMLObjectPair> def_objects = getObjectDefinition(arguments);
		for (XMLObjectPair arg : def_objects)
		{
			// Only the first is_smart argument counts. "true" in any case gives a smart group; any
			// other text gives a static one, and a missing is_smart leaves object null and fails
			// with a message.
			if ("is_smart".equals(arg.getFirst()))
			{
				if ("true".equalsIgnoreCase((String) arg.getSecond()))
				{
					object = new SmartUserGroup();
					crudHelper = UserGroupHelper.get(object);
				} else
				{
					object = new StaticUserGroup();
					crudHelper = UserGroupHelper.get(object);
					// A new static group starts with a reset temporary ID list before the
					// definition is applied.
					object.resetTemporaryIdList();
				}
				break;
			}
		}

		// The status starts as successful, and each later step may mark it failed and set a
		// message.
		CRUDStatus<UserGroup> created = new CRUDStatus<UserGroup>(true, object);
		String worked = "";
		if (object == null)
		{
			worked = "User Group definition missing is_smart attribute";
		}
		if (StringUtils.isBlank(worked))
		{
			// A blank return means the definition was applied; any other text is the error message
			// reported below.
			worked = object.set_user_group(def_objects);
		}
		if (StringUtils.isBlank(worked))
		{
			// The object-level privilege check runs only after the definition is applied, when the
			// group's kind is settled.
			if (!isPrivileged(object))
			{
				created.setSuccessful(false);
				created.setMessage(Status.CLIENT_ERROR_UNAUTHORIZED.getReasonPhrase());
			} else
			{
				created = checkRequiredFields(created);
				if (created.isSuccessful())
				{
					// For a smart group, membership is recomputed from its query; a failed lookup
					// is only logged and the status keeps its current value.
					object.invalidateSql();
					if (object.isSmart())
					{
						try
						{
							object.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(object.getSqlText()));
						} catch (AdvancedSearchException e)
						{
							jamfLog.error(e, e);
						}
					} else
					{
						// static object, clear the criteria...
						object.clearCriteria();
					}
				}
			}
		} else
		{
			created.setSuccessful(false);
			created.setMessage(worked);
		}
		return created;
	}

	@Override
	protected CRUDStatus<UserGroup> updateObject(UserGroup crudObject, List<XMLObjectPair> arguments)
	{
		// Works on a copy so the stored group is left as it was if the update fails; the temporary
		// ID list is seeded from getObjectIDs(true), so existing members go through the site
		// checks as well.
		UserGroup object = crudObject.getCopy();
		object.setTemporaryIdList(object.getObjectIDs(true));
		CRUDStatus<UserGroup> created = new CRUDStatus<UserGroup>(true, object);

		String worked = object.set_user_group(getObjectDefinition(arguments));
		if (StringUtils.isBlank(worked))
		{
			created = checkRequiredFields(created);
			if (created.isSuccessful())
			{
				object.invalidateSql();
				if (object.isSmart())
				{
					try
					{
						object.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(object.getSqlText()));
					} catch (AdvancedSearchException e)
					{
						jamfLog.error(e, e);
					}
				} else
				{
					// static object, clear the criteria...
					object.clearCriteria();
				}
			}
		} else
		{
			created.setSuccessful(false);
			created.setMessage(worked);
		}
		return created;
	}

	/**
	 * Changes and returns the given status; it stops at the first failure, so only one message is
	 * reported.
	 */
	private CRUDStatus<UserGroup> checkRequiredFields(CRUDStatus<UserGroup> created)
	{
		UserGroup object = created.getCrudObject();

		if (StringUtils.isBlank(object.getName()))
		{
			created.setSuccessful(false);
			created.setMessage("UserGroup name is required");
		} else
		{
			UserGroupHelper.get(object);
			UserGroup check = UserGroupHelper.getUserGroupByName(object.getName());
			// Another group with the same name fails, but a group found under its own ID passes,
			// so an update that keeps the name succeeds.
			if (check != null && check.getID() != object.getID())
			{
				created.setSuccessful(false);
				created.setMessage("Duplicate name");
				return created;
			}
			// With no temporary ID list, no member site checks run.
			if (object.getTemporaryIdList() != null)
			{
				for (Integer i : object.getTemporaryIdList())
				{
					User priv_user = UserHelper.getUserById(i);
					Site userSite = SiteHelper.getSiteForObject(priv_user);
					// Example: group on site 3 and member on site 3 pass the first test, but a
					// requester without full access whose current site is 5 fails the second.
					if (object.getSite().isAssigned())
					{
						if (!userSite.isAssigned() || userSite.getID() != object.getSite().getID())
						{
							created.setSuccessful(false);
							created.setMessage("User (ID:" + priv_user.getID() + ", Name:" + priv_user.getName() + ") is not site-enabled for this site");
							return created;
						}
						if (user.getAccessLevel() != Account.FULL_ACCESS && user.getCurrentSiteID() != userSite.getID())
						{
							created.setSuccessful(false);
							created.setMessage("User (ID:" + priv_user.getID() + ", Name:" + priv_user.getName() + ") is not site-enabled for this user");
							return created;
						}
					} else
					{
						// When the group has no assigned site, any pending member makes the
						// request fail unless the requester has full access.
						if (user.getAccessLevel() != Account.FULL_ACCESS)
						{
							created.setSuccessful(false);
							created.setMessage("User (ID:" + priv_user.getID() + ", Name:" + priv_user.getName() + ") is not site-enabled for this user");
							return created;
						}
					}
				}
			}
		}
		return created;
	}

}
