/*
 * Serves computer groups over the REST API: it looks up one group by name or ID, lists all groups,
 * renders a group with its criteria and member computers as nested XMLObjectPair lists, and parses
 * request XML into pairs for create and update. isPrivileged(client, ...) stores the caller's
 * smart and static permissions in two fields, which the per-object privilege check and the list
 * query then read. createObject and updateObject apply the parsed definition to a group and share
 * checkRequiredFields for validation. Smart groups then get their membership from a search lookup
 * on their SQL text, while static groups have their criteria cleared.
 */
package com.pelreren.jss.objects.computergroup;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.ClientInfo;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComputerGroupResource extends APIResource<ComputerGroup>
{
	/**
	 * Both flags start false and are set only by isPrivileged(ClientInfo, ...), so any code
	 * reading them before that call sees no permission.
	 */
	boolean hasSmartPermission = false;
	boolean hasStaticPermission = false;

	public ComputerGroupResource()
	{
		// Starts from a static group and helper; doInit then replaces the helper with the one
		// ComputerGroupHelper.get picks for crudObject.
		super(new StaticComputerGroup(), new StaticComputerGroupHelper());
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.crudHelper = ComputerGroupHelper.get(crudObject);
	}

	@Override
	protected boolean isPrivileged(ClientInfo client, ComputerGroup crudObject)
	{
		// The role check runs once with a smart group and once with a static group, because each
		// type carries its own privilege names for the same HTTP method.
		hasSmartPermission = APIUtils.isInRole(client.getRoles(), getPrivilege(new SmartComputerGroup(), request.getMethod()
				.getName()));
		hasStaticPermission = APIUtils.isInRole(client.getRoles(), getPrivilege(new StaticComputerGroup(), request.getMethod()
				.getName()));
		return hasSmartPermission || hasStaticPermission;
	}

	@Override
	protected boolean isPrivileged(com.pelreren.jss.objects.computergroup.ComputerGroup crudObject)
	{
		// A null object passes, so a request with no resolved group depends only on the
		// client-level check; otherwise the group's type decides which stored flag applies.
		return crudObject == null || (crudObject.isSmart() && hasSmartPermission) || (!crudObject.isSmart() && hasStaticPermission);
	}

	@Override
	public ComputerGroup getObject(Map<String, Object> uriVariables)
	{
		ComputerGroup cg = null;

		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");

		// A name takes precedence over an id; an id is used only if it is all digits, so "-3" or
		// "12a" gives null.
		if (StringUtils.isNotBlank(name))
		{
			try
			{
				// Decoding turns "Lab%20Macs" into "Lab Macs", and trim drops surrounding spaces
				// before the name lookup.
				name = URLDecoder.decode(name, "UTF-8").trim();
			}
			catch (java.io.UnsupportedEncodingException ex)
			{
			}

			// Return a computer group based only on the name
			cg = ComputerGroupHelper.getComputerGroupByName(name);
		}
		else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			cg = ComputerGroupHelper.getComputerGroupByID(id);
		}

		return cg;
	}

	@Override
	public List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		ComputerGroup cg = crudObject;

		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

		objectXML.add(new XMLObjectPair("computer_group", objectXML));
		objectXML.add(new XMLObjectPair("id", cg.getID()));
		objectXML.add(new XMLObjectPair("name", cg.getName()));
		objectXML.add(new XMLObjectPair("is_smart", cg.isSmart()));
		objectXML.add(new XMLObjectPair("site", com.pelreren.jss.api.APIScopeSiteUtils.getSiteXML(cg.getSite())));

		List<XMLObjectPair> criteriaXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("criteria", criteriaXML));

		// The criteria "size" element is written before the criterion entries, and it is 0 when
		// getCriteria() returns null.
		criteriaXML.add(new XMLObjectPair("size", (cg.getCriteria() != null ? cg.getCriteria().size() : 0)));
		for (ReconField criteria : cg.getCriteria())
		{
			List<XMLObjectPair> criterionXML = new ArrayList<XMLObjectPair>();
			criteriaXML.add(new XMLObjectPair("criterion", criterionXML));

			criterionXML.add(new XMLObjectPair("name", criteria.getName()));
			// The criterion's index is emitted as its "priority".
			criterionXML.add(new XMLObjectPair("priority", criteria.getIndex()));
			criterionXML.add(new XMLObjectPair("and_or", criteria.getAndOr()));
			criterionXML.add(new XMLObjectPair("search_type", criteria.getSearchType()));
			criterionXML.add(new XMLObjectPair("value", criteria.getCriteria()));
		}

		// grab all our computers
		List<ComputerShell> computers = ComputerHelper.getComputers(cg.getObjectIDs());
		List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
		objectXML.add(new XMLObjectPair("computers", computersXML));
		// The size is counted from the same computer list and user that SiteIterable walks below.
		computersXML.add(new XMLObjectPair("size", APIUtils.objectCount(computers, user)));

		for (ComputerShell c : new SiteIterable<ComputerShell>(computers, user))
		{
			List<XMLObjectPair> computerXML = new ArrayList<XMLObjectPair>();
			computersXML.add(new XMLObjectPair("computer", computerXML));
			computerXML.add(new XMLObjectPair("id", c.getID()));
			computerXML.add(new XMLObjectPair("name", c.getName()));
			computerXML.add(new XMLObjectPair("mac_address", c.getMacAddress()));
			computerXML.add(new XMLObjectPair("alt_mac_address", c.getAltMacAddress()));
			computerXML.add(new XMLObjectPair("serial_number", c.getSerialNumber()));
		}

		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

		try
		{
			// The query is narrowed by the permission flags stored during the client-level
			// privilege check.
			List<ComputerGroup> results = ComputerGroupHelper.getComputerGroups(hasSmartPermission, hasStaticPermission);

			objectListXML.add(new XMLObjectPair("computer_groups", objectListXML));

			objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

			for (ComputerGroup o : new SiteIterable<ComputerGroup>(results, user))
			{
				List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
				objectListXML.add(new XMLObjectPair("computer_group", objectXML));

				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
				objectXML.add(new XMLObjectPair("is_smart", o.isSmart()));
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged at debug level, and the list built up to that point is
			// returned.
			jamfLog.debug("Exception in computer group mapXMLObjectsToList" + ex, ex);
		}

		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		List<XMLObjectPair> elements = parse_computer_group(root.getChildNodes());
		return elements;
	}

	/**
	 * Converts top-level request elements into name/value pairs. Whitespace "#text" nodes are
	 * skipped. Criteria blocks, the site block and computer blocks each get their own nested
	 * parser. Any other element becomes "" when empty or its trimmed text when it has exactly one
	 * child, so <name> Lab </name> gives ("name", "Lab"). Unnamed elements with two or more
	 * children are dropped.
	 */
	protected List<XMLObjectPair> parse_computer_group(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			org.w3c.dom.Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if ("criteria".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
				}
				else if ("site".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, new com.pelreren.jss.api.APIScopeSiteUtils().parse_site(x)));
				}
				else if ("criteria_additions".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
				}
				else if ("criteria_deletions".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
				}
				else if ("computers".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
				}
				else if ("computer_additions".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
				}
				else if ("computer_deletions".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
				}
				else if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}

		return arguments;
	}

	/**
	 * Each <computer> child becomes a nested list of its fields; other leaf elements, such as
	 * size, follow the same empty/single-child text rule as the top level.
	 */
	protected List<XMLObjectPair> parse_computers(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			org.w3c.dom.Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if ("computer".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_computer(x)));
				}
				else if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	/**
	 * Reads only leaf fields, such as id or name, of one computer; nested elements with several
	 * children are ignored.
	 */
	protected List<XMLObjectPair> parse_computer(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			org.w3c.dom.Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	@Override
	protected CRUDStatus<ComputerGroup> createObject(final List<XMLObjectPair> elements)
	{
		// we have to peek to see if 'is_smart' is true or false.

		ComputerGroup o = null;

		List<XMLObjectPair> definition = getObjectDefinition(elements);
		for (XMLObjectPair element : definition)
		{
			// Only the first is_smart pair decides the type: "true" in any case gives a smart
			// group, and any other value gives a static group. The crudHelper is swapped to match,
			// so later persistence uses the helper for that type.
			if (!"is_smart".equals(element.getFirst()))
			{
				continue;
			}

			if ("true".equalsIgnoreCase((String) element.getSecond()))
			{
				o = new SmartComputerGroup();
				crudHelper = new SmartComputerGroupHelper();
			}
			else
			{
				o = new StaticComputerGroup();
				o.resetTemporaryComputerIdList();
				crudHelper = new StaticComputerGroupHelper();
			}
			break;
		}

		CRUDStatus<ComputerGroup> status = new CRUDStatus<ComputerGroup>(true, o);

		String worked = "";

		// A definition without is_smart leaves o null, so the error message is set here and
		// set_computer_group is never reached.
		if (o == null)
		{
			worked = "Computer Group definition missing is_smart attribute";
		}

		if (StringUtils.isBlank(worked))
		{
			// set_computer_group returns an error text, and a blank result means the definition
			// was applied.
			worked = o.set_computer_group(definition);
			jamfLog.debug("o:" + o);
		}

		if (StringUtils.isBlank(worked))
		{
			// The privilege check runs only after the definition is applied, because the parsed
			// type decides whether the smart or the static permission applies.
			if (!isPrivileged(o))
			{
				status.setSuccessful(false);
				status.setMessage(Status.CLIENT_ERROR_UNAUTHORIZED.getReasonPhrase());
			}
			else
			{
				status = checkRequiredFields(status);

				if (status.isSuccessful())
				{
					o.invalidate();
					if (o.isSmart())
					{
						jamfLog.debug("Criteria:" + o.getCriteria());
						try
						{
							// get the list of memberships for the new group
							o.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(o.getSqlText()));
						}
						catch (AdvancedSearchException ex)
						{
							jamfLog.error(ex, ex);
							worked = ex.getExtendedMessage();
						}
					}
					else
					{
						o.clearCriteria();
					}
				}
			}
		}

		if (StringUtils.isNotBlank(worked))
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	@Override
	protected CRUDStatus<ComputerGroup> updateObject(ComputerGroup crudObject, final List<XMLObjectPair> elements)
	{
		// The definition is applied to the object that getCopy returns, and the status carries
		// that object rather than the passed-in one.
		ComputerGroup o = crudObject.getCopy();
		// The temporary ID list is seeded with the current members before the definition is
		// applied, and checkRequiredFields validates the sites of the computers in that list.
		o.setTemporaryComputerIdList(o.getObjectIDs());

		CRUDStatus<ComputerGroup> status = new CRUDStatus<ComputerGroup>(true, o);

		String worked = o.set_computer_group(getObjectDefinition(elements));

		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);

			if (status.isSuccessful())
			{
				o.invalidate();

				if (o.isSmart())
				{
					try
					{
						o.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(o.getSqlText()));
						// Once a smart group's membership comes from the search, the temporary
						// list is cleared.
						o.clearTemporaryComputerIdList();
					}
					catch (AdvancedSearchException ex)
					{
						jamfLog.error(ex, ex);
						worked = ex.getExtendedMessage();
					}
				}
				else
				{
					o.clearCriteria();
				}
			}
		}

		if (StringUtils.isNotEmpty(worked))
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	/**
	 * Returns the same status on success and stops at the first failed rule. The rules are, in
	 * order: a non-blank name; no other group with the same name and a different ID, so keeping
	 * one's own name passes; for smart groups, an empty cycle-check result; and site rules for
	 * each computer in the temporary list.
	 */
	private CRUDStatus<ComputerGroup> checkRequiredFields(CRUDStatus<ComputerGroup> status)
	{
		ComputerGroup o = status.getCrudObject();

		if (StringUtils.isBlank(o.getName()))
		{
			status.setSuccessful(false);
			status.setMessage("ComputerGroup name is required");
			return status;
		}
		else
		{
			ComputerGroup check = ComputerGroupHelper.getComputerGroupByName(o.getName());
			if (check != null && check.getID() != o.getID())
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
				return status;
			}
		}

		if (o.isSmart())
		{

			// check for cycles
			String cycleCheck = new AdvancedComputerSearchHelper().checkForCyclesInGroup(o.getName(), o.getCriteria());
			if (!"".equals(cycleCheck))
			{
				status.setSuccessful(false);
				status.setMessage("Group criteria contains a cycle: " + cycleCheck);
				return status;
			}
		}

		if (o.getTemporaryComputerIdList() != null)
		{
			for (Integer id : o.getTemporaryComputerIdList())
			{
				ComputerShell cs = ComputerHelper.getComputerByID(id);
				Site computerSite = SiteHelper.getSiteForObject(cs);

				// For a group in site 5, each computer must also be in site 5. A user without full
				// access must also have site 5 as the current site. For a group with no site, only
				// full-access users may list computers.
				if (o.getSite().isAssigned())
				{
					if (!computerSite.isAssigned() || computerSite.getID() != o.getSite().getID())
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this site");
						return status;
					}

					if (user.getAccessLevel() != Account.FULL_ACCESS && user.getCurrentSiteID() != computerSite.getID())
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
						return status;
					}
				}
				else
				{
					if (user.getAccessLevel() != Account.FULL_ACCESS)
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
						return status;
					}
				}
			}

		}

		return status;
	}
}
