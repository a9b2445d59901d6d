/*
 * Models a patch software title: its patches, extension attributes, requirement criteria and the
 * titles it depends on, layered over a base title. Create, read and update pass straight to the
 * singleton SoftwareTitleHelper. Delete also clears related dashboard defaults, notifications,
 * queued entries and matching computer extension attributes, but only after the helper reports
 * success. setID pushes the new ID into every patch so they stay linked to this title. The
 * category and notification setters apply parsed name/value pairs and return an empty string on
 * success or an error message.
 */
package com.pelreren.jss.patch;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pelreren.eventnotifications.shellobjects.PatchSoftwareTitleEventShell;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.eventnotification.eventobjects.EventNotificationSubject;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.patch.jamfnation.Criteria;
import com.pelreren.jss.patch.jamfnation.Dependency;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.spring.SpringBridge;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SoftwareTitle extends BaseSoftwareTitle implements Cloneable, EventNotificationSubject<PatchSoftwareTitleEventShell> {

	private static Logger jamfLog = Logger.getLogger(SoftwareTitle.class);
	private List<Patch> patches = Lists.newArrayList();
	private List<SoftwareTitleExtensionAttribute> extensionAttributes = Lists.newArrayList();
	private List<Criteria> requirements = Lists.newArrayList();
	private List<SoftwareTitle> dependentSoftwareTitles = Lists.newArrayList();
	private String originalName = null;

	/**
	 * @return the patches
	 */
	public List<Patch> getPatches() {
		return patches;
	}

	/**
	 * @param patches
	 *            the patches to set
	 */
	public void setPatches(List<Patch> patches) {
		this.patches = patches;
	}

	/**
	 * @return the extensionAttributes
	 */
	public List<SoftwareTitleExtensionAttribute> getExtensionAttributes() {
		return extensionAttributes;
	}

	/**
	 * @return the extension attributes of all dependent software titles
	 */
	public List<SoftwareTitleExtensionAttribute> getDependentExtensionAttributes() {
		// Flattens only one level, in list order: attributes of a dependent's own dependents are
		// not included, and duplicates are kept.
		List<SoftwareTitleExtensionAttribute> allEas = Lists.newArrayList();
		for (SoftwareTitle ps : dependentSoftwareTitles) {
			allEas.addAll(ps.getExtensionAttributes());
		}
		return allEas;
	}

	/**
	 * @param extensionAttributes
	 *            the extensionAttributes to set
	 */
	public void setExtensionAttributes(
			List<SoftwareTitleExtensionAttribute> extensionAttributes) {
		this.extensionAttributes = extensionAttributes;
	}

	/**
	 * @return the requirements
	 */
	public List<Criteria> getRequirements() {
		return requirements;
	}

	/**
	 * @param requirements
	 *            the requirements to set
	 */
	public void setRequirements(List<Criteria> requirements) {
		this.requirements = requirements;
	}

	public Set<String> getAllDependencySoftwareTitles() {

		// Criteria strings from every dependency of every patch; the set drops duplicates, so two
		// patches needing the same title give one entry.
		Set<String> allDependencies = new HashSet<String>();

		for (Patch patch : patches) {
			for (Dependency dep : patch.getDependencies()) {
				allDependencies.addAll(dep.getSoftwareTitleCriteria());
			}
		}
		return allDependencies;
	}

	public void removeDependentSoftwareTitle(String softwareTitleId) {
		// Removes only the first dependent whose name ID matches, then returns at once, so the
		// index loop never runs past the shortened list.
		int size = dependentSoftwareTitles.size();
		for (int i = 0; i < size; i++) {
			if (dependentSoftwareTitles.get(i).getNameId().equals(softwareTitleId)) {
				dependentSoftwareTitles.remove(i);
				return;
			}
		}
	}

	/**
	 * Returns the first dependent with a matching name ID, or null if none matches.
	 */
	public SoftwareTitle getDependentSoftwareTitle(String softwareTitleId) {
		for (SoftwareTitle st : dependentSoftwareTitles) {
			if (st.getNameId().equals(softwareTitleId)) {
				return st;
			}
		}
		return null;
	}

	/**
	 * @return the dependentSoftwareTitles
	 */
	public List<SoftwareTitle> getDependentSoftwareTitles() {
		return dependentSoftwareTitles;
	}

	public void setDependentSoftwareTitles(List<SoftwareTitle> additionalSubscriptionsToSave) {
		// Stores the caller's list itself, so later changes through either reference affect both.
		this.dependentSoftwareTitles = additionalSubscriptionsToSave;
	}

	public void addDependentSoftwareTitle(SoftwareTitle st) {
		// A title with a null name is dropped without any signal to the caller.
		if (st.getName() != null) {
			dependentSoftwareTitles.add(st);
		}
	}

	/**
	 * Function object that pulls the ID from a SoftwareTitle.
	 */
	public static final Function<SoftwareTitle, Integer> TO_SOFTWARE_ID = new Function<SoftwareTitle, Integer>() {
		// Guava function meant for transforms such as Lists.transform, turning a list of titles
		// into their IDs.
		@Override
		public Integer apply(SoftwareTitle input) {
			return input.getID();
		}

	};

	@Override
	public void setID(int id) {
		// Every patch gets the same ID, so patches added after this call keep whatever ID they
		// had.
		super.setID(id);
		for (Patch patch : patches) {
			patch.setSoftwareTitleId(id);
		}
	}

	@Override
	public boolean create(Account user) {
		return SoftwareTitleHelper.getInstance().create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		return SoftwareTitleHelper.getInstance().read(getID(), user);
	}

	@Override
	public boolean update(Account user, CRUDHelper.UpdateCriteria... criterias) {
		return SoftwareTitleHelper.getInstance().update(this, user, criterias);
	}

	@Override
	public boolean update(Account user) {
		// An empty criteria array selects the varargs overload with no extra update rules.
		return update(user, new CRUDHelper.UpdateCriteria[] {});
	}

	@Override
	public boolean delete(Account user) {
		// The cleanup below runs only if the helper's delete succeeded. A failed delete leaves
		// notifications, queue entries and extension attributes in place.
		boolean successful = SoftwareTitleHelper.getInstance().delete(this, user);

		if (successful) {
			// Dashboard defaults are keyed by this title's UID, not its numeric ID.
			DefaultsCommand.defaultsDelete("dashboard", getUID());
			PatchNotificationHelper.deleteSoftwareTitle(getID());
			PatchQueueHelper.getInstance().deleteAll(getID());

			// Each title extension attribute's key is looked up as a computer extension attribute
			// by patch name. Keys with no match are skipped.
			for (SoftwareTitleExtensionAttribute softwareTitleExtensionAttribute : getExtensionAttributes()) {
				ComputerExtensionAttribute ea = ComputerExtensionAttributeHelper
						.getComputerExtensionAttributesByPatchName(softwareTitleExtensionAttribute.getKey());
				if (ea != null) {
					ea.delete(user);
				}
			}
		}
		return successful;
	}

	@Override
	public String getObjectDescription(boolean html) {
		return super.getObjectDescription(html);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Only the base fields, extension attributes, patches and requirements take part.
		// Dependent titles and originalName are left out, matching equals.
		int result = super.hashCode();
		result = prime * result
				+ ((extensionAttributes == null) ? 0 : extensionAttributes.hashCode());
		result = prime * result + ((patches == null) ? 0 : patches.hashCode());
		result = prime * result + ((requirements == null) ? 0 : requirements.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// An exact class check, so an instance of a subclass never equals a plain SoftwareTitle.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SoftwareTitle other = (SoftwareTitle) obj;
		if (extensionAttributes == null) {
			if (other.extensionAttributes != null) {
				return false;
			}
		} else if (!extensionAttributes.equals(other.extensionAttributes)) {
			return false;
		}
		if (patches == null) {
			if (other.patches != null) {
				return false;
			}
		} else if (!patches.equals(other.patches)) {
			return false;
		}
		if (requirements == null) {
			if (other.requirements != null) {
				return false;
			}
		} else if (!requirements.equals(other.requirements)) {
			return false;
		}
		return true;
	}

	@Override
	public PatchSoftwareTitleEventShell getEventObject() {
		PatchSoftwareTitleEventShell titleShell = new PatchSoftwareTitleEventShell();
		titleShell.setName(getName());
		titleShell.setLatestVersion(getLatestVersion());
		// Expects a last-updated timestamp to be set, since getMillis is called on it directly.
		titleShell.setLastUpdate(getLastUpdated().getMillis());
		titleShell.setReportUrl(getReportUrl());
		titleShell.setJssID(getID());
		return titleShell;
	}

	public String getReportUrl() {
		// With a server URL of "<server>" and ID 5 this gives "<server>/view/patch/5/report".
		return SpringBridge.beans().getJSSServerURLHelper().getJSSServerURLAsString() + "/view/patch/" + getID() + "/report";
	}

	@Override
	public SoftwareTitle getCopy() {
		SoftwareTitle title = null;
		try {
			// If cloning throws, the error is logged and null is returned, so callers must handle
			// a null copy.
			title = (SoftwareTitle) this.clone();
		} catch (CloneNotSupportedException e) {
			jamfLog.error("SoftwareTitle CloneNotSupportedException " + e);
		}
		return title;
	}

	/**
	 * Sets the category field. It takes a string value in order to keep the clients from having to fetch the categories. However, they do need to pass
	 * a correct name.
	 * 
	 * @param field
	 * @return
	 */
	public String setCategory(String field) {
		String worked = "";
		// A blank or null name clears the category to -1 and counts as success.
		if (StringUtils.isBlank(field)) {
			setCategoryID(-1);
			return worked;
		}

		// These three names match ignoring case, so "none" also clears the category. Any other
		// name must match an existing category; for "Browsers" with no match the category is left
		// unchanged and "No match found for category Browsers" is returned.
		if ("Unknown".equalsIgnoreCase(field) || "None".equalsIgnoreCase(field) || "No category assigned".equalsIgnoreCase(field)) {
			setCategoryID(-1);
		} else {
			final Category c = CategoryHelper.getCategoryByName(field);
			if (c != null) {
				setCategoryID(c.getID());
			} else {
				worked = "No match found for category " + field;
			}
		}

		return worked;
	}

	/**
	 * Sets the category field, receiving two values: an id number and the corresponsing name.
	 * 
	 * @param fields
	 * @return
	 */
	public String setCategory(List<XMLObjectPair> fields) {
		String worked = "";
		// An empty pair list clears the category, the same as a blank name.
		if (fields.isEmpty()) {
			setCategoryID(-1);
			return worked;
		}

		// Pairs are applied in order, so a later id or name overrides an earlier one. The loop
		// stops at the first failed id lookup. The result of a name pair is discarded, so a bad
		// name never stops the loop or reaches the caller.
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("id".equals(fieldName)) {
				// The string "-1" clears the category without a lookup. Any other value is cast to
				// String and looked up by ID.
				if ("-1".equals(fieldValue)) {
					setCategoryID(-1);
				} else {
					final Category c = CategoryHelper.getCategoryByID((String) fieldValue);
					if (c != null) {
						setCategoryID(c.getID());
					} else {
						worked = "No match found for category " + fieldValue;
					}
				}
			} else if ("name".equals(fieldName)) {
				setCategory((String) fieldValue);
			}

			if (StringUtils.isNotBlank(worked)) {
				break;
			}
		}

		return worked;
	}

	public String setNotifications(List<XMLObjectPair> fields) {
		String worked = "";
		// Always returns an empty string. Field names other than the two below are ignored.
		if (fields.isEmpty()) {
			return worked;
		}

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			String fieldValue = (String) field.getSecond();
			// parseBoolean gives true only for "true" in any case; any other value, including
			// null, turns the notification off.
			boolean notificationOn = Boolean.parseBoolean(fieldValue);

			if ("jss_notification".equals(fieldName)) {
				setWebNotificationForUpdatedSoftware(notificationOn);
			} else if ("email_notification".equals(fieldName)) {
				setEmailNotificationForUpdatedSoftware(notificationOn);
			}
		}

		return worked;
	}

	/**
	 * @return the originalName
	 */
	public String getOriginalName() {
		return originalName;
	}

	/**
	 * @param nameChanged
	 *            the originalName to set
	 */
	public void setOriginalName(String nameChanged) {
		this.originalName = nameChanged;
	}

	/**
	 * @return whether all extension attributes have been acknowledged
	 */
	public boolean isExtensionAttributesAckedForRunningReporting() {
		// An empty attribute list counts as fully acknowledged.
		for (SoftwareTitleExtensionAttribute softwareTitleExtensionAttribute : getExtensionAttributes()) {
			if (!softwareTitleExtensionAttribute.isAcknowledged()) {
				return false;
			}
		}
		return true;
	}
}
