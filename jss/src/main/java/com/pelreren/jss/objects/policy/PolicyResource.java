/*
 * Serves policies through the XML API by mapping between Policy objects and lists of XMLObjectPair
 * name/value entries. A single read looks up one policy by URL-decoded name or numeric ID and
 * emits it section by section, filtered by a bitmask built from the subset request variable. A
 * list read emits an id and name for each policy, iterated through SiteIterable with the current
 * user and optionally narrowed by category. Writes go the other way: parse_policy and its parse_*
 * helpers flatten the posted DOM tree into nested pairs, and createObject or updateObject feed
 * those pairs to Policy.set_policy. After that, checkRequiredFields and a duplicate-name check
 * decide the CRUDStatus. The top-level section names that mapObjectToXML emits are the same ones
 * parse_policy dispatches on.
 */
package com.pelreren.jss.objects.policy;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeLimitationAndExclusionUtils;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.policy.option.LocalAccount;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PolicyResource extends APIResource<Policy>
{
	/**
	 * Bit flags for the subset mask. Each is a distinct power of two from 1 to 4096, so the
	 * thirteen flags can be ORed together and each tested with a single AND; all thirteen together
	 * sum to 8191. Maintenance is the bit that the subset word "advanced" turns on, and
	 * FilesProcesses is the one that "plan" turns on.
	 */
	private static final int General = 1, Scope = 2, SelfService = 4, Packages = 8, Scripts = 16, Printers = 32, DockItems = 64, AccountMaintenance = 128, Reboot = 256, Maintenance = 512, FilesProcesses = 1024, UserInteraction = 2048, DISK_ENCRYPTION = 4096;

	/**
	 * Hands the base resource a blank Policy and a PolicyHelper; no per-request state is set here.
	 */
	public PolicyResource()
	{
		super(new Policy(), new PolicyHelper());
	}

	/**
	 * Resolves the policy for a single-object request. A non-blank name wins over id even when
	 * both are present. The name is URL-decoded as UTF-8 and trimmed; if decoding throws, the raw,
	 * untrimmed name is looked up instead. Returns null when neither a name nor a usable id is
	 * given, or when the lookup finds nothing.
	 */
	@Override
	protected Policy getObject(Map<String, Object> uriVariables)
	{
		Policy o = null;

		// Both variables are cast straight to String, so each must be absent or hold a string.
		String name = (String)uriVariables.get("name");
		String id = (String)uriVariables.get("id");

		if (StringUtils.isNotBlank(name))
		{
			try
			{
				name = URLDecoder.decode(name, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException ex)
			{
				jamfLog.debug("URL Encoding problem: "+ex);
			}
			o = PolicyHelper.getPolicyByName(name);
		}
		else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
		{
			// The id branch also needs isNumeric, which accepts digits only. "42" is looked up,
			// while "-1", "4.2" or " 42" fall through and leave o null.
			o = PolicyHelper.getPolicyByID(id);
		}

		return(o);
	}

	/**
	 * Builds the nested pair tree for crudObject, with one top-level section for each flag set in
	 * subset. Each section is a fresh list appended to policyXML before it is filled, so its
	 * position follows this method's order, not the order of words in the request. A section whose
	 * flag is clear is left out entirely rather than emitted empty.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		Policy o = crudObject;



		// Defaults to everything
		String subsets = (String)uriVariables.get("subset");
		// subset is only ORed into here, never cleared, so bits set earlier stay set. With no
		// subset variable, every bit is set through 8191. Otherwise each keyword is found by
		// substring search on the lower-cased string, so separators don't matter. Example:
		// "General&Scripts" lowers to "general&scripts", matches "general" and "scripts", and
		// yields 1 | 16 = 17.
		if (StringUtils.isBlank(subsets))
        {
        	// All subsets
        	subset |= 8191;
        }
        else
        {
        	// Lower-casing first makes every keyword match case-insensitive; for example,
        	// "SelfService" matches "selfservice".
        	subsets = subsets.toLowerCase();

        	if (subsets.indexOf("general") != -1)
        	{
        		subset |= General;
        	}

        	if (subsets.indexOf("scope") != -1)
        	{
        		subset |= Scope;
        	}

        	// Several sections accept both a joined and an underscored spelling. Either one sets
        	// the same bit, and naming both sets it only once.
        	if (subsets.indexOf("selfservice") != -1 || subsets.indexOf("self_service") != -1)
        	{
        		subset |= SelfService;
        	}

        	if (subsets.indexOf("packages") != -1)
        	{
        		subset |= Packages;
        	}

        	if (subsets.indexOf("scripts") != -1)
        	{
        		subset |= Scripts;
        	}

        	if (subsets.indexOf("printers") != -1)
        	{
        		subset |= Printers;
        	}

        	if (subsets.indexOf("dockitems") != -1 || subsets.indexOf("dock_items") != -1)
        	{
        		subset |= DockItems;
        	}

        	if (subsets.indexOf("accountmaintenance") != -1 || subsets.indexOf("account_maintenance") != -1)
        	{
        		subset |= AccountMaintenance;
        	}

        	if (subsets.indexOf("reboot") != -1)
        	{
        		subset |= Reboot;
        	}

        	// The maintenance section is requested by the word "advanced", not by "maintenance".
        	if (subsets.indexOf("advanced") != -1)
        	{
        		subset |= Maintenance;
        	}

        	// The files and processes section is requested by the word "plan".
        	if (subsets.indexOf("plan") != -1)
        	{
        		subset |= FilesProcesses;
        	}

        	if (subsets.indexOf("user_interaction") != -1 || subsets.indexOf("userinteraction") != -1)
        	{
        		subset |= UserInteraction;
        	}

        	if (subsets.indexOf("disk_encryption") != -1 || subsets.indexOf("diskencryption") != -1)
			{
				subset |= DISK_ENCRYPTION;
			}
        }



        List<XMLObjectPair> policyXML = new ArrayList<>();
        // The first entry names the root element "policy" and holds this same list, which every
        // section below is appended to.
        policyXML.add(new XMLObjectPair("policy", policyXML));

        /*
         * Policy General
         */
		if ((subset & General) != 0)
		{
			// General section: identity, triggers, frequency, target drive, offline flag,
			// category, date and network limits, overrides, network requirements and site, written
			// in that order.
			List<XMLObjectPair> generalXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("general", generalXML));

			generalXML.add(new XMLObjectPair("id", o.getID()));

			generalXML.add(new XMLObjectPair("name", o.getName()));

			generalXML.add(new XMLObjectPair("enabled", o.isEnabled()));

			// trigger holds the legacy trigger value. The trigger_* booleans below report each
			// event trigger separately, and trigger_other carries the manual trigger string.
			generalXML.add(new XMLObjectPair("trigger", o.getLegacyTrigger()));

			generalXML.add(new XMLObjectPair("trigger_checkin", o.isTriggerCheckIn()));

			generalXML.add(new XMLObjectPair("trigger_enrollment_complete", o.isTriggerEnrollmentComplete()));

			generalXML.add(new XMLObjectPair("trigger_login", o.isTriggerLogin()));

			generalXML.add(new XMLObjectPair("trigger_logout", o.isTriggerLogout()));

			generalXML.add(new XMLObjectPair("trigger_network_state_changed", o.isTriggerNetworkStateChange()));

			generalXML.add(new XMLObjectPair("trigger_startup", o.isTriggerStartup()));

			generalXML.add(new XMLObjectPair("trigger_other", o.getTriggerManual()));

			generalXML.add(new XMLObjectPair("frequency", o.getExecutionFrequency()));

			generalXML.add(new XMLObjectPair("location_user_only", o.isOnlyExecuteForInventoryAssignedUser()));

			// The distribution point found here is reused below for
			// override_default_settings/target_drive. When none is found, general/target_drive
			// falls back to the policy's own target drive string.
			DistributionPoint dp = DistributionPointHelper.getDistributionPointByID(o.getDistributionPointID());
			if (dp == null)
			{
				generalXML.add(new XMLObjectPair("target_drive", o.getTargetDrive()));
			}
			else
			{
				generalXML.add(new XMLObjectPair("target_drive", dp.getName()));
			}

			generalXML.add(new XMLObjectPair("offline", o.isAvailableOffline()));

			// Category
			List<XMLObjectPair> categoryXML = new ArrayList<>();
			generalXML.add(new XMLObjectPair("category", categoryXML));

			Category c = CategoryHelper.getCategoryByID(o.getCategoryID());
			// A category ID that resolves to nothing is reported as id -1 with name "Unknown"
			// rather than being omitted, so the category element carries both children in every
			// case.
			if (c == null)
			{
				categoryXML.add(new XMLObjectPair("id", -1));
				categoryXML.add(new XMLObjectPair("name", "Unknown"));
			}
			else
			{
				categoryXML.add(new XMLObjectPair("id", c.getID()));
				categoryXML.add(new XMLObjectPair("name", c.getName()));
			}

			// Date/time limitations
			List<XMLObjectPair> dateTimeLimitationsXML = new ArrayList<>();
			generalXML.add(new XMLObjectPair("date_time_limitations", dateTimeLimitationsXML));

			GregorianCalendar activationDate = o.getActivationDate();
			// A null activation date yields three empty strings, so all three activation elements
			// are present whether or not a date is set. A set date is written as a legacy display
			// string, as epoch milliseconds and as a UTC display string.
			if (activationDate != null)
			{
				dateTimeLimitationsXML.add(new XMLObjectPair("activation_date", APIUtils.getLegacyDateTimeDisplay(activationDate, null)));
				dateTimeLimitationsXML.add(new XMLObjectPair("activation_date_epoch", activationDate.getTimeInMillis()));
				dateTimeLimitationsXML.add(new XMLObjectPair("activation_date_utc", APIUtils.getUTCDateTimeDisplay(activationDate, null)));
			}
			else
			{
				dateTimeLimitationsXML.add(new XMLObjectPair("activation_date", ""));
				dateTimeLimitationsXML.add(new XMLObjectPair("activation_date_epoch",""));
				dateTimeLimitationsXML.add(new XMLObjectPair("activation_date_utc",""));
			}

			GregorianCalendar expirationDate = o.getExpirationDate();
			// The expiration date uses the same three-form output as the activation date,
			// including the empty-string case for null.
			if (expirationDate != null)
			{
				dateTimeLimitationsXML.add(new XMLObjectPair("expiration_date", APIUtils.getLegacyDateTimeDisplay(expirationDate, null)));
				dateTimeLimitationsXML.add(new XMLObjectPair("expiration_date_epoch", expirationDate.getTimeInMillis()));
				dateTimeLimitationsXML.add(new XMLObjectPair("expiration_date_utc", APIUtils.getUTCDateTimeDisplay(expirationDate, null)));
			}
			else
			{
				dateTimeLimitationsXML.add(new XMLObjectPair("expiration_date", ""));
				dateTimeLimitationsXML.add(new XMLObjectPair("expiration_date_epoch",""));
				dateTimeLimitationsXML.add(new XMLObjectPair("expiration_date_utc",""));
			}

			// no_execute_on lists one day element per blocked weekday, Sunday first, and is empty
			// when no day is blocked. For example, blocking Monday and Friday gives day=Mon and
			// then day=Fri.
			List<XMLObjectPair> noExecuteOnXML = new ArrayList<>();
			dateTimeLimitationsXML.add(new XMLObjectPair("no_execute_on", noExecuteOnXML));

			if (o.isDoNotExecuteOnSunday())
			{
				noExecuteOnXML.add(new XMLObjectPair("day", "Sun"));
			}

			if (o.isDoNotExecuteOnMonday())
			{
				noExecuteOnXML.add(new XMLObjectPair("day", "Mon"));
			}

			if (o.isDoNotExecuteOnTuesday())
			{
				noExecuteOnXML.add(new XMLObjectPair("day", "Tue"));
			}

			if (o.isDoNotExecuteOnWednesday())
			{
				noExecuteOnXML.add(new XMLObjectPair("day", "Wed"));
			}

			if (o.isDoNotExecuteOnThursday())
			{
				noExecuteOnXML.add(new XMLObjectPair("day", "Thu"));
			}

			if (o.isDoNotExecuteOnFriday())
			{
				noExecuteOnXML.add(new XMLObjectPair("day", "Fri"));
			}

			if (o.isDoNotExecuteOnSaturday())
			{
				noExecuteOnXML.add(new XMLObjectPair("day", "Sat"));
			}

			GregorianCalendar doNotExecuteBetweenStartDate = o.getDoNotExecuteBetweenStart();
			// The daily no-execute window is tested by epoch value rather than for null. A time at
			// or before the epoch (getTimeInMillis() <= 0) is reported as an empty string, so the
			// getter must return a calendar here. Only the time of day is displayed.
			if (doNotExecuteBetweenStartDate.getTimeInMillis() > 0)
			{
				dateTimeLimitationsXML.add(new XMLObjectPair("no_execute_start", APIUtils.getTimeDisplay(doNotExecuteBetweenStartDate, null)));
			}
			else
			{
				dateTimeLimitationsXML.add(new XMLObjectPair("no_execute_start", ""));
			}

			GregorianCalendar doNotExecuteBetweenEndDate = o.getDoNotExecuteBetweenEnd();
			// The end time follows the same rule as the start time: zero or negative epoch
			// milliseconds give an empty string.
			if (doNotExecuteBetweenEndDate.getTimeInMillis() > 0)
			{
				dateTimeLimitationsXML.add(new XMLObjectPair("no_execute_end", APIUtils.getTimeDisplay(doNotExecuteBetweenEndDate, null)));
			}
			else
			{
				dateTimeLimitationsXML.add(new XMLObjectPair("no_execute_end", ""));
			}

			// Network limitations
			List<XMLObjectPair> networkLimitationsXML = new ArrayList<>();
			generalXML.add(new XMLObjectPair("network_limitations", networkLimitationsXML));

			// Any network requirement other than the exact string "Ethernet" is reported as "No
			// Minimum". The raw value is still emitted later as network_requirements.
			networkLimitationsXML.add(new XMLObjectPair("minimum_network_connection", "Ethernet".equals(o.getNetworkRequirements()) ? "Ethernet" : "No Minimum"));

			// any_ip_address is derived: it is true exactly when the policy lists no network
			// segments. The same segments are written again under scope/limitations.
			networkLimitationsXML.add(new XMLObjectPair("any_ip_address", o.getNetworkSegments().isEmpty()));

			List<XMLObjectPair> networkSegmentLimitationsXML = new ArrayList<>();
			networkLimitationsXML.add(new XMLObjectPair("network_segments", networkSegmentLimitationsXML));

			for (NetworkSegment segment : o.getNetworkSegments())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				networkSegmentLimitationsXML.add(new XMLObjectPair("network_segment", objectXML));
				objectXML.add(new XMLObjectPair("id", segment.getID()));
				objectXML.add(new XMLObjectPair("name", segment.getName()));
			}

			// Override Default Settings
			List<XMLObjectPair> overrideDefaultSettingsXML = new ArrayList<>();
			generalXML.add(new XMLObjectPair("override_default_settings", overrideDefaultSettingsXML));

			// Unlike general/target_drive, a missing distribution point shows here as the literal
			// "default".
			if (dp == null)
			{
				overrideDefaultSettingsXML.add(new XMLObjectPair("target_drive", "default"));
			}
			else
			{
				overrideDefaultSettingsXML.add(new XMLObjectPair("target_drive", dp.getName()));
			}

			// The distribution server is looked up with the distribution point ID; when nothing is
			// found, an empty string is written.
			DistributionServer ds = DistributionServerHelper.getDistributionServerByID(o.getDistributionPointID());
			overrideDefaultSettingsXML.add(new XMLObjectPair("distribution_point", ds == null ? "" : ds.getName()));

			overrideDefaultSettingsXML.add(new XMLObjectPair("force_afp_smb", o.isForceAfpSmb()));

			int id = o.getSoftwareUpdateServerID();
			String name = "";
			// Software update server IDs -1 and -2 map to fixed names. Any other ID is looked up,
			// and an ID that finds nothing leaves the name empty.
			if (id == -1)
			{
				name = "default";
			}
			else if (id == -2)
			{
				name = "apple.com";
			}
			else
			{
				SoftwareUpdateServer sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(id);
				if (sus != null)
				{
					name = sus.getName();
				}
			}

			overrideDefaultSettingsXML.add(new XMLObjectPair("sus", name));

			id = o.getRebootToNetBootServerID();
			name = "";
			// Netboot server IDs reuse -1 and -2 but with different labels from the update server:
			// -1 is "current" and -2 is "default". name was reset just above, so a value from the
			// update server lookup cannot carry into this element.
			if (id == -1)
			{
				name = "current";
			}
			else if (id == -2)
			{
				name = "default";
			}
			else
			{
				NetbootServer nbs = NetbootServerHelper.getNetbootServerByID(id);
				if (nbs != null)
				{
					name = nbs.getName();
				}
			}

			overrideDefaultSettingsXML.add(new XMLObjectPair("netboot_server", name));

			// Network requirements
			generalXML.add(new XMLObjectPair("network_requirements", o.getNetworkRequirements()));

			// Site
			generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
		}

		/*
		 * Policy Scope
		 */
		if ((subset & Scope) != 0)
		{
			// Scope section: the targets (all-computers flag, computers, groups, buildings,
			// departments), user limitations in both the flat and the nested layout, the other
			// limitations, and the exclusions. Each list element is written even when its
			// collection is empty.
			List<XMLObjectPair> scopeXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("scope", scopeXML));

			scopeXML.add(new XMLObjectPair("all_computers", o.isAllComputers()));

			List<XMLObjectPair> computersXML = new ArrayList<>();
			scopeXML.add(new XMLObjectPair("computers", computersXML));
			// Computers carry a udid as well as an id and name; groups, buildings and departments
			// carry only an id and name.
			for (ComputerShell cs : o.getComputers())
			{
				List<XMLObjectPair> computerXML = new ArrayList<>();
				computersXML.add(new XMLObjectPair("computer", computerXML));

				computerXML.add(new XMLObjectPair("id", cs.getID()));
				computerXML.add(new XMLObjectPair("name", cs.getName()));
				computerXML.add(new XMLObjectPair("udid", cs.getUDID()));
			}

			// computer group targets
			List<XMLObjectPair> computerGroupTargetsXML = new ArrayList<>();
			scopeXML.add(new XMLObjectPair("computer_groups", computerGroupTargetsXML));
			for (ComputerGroup cg : o.getComputerGroups())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				computerGroupTargetsXML.add(new XMLObjectPair("computer_group", objectXML));

				objectXML.add(new XMLObjectPair("id", cg.getID()));
				objectXML.add(new XMLObjectPair("name", cg.getName()));
			}

			// building targets
			List<XMLObjectPair> buildingTargetsXML = new ArrayList<>();
			scopeXML.add(new XMLObjectPair("buildings", buildingTargetsXML));
			for (Building b : o.getBuildings())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				buildingTargetsXML.add(new XMLObjectPair("building", objectXML));

				objectXML.add(new XMLObjectPair("id", b.getID()));
				objectXML.add(new XMLObjectPair("name", b.getName()));
			}

			// Department targets
			List<XMLObjectPair> departmentTargetsXML = new ArrayList<>();
			scopeXML.add(new XMLObjectPair("departments", departmentTargetsXML));
			for (Department d : o.getDepartments())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				departmentTargetsXML.add(new XMLObjectPair("department", objectXML));

				objectXML.add(new XMLObjectPair("id", d.getID()));
				objectXML.add(new XMLObjectPair("name", d.getName()));
			}

			// User limitations
			List<XMLObjectPair> limitToUsersXML = new ArrayList<>();
			scopeXML.add(new XMLObjectPair("limit_to_users", limitToUsersXML));

			// User limitation - Groups
			List<XMLObjectPair> oldGroupLimitationsXML = new ArrayList<>();
			limitToUsersXML.add(new XMLObjectPair("user_groups", oldGroupLimitationsXML));
			// The limit_to_users layout writes each user group as a bare name string. The same
			// groups appear again below under limitations/user_groups, with both id and name.
			for (LDAPObject group : o.getUserGroups())
			{
				oldGroupLimitationsXML.add(new XMLObjectPair("user_group", group.getName()));
			}

			/*
			 * New limitations way
			 */
			List<XMLObjectPair> limitationsXML = new ArrayList<>();
			scopeXML.add(new XMLObjectPair("limitations", limitationsXML));

			// Users
			List<XMLObjectPair> userLimitationsXML = new ArrayList<>();
			limitationsXML.add(new XMLObjectPair("users", userLimitationsXML));
			// Username limitations carry only a name, with no id.
			for (DeployableObject.Username username : o.getUsernames())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				userLimitationsXML.add(new XMLObjectPair("user", objectXML));
				objectXML.add(new XMLObjectPair("name", username.getUsername()));
			}

			// Groups
			List<XMLObjectPair> groupLimitationsXML = new ArrayList<>();
			limitationsXML.add(new XMLObjectPair("user_groups", groupLimitationsXML));
			for (LDAPObject group : o.getUserGroups())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				groupLimitationsXML.add(new XMLObjectPair("user_group", objectXML));
				objectXML.add(new XMLObjectPair("id", group.getID()));
				objectXML.add(new XMLObjectPair("name", group.getName()));
			}

			// Network Segment Limitations
			List<XMLObjectPair> networkSegmentLimitationsXML = new ArrayList<>();
			limitationsXML.add(new XMLObjectPair("network_segments", networkSegmentLimitationsXML));
			// The policy's network segments are written a second time here, matching what
			// general/network_limitations already lists.
			for (NetworkSegment segment : o.getNetworkSegments())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				networkSegmentLimitationsXML.add(new XMLObjectPair("network_segment", objectXML));
				objectXML.add(new XMLObjectPair("id", segment.getID()));
				objectXML.add(new XMLObjectPair("name", segment.getName()));
			}

			// iBeacons based limitations
			limitationsXML.add(APIScopeLimitationAndExclusionUtils.getIBeaconsLimitationsForAPI(o));

			// Exclusions
			List<XMLObjectPair> exclusionsXML = new ArrayList<>();
			scopeXML.add(new XMLObjectPair("exclusions", exclusionsXML));

			// Computer Exclusions
			List<XMLObjectPair> computerExclusionsXML = new ArrayList<>();
			exclusionsXML.add(new XMLObjectPair("computers", computerExclusionsXML));
			// Exclusions mirror the target lists in the same shapes, and computers again include a
			// udid.
			for (ComputerShell cs : o.getExcludedComputers())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				computerExclusionsXML.add(new XMLObjectPair("computer", objectXML));

				objectXML.add(new XMLObjectPair("id", cs.getID()));
				objectXML.add(new XMLObjectPair("name", cs.getName()));
				objectXML.add(new XMLObjectPair("udid", cs.getUDID()));
			}

            // computer group exclusions
			List<XMLObjectPair> computerGroupExclusionsXML = new ArrayList<>();
			exclusionsXML.add(new XMLObjectPair("computer_groups", computerGroupExclusionsXML));
			for (ComputerGroup cg : o.getExcludedComputerGroups())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				computerGroupExclusionsXML.add(new XMLObjectPair("computer_group", objectXML));
				objectXML.add(new XMLObjectPair("id", cg.getID()));
				objectXML.add(new XMLObjectPair("name", cg.getName()));
			}

			// building exclusions
			List<XMLObjectPair> buildingExclusionsXML = new ArrayList<>();
			exclusionsXML.add(new XMLObjectPair("buildings", buildingExclusionsXML));
			for (Building b : o.getExcludedBuildings())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				buildingExclusionsXML.add(new XMLObjectPair("building", objectXML));
				objectXML.add(new XMLObjectPair("id", b.getID()));
				objectXML.add(new XMLObjectPair("name", b.getName()));
			}

			// Department exclusions
			List<XMLObjectPair> departmentExclusionsXML = new ArrayList<>();
			exclusionsXML.add(new XMLObjectPair("departments", departmentExclusionsXML));
			for (Department d : o.getExcludedDepartments())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				departmentExclusionsXML.add(new XMLObjectPair("department", objectXML));

				objectXML.add(new XMLObjectPair("id", d.getID()));
				objectXML.add(new XMLObjectPair("name", d.getName()));
			}

			// User exclusions
			List<XMLObjectPair> userExclusionsXML = new ArrayList<>();
			exclusionsXML.add(new XMLObjectPair("users", userExclusionsXML));
			for (DeployableObject.Username u : o.getExcludedUsernames())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				userExclusionsXML.add(new XMLObjectPair("user", objectXML));

				objectXML.add(new XMLObjectPair("name", u.getUsername()));
			}

			// User group exclusions
			List<XMLObjectPair> userGroupExclusionsXML = new ArrayList<>();
			exclusionsXML.add(new XMLObjectPair("user_groups", userGroupExclusionsXML));
			for (LDAPObject group : o.getExcludedUserGroups())
			{
				List<XMLObjectPair> objectXML = new ArrayList<>();
				userGroupExclusionsXML.add(new XMLObjectPair("user_group", objectXML));
				objectXML.add(new XMLObjectPair("id", group.getID()));
				objectXML.add(new XMLObjectPair("name", group.getName()));
			}

			// Network segment exclusions
			List<XMLObjectPair> networkSegmentExclusionsXML = new ArrayList<>();
			exclusionsXML.add(new XMLObjectPair("network_segments", networkSegmentExclusionsXML));
			for (NetworkSegment n : o.getExcludedNetworkSegments())
			{
				List<XMLObjectPair> networkSegmentXML = new ArrayList<>();
				networkSegmentExclusionsXML.add(new XMLObjectPair("network_segment", networkSegmentXML));

				networkSegmentXML.add(new XMLObjectPair("id", n.getID()));
				networkSegmentXML.add(new XMLObjectPair("name", n.getName()));
			}

			// iBeacons based exclusions
			exclusionsXML.add(APIScopeLimitationAndExclusionUtils.getIBeaconsExclusionForAPI(o));
		}

		/*
		 * Policy Self Service
		 */
		if ((subset & SelfService) != 0)
		{
			// Self Service section: display settings, icon, category placement, and the
			// notification fields when notifications are enabled globally.
			List<XMLObjectPair> selfServiceXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("self_service", selfServiceXML));

			selfServiceXML.add(new XMLObjectPair("use_for_self_service", o.isUseForSelfService()));

			selfServiceXML.add(new XMLObjectPair("install_button_text", o.getInstallButtonText()));

			selfServiceXML.add(new XMLObjectPair("self_service_description", o.getSelfServiceDescription()));

			selfServiceXML.add(new XMLObjectPair("force_users_to_view_description", o.isForceUsersToViewDescription()));

			// Icon information
			List<XMLObjectPair> selfServiceIconXML = new ArrayList<>();
			selfServiceXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));

			Icon icon = o.getIcon();
			// Without an icon, the self_service_icon element is written with no children.
			if (icon != null)
			{
				selfServiceIconXML.add(new XMLObjectPair("id", icon.getID()));
				selfServiceIconXML.add(new XMLObjectPair("filename", icon.getName()));
				selfServiceIconXML.add(new XMLObjectPair("uri", o.getIcon().getDownloadURL()));
			}

			selfServiceXML.add(new XMLObjectPair("feature_on_main_page", o.isFeatureOnMainPage()));

			List<XMLObjectPair> categoriesXML = new ArrayList<>();
			selfServiceXML.add(new XMLObjectPair("self_service_categories", categoriesXML));
			// Categories are walked in the order CategoryHelper.getCategories returns them and
			// filtered by the policy's category IDs. Output therefore follows that global order
			// rather than the policy's own, and a policy category ID with no matching category is
			// left out.
			for (Category category : CategoryHelper.getCategories())
			{
				if (o.getCategoryIDs().contains(category.getID()))
				{
					List<XMLObjectPair> categoryXML = new ArrayList<>();
					categoriesXML.add(new XMLObjectPair("category", categoryXML));

					categoryXML.add(new XMLObjectPair("id", category.getID()));
					categoryXML.add(new XMLObjectPair("name", category.getName()));
					// display_in is the constant true because only categories the policy is shown
					// in reach this point. feature_in is true when the same ID is also in the
					// featured set.
					categoryXML.add(new XMLObjectPair("display_in", true));
					categoryXML.add(new XMLObjectPair("feature_in", o.getFeaturedCategoryIDs().contains(category.getID())));
				}
			}

			// The three notification elements depend on the global Self Service notification
			// setting, not on the policy. When that setting is off, they are left out even if the
			// policy has a notification configured.
			if (SelfServiceHelper.getSelfService().isNotificationsEnabled())
			{
				selfServiceXML.add(new XMLObjectPair("notification", o.getNotification().isEnabled()));

				selfServiceXML.add(new XMLObjectPair("notification_subject", o.getNotification().getSubject()));

				selfServiceXML.add(new XMLObjectPair("notification_message", o.getNotification().getMessage()));
			}
		}

		/*
		 * Policy Package configuration
		 */
		if ((subset & Packages) != 0)
		{
			List<XMLObjectPair> packageConfigurationXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("package_configuration", packageConfigurationXML));

			List<Policy.PackageDeployment> results = o.getPackages();

			List<XMLObjectPair> packagesXML = new ArrayList<>();
			packageConfigurationXML.add(new XMLObjectPair("packages", packagesXML));
			// size is written before the package entries and equals the number of deployments; for
			// example, two packages give size 2 followed by two package elements.
			packagesXML.add(new XMLObjectPair("size", results.size()));

			for (Policy.PackageDeployment pd : results)
			{
				List<XMLObjectPair> packageXML = new ArrayList<>();
				packagesXML.add(new XMLObjectPair("package", packageXML));
				packageXML.add(new XMLObjectPair("id", pd.getPackageID()));
				packageXML.add(new XMLObjectPair("name", pd.getName()));
				packageXML.add(new XMLObjectPair("action", pd.getAction()));
				packageXML.add(new XMLObjectPair("fut", pd.isFut()));
				packageXML.add(new XMLObjectPair("feu", pd.isFeu()));
				packageXML.add(new XMLObjectPair("update_autorun", pd.isUpdateAutorunData()));
			}
		}

		/*
		 * Policy Scripts
		 */
		if ((subset & Scripts) != 0)
		{
			List<Policy.ScriptDeployment> results = o.getScripts();

			List<XMLObjectPair> scriptsXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("scripts", scriptsXML));
			scriptsXML.add(new XMLObjectPair("size", results.size()));

			for (Policy.ScriptDeployment sd : results)
			{
				List<XMLObjectPair> scriptXML = new ArrayList<>();
				scriptsXML.add(new XMLObjectPair("script", scriptXML));

				scriptXML.add(new XMLObjectPair("id", sd.getScriptID()));
				scriptXML.add(new XMLObjectPair("name", sd.getName()));
				scriptXML.add(new XMLObjectPair("priority", sd.getPriority()));
				// Script parameter element names are offset by three from the getters.
				// getParameter1 feeds parameter4 and getParameter8 feeds parameter11, so the eight
				// getters fill parameter4 through parameter11.
				scriptXML.add(new XMLObjectPair("parameter4", sd.getParameter1()));
				scriptXML.add(new XMLObjectPair("parameter5", sd.getParameter2()));
				scriptXML.add(new XMLObjectPair("parameter6", sd.getParameter3()));
				scriptXML.add(new XMLObjectPair("parameter7", sd.getParameter4()));
				scriptXML.add(new XMLObjectPair("parameter8", sd.getParameter5()));
				scriptXML.add(new XMLObjectPair("parameter9", sd.getParameter6()));
				scriptXML.add(new XMLObjectPair("parameter10", sd.getParameter7()));
				scriptXML.add(new XMLObjectPair("parameter11", sd.getParameter8()));
			}
		}

		/*
		 * Policy Printers
		 */
		if ((subset & Printers) != 0)
		{
			List<Policy.PrinterDeployment> results = o.getPrinters();

			List<XMLObjectPair> printersXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("printers", printersXML));
			printersXML.add(new XMLObjectPair("size", results.size()));
			// leave_existing_default is written as an empty string for every policy, after size
			// and before the printer entries.
			printersXML.add(new XMLObjectPair("leave_existing_default", ""));

			for (Policy.PrinterDeployment pd : results)
			{
				List<XMLObjectPair> printerXML = new ArrayList<>();
				printersXML.add(new XMLObjectPair("printer", printerXML));
				printerXML.add(new XMLObjectPair("id", pd.getPrinterID()));
				printerXML.add(new XMLObjectPair("name", pd.getName()));
				printerXML.add(new XMLObjectPair("action", pd.getAction()));
				printerXML.add(new XMLObjectPair("make_default", pd.isMakeDefault()));
			}
		}

		/*
		 * Policy Dock Items
		 */
		if ((subset & DockItems) != 0)
		{
			// Dock items follow the package layout: size first, then an id, name and action for
			// each item.
			List<Policy.DockItemDeployment> results = o.getDockItems();

			List<XMLObjectPair> dockItemsXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("dock_items", dockItemsXML));
			dockItemsXML.add(new XMLObjectPair("size", results.size()));

			for (Policy.DockItemDeployment did : results)
			{
				List<XMLObjectPair> dockItemXML = new ArrayList<>();
				dockItemsXML.add(new XMLObjectPair("dock_item", dockItemXML));
				dockItemXML.add(new XMLObjectPair("id", did.getDockItemID()));
				dockItemXML.add(new XMLObjectPair("name", did.getName()));
				dockItemXML.add(new XMLObjectPair("action", did.getAction()));
			}
		}

		/*
		 * Account maintenance
		 */
		if ((subset & AccountMaintenance) != 0)
		{
			// Account maintenance section: local accounts, directory bindings, management account
			// and firmware password, written in that order.
			List<LocalAccount> results = o.getLocalAccounts();

			List<XMLObjectPair> accountMaintenanceXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("account_maintenance", accountMaintenanceXML));

			// Local accounts
			List<XMLObjectPair> accountsXML = new ArrayList<>();
			accountMaintenanceXML.add(new XMLObjectPair("accounts", accountsXML));
			accountsXML.add(new XMLObjectPair("size", results.size()));
			for (LocalAccount account : results)
			{
				List<XMLObjectPair> accountXML = new ArrayList<>();
				accountsXML.add(new XMLObjectPair("account", accountXML));
				accountXML.add(new XMLObjectPair("action", account.getAction().getDbName()));

				// The action is written first, by its database name. The switch then adds only the
				// fields that action uses, and an action with no case here gets the action element
				// alone.
				switch (account.getAction())
				{
					case CREATE:
					{
						accountXML.add(new XMLObjectPair("username", account.getUsername()));
						accountXML.add(new XMLObjectPair("realname", account.getFullname()));
						// This password element uses the XMLObjectPair form that takes a hash
						// algorithm and an attribute pair. The managed and firmware passwords
						// below use the same form and arguments.
						accountXML.add(new XMLObjectPair("password", account.getPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
						accountXML.add(new XMLObjectPair("home", account.getHomeDirectory()));
						accountXML.add(new XMLObjectPair("hint", account.getHint()));
						accountXML.add(new XMLObjectPair("picture", account.getPicture()));
						accountXML.add(new XMLObjectPair("admin", account.isAdmin()));
						accountXML.add(new XMLObjectPair("filevault_enabled", account.isFileVaultEnabled()));
					}
					break;

					case RESET:
					{
						accountXML.add(new XMLObjectPair("username", account.getUsername()));
						accountXML.add(new XMLObjectPair("realname", account.getFullname()));
					}
					break;

					case DELETE:
					{
						boolean delete = account.isDeleteHomeDirectory();
						accountXML.add(new XMLObjectPair("username", account.getUsername()));
						// archive_home_directory is the negation of the delete flag: deleting the
						// home directory reports false, and keeping it reports true.
						accountXML.add(new XMLObjectPair("archive_home_directory", !delete));
						accountXML.add(new XMLObjectPair("archive_home_directory_to", account.getBackupHomeDirectoryTo()));
					}
					break;

					case DISABLE_FILE_VAULT:
					{
						// Disabling FileVault needs only the username alongside the action.
						accountXML.add(new XMLObjectPair("username", account.getUsername()));
					}
					break;
				}
			}

			// Directory bindings
			List<Policy.DirectoryBindingDeployment> dbResults = o.getDirectoryBindings();
			// Directory bindings: size first, then the id and the bound object's name for each
			// binding. getDirectoryBinding must return an object here, because its name is read
			// directly.
			List<XMLObjectPair> directoryBindingsXML = new ArrayList<>();
			accountMaintenanceXML.add(new XMLObjectPair("directory_bindings", directoryBindingsXML));
			directoryBindingsXML.add(new XMLObjectPair("size", dbResults.size()));
			for (Policy.DirectoryBindingDeployment binding : dbResults)
			{
				List<XMLObjectPair> bindingXML = new ArrayList<>();
				directoryBindingsXML.add(new XMLObjectPair("binding", bindingXML));
				bindingXML.add(new XMLObjectPair("id", binding.getDirectoryBindingID()));
				bindingXML.add(new XMLObjectPair("name", binding.getDirectoryBinding().getName()));
			}

			// Management account
			List<XMLObjectPair> managementAccountXML = new ArrayList<>();
			accountMaintenanceXML.add(new XMLObjectPair("management_account", managementAccountXML));

			String action = o.getManagedPasswordAction().getDbName();
			managementAccountXML.add(new XMLObjectPair("action", action));
			// The management password action is matched case-insensitively by name. "specified"
			// adds the password, "random" adds the random length, and any other action writes only
			// the action element.
			if ("specified".equalsIgnoreCase(action))
			{
				managementAccountXML.add(new XMLObjectPair("managed_password", o.getManagedPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
			}
			else if ("random".equalsIgnoreCase(action))
			{
				managementAccountXML.add(new XMLObjectPair("managed_password_length", o.getManagedPasswordRandomLength()));
			}

			// Open firmware/ EFI password
			List<XMLObjectPair> efiPasswordXML = new ArrayList<>();
			accountMaintenanceXML.add(new XMLObjectPair("open_firmware_efi_password", efiPasswordXML));
			efiPasswordXML.add(new XMLObjectPair("of_mode", o.getEfiMode()));
			// The firmware password is written after of_mode, with the same hash arguments as the
			// other passwords.
			efiPasswordXML.add(new XMLObjectPair("of_password", o.getEfiPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
		}

		/*
		 * Reboot
		 */
		if ((subset & Reboot) != 0)
		{
			List<XMLObjectPair> rebootXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("reboot", rebootXML));

			rebootXML.add(new XMLObjectPair("message", o.getMessageReboot()));

			String startup = "";
			PolicyHelper.StartupDisk startupDisk = PolicyHelper.StartupDisk.fromValue(o.getRebootTo());
			// The reboot target is first tried as a StartupDisk constant. If fromValue returns
			// null, it is treated as a netboot server ID, and a value that matches neither leaves
			// startup_disk empty.
			if (startupDisk != null)
			{
				startup = startupDisk.getDisplayValue();
			}
			else
			{
				NetbootServer server = NetbootServerHelper.getNetbootServerByID(o.getRebootTo());
				if (server != null)
				{
					startup = server.getName();
				}
			}

			rebootXML.add(new XMLObjectPair("startup_disk", startup));

			rebootXML.add(new XMLObjectPair("specify_startup", o.getRebootToSpecified()));

			int noUserLoggedIn = o.getRebootNoUserLoggedIn();
			String noUserLoggedInOption = "Do not restart";
			// The no-user code maps 1 to restart immediately and 2 to restart when needed. Any
			// other value, including 0, reads as "Do not restart".
			if (noUserLoggedIn == 1)
			{
				noUserLoggedInOption = "Restart immediately";
			}
			else if (noUserLoggedIn == 2)
			{
				noUserLoggedInOption = "Restart if a package or update requires it";
			}

			rebootXML.add(new XMLObjectPair("no_user_logged_in", noUserLoggedInOption));

			int userLoggedIn = o.getRebootUserLoggedIn();
			String userLoggedInOption = "Do not restart";
			// The logged-in code uses a different numbering from the no-user code: 1 is a plain
			// restart, 2 is restart when needed, 3 is restart immediately, and anything else is do
			// not restart. For example, code 1 reads "Restart immediately" above but "Restart"
			// here.
			if (userLoggedIn == 1)
			{
				userLoggedInOption = "Restart";
			}
			else if (userLoggedIn == 2)
			{
				userLoggedInOption = "Restart if a package or update requires it";
			}
			else if (userLoggedIn == 3)
			{
				userLoggedInOption = "Restart immediately";
			}

			rebootXML.add(new XMLObjectPair("user_logged_in", userLoggedInOption));

			rebootXML.add(new XMLObjectPair("minutes_until_reboot", o.getRebootIn()));

			rebootXML.add(new XMLObjectPair("file_vault_2_reboot", o.isFileVault2Reboot()));
		}

		/*
		 * Policy Maintanence configuration
		 */
		if ((subset & Maintenance) != 0)
		{
			// Maintenance section: ten boolean flags written in a fixed order, requested through
			// the "advanced" keyword.
			List<XMLObjectPair> maintenanceXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("maintenance", maintenanceXML));

			maintenanceXML.add(new XMLObjectPair("recon", o.isUpdateInventory()));
			maintenanceXML.add(new XMLObjectPair("reset_name", o.isResetComputerName()));
			maintenanceXML.add(new XMLObjectPair("install_all_cached_packages", o.isInstallAllCached()));
			maintenanceXML.add(new XMLObjectPair("heal", o.isSelfHealPackages()));
			maintenanceXML.add(new XMLObjectPair("prebindings", o.isUpdatePrebindings()));
			maintenanceXML.add(new XMLObjectPair("permissions", o.isFixPermissions()));
			maintenanceXML.add(new XMLObjectPair("byhost", o.isFixByHostFiles()));
			maintenanceXML.add(new XMLObjectPair("system_cache", o.isFlushSystemCaches()));
			maintenanceXML.add(new XMLObjectPair("user_cache", o.isFlushUserCaches()));
			maintenanceXML.add(new XMLObjectPair("verify", o.isVerifyDisk()));
		}

		/*
		 * Files and processes
		 */
		if ((subset & FilesProcesses) != 0)
		{
			// Files and processes section: the search, locate, Spotlight, process and command
			// strings, plus the delete, locate-database and kill booleans.
			List<XMLObjectPair> filesProcessesXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("files_processes", filesProcessesXML));

			filesProcessesXML.add(new XMLObjectPair("search_by_path", o.getSearchForFile()));

			filesProcessesXML.add(new XMLObjectPair("delete_file", o.isDeleteFile()));

			filesProcessesXML.add(new XMLObjectPair("locate_file", o.getLocateFile()));

			filesProcessesXML.add(new XMLObjectPair("update_locate_database", o.isUpdateLocateDatabase()));

			filesProcessesXML.add(new XMLObjectPair("spotlight_search", o.getSpotlightSearch()));

			filesProcessesXML.add(new XMLObjectPair("search_for_process", o.getSearchForProcess()));

			filesProcessesXML.add(new XMLObjectPair("kill_process", o.isKillProcess()));

			filesProcessesXML.add(new XMLObjectPair("run_command", o.getRunCommand()));
		}

		/*
		 * User interaction
		 */
		if ((subset & UserInteraction) != 0)
		{
			List<XMLObjectPair> userInteractionXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("user_interaction", userInteractionXML));

			userInteractionXML.add(new XMLObjectPair("message_start", o.getMessageStart()));

			userInteractionXML.add(new XMLObjectPair("allow_users_to_defer", o.isAllowUsersToDefer()));

			// The deferral deadline is written only as a UTC display string, with no legacy or
			// epoch variants.
			userInteractionXML.add(new XMLObjectPair("allow_deferral_until_utc", APIUtils.getUTCDateTimeDisplay(o.getAllowDeferralUntil(), null)));

			userInteractionXML.add(new XMLObjectPair("message_finish", o.getMessageFinish()));
		}

		/*
		 * Disk Encryption
		 */
		if ((subset & DISK_ENCRYPTION) != 0)
		{
			List<XMLObjectPair> diskEncryptionXML = new ArrayList<>();
			policyXML.add(new XMLObjectPair("disk_encryption", diskEncryptionXML));

			diskEncryptionXML.add(new XMLObjectPair("action", o.getDiskEncryptionAction().getActionName()));

			// The action name is written whenever this section is present. The switch adds the
			// configuration ID and auth-restart flag for ApplyDiskEncryption, and the key type for
			// RemediateRecoveryKey; any other action writes the action alone.
			switch (o.getDiskEncryptionAction())
			{
				case ApplyDiskEncryption:
					diskEncryptionXML.add(new XMLObjectPair("disk_encryption_configuration_id", o.getDiskEncryptionID()));
					diskEncryptionXML.add(new XMLObjectPair("auth_restart", o.isAuthRestart()));
					break;
				case RemediateRecoveryKey:
					diskEncryptionXML.add(new XMLObjectPair("remediate_key_type", o.getDiskEncryptionRemediateKeyType().toString()));
					// The institutional key configuration ID is added only for the HYBRID and
					// INSTITUTIONAL key types, the same condition checkRequiredFields uses. Other
					// key types write just the key type.
					if (o.getDiskEncryptionRemediateKeyType() == (DiskEncryption.EncryptionKeyType.HYBRID) || o.getDiskEncryptionRemediateKeyType() == DiskEncryption.EncryptionKeyType.INSTITUTIONAL)
						diskEncryptionXML.add(new XMLObjectPair("remediate_disk_encryption_configuration_id", o.getDiskEncryptionInstitutionalKeyId()));
					break;
			}

		}

		// The returned list starts with the root pair, followed by the selected sections in the
		// order above.
		return(policyXML);
	}

	/**
	 * Builds the policy list response: a size entry followed by an id and name for each policy,
	 * optionally narrowed by a category variable. size comes from APIUtils.objectCount and the
	 * entries from SiteIterable, and both are given the requesting user.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		List<XMLObjectPair> objectListXML = new ArrayList<>();
		objectListXML.add(new XMLObjectPair("policies", objectListXML));

		// The filter applies only when the category key is present. Its value is URL-decoded and
		// trimmed; if decoding fails, the raw, untrimmed value is used.
		if (uriVariables.containsKey("category"))
		{
			String categoryString = (String)uriVariables.get("category");
			try
			{
				categoryString = URLDecoder.decode(categoryString, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException ex)
			{
				jamfLog.debug("Problem with URL Encoding: "+ex);
			}

			Category category;
			// "None", "No Category Assigned" and "-1", in any letter case, all select
			// Category.NO_CATEGORY. Any other string is tried as an ID first and then as a name,
			// so an ID match wins over a name match.
			if ("None".equalsIgnoreCase(categoryString) || "No Category Assigned".equalsIgnoreCase(categoryString) || "-1".equalsIgnoreCase(categoryString))
			{
				category = Category.NO_CATEGORY;
			}
			else
			{
				category = CategoryHelper.getCategoryByID(categoryString);
				if (category == null)
				{
					category = CategoryHelper.getCategoryByName(categoryString);
				}
			}

			// An unresolved category yields size 0 and no policy entries rather than an error.
			if (category == null)
			{
				// The category is not valid
				objectListXML.add(new XMLObjectPair("size", 0));
			}
			else
			{
				try
				{
					// getPoliciesForCategory filters the full policy list, so both size and the
					// entries cover only policies in that category.
					List<Policy> results = PolicyHelper.getPoliciesForCategory(PolicyHelper.getPolicies(), category);

					objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

					for (Policy o : new SiteIterable<>(results, user))
					{
						List<XMLObjectPair> objectXML = new ArrayList<>();
						objectListXML.add(new XMLObjectPair("policy", objectXML));

						objectXML.add(new XMLObjectPair("id", o.getID()));

						objectXML.add(new XMLObjectPair("name", o.getName()));
					}
				}
				catch (Exception t)
				{
					// Any exception during the listing is logged at debug level and swallowed. The
					// response keeps whatever was already added, which can be the size entry
					// without all of its entries.
					jamfLog.debug("Exception in policy mapXMLObjectsToList"+t,t);
				}
			}
		}
		else
		{
			try
			{
				// Without a category, the full policy list is counted and iterated.
				List<Policy> results = PolicyHelper.getPolicies();

				objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

				for (Policy o : new SiteIterable<>(results, user))
				{
					List<XMLObjectPair> objectXML = new ArrayList<>();
					objectListXML.add(new XMLObjectPair("policy", objectXML));

					objectXML.add(new XMLObjectPair("id", o.getID()));

					objectXML.add(new XMLObjectPair("name", o.getName()));
				}
			}
			catch (Exception t)
			{
				// Handled as in the category branch: the failure is only logged, and the partial
				// list is returned.
				jamfLog.debug("Exception in policy mapXMLObjectsToList"+t,t);
			}
		}

		return(objectListXML);
	}

	/**
	 * Parses the request body by handing the children of the root element to parse_policy. The
	 * root element's own name is not checked here.
	 */
	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		return(parse_policy(root.getChildNodes()));
	}

	/**
	 * Flattens the children of the policy element into name/value pairs, in document order. Each
	 * known section name goes to its own parser, and scope and self_service are handled by a new
	 * APIScopeSiteUtils instance. Any other element becomes a pair holding "" if it has no
	 * children, or its first child's trimmed text if it has exactly one. An unknown element with
	 * two or more children adds no pair.
	 */
	protected List<XMLObjectPair> parse_policy(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			// Only nodes named "#text", such as the whitespace between elements, are skipped.
			// Other non-element nodes, such as comments, fall through to the child-count checks.
			if (!"#text".equals(nodeName))
			{
				if ("general".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
				}
				else if ("scope".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
				}
				else if ("self_service".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_self_service(x)));
				}
				else if ("package_configuration".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_package_configuration(x)));
				}
				else if ("scripts".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_scripts(x)));
				}
				else if ("printers".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_printers(x)));
				}
				else if ("dock_items".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_dock_items(x)));
				}
				else if ("account_maintenance".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_account_maintenance(x)));
				}
				else if ("reboot".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_reboot(x)));
				}
				else if ("maintenance".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_maintenance(x)));
				}
				else if ("files_processes".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_files_processes(x)));
				}
				else if ("user_interaction".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_user_interaction(x)));
				}
				else if ("disk_encryption".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_disk_encryption(x)));
				}
				else if (x.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (x.getLength() == 1)
				{
					// For <name> Foo </name>, the single text child gives "Foo". For an element
					// that wraps one child element, getTextContent returns that child's text
					// instead.
					arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
				}
			}
		}

		return(arguments);
	}

	/**
	 * Parses the general section. site, category and date_time_limitations get nested parsers, and
	 * other children follow the empty/single-child rule. An element with several children that is
	 * not listed here, such as network_limitations, adds no pair.
	 */
	protected List<XMLObjectPair> parse_general(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("site".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
				}
				else if ("category".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_category(x)));
				}
				else if ("date_time_limitations".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_date_time_limitations(x)));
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for the category element, yielding pairs such as id and name.
	 */
	protected List<XMLObjectPair> parse_category(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Parses date_time_limitations, recursing only into no_execute_on. The activation and
	 * expiration values and the no-execute times stay as trimmed strings.
	 */
	protected List<XMLObjectPair> parse_date_time_limitations(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("no_execute_on".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_no_execute_on(x)));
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

		return(arguments);
	}

	/**
	 * Collects each day child of no_execute_on as its own pair, so blocking two days yields two
	 * pairs both named day, in document order.
	 */
	protected List<XMLObjectPair> parse_no_execute_on(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Leaf parser for a self_service element; it recurses into self_service_icon through
	 * APIScopeSiteUtils.
	 */
	protected List<XMLObjectPair> parse_self_service(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("self_service_icon".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_self_service_icon(x)));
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

		return(arguments);
	}

	/**
	 * Parses package_configuration, recursing into packages; other children follow the
	 * empty/single-child rule.
	 */
	protected List<XMLObjectPair> parse_package_configuration(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("packages".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_packages(x)));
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

		return(arguments);
	}

	/**
	 * Parses the packages list. Each package element becomes a nested pair list, and a leaf such
	 * as size becomes a string pair.
	 */
	protected List<XMLObjectPair> parse_packages(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("package".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_package(x)));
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

		return(arguments);
	}

	/**
	 * Leaf parser for one package: the id, name, action and flags arrive as trimmed strings.
	 */
	protected List<XMLObjectPair> parse_package(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Parses scripts. Each script element is flattened by parse_dock_item, which applies the same
	 * leaf rule as parse_script, and leaves such as size become string pairs.
	 */
	protected List<XMLObjectPair> parse_scripts(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("script".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_dock_item(x)));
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

		return(arguments);
	}

	/**
	 * Leaf parser with the empty/single-child rule, shaped for one script's fields.
	 */
	protected List<XMLObjectPair> parse_script(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Parses printers. Each printer element is flattened by parse_dock_item, and leaves such as
	 * size or leave_existing_default become string pairs.
	 */
	protected List<XMLObjectPair> parse_printers(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("printer".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_dock_item(x)));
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

		return(arguments);
	}

	/**
	 * Leaf parser with the empty/single-child rule, shaped for one printer's fields.
	 */
	protected List<XMLObjectPair> parse_printer(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Parses dock_items, flattening each dock_item element with parse_dock_item.
	 */
	protected List<XMLObjectPair> parse_dock_items(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("dock_item".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_dock_item(x)));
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

		return(arguments);
	}

	/**
	 * Flat leaf parser used for script, printer and dock item entries. Each child element becomes
	 * one pair holding "" or its trimmed text, and deeper nesting is not kept.
	 */
	protected List<XMLObjectPair> parse_dock_item(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Parses account_maintenance, sending accounts, directory_bindings, management_account and
	 * open_firmware_efi_password to their own parsers.
	 */
	protected List<XMLObjectPair> parse_account_maintenance(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("accounts".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_accounts(x)));
				}
				else if ("directory_bindings".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_directory_bindings(x)));
				}
				else if ("management_account".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_management_account(x)));
				}
				else if ("open_firmware_efi_password".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_open_firmware_efi_password(x)));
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

		return(arguments);
	}

	/**
	 * Parses accounts. Each account element becomes a nested pair list via parse_account, and size
	 * stays a string pair.
	 */
	protected List<XMLObjectPair> parse_accounts(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("account".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_account(x)));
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for one account's fields, such as action, username and password.
	 */
	protected List<XMLObjectPair> parse_account(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Parses directory_bindings, flattening each binding element via parse_binding.
	 */
	protected List<XMLObjectPair> parse_directory_bindings(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
			NodeList x = n.getChildNodes();

			String nodeName = n.getNodeName();

			if (!"#text".equals(nodeName))
			{
				if ("binding".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_binding(x)));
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for one binding's id and name.
	 */
	protected List<XMLObjectPair> parse_binding(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for the management account action and its password or length.
	 */
	protected List<XMLObjectPair> parse_management_account(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for of_mode and of_password.
	 */
	protected List<XMLObjectPair> parse_open_firmware_efi_password(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for reboot. Values such as no_user_logged_in arrive as the posted strings,
	 * with no mapping back to numeric codes in this method.
	 */
	protected List<XMLObjectPair> parse_reboot(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for the maintenance booleans, kept as strings.
	 */
	protected List<XMLObjectPair> parse_maintenance(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for the files_processes fields.
	 */
	protected List<XMLObjectPair> parse_files_processes(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

		return(arguments);
	}

	/**
	 * Flat leaf parser for the user_interaction messages and deferral fields.
	 */
	protected List<XMLObjectPair> parse_user_interaction(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

	/**
	 * Flat leaf parser for disk_encryption; the action, configuration IDs and key type remain
	 * strings in this method.
	 */
	protected List<XMLObjectPair> parse_disk_encryption(NodeList nl)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();

		for(int i = 0; i < nl.getLength(); i++)
		{
			Node n = nl.item(i);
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

	/**
	 * Builds a new policy from the parsed pairs. set_policy returns an error message, where blank
	 * means success. On success, the required-field and site checks run, then the name is checked
	 * against existing policies, then the primary category is synced. A duplicate name overwrites
	 * any message checkRequiredFields set, so the last failing check supplies the message.
	 */
	@Override
	protected CRUDStatus<Policy> createObject(List<XMLObjectPair> elements)
	{
		Policy o = new Policy();

		// The status starts out successful around the new Policy; the checks below can only clear
		// it.
		CRUDStatus<Policy> status = new CRUDStatus<>(true, o);

		// getObjectDefinition turns the parsed pairs into the argument that set_policy takes, and
		// the returned string is the only error signal from applying them.
		String worked = o.set_policy(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);

			// Any existing policy with this name fails the create; unlike updateObject, there is
			// no ID comparison.
			Policy check = PolicyHelper.getPolicyByName(o.getName());
			if (check != null)
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}

			// Keep the primary category in sync with the category
			o.setPrimaryCategoryID(o.getCategoryID());
		}
		else
		{
			// A set_policy failure skips validation and the duplicate check, and reports
			// set_policy's own message.
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return(status);
	}

	/**
	 * Applies the parsed pairs to getCopy() of the stored policy rather than to crudObject itself,
	 * then runs the same checks and category sync as createObject.
	 */
	@Override
	protected CRUDStatus<Policy> updateObject(Policy crudObject, List<XMLObjectPair> elements)
	{
		Policy o = crudObject.getCopy();

		CRUDStatus<Policy> status = new CRUDStatus<>(true, o);

		String worked = o.set_policy(getObjectDefinition(elements));
		if (StringUtils.isBlank(worked))
		{
			status = checkRequiredFields(status);

			Policy check = PolicyHelper.getPolicyByName(o.getName());
			// A name match counts as a duplicate only when it belongs to another policy, so
			// resubmitting a policy with its own name passes. For example, updating ID 7 to name
			// "A" fails only if "A" belongs to an ID other than 7.
			if (check != null && check.getID() != o.getID())
			{
				status.setSuccessful(false);
				status.setMessage("Duplicate name");
			}

			// Keep the primary category in sync with the category
			o.setPrimaryCategoryID(o.getCategoryID());
		}
		else
		{
			status.setSuccessful(false);
			status.setMessage(worked);
		}

		return(status);
	}

	/**
	 * Validates a parsed policy and marks status failed, with a message, for the first broken
	 * rule. The checks run in this order: name, mobile device targets and exclusions, disk
	 * encryption IDs, site consistency for targeted and excluded computers and groups, inventory
	 * danger, and patch scope danger. Most failures return at once. The disk encryption failures
	 * do not return, so a later failing check replaces their message.
	 */
	private CRUDStatus<Policy> checkRequiredFields(CRUDStatus<Policy> status)
	{
		Policy o = status.getCrudObject();

		// A blank or whitespace-only name fails first, before any other rule is checked.
		if (StringUtils.isBlank(o.getName()))
		{
			status.setSuccessful(false);
			status.setMessage("Policy name is required");
			return(status);
		}

		// Any non-empty mobile device list, mobile device exclusion list, or mobile device group
		// list in either role fails validation.
		if (!o.getMobileDevices().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Mobile devices cannot be assigned to an OS X profile");
			return(status);
		}

		if (!o.getExcludedMobileDevices().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Mobile devices cannot be excluded from an OS X profile");
			return(status);
		}

		if (!o.getMobileDeviceGroups().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Mobile device groups cannot be assigned to an OS X profile");
			return(status);
		}

		if (!o.getExcludedMobileDeviceGroups().isEmpty())
		{
			status.setSuccessful(false);
			status.setMessage("Mobile device groups cannot be excluded from an OS X profile");
			return(status);
		}

		// ApplyDiskEncryption needs a configuration ID of at least 1. RemediateRecoveryKey needs
		// an institutional key ID of at least 1, but only for the HYBRID or INSTITUTIONAL key
		// types. For example, ApplyDiskEncryption with ID 0 fails.
		switch (o.getDiskEncryptionAction())
		{
			case ApplyDiskEncryption:
				if (o.getDiskEncryptionID() < 1)
				{
					status.setSuccessful(false);
					status.setMessage("Disk encryption id not provieded");
				}
				break;
			case RemediateRecoveryKey:
				if(o.getDiskEncryptionRemediateKeyType() == DiskEncryption.EncryptionKeyType.HYBRID || o.getDiskEncryptionRemediateKeyType() == DiskEncryption.EncryptionKeyType.INSTITUTIONAL)
					if (o.getDiskEncryptionInstitutionalKeyId() < 1)
					{
						status.setSuccessful(false);
						status.setMessage("Remediate disk encryption id not provieded");
					}
				break;
		}

    	// Site rules for targeted computers. If the policy has a site, each computer must be in
    	// that same site, and the user needs full access or a current site equal to the
    	// computer's. If the policy has no site, each computer must have none either, and the user
    	// needs full access. For example, a policy and computer both in site 3 with a non-full
    	// user in site 5 fail with the user message.
    	if (o.getComputerIDs() != null)
    	{
	    	for (int id : o.getComputerIDs())
	    	{
	    		// Each ID is resolved to a computer and its site. The failure messages read the
	    		// computer's ID and name, so the lookup must find it.
	    		ComputerShell cs = ComputerHelper.getComputerByID(id);
	    		Site csSite = SiteHelper.getSiteForObject(cs);
	    		if (o.getSite().isAssigned())
				{
					if (!csSite.isAssigned() || csSite.getID() != o.getSite().getID())
					{
						// Object being updated is assigned to a site and the computer does not match it
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ")" + " is not site-enabled for this site");
						return(status);
					}

					// This point is reached only when the computer's site already equals the
					// policy's, so comparing the user's current site with the computer's site also
					// compares it with the policy's.
					if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == csSite.getID())
					{
						// This is ok
					}
					else
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ")" + " is not site-enabled for this user");
						return(status);
					}
				}
				else
				{
					// With no policy site, a computer assigned to any site is rejected before
					// access level is considered.
					if (csSite.isAssigned() == true)
					{
						status.setSuccessful(false);
	    				status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ")" + " is enabled for a site.");
						return(status);
					}

					if (user.getAccessLevel() == Account.FULL_ACCESS)
					{
						// This is ok
					}
					else
					{
						status.setSuccessful(false);
						status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ")" + " is not site-enabled for this user");
						return(status);
					}
				}
	    	}
    	}

    	// Computer groups go through the same site rules as computers, with group wording in the
    	// messages.
    	if (o.getComputerGroupIDs() != null)
    	{
	    	for (int id : o.getComputerGroupIDs())
	    	{
	    		ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);
	    		Site cgSite = SiteHelper.getSiteForObject(cg);
	    		if (o.getSite().isAssigned())
				{
					if (!cgSite.isAssigned() || cgSite.getID() != o.getSite().getID())
					{
						// Object being updated is assigned to a site and the computer group does not match it
						status.setSuccessful(false);
	    				status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ")" + " is not site-enabled for this site");
						return(status);
					}

					if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == cgSite.getID())
					{
						// This is ok
					}
					else
					{
						status.setSuccessful(false);
	    				status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ")" + " is not site-enabled for this user");
						return(status);
					}
				}
				else
				{
					if (cgSite.isAssigned() == true)
					{
						status.setSuccessful(false);
	    				status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ")" + " is enabled for a site.");
						return(status);
					}

					if (user.getAccessLevel() == Account.FULL_ACCESS)
					{
						// This is ok
					}
					else
					{
						status.setSuccessful(false);
	    				status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ")" + " is not site-enabled for this user");
						return(status);
					}
				}
	    	}
    	}

    	// Excluded computers are held to the same site rules as targeted ones.
    	if (o.getExcludedComputerIDs() != null)
    	{
	    	for (int id : o.getExcludedComputerIDs())
	    	{
	    		ComputerShell cs = ComputerHelper.getComputerByID(id);
	    		Site csSite = SiteHelper.getSiteForObject(cs);
	    		if (o.getSite().isAssigned())
				{
					if (!csSite.isAssigned() || csSite.getID() != o.getSite().getID())
					{
						// Object being updated is assigned to a site and the computer does not match it
						status.setSuccessful(false);
	    				status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ")" + " is not site-enabled for this site");
						return(status);
					}

					if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == csSite.getID())
					{
						// This is ok
					}
					else
					{
						status.setSuccessful(false);
	    				status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ")" + " is not site-enabled for this user");
						return(status);
					}
				}
				else
				{
					if (csSite.isAssigned() == true)
					{
						status.setSuccessful(false);
	    				status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ")" + " is enabled for a site.");
						return(status);
					}

					if (user.getAccessLevel() == Account.FULL_ACCESS)
					{
						// This is ok
					}
					else
					{
						status.setSuccessful(false);
	    				status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
						return(status);
					}
				}
	    	}
    	}

    	// Excluded computer groups are held to the same site rules as targeted groups.
    	if (o.getExcludedComputerGroupIDs() != null)
    	{
	    	for (int id : o.getExcludedComputerGroupIDs())
	    	{
	    		ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);
	    		Site cgSite = SiteHelper.getSiteForObject(cg);
	    		if (o.getSite().isAssigned())
				{
					if (!cgSite.isAssigned() || cgSite.getID() != o.getSite().getID())
					{
						// Object being updated is assigned to a site and the computer group does not match it
						status.setSuccessful(false);
	    				status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ")" + " is not site-enabled for this site");
						return(status);
					}

					if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == cgSite.getID())
					{
						// This is ok
					}
					else
					{
						status.setSuccessful(false);
	    				status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ")" + " is not site-enabled for this user");
						return(status);
					}
				}
				else
				{
					if (cgSite.isAssigned() == true)
					{
						status.setSuccessful(false);
	    				status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ")" + " is enabled for a site.");
						return(status);
					}

					if (user.getAccessLevel() == Account.FULL_ACCESS)
					{
						// This is ok
					}
					else
					{
						status.setSuccessful(false);
	    				status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ")" + " is not site-enabled for this user");
						return(status);
					}
				}
	    	}
    	}

    	// Rejects the combination that isInventoryDanger reports, as the message describes:
    	// updating inventory on all computers at an ongoing frequency at recurring check-in.
    	if (o.isInventoryDanger())
    	{
			status.setSuccessful(false);
			status.setMessage("Policies that update inventory on all computers cannot be set to ongoing frequency at recurring check-in.");
			return(status);
    	}

    	// Rejects a scope based on a smart group that uses "latest version" criteria. As the last
    	// check, it needs no early return.
    	if (o.isPatchScopeDanger())
    	{
			status.setSuccessful(false);
			status.setMessage("Policy scope cannot be based on a smart computer group that uses the \"latest version\" criteria.");
    	}

		// Returns the same status object it was given, still successful unless one of the checks
		// above cleared it.
		return(status);
	}
}
