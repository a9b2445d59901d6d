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
	 * Sentinel for "no site", with ID -1 and the same name as NO_SITE_ASSIGNED. isAssigned()
	 * reports false for it.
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
	 * Object types added here are tracked per site. Types marked always-true are treated as
	 * visible in every site when filtering.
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

		SITE_OBJECTS.addObjectType(1);
		SITE_OBJECTS.addObjectType(8);
		SITE_OBJECTS.addObjectType(2);
		SITE_OBJECTS.addObjectType(126);
		SITE_OBJECTS.addObjectType(3);
		SITE_OBJECTS.addObjectType(4);
		SITE_OBJECTS.addObjectType(5);
		SITE_OBJECTS.addObjectType(6);
		SITE_OBJECTS.addObjectType(9);
		SITE_OBJECTS.addObjectType(7);
		// Type 21 is registered together with 270 and 331 in a single call.
		SITE_OBJECTS.addObjectType(21, 270, 331);
		SITE_OBJECTS.addObjectType(54);
		SITE_OBJECTS.addObjectType(22);
		SITE_OBJECTS.addObjectType(23);
		SITE_OBJECTS.addObjectType(24);
		SITE_OBJECTS.addObjectType(25);
		SITE_OBJECTS.addObjectType(28);
		SITE_OBJECTS.addObjectType(70);
		SITE_OBJECTS.addObjectType(71);
		SITE_OBJECTS.addObjectType(55);
		SITE_OBJECTS.addObjectType(57);
		SITE_OBJECTS.addObjectType(84);
		SITE_OBJECTS.addObjectType(110);
		SITE_OBJECTS.addObjectType(27);
		SITE_OBJECTS.addObjectType(310);
		SITE_OBJECTS.addObjectType(312);
		SITE_OBJECTS.addObjectType(313);
		SITE_OBJECTS.addObjectType(252);
		SITE_OBJECTS.addObjectType(255);
		SITE_OBJECTS.addObjectType(256);
		SITE_OBJECTS.addObjectType(53);
		SITE_OBJECTS.addObjectType(45);
		SITE_OBJECTS.addObjectType(350);
		SITE_OBJECTS.addObjectType(330);
		SITE_OBJECTS.addObjectType(600);
		SITE_OBJECTS.addObjectType(601);

		// 126, 600 and 601 are also registered above. Marking them always-true makes
		// filterArrayList keep every object of these types.
		SITE_OBJECTS.addAlwaysTrueType(321, 139, 138, 134, 10, 126, 601, 600);
	}

	/***************************************************************************************************************************
	 * Constructors
	 ***************************************************************************************************************************/

	public Site() {
		this.init();
	}

	/**
	 * Expects the site_id and site_name columns; object rows are added later through addObject.
	 */
	public Site(ResultSet rs) throws SQLException {
		this.init();
		this.id = rs.getInt("site_id");
		this.name = rs.getString("site_name");
	}

	/**
	 * Expects the object_type and object_id columns in the current row.
	 */
	public void addObject(ResultSet rs) throws SQLException {
		int objectType = rs.getInt("object_type");
		int objectID = rs.getInt("object_id");
		this.SITE_OBJECTS.addObject(objectType, objectID);
	}

	/***************************************************************************************************************************
	 * Standard Operation Methods
	 ***************************************************************************************************************************/

	@Override
	public boolean create(Account user) {
		return new SiteHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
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
		return this.id != -1;
	}

	public List<Integer> getComputerIDs() {
		return this.getIDsForType(1);
	}

	@Deprecated
	public String getComputerIDsForInStatement() {
		return this.getInStringFromIDArray(this.getComputerIDs());
	}

	public List<Integer> getPeripheralIDs() {
		return this.getIDsForType(8);
	}

	@Deprecated
	public String getPeripheralIDsForInStatement() {
		return this.getInStringFromIDArray(this.getPeripheralIDs());
	}

	public List<Integer> getLicensedSoftwareIDs() {
		return this.getIDsForType(2);
	}

	public List<Integer> getPolicyIDs() {
		return this.getIDsForType(3);
	}

	public List<Integer> getOsxConfigurationProfileIDs() {
		return this.getIDsForType(4);
	}

	public List<Integer> getRestrictedSoftwareIDs() {
		return this.getIDsForType(5);
	}

	public List<Integer> getManagedPreferneceProfileIDs() {
		return this.getIDsForType(6);
	}

	public List<Integer> getComputerGroupIDs() {
		return this.getIDsForType(7);
	}

	public List<Integer> getUserGroupIDs() {
		return this.getIDsForType(54);
	}

	public List<Integer> getMobileDeviceIDs() {
		return this.getIDsForType(21);
	}

	@Deprecated
	public String getMobileDeviceIDsForInStatement() {
		return this.getInStringFromIDArray(this.getMobileDeviceIDs());
	}

	public List<Integer> getIosConfigurationProfileIDs() {
		return this.getIDsForType(22);
	}

	public List<Integer> getMobileDeviceAppIDs() {
		return this.getIDsForType(23);
	}

	@Deprecated
	public String getMobileDeviceAppIDsForInStatement() {
		return this.getInStringFromIDArray(this.getMobileDeviceAppIDs());
	}

	@Deprecated
	public List<Integer> geteBookIDs() {
		return this.getIDsForType(24);
	}

	@Deprecated
	public String geteBookIDsForInStatement() {
		return this.getInStringFromIDArray(this.geteBookIDs());
	}

	@Deprecated
	public String getUserIDsForInStatement() {
		return this.getInStringFromIDArray(this.getIDsForType(53));
	}

	public List<Integer> getMobileDeviceGroupIDs() {
		return this.getIDsForType(25);
	}

	public List<Integer> getClassroomIDs() {
		return this.getIDsForType(28);
	}

	public List<Integer> getAdvancedComputerSearchIDs() {
		return this.getIDsForType(70);
	}

	public List<Integer> getAdvancedMobileDeviceSearchIDs() {
		return this.getIDsForType(71);
	}

	public List<Integer> getAdvancedUserContentSearchIDs() {
		return this.getIDsForType(57);
	}

	public List<Integer> getAdvancedUserSearchIDs() {
		return this.getIDsForType(55);
	}

	public List<Integer> getComputerInvitationIDs() {
		return this.getIDsForType(84);
	}

	public List<Integer> getMobileDeviceInvitationIDs() {
		return this.getIDsForType(110);
	}

	public List<Integer> getPreStageIDs() {
		return this.getIDsForType(9);
	}

	public List<Integer> getLicensedSoftwareTemplateIDs() {
		return this.getIDsForType(126);
	}

	public List<Integer> getVppAdminAccountIDs() {
		return this.getIDsForType(252);
	}

	public List<Integer> getVppInvitationIDs() {
		return this.getIDsForType(255);
	}

	public List<Integer> getIDsForType(int objectType) {
		return this.SITE_OBJECTS.getIDsForType(objectType);
	}

	public boolean containsObject(int objectID, int objectType) {
		return this.SITE_OBJECTS.containsObject(objectID, objectType);
	}

	public boolean containsObject(CRUDObject object) {
		return this.containsObject(object.getID(), object.getObjectID());
	}

	/***************************************************************************************************************************
	 * Private Helper methods
	 ***************************************************************************************************************************/

	private String getInStringFromIDArray(List<Integer> ids) {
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
		// The IDs to drop are collected first, because removing from the list while iterating over
		// it would throw a ConcurrentModificationException.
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
		// Filters in place: the kept IDs are gathered, then the collection is cleared and
		// refilled, so the caller's instance keeps its identity. For a set, order follows its
		// iteration order.
		List<Integer> idsToKeep = new ArrayList<Integer>(existingList.size());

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
		// The object type is taken from the first element, so every element must share that type.
		if (listObjects.isEmpty()) {
			return;
		}

		List<Integer> siteIDs = new ArrayList<Integer>();

		int objectType = listObjects.get(0).getObjectID();

		// Type 257 is filtered as a whole list. The list is cleared when the first element's
		// invitation belongs to another site, and only that element is checked.
		if (objectType == 257) {
			VPPInvitation invitation = ((VPPInvitationUsage) listObjects.get(0)).getInvitation();
			if (invitation.getSite().getID() != this.id) {
				listObjects.clear();
			}
		} else if (objectType == 254) {
			siteIDs.addAll(this.getIDsForType(252));
			CollectionUtils.remove(listObjects, new Selector<T>() {
				@Override
				public boolean matches(T o) {
					VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccount(((VPPProgramLicense) o).getAdminAccountID());
					return !siteIDs.contains(account.getID());
				}
			});
		} else if (!this.SITE_OBJECTS.alwaysContainsObject(objectType)) {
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
		// Returns null if cloning fails. The copy is shallow, so it shares the SITE_OBJECTS
		// instance with the original.
		Site copy = null;
		try {
			copy = (Site) this.clone();
		} catch (CloneNotSupportedException cnse) {
			Site.jamfLog.error("Site CloneNotSupportedException " + cnse, cnse);
		}
		return copy;
	}

	/**
	 * Only the name field is applied, and the ID is never changed. Returns an empty string on
	 * success, otherwise an error message; later fields are still processed after a failure.
	 */
	public String set_site(List<XMLObjectPair> fields) {
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try {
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
