/*
 * Serves the REST API for VPP invitations: it reads and lists invitations as XML trees, and it
 * turns incoming XML into name-value pairs that create or update an invitation. A single
 * invitation is loaded by numeric id with its scope looked up, and mapObjectToXML then renders
 * from crudObject the sections chosen by the subset parameter. On write, mapXMLToObject flattens
 * the request through parse_vpp_invitation, parse_general and parse_vpp_account. createObject or
 * updateObject then apply the pairs and run checkRequiredFields. The subset bit mask, crudObject
 * and user are inherited from the base resource.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIScopeUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VPPInvitationResource extends APIResource<VPPInvitation>
{
	/**
	 * Bit flags ORed into the inherited subset mask; each flag selects one section of the
	 * single-object XML.
	 */
	private static final int General = 0x0001;
	private static final int Scope = 0x0002;
	private static final int Usages = 0x0004;

	public VPPInvitationResource()
	{
		super(new VPPInvitation(), new VPPInvitationHelper());
	}

	@Override
	protected VPPInvitation getObject(Map<String, Object> uriVariables)
	{
		// Returns null unless id is a non-blank all-digit string and an invitation with that id
		// exists, so "12a" or "" yields null without any lookup.
		VPPInvitation o = null;
		String id = (String) uriVariables.get("id");

		if(StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			o = VPPInvitationHelper.findInvitation(Integer.valueOf(id));
			if(o != null)
			{
				// Scope is looked up only on a found invitation, before it is returned.
				o.lookupScope();
			}
		}

		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		// Builds the list response: a size from APIUtils.objectCount, then one id/name entry for
		// each invitation that SiteIterable yields for the current user. Any exception is logged
		// at debug level, and whatever was built up to that point is returned.
		List<XMLObjectPair> objectListXML = new ArrayList<>();
		try
		{
			List<VPPInvitation> results = VPPInvitationHelper.getAllInvitations();

			objectListXML.add(new XMLObjectPair("vpp_invitations", objectListXML));
			objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

			for(VPPInvitation o : new SiteIterable<VPPInvitation>(results, user))
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				objectListXML.add(new XMLObjectPair("vpp_invitation", objectXML));

				objectXML.add(new XMLObjectPair("id", o.getID()));
				objectXML.add(new XMLObjectPair("name", o.getName()));
			}
		}
		catch(Exception e)
		{
			jamfLog.debug("Exception in VPP Invitations mapXMLObjectsToList" + e);
		}
		return objectListXML;
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		// crudObject must already be set, because every section below reads from it.
		VPPInvitation o = crudObject;
		String subsets = (String) uriVariables.get("subset");

		if(StringUtils.isBlank(subsets))
		{
			// A blank subset ORs in 0x1fff, which includes all three section bits, so the full
			// object is returned.
			subset = subset | 0x1fff;
		}
		else
		{
			// Matching is a case-insensitive substring search, so "General&Scope" selects both
			// sections and any text containing "usages" selects Usages; unknown words add nothing.
			subsets = subsets.toLowerCase();
			if(subsets.indexOf("general") != -1)
			{
				subset = subset | General;
			}
			if(subsets.indexOf("scope") != -1)
			{
				subset = subset | Scope;
			}
			if(subsets.indexOf("usages") != -1 || subsets.indexOf("invitation_usages") != -1 || subsets.indexOf("invitationusages") != -1)
			{
				subset = subset | Usages;
			}
		}

		List<XMLObjectPair> objectXML = new ArrayList<>();

		objectXML.add(new XMLObjectPair("vpp_invitation", objectXML));

		if((subset & General) != 0)
		{
			List<XMLObjectPair> generalXML = new ArrayList<>();
			objectXML.add(new XMLObjectPair("general", generalXML));
			generalXML.add(new XMLObjectPair("id", o.getID()));
			generalXML.add(new XMLObjectPair("name", o.getName()));

			// Only the account id is written here; each usage below carries the account name
			// instead.
			VPPAdminAccount account = o.getVppAdminAccount();
			List<XMLObjectPair> accountXML = new ArrayList<>();
			generalXML.add(new XMLObjectPair("vpp_account", accountXML));
			accountXML.add(new XMLObjectPair("id", account.getID()));

			generalXML.add(new XMLObjectPair("distribution_method", o.getMethod().getDescription()));

			// Sender, subject, message and login fields are written only for the EMAIL
			// distribution method.
			if(o.getMethod() == VPPInvitation.InvitationMethod.EMAIL)
			{
				generalXML.add(new XMLObjectPair("sender_name", o.getSendFrom()));
				generalXML.add(new XMLObjectPair("sender_email_address", o.getSendFromDisplay()));
				generalXML.add(new XMLObjectPair("subject", o.getSubject()));
				generalXML.add(new XMLObjectPair("message", o.getMessage()));
				generalXML.add(new XMLObjectPair("require_login", o.isLoginRequired()));
			}

			generalXML.add(new XMLObjectPair("auto_register_managed_users", o.isAutoRegisterManagedUsersToVPP()));
		}

		if((subset & Scope) != 0)
		{
			objectXML.add(new XMLObjectPair("scope", APIScopeUtils.getScopeXml(o)));
		}

		if((subset & Usages) != 0)
		{
			List<VPPInvitationUsage> usages = VPPInvitationUsageHelper.getInvitationsForInvitation(o);
			// One calendar is reused for all usages; each iteration resets its time to that
			// usage's last action epoch before the UTC date is formatted.
			GregorianCalendar cal = new GregorianCalendar();

			List<XMLObjectPair> usagesXML = new ArrayList<>();
			objectXML.add(new XMLObjectPair("invitation_usages", usagesXML));
			usagesXML.add(new XMLObjectPair("size", APIUtils.objectCount(usages, user)));

			for(VPPInvitationUsage u : new SiteIterable<VPPInvitationUsage>(usages, user))
			{
				List<XMLObjectPair> usageXML = new ArrayList<>();
				usagesXML.add(new XMLObjectPair("usage", usageXML));

				cal.setTimeInMillis(u.getLastActionDateEpoch());
				usageXML.add(new XMLObjectPair("id", u.getID()));
				usageXML.add(new XMLObjectPair("name", u.getUser().getName()));
				usageXML.add(new XMLObjectPair("email_address", u.getUser().getEmail()));
				usageXML.add(new XMLObjectPair("status", u.getLastAction().getDisplayName()));
				usageXML.add(new XMLObjectPair("last_action_date_utc", APIUtils.getUTCDateTimeDisplay(cal, null)));
				usageXML.add(new XMLObjectPair("last_action_date_epoch", u.getLastActionDateEpoch()));
				usageXML.add(new XMLObjectPair("vpp_account", u.getInvitation().getVppAdminAccount().getName()));
			}
		}

		return objectXML;
	}

	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		List<XMLObjectPair> elements = parse_vpp_invitation(root.getChildNodes());
		return elements;
	}

	// map all xml to name-value pairs
	protected List<XMLObjectPair> parse_vpp_invitation(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();
		// Whitespace text nodes are skipped, and general and scope nest their own pair lists. Any
		// other element becomes a pair holding "" when it is empty or its trimmed text when it has
		// exactly one child; elements with two or more children are dropped.
		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);

			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
			{
				// ignore
			}
			else if("general".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
			}
			else if("scope".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
			}
			else if(x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if(x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}

	/**
	 * Follows the same rules as parse_vpp_invitation one level down, with vpp_account as the only
	 * nested element.
	 */
	protected List<XMLObjectPair> parse_general(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();
		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);

			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();

			if("#text".equals(nodeName))
			{
				//ignore
			}
			else if("vpp_account".equals(nodeName))
			{
				arguments.add(new XMLObjectPair(nodeName, parse_vpp_account(x)));
			}
			else if(x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if(x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}

	/**
	 * Leaf level: each non-text child becomes a flat pair, and elements with more than one child
	 * are skipped.
	 */
	protected List<XMLObjectPair> parse_vpp_account(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();
		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();
			String nodeName = n.getNodeName();
			if("#text".equals(nodeName))
			{
				// ignore
			}
			else if(x.getLength() == 0)
			{
				arguments.add(new XMLObjectPair(nodeName, ""));
			}
			else if(x.getLength() == 1)
			{
				arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
			}
		}

		return arguments;
	}

	@Override
	protected CRUDStatus<VPPInvitation> createObject(List<XMLObjectPair> elements)
	{
		VPPInvitation invitation = new VPPInvitation();
		CRUDStatus<VPPInvitation> status = new CRUDStatus<>(true, invitation);
		// A non-blank string from set_vpp_invitation is an error message and fails the status; a
		// blank one hands the decision to the required-field checks.
		String worked = invitation.set_vpp_invitation(getObjectDefinition(elements));

		if(StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);
		}
		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	@Override
	protected CRUDStatus<VPPInvitation> updateObject(VPPInvitation crudObject, List<XMLObjectPair> elements)
	{
		// Works on getCopy() rather than crudObject itself, and the returned status carries that
		// copy.
		VPPInvitation invitation = crudObject.getCopy();
		CRUDStatus<VPPInvitation> status = new CRUDStatus<>(true, invitation);
		String worked = invitation.set_vpp_invitation(getObjectDefinition(elements));

		if(StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);
		}
		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return status;
	}

	/**
	 * Checks run in order and stop at the first failure, so only one message is reported: name,
	 * then VPP account, then, for EMAIL only, sender name, sender address, subject and message.
	 * Other methods need only a name and an account.
	 */
	private CRUDStatus<VPPInvitation> checkRequiredFields(CRUDStatus<VPPInvitation> status)
	{
		VPPInvitation invitation = status.getCrudObject();
		if(StringUtils.isBlank(invitation.getName()))
		{
			status.setSuccessful(false);
			status.setMessage("VPP invitation name is required");
		}
		else if(invitation.getVppAdminAccount() == null)
		{
			status.setSuccessful(false);
			status.setMessage("A valid VPP account is required");
		}
		else if(invitation.getMethod() == VPPInvitation.InvitationMethod.EMAIL)
		{
			if(StringUtils.isBlank(invitation.getSendFrom()))
			{
				status.setSuccessful(false);
				status.setMessage("Sender name is required");
			}
			else if(StringUtils.isBlank(invitation.getSendFromDisplay()))
			{
				status.setSuccessful(false);
				status.setMessage("Sender email address is required");
			}
			else if(StringUtils.isBlank(invitation.getSubject()))
			{
				status.setSuccessful(false);
				status.setMessage("Subject is required");
			}
			else if(StringUtils.isBlank(invitation.getMessage()))
			{
				status.setSuccessful(false);
				status.setMessage("Message is required");
			}
		}

		return status;
	}
}
