/*
 * Network usage rules payload that groups app bundle IDs by their pair of cellular and roaming
 * flags. Rules are kept in a table keyed by (allowCellularData, allowRoamingCellularData), which
 * holds at most one ApplicationRules per pair, and in a map from each bundle ID to the rules that
 * list it; the two must be kept consistent. readObjectChangesFromRequest fills them from numbered
 * form parameters through saveApps, and the setApplicationRules overloads fill them from a node or
 * a list. appendXML writes the table's values out, and ajaxReadApps lists each bundle ID with its
 * flags for the editor.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.utils.Triple;
import com.pelreren.jss.utils.XMLUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkUsageRules extends Payload
{
	public static final String PayloadType = "com.apple.networkusagerules";

	public static final String FIELD_RULES_FOR_SPECIFIED_APPS = "FIELD_RULES_FOR_SPECIFIED_APPS";
	public static final String FIELD_NETWORK_USAGE_RULES_APP_TABLE = "FIELD_NETWORK_USAGE_RULES_APP_TABLE";

	private static final String SIDE_TAB_NETWORK_USAGE_RULES = "Network Usage Rules";
	private static final String FIELD_CONFIGURE_NETWORK_USAGE_RULES = "FIELD_CONFIGURE_NETWORK_USAGE_RULES";

	public static final String AJAX_READ_APPS = "AJAX_NETWORK_USAGE_RULES_READ_APPS";

	public static final Set<String> AJAX_ACTIONS = Sets.newHashSet(AJAX_READ_APPS);

	public static final String AppId = "AppId";
	public static final String AppName = "AppName";
	public static final String AllowCellularData = "AllowCellularData";
	public static final String AllowRoamingData = "AllowRoamingData";

	private Table<Boolean, Boolean, ApplicationRules> applicationRulesTable; // allow cellular access, allow cellular access when roaming, ApplicationRules
	private Map<String, ApplicationRules> bundleIdRulesMap; // bundle id, ApplicationRules

	public NetworkUsageRules()
	{
		super(PayloadType, SIDE_TAB_NETWORK_USAGE_RULES, "");
		this.setDefaults();
	}

	@Override
	public void setDefaults()
	{
		// Called from the constructor, so every instance starts with no rules at all.
		applicationRulesTable = HashBasedTable.create();
		bundleIdRulesMap = Maps.newHashMap();
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) throws ConfigurationProfileException
	{
		super.appendXMLParent(doc, parent);
		// Writes every ApplicationRules in the table under the ApplicationRules key; with boolean
		// keys the table holds at most four entries.
		XMLFormatUtility.appendValue(applicationRulesTable.values(), "ApplicationRules", doc, parent);
	}

	@Override
    public void fromXML(Node parent)
    {
		super.fromXML(parent, this);
    }

	public void setApplicationRules(Node n)
	{
		NodeList nl = n.getChildNodes();
		int i = 0;

		// Walks the child list by index until item returns null past the last child.
		for (Node childNode = nl.item(i); childNode != null; childNode = nl.item(i))
        {
			ApplicationRules appRules = new ApplicationRules(childNode);
			addApplicationRule(appRules);
			i++;
        }
	}

	/**
	 * Replaces all current rules; both structures are cleared first so no bundle ID from earlier
	 * rules stays mapped.
	 */
	void setApplicationRules(List<ApplicationRules> applicationRules)
	{
		applicationRulesTable.clear();
		bundleIdRulesMap.clear();

		for (ApplicationRules appRules : applicationRules)
		{
			addApplicationRule(appRules);
		}
	}

	private void addApplicationRule(ApplicationRules appRules)
	{
		// A later rules object with the same flag pair replaces the earlier one in the table, and
		// a bundle ID listed in two rules ends up mapped to the one added last.
		applicationRulesTable.put(appRules.isAllowCellularData(), appRules.isAllowRoamingCellularData(), appRules);

		for (String bundleId : appRules.getAppIdentifierMatches())
		{
			bundleIdRulesMap.put(bundleId, appRules);
		}
	}

	public Set<String> getAppBundleIds()
	{
		return bundleIdRulesMap.keySet();
	}

	public List<ApplicationRules> getApplicationRules()
	{
		// Copies the values into a new list, so callers can change it without touching the table.
		return Lists.newArrayList(applicationRulesTable.values());
	}

	@Override
	public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
	{
		saveApps(request);

		// saveApps drops apps that allow both cellular and roaming data, so a form where every app
		// allows both also ends here with an error.
		if (bundleIdRulesMap.isEmpty())
		{
			incrementErrorCount();
			response.addErrorToRequest(FIELD_RULES_FOR_SPECIFIED_APPS + "_" + this.getIndex(), "At least one app is needed for payload", "Options", SIDE_TAB_NETWORK_USAGE_RULES, null, null);
		}
	}

	public static Triple<String, String, String> getPayloadOptions()
	{
		return new Triple<String, String, String>(SIDE_TAB_NETWORK_USAGE_RULES, PayloadType, FIELD_CONFIGURE_NETWORK_USAGE_RULES);
	}

	@Override
	public boolean isAllowMultiplePayloads()
	{
		return false;
	}

	/**
	 * For each bundle ID, emits four sibling elements directly under root, so the client reads
	 * them in groups of AppId, AppName, AllowCellularData and AllowRoamingData.
	 */
	public void ajaxReadApps(Document xmldoc, Element root)
	{
		for (ApplicationRules appRules : applicationRulesTable.values())
		{
			for (String bundleID : appRules.getAppIdentifierMatches())
			{
				if (bundleID == null)
				{
					continue;
				}
				String appName = "";
				// The name comes from the first app found for the bundle ID; if none is found it
				// stays empty.
				List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(bundleID, false);

				if (!apps.isEmpty())
				{
					appName = apps.get(0).getName();
				}

				XMLUtils.addElementToDocument(xmldoc, root, AppId, bundleID);
				XMLUtils.addElementToDocument(xmldoc, root, AppName, appName);
				XMLUtils.addElementToDocument(xmldoc, root, AllowCellularData, Boolean.toString(appRules.isAllowCellularData()));
				XMLUtils.addElementToDocument(xmldoc, root, AllowRoamingData, Boolean.toString(appRules.isAllowRoamingCellularData()));
			}
		}
	}

	private void saveApps(HttpServletRequest request)
	{
		int i = 0;

		while (true)
		{
			// Parameters are numbered from 0 and read until the first missing AppId_i, so a gap
			// ends the loop: AppId_0, AppId_1 and AppId_3 read only the first two.
			String bundleID = request.getParameter(AppId + "_" + i);

			if (bundleID == null)
			{
				break;
			}

			// A flag is true whenever its parameter is present, whatever its value.
			boolean allowCellularData = request.getParameter(AllowCellularData + "_" + i) != null;
			boolean allowRoamingData = request.getParameter(AllowRoamingData + "_" + i) != null;
			// Reuses the single rules object for this flag pair, and creates and registers one if
			// none exists yet.
			ApplicationRules appRules = applicationRulesTable.get(allowCellularData, allowRoamingData);

			if (appRules == null)
			{
				appRules = new ApplicationRules(allowCellularData, allowRoamingData);
				applicationRulesTable.put(allowCellularData, allowRoamingData, appRules);
			}

			ApplicationRules oldRules = bundleIdRulesMap.get(bundleID);

			// Identity comparison: nothing changes when the app already sits in the rules for its
			// submitted flags.
			if (appRules != oldRules)
			{
				if (oldRules != null)
				{
					// Moves the app out of its previous rules, writing the shrunken set back as a
					// list; a rules object left with no apps is removed from the table.
					Set<String> oldRuleBundleIds = oldRules.getAppIdentifierMatchesSet();
					oldRuleBundleIds.remove(bundleID);
					oldRules.setAppIdentifierMatches(Lists.newArrayList(oldRuleBundleIds));
					bundleIdRulesMap.remove(bundleID);

					if (oldRuleBundleIds.isEmpty())
					{
						applicationRulesTable.remove(oldRules.isAllowCellularData(), oldRules.isAllowRoamingCellularData());
					}
				}

				// Adding through a set keeps a bundle ID from appearing twice in the rules' list.
				Set<String> bundleIds = appRules.getAppIdentifierMatchesSet();
				bundleIds.add(bundleID);
				appRules.setAppIdentifierMatches(Lists.newArrayList(bundleIds));
				bundleIdRulesMap.put(bundleID, appRules);
			}

			i++;
		}

		// drop the rules that allow both cellular and roaming data, along with their apps
		ApplicationRules rules = applicationRulesTable.remove(true, true);

		// The removed rules' bundle IDs are also taken out of the map, keeping table and map in
		// step; apps not resubmitted in the request keep their earlier rules.
		if (rules != null)
		{
			for (String s : rules.getAppIdentifierMatches())
			{
				bundleIdRulesMap.remove(s);
			}
		}
	}
}
