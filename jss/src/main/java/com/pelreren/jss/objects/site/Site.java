/*
 * A site record holding an ID, a name, and a SiteObjects registry of the object IDs assigned to
 * the site for each object type. init sets the privilege strings and registers the tracked and
 * always-true types, and both constructors call it. Rows are loaded through the ResultSet
 * constructor plus one addObject call per assignment row. CRUD calls go through SiteHelper. The
 * filter methods prune caller-owned lists down to what the registry contains. NO_SITE reports ID
 * -1 and name "None" for objects with no site.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.Selector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class Site extends CRUDObject implements Cloneable {

	private static Logger jamfLog = Logger.getLogger(Site.class);

	public static final String NO_SITE_ASSIGNED = "None";

	/**
	 * Only the getters are overridden: setID and setName change fields these getters ignore, and
	 * getObjectDescription reads the fields rather than the getters.
	 */
	public static final Site NO_SITE = new Site() {
		@Override
		public int getID() {
			return -1;
		}

		@Override
		public String getName() {
			return "None";
		}
	};


	/***************************************************************************************************************************
	 * Instance Variables
	 ***************************************************************************************************************************/

	private int id = -1;

	private String name = "";

	/**
	 * Per-instance registry whose type list is filled by init, so every new Site starts with the
	 * same registrations.
	 */
	private SiteObjects SITE_OBJECTS = new SiteObjects();

	@Override
	protected void init() {
		this.privilegeCreate = "Create Sites";
		this.privilegeRead = "Read Sites";
		this.privilegeUpdate = "Update Sites";
		this.privilegeDelete = "Delete Sites";
		this.humanReadableName = "Site";
		this.humanReadableNamePlural = "Sites";

		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_COMPUTER);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_PERIPHERAL);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_LICENSED_SOFTWARE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_LICENSED_SOFTWARE_TEMPLATE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_POLICY);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_RESTRICTED_SOFTWARE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_MANAGED_PREFERENCE_PROFILE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_PRESTAGE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_COMPUTER_GROUP);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_MOBILE_DEVICE, ObjectConstants.TYPE_APPLE_TV, ObjectConstants.TYPE_ANDROID_DEVICE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_USER_GROUP);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_MOBILE_DEVICE_APP);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_EBOOK);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_MOBILE_DEVICE_GROUP);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_CLASSROOM);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_ADVANCED_COMPUTER_SEARCH);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_ADVANCED_MOBILE_DEVICE_SEARCH);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_ADVANCED_USER_SEARCH);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_ADVANCED_USER_CONTENT_SEARCH);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_COMPUTER_INVITATION);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_MOBILE_DEVICE_INVITATION);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_MOBILE_DEVICE_ENROLLMENT_PROFILE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_DEVICE_ENROLLMENT_PROGRAM_INSTANCE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_MOBILE_DEVICE_PRESTAGE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_COMPUTER_DEP_PRESTAGE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_VPP_ADMIN_ACCOUNT);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_VPP_INVITATION);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_VPP_ASSIGNMENT);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_USER);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_NETWORK_INTEGRATION);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_MAC_APP);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_BYO_PROFILE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_SOFTWARE_TITLE);
		SITE_OBJECTS.addObjectType(ObjectConstants.TYPE_PATCH_SOFTWARE_TITLE_SUMMARY);

		// Registers the types for which filterArrayList consults alwaysContainsObject; a list of
		// such a type is left unfiltered when that check returns true.
		SITE_OBJECTS.addAlwaysTrueType(ObjectConstants.TYPE_CHANGE_PASSWORD, ObjectConstants.TYPE_MOBILE_DEVICE_INVENTORY, ObjectConstants.TYPE_COMPUTER_INVENTORY, ObjectConstants.TYPE_CHANGE_MANAGEMENT, ObjectConstants.TYPE_LICENSED_SOFTWARE_LICENSE, ObjectConstants.TYPE_LICENSED_SOFTWARE_TEMPLATE, ObjectConstants.TYPE_PATCH_SOFTWARE_TITLE_SUMMARY, ObjectConstants.TYPE_SOFTWARE_TITLE);
	}

	/***************************************************************************************************************************
	 * Constructors
	 ***************************************************************************************************************************/

	public Site() {
		// Even a blank site runs init, so privileges and type registrations are always set.
		this.init();
	}

	public Site(ResultSet rs) throws SQLException {
		this.init();
		// Reads only site_id and site_name; assigned objects arrive separately, one row at a time,
		// through addObject.
		this.id = rs.getInt("site_id");
		this.name = rs.getString("site_name");
	}

	public void addObject(ResultSet rs) throws SQLException {
		// Each row supplies one object_type and object_id pair for this site's registry.
		int objectType = rs.getInt("object_type");
		int objectID = rs.getInt("object_id");
		this.SITE_OBJECTS.addObject(objectType, objectID);
	}

	/***************************************************************************************************************************
	 * Standard Operation Methods
	 ***************************************************************************************************************************/

	@Override
	public boolean create(Account user) {
		// Each CRUD call delegates to a fresh SiteHelper and passes along the acting account.
		return new SiteHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		// Returns whatever SiteHelper reads for this site's ID; this instance itself is not
		// changed here.
		return new SiteHelper().read(this.getID(), user);
	}

	@Override
	public boolean update(Account user) {
		return new SiteHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return new SiteHelper().delete(this, user);
	}

	/***************************************************************************************************************************
	 * Getters and Setters
	 ***************************************************************************************************************************/

	@Override
	public int getID() {
		return this.id;
	}

	@Override
	public int getObjectID() {
		// Returns the object-type constant for sites, not the row ID that getID gives.
		return ObjectConstants.TYPE_SITE;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public boolean isAssigned() {
		// -1 is the unassigned ID, the same value NO_SITE reports and new sites start with.
		return this.id != -1;
	}

	public List<Integer> getComputerIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_COMPUTER);
	}

	@Deprecated
	public String getComputerIDsForInStatement() {
		return this.getInStringFromIDArray(this.getComputerIDs());
	}

	public List<Integer> getPeripheralIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_PERIPHERAL);
	}

	@Deprecated
	public String getPeripheralIDsForInStatement() {
		return this.getInStringFromIDArray(this.getPeripheralIDs());
	}

	public List<Integer> getLicensedSoftwareIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_LICENSED_SOFTWARE);
	}

	public List<Integer> getPolicyIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_POLICY);
	}

	public List<Integer> getOsxConfigurationProfileIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE);
	}

	public List<Integer> getRestrictedSoftwareIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_RESTRICTED_SOFTWARE);
	}

	public List<Integer> getManagedPreferneceProfileIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_MANAGED_PREFERENCE_PROFILE);
	}

	public List<Integer> getComputerGroupIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_COMPUTER_GROUP);
	}

	public List<Integer> getUserGroupIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_USER_GROUP);
	}

	public List<Integer> getMobileDeviceIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_MOBILE_DEVICE);
	}

	@Deprecated
	public String getMobileDeviceIDsForInStatement() {
		return this.getInStringFromIDArray(this.getMobileDeviceIDs());
	}

	public List<Integer> getIosConfigurationProfileIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE);
	}

	public List<Integer> getMobileDeviceAppIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_MOBILE_DEVICE_APP);
	}

	@Deprecated
	public String getMobileDeviceAppIDsForInStatement() {
		return this.getInStringFromIDArray(this.getMobileDeviceAppIDs());
	}

	@Deprecated
	public List<Integer> geteBookIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_EBOOK);
	}

	@Deprecated
	public String geteBookIDsForInStatement() {
		return this.getInStringFromIDArray(this.geteBookIDs());
	}

	@Deprecated
	public String getUserIDsForInStatement() {
		return this.getInStringFromIDArray(this.getIDsForType(ObjectConstants.TYPE_USER));
	}

	public List<Integer> getMobileDeviceGroupIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_MOBILE_DEVICE_GROUP);
	}

	public List<Integer> getClassroomIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_CLASSROOM);
	}

	public List<Integer> getAdvancedComputerSearchIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_ADVANCED_COMPUTER_SEARCH);
	}

	public List<Integer> getAdvancedMobileDeviceSearchIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_ADVANCED_MOBILE_DEVICE_SEARCH);
	}

	public List<Integer> getAdvancedUserContentSearchIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_ADVANCED_USER_CONTENT_SEARCH);
	}

	public List<Integer> getAdvancedUserSearchIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_ADVANCED_USER_SEARCH);
	}

	public List<Integer> getComputerInvitationIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_COMPUTER_INVITATION);
	}

	public List<Integer> getMobileDeviceInvitationIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_MOBILE_DEVICE_INVITATION);
	}

	public List<Integer> getPreStageIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_PRESTAGE);
	}

	public List<Integer> getLicensedSoftwareTemplateIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_LICENSED_SOFTWARE_TEMPLATE);
	}

	public List<Integer> getVppAdminAccountIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_VPP_ADMIN_ACCOUNT);
	}

	public List<Integer> getVppInvitationIDs() {
		return this.getIDsForType(ObjectConstants.TYPE_VPP_INVITATION);
	}

	public List<Integer> getIDsForType(int objectType) {
		// Every type-specific getter above routes through this lookup.
		return this.SITE_OBJECTS.getIDsForType(objectType);
	}

	public boolean containsObject(int objectID, int objectType) {
		return this.SITE_OBJECTS.containsObject(objectID, objectType);
	}

	public boolean containsObject(CRUDObject object) {
		// Matches on the object's row ID together with its type from getObjectID.
		return this.containsObject(object.getID(), object.getObjectID());
	}

	/***************************************************************************************************************************
	 * Private Helper methods
	 ***************************************************************************************************************************/

	private String getInStringFromIDArray(List<Integer> ids) {
		// An empty list yields (-1), so an IN clause stays valid and matches only ID -1. Otherwise
		// List.toString output such as [3, 7] becomes (3, 7).
		if (ids.isEmpty()) {
			return "(-1)";
		} else {
			return ids.toString().replace('[', '(').replace(']', ')');
		}
	}

	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

		description.addAttribute("ID", this.id);
		description.addAttribute("Name", this.name, false);

		return description.toString();
	}

	/**
	 *
	 * @param existingList
	 *            - the list to be removed from
	 * @param idsInSite
	 *            - The list that the existing list will be filtered against.
	 */
	@Deprecated
	public void filterArrayListOfIDs(List<Integer> existingList, List<Integer> idsInSite) {
		// Misses are collected first and removed afterwards, because removing from a list while
		// iterating over it throws ConcurrentModificationException. removeAll also drops every
		// duplicate of a removed value.
		List<Integer> idsOutOfScope = new ArrayList<Integer>();

		for (int idInList : existingList) {
			if (!idsInSite.contains(idInList)) {
				idsOutOfScope.add(idInList);
			}
		}

		existingList.removeAll(idsOutOfScope);
	}

	/**
	 *
	 * @param existingList
	 *            - the list to be filtered
	 * @param objectType
	 *            - the type of object is in the list.
	 */
	public void filterArrayListOfIDs(Collection<Integer> existingList, int objectType) {
		// Rebuilds the caller's own collection with clear and addAll, so any Collection type
		// works, including sets; kept IDs follow the original iteration order.
		List<Integer> idsToKeep = new ArrayList<Integer>(existingList.size());

		// Unboxing to int means a null element throws NullPointerException.
		for (int idInList : existingList) {
			if (this.containsObject(idInList, objectType)) {
				idsToKeep.add(idInList);
			}
		}

		existingList.clear();
		existingList.addAll(idsToKeep);
	}

	/**
	 * Helper method to help filter object lists by siteID.
	 */
	public <T extends CRUDObject> void filterArrayList(List<T> listObjects) {
		// The list's object type comes from the first element, so an empty list has nothing to
		// decide on.
		if (listObjects.isEmpty()) {
			return;
		}

		List<Integer> siteIDs = new ArrayList<Integer>();

		// Assumes every element has the same type as the first.
		int objectType = listObjects.get(0).getObjectID();

		if (objectType == ObjectConstants.TYPE_VPP_INVITATION_USAGE) {
			// Only the first usage's invitation is checked: if its site differs from this one, the
			// whole list is cleared, otherwise every element is kept.
			VPPInvitation invitation = ((VPPInvitationUsage) listObjects.get(0)).getInvitation();
			if (invitation.getSite().getID() != this.id) {
				listObjects.clear();
			}
		} else if (objectType == ObjectConstants.TYPE_VPP_PROGRAM_LICENSE) {
			// VPP program licenses are matched through their admin account, so a license stays
			// only if its account's ID is among this site's VPP admin account IDs.
			siteIDs.addAll(this.getIDsForType(ObjectConstants.TYPE_VPP_ADMIN_ACCOUNT));
			CollectionUtils.remove(listObjects, new Selector<T>() {
				@Override
				public boolean matches(T o) {
					VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccount(((VPPProgramLicense) o).getAdminAccountID());
					return !siteIDs.contains(account.getID());
				}
			});
		} else if (!this.SITE_OBJECTS.alwaysContainsObject(objectType)) {
			// Other types are filtered by each object's own ID against this site's IDs for that
			// type. Example: site IDs [2, 5] with objects 1, 2 and 5 leave objects 2 and 5.
			siteIDs.addAll(this.getIDsForType(objectType));

			CollectionUtils.remove(listObjects, new Selector<T>() {
				@Override
				public boolean matches(T o) {
					return !siteIDs.contains(o.getID());
				}
			});
		}

	}



	@Override
	public Site getCopy() {
		Site copy = null;
		try {
			// Object.clone makes a shallow copy, so the copy shares this site's SITE_OBJECTS
			// registry; on failure the error is logged and null is returned.
			copy = (Site) this.clone();
		} catch (CloneNotSupportedException cnse) {
			Site.jamfLog.error("Site CloneNotSupportedException " + cnse, cnse);
		}
		return copy;
	}

	public String set_site(List<XMLObjectPair> fields) {
		// Returns an empty string when every field is assigned. On any failure, such as a
		// non-String name value, the error is logged, the message is set, and the remaining fields
		// are still processed.
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try {
				// Field names other than id and name fall through without effect.
				if ("id".equals(fieldName)) {
					// site shouldn't change id's.
					continue;
				} else if ("name".equals(fieldName)) {
					setName((String) fieldValue);
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem in assignment to site";
			}
		}
		return worked;
	}
}
