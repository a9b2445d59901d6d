/*
 * Serves the patch software title pages: a list view that groups titles by category with their
 * last-update times and active patch summaries, and a detail view that shows each component's
 * versions, the extension attributes needing acknowledgement and the dependent titles. The
 * HTMLResponse base class drives the flow through the overridden hooks: the list preparation
 * hooks, prepareObjectView for one title, readObjectChangesFromRequest on save, and
 * respondToAJAXRequest for package and recalculation actions. Every hook works on the shared
 * targetObject, cast to SoftwareTitle, and hands its results to the JSP pages as request
 * attributes. Dependent titles are filled in from the database first and then from the API for any
 * still missing.
 */
package com.pelreren.jss.patch;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelreren.jss.core.objects.patch.ActivePatchSummary;
import com.pelreren.jss.core.objects.patch.SearchActivePatchesParams;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueHelper;
import com.pelreren.jss.patch.jamfnation.Component;
import com.pelreren.jss.patch.jamfnation.Criteria;
import com.pelreren.jss.patch.jamfnation.Dependency;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.patch.security.PatchSecurityException;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.Instant;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoftwareTitleHTMLResponse extends HTMLResponse<SoftwareTitle> {

	private static Logger jamfLog = Logger.getLogger(SoftwareTitleHTMLResponse.class);
	/**
	 * Used both as the label key of the alternate action button and as the userAction value
	 * matched in respondToCustomAction, so one constant keeps the two in step.
	 */
	private static final String REPORT_BUTTON_LABEL = "REPORT_BUTTON_LABEL";
	public static final String FIELD_PATCH_DISPLAY_NAME = "FIELD_PATCH_DISPLAY_NAME";
	public static final String FIELD_PATCH_PUBLISHER = "FIELD_PATCH_PUBLISHER";
	public static final String FIELD_PATCH_PLATFORM = "FIELD_PATCH_PLATFORM";
	public static final String FIELD_PATCH_CATEGORY = "FIELD_PATCH_CATEGORY";

	/**
	 * Matched against ajaxAction in respondToAJAXRequest; public so pages can send the same value.
	 */
	public static final String AJAX_ACTION_DELETE_PACKAGE = "ajaxActionDeletePackage";
	/**
	 * Looked up through InputField; its title is used as a String.format pattern that receives the
	 * extension attribute key as its only argument.
	 */
	public static final String PATCH_EA_NAME_ERROR = "PATCH_EA_NAME_ERROR";

	private final SoftwareTitleHelper softwareTitleHelper = SoftwareTitleHelper.getInstance();

	/**
	 * Points both the response and the redirect at the same URI, names the list and detail JSPs,
	 * and starts with a blank SoftwareTitle as the target.
	 */
	public SoftwareTitleHTMLResponse() {
		respondToURI = redirectParentURI = "patch.html";
		includePageListObjects = "softwareTitles.jsp";
		includePageCRUDForObject = "patch.jsp";
		targetObject = new SoftwareTitle();
		createURL = "softwareTitles.html";
	}

	private SoftwareTitle getSoftwareTitle()
	{
		return (SoftwareTitle)targetObject;
	}

	/**
	 * Left empty; every method casts targetObject itself through getSoftwareTitle or an inline
	 * cast.
	 */
	@Override
	protected void castObject() {
	}

	@Override
	protected int prepareListView() {
		// Every title must carry a summary with a last-updated time, since both are dereferenced
		// for each title below.
		List<BaseSoftwareTitle> baseSoftwareTitles =  softwareTitleHelper.getBaseSoftwareTitles();
		listObjects.addAll(baseSoftwareTitles);

        // Keyed by title ID so the list page can look up each title's date, formatted for the
        // current request.
        Map<Integer, String> formattedLastUpdatedById = Maps.newHashMap();
		for(BaseSoftwareTitle title: baseSoftwareTitles) {
		    formattedLastUpdatedById.put(title.getID(),
                    DateUtils.getDisplayDateTime(title.getSoftwareTitleSummary().getLastUpdated().toDate(),request));
		}
		request.setAttribute("lastUpdateById", formattedLastUpdatedById);

		return INCLUDE_PAGE_LIST_OBJECTS;
	}

	@Override
	protected void afterPrepareListViewWrapper() {
		// buildSortedTitleListForRequest reads listObjects, so it only yields titles once
		// prepareListView has filled that list.
		request.setAttribute("softwareTitlesByCategoryID", buildSortedTitleListForRequest());

		Map<Integer, ActivePatchSummary> activePatchesById = loadAdditionalColumnInfo();
		request.setAttribute("softwareTitlesHasNeed", activePatchesById);
	}

	@SuppressWarnings("unchecked")
	protected ImmutableMap<Integer, Collection<BaseSoftwareTitle>> buildSortedTitleListForRequest() {
		// The cast does not copy, so the sort below reorders listObjects itself in place.
		List<BaseSoftwareTitle> allSoftwareTitles = (List<BaseSoftwareTitle>) (List) listObjects;
		Collections.sort(allSoftwareTitles);

		List<Category> categoryList = CategoryHelper.getCategoriesSortedByName(true);

		ImmutableListMultimap<Integer, BaseSoftwareTitle> softwareTitlesByCategoryID =
				BaseSoftwareTitle.getSoftwareTitlesByCategoryID(allSoftwareTitles);

		// A multimap's asMap view holds only keys that have at least one value, so every category
		// ID here has a non-empty collection.
		ImmutableMap<Integer, Collection<BaseSoftwareTitle>> titlesByIdMap = softwareTitlesByCategoryID.asMap();

		// remove any categories that have no software titles
		for (Iterator<Category> it = categoryList.iterator(); it.hasNext(); ) {
			Category category = it.next();
			// Example: categories with IDs 1, 2 and 3 where titles exist only in 1 and 3 leave a
			// list of 1 and 3, still in name order.
			if (!softwareTitlesByCategoryID.keySet().contains(category.getID())) {
				it.remove();
			}
		}

		request.setAttribute("categories", categoryList);
		return titlesByIdMap;
	}

	/**
	 * Loads the active patch summaries for the user's current site to be added to the UI.
	 *
	 * @return a map of all summary information about the patch indexed by its id
	 */
	private Map<Integer,ActivePatchSummary> loadAdditionalColumnInfo() {
		final Map<Integer,ActivePatchSummary> activePatchesById = Maps.newHashMap();

			SearchActivePatchesParams params = new SearchActivePatchesParams();
			params.setPageSize(-1);
			final List<ActivePatchSummary> activePatches = SpringBridge.beans().getPatchService()
                    .searchActivePatches(params, user.getCurrentSiteID());

			// If two summaries share a patch ID, the later one replaces the earlier in the map.
			for(ActivePatchSummary apc: activePatches) {
				activePatchesById.put(apc.getPatchId(), apc);
			}

		return activePatchesById;
	}


	@Override
	protected int prepareObjectView() {

		SoftwareTitle softwareTitle = getSoftwareTitle();
		// Since && binds tighter than ||, access is denied when the title is new (ID -1) and the
		// user lacks the create privilege, or whenever the title has no patches, whatever its ID.
		if (softwareTitle.getID() == -1 && !user.isPrivileged(softwareTitle.getPrivilegeCreate()) || softwareTitle.getPatches().isEmpty()) {
			softwareTitle.setName("Access Denied");
			return HttpServletResponse.SC_UNAUTHORIZED;
		}

		request.setAttribute("jssVersion", Versions.getJssVersion());
		request.setAttribute("userIsEditing", "object");
		request.setAttribute("categoryOptions", CategoryHelper.getCategoriesAsSelectOptions(true));
		request.setAttribute("packages", PackageHelper.getPackages());

		// A set of name IDs that is shrunk below, first by the loop and then by the helper calls.
		Set<String> dependencies = ((SoftwareTitle) targetObject).getAllDependencySoftwareTitles();

		// Dependencies may only be recorded as criteria and not yet loaded into the object.
		// Remove those already loaded; the remaining ones are loaded below.
		for (SoftwareTitle st : ((SoftwareTitle) targetObject).getDependentSoftwareTitles()) {  //any in here are already included
			dependencies.remove(st.getNameId());
		}

        // Must run before getPatchComponents, which passes the dependent titles to each
        // ComponentVersion to build its dependency names.
        determineDependenentSoftwareTitles(dependencies, (SoftwareTitle) targetObject);

		request.setAttribute("patchComponents", getPatchComponents(softwareTitle));

		// Dependent titles' attributes come first, then the title's own; the sorted copy is only
		// for display, while this list is used for the count below.
		List<SoftwareTitleExtensionAttribute> allExtensionAttributes = new ArrayList<>(softwareTitle.getDependentExtensionAttributes());
		allExtensionAttributes.addAll(softwareTitle.getExtensionAttributes());
		List<SoftwareTitleExtensionAttribute> extensionAttributesSorted = Lists.newArrayList(allExtensionAttributes);
		Collections.sort(extensionAttributesSorted);
		request.setAttribute("extensionAttributesSorted", extensionAttributesSorted);
		request.setAttribute("canAcknowledgeExtensionAttributes", user.isPrivileged(new ComputerExtensionAttribute().getPrivilegeCreate()));

		// Only when a user action is present is the title exposed to the page and kept in the
		// session under its session identifier.
		if (userAction != null) {
			request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION");

			request.setAttribute("softwareTitle", softwareTitle);
			jamfLog.debug("Adding " + targetObject.getSessionIdentifier());
			request.setAttribute("object", targetObject);
			session.setAttribute(softwareTitle.getSessionIdentifier(), softwareTitle);
		}


		int numberNotAcknowledged = 0;
		Map<String, String> eaErrors = Maps.newHashMap();
		// Example: keys "a" and "b" both unacknowledged on a new title where "b" already names a
		// computer extension attribute give a count of 2 and one error, keyed by "b".
		for (SoftwareTitleExtensionAttribute patchEa : allExtensionAttributes) {
			if (!patchEa.isAcknowledged()) {
				if (softwareTitle.getID() == -1 &&
						ComputerExtensionAttributeHelper.getComputerExtensionAttributeByName(patchEa.getKey()) != null) {
					eaErrors.put(patchEa.getKey(), String.format(new InputField().getField(softwareTitle, PATCH_EA_NAME_ERROR, request).getTitle(), patchEa.getKey()));
				}
				numberNotAcknowledged++;
			}
		}

		if (!eaErrors.isEmpty()) {
			request.setAttribute("extensionAttributeCreateError", eaErrors);
		}

		if (numberNotAcknowledged != 0) {
			// The count travels as a string under the "numberNotAcknowledged" key.
			addErrorToRequest("numberNotAcknowledged", Integer.toString(numberNotAcknowledged));
		}
		populateModelForDeploymentTab(softwareTitle);
		addMiscI18nStrings();
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	private void populateModelForDeploymentTab(SoftwareTitle softwareTitle)
	{
		// The argument is not read; the label set here is the value respondToCustomAction matches.
		request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", REPORT_BUTTON_LABEL);
	}

	@Override
	protected int respondToCustomAction() {
		// Example: title ID 42 redirects to the relative path "view/patch/42/report"; an
		// IOException is only logged and 307 is still returned.
		if(REPORT_BUTTON_LABEL.equals(userAction)) {
			try {
				response.sendRedirect("view/patch/" + getSoftwareTitle().getID() + "/report");
			} catch (IOException e) {
				jamfLog.error("patch report redirect failed", e);
			}
			return HttpServletResponse.SC_TEMPORARY_REDIRECT;
		} else {
			// delegate the default behavior to HTMLResponse
			return super.respondToCustomAction();
		}

	}

	/**
	 * LinkedListMultimap keeps insertion order, so component names appear in first-seen order and
	 * each name's versions follow the order of getPatches.
	 */
	private Map<String, Collection<ComponentVersion>> getPatchComponents(SoftwareTitle softwareTitle) {
		ListMultimap<String, ComponentVersion> multimap = LinkedListMultimap.create();
		for (Patch patch : softwareTitle.getPatches()) {
			com.pelreren.jss.objects.packages.Package pkg = PackageHelper.getPackageByID(patch.getPackageId());
			// Stays null when no package is found for the patch's package ID, such as after the
			// package is cleared.
			String pkgName = null;
			if(pkg != null) {
				pkgName = pkg.getName();
			}

			for (Component component : patch.getComponents()) {
				List<Criteria> allCriteria = Lists.newArrayList(patch.getCapabilities());
				allCriteria.addAll(component.getCriteria());

				// All components of one patch share its release date, reboot and standalone flags,
				// minimum OS, package name and dependencies; only the version differs.
				ComponentVersion componentVersion = new ComponentVersion(
						component.getVersion(), patch, pkgName, softwareTitle.getDependentSoftwareTitles());
				multimap.put(component.getName(), componentVersion);
			}
		}
		return multimap.asMap();
	}

	/**
	 * Gathers the localized titles used by the script acknowledgement popup and the verified
	 * label, so the page can read them from one map.
	 */
	private void addMiscI18nStrings() {
		SoftwareTitle softwareTitle = getSoftwareTitle();
		InputField inputField = new InputField();
		Map<String, String> i18nStrings = new HashMap<>();
		i18nStrings.put("scriptNeedsAcknowledgement", inputField.getField(softwareTitle, "SCRIPT_NEEDS_ACKNOWLEDGEMENT_ERROR", request).getTitle());
		i18nStrings.put("scriptAcknowledgementPopupTitle", inputField.getField(softwareTitle, "SCRIPT_ACKNOWLEDGMENT_POPUP_TITLE", request).getTitle());
		i18nStrings.put("okBtn", inputField.getField(softwareTitle, "SCRIPT_ACKNOWLEDGEMENT_OK_BTN", request).getTitle());
		i18nStrings.put("cancelBtn", inputField.getField(softwareTitle, "SCRIPT_ACKNOWLEDGEMENT_CANCEL_BTN", request).getTitle());
		i18nStrings.put("acceptBtn", inputField.getField(softwareTitle, "SCRIPT_ACKNOWLEDGEMENT_ACCEPT_BTN", request).getTitle());
		i18nStrings.put("verifiedText", inputField.getField(softwareTitle, "FIELD_PATCH_VERIFIED_TEXT", request).getTitle());
		request.setAttribute("miscI18nStrings", i18nStrings);
	}

	/**
	 * One row of the components table, a snapshot of a single component version and the values of
	 * the patch that contains it.
	 */
	public static class ComponentVersion {
		private final String version;
		private final Instant releaseDate;
		private final long releaseDataMillis;
		private final boolean standalone;
		private final boolean rebootRequired;
		private String dependencies;
		private String appsToBeClosed;
		private final String minOsVersion;
		private final String pkgName;
		private final int patchId;

		public ComponentVersion(String version, Patch patch, String pkgName, List<SoftwareTitle> dependentSoftwareTitles) {
			this.version = version;
			this.releaseDate = patch.getReleaseDate();
			// Cached as epoch milliseconds alongside the Instant; the patch must have a release
			// date or this line throws.
			this.releaseDataMillis = this.releaseDate.getMillis();
			this.standalone = patch.isStandalone();
			this.rebootRequired = patch.isRebootRequired();
			this.minOsVersion = patch.getMinimumOperatingSystem();
			this.pkgName = pkgName;
			this.patchId = patch.getId();
			setAppsToKill(patch);
			// Runs last in the constructor and fills the dependencies text from the patch's
			// dependency criteria.
			setDependencies(patch, dependentSoftwareTitles);
		}

		public void setDependencies(Patch patch, List<SoftwareTitle> dependentSoftwareTitles) {
			// Lists.transform and the Iterables calls build lazy views, so the criteria are
			// filtered and mapped to name IDs only as the loop below walks them.
			List<List<Criteria>> criterias = Lists.transform(patch.getDependencies(), Dependency.TO_CRITERIA_LIST);
			Iterable<Criteria> dependentSoftwareTitleCriteria = Iterables.filter(Iterables.concat(criterias), Criteria.ON_SOFTWARE_TITLE);
			Iterable<String> dependentSoftwareTitleNameIds = Iterables.transform(dependentSoftwareTitleCriteria, Criteria.TO_NAME);

			// uniqueIndex throws if two dependent titles share a name id; a name id with no loaded
			// title is skipped.
			Map<String, SoftwareTitle> softwareTitlesByNameId = Maps.uniqueIndex(dependentSoftwareTitles, SoftwareTitle.TO_SOFTWARE_NAME_ID);

			List<SoftwareTitle> softwareTitles = Lists.newArrayList();
			// Follows criteria order, so a name ID that appears in two criteria adds its title
			// twice.
			for (String softwareTitleNameId : dependentSoftwareTitleNameIds) {
				SoftwareTitle dependentTitle = softwareTitlesByNameId.get(softwareTitleNameId);
				if (dependentTitle != null) {
					softwareTitles.add(dependentTitle);
				}
			}

			// Example: dependencies naming two loaded titles called A and B give "A, B"; none
			// loaded gives "N/A".
			this.dependencies = softwareTitles.isEmpty() ?
					"N/A" : Joiner.on(", ").join(Lists.transform(softwareTitles, CRUDObject.TO_NAME));
		}

		// Apps to be closed are not populated; appsToBeClosed stays null.
		public void setAppsToKill(Patch patch) {
		}

		public long getReleaseDataMillis() {
			return releaseDataMillis;
		}

		public boolean isRebootRequired() {
			return rebootRequired;
		}

		public String getVersion() {
			return version;
		}

		public Instant getReleaseDate() {
			return releaseDate;
		}

		public boolean isStandalone() {
			return standalone;
		}

		public String getDependencies() {
			return dependencies;
		}

		public String getAppsToBeClosed() {
			return appsToBeClosed;
		}

		public String getMinOsVersion() {
			return minOsVersion;
		}

		public String getPkgName() {
			return pkgName;
		}

		public int getPatchId() {
			return patchId;
		}
	}

	@Override
	protected boolean readObjectChangesFromRequest() {

		// Checks run in order and the first failure returns false; the notification flags and
		// category are written before the name check, so a later false leaves them changed on the
		// title.
		SoftwareTitle softwareTitle = getSoftwareTitle();

		if (!validateSoftwareTitle(softwareTitle)) {
			return false;
		}

		// A page that showed extension attribute name clashes sends this parameter back, which
		// blocks the save.
		if (request.getParameter("extensionAttributeCreateError") != null) {
			return false;
		}

		softwareTitle.setWebNotificationForUpdatedSoftware(request.getParameter("FIELD_WEB_NOTIFICATION_CHECKBOX") != null);
		softwareTitle.setEmailNotificationForUpdatedSoftware(request.getParameter("FIELD_EMAIL_NOTIFICATION_CHECKBOX") != null);

		// Integer.valueOf throws NumberFormatException if the category parameter is missing or not
		// numeric.
		softwareTitle.setCategoryID(Integer.valueOf(request.getParameter("FIELD_PATCH_CATEGORY")));
		String newName = request.getParameter(FIELD_PATCH_DISPLAY_NAME);
		int maxDatabaseString = 255;
		// 255 minus the 17 characters of "Patch Reporting: " gives 238, so names of 2 to 238
		// characters pass the length check and prefix plus name stays within 255.
		int maxNameLength = maxDatabaseString - "Patch Reporting: ".length();
		// The name parameter must be present, since its length is read first; a name of two spaces
		// passes the length test but fails isBlank.
		if (newName.length() < 2 || newName.length() > maxNameLength || StringUtils.isBlank(newName)) {
			addErrorToRequest(FIELD_PATCH_DISPLAY_NAME, new InputField().getField(softwareTitle, "NAME_BOUNDS_ERROR", request).getTitle());
			return false;
		}
		else if (SoftwareTitleHelper.getInstance().nameExists(newName, softwareTitle.getID())) {
			addErrorToRequest(FIELD_PATCH_DISPLAY_NAME,"Duplicate");
			return false;
		} else {
			// Keeps the previous name as the original before the new one replaces it.
			softwareTitle.setOriginalName(softwareTitle.getName());
			softwareTitle.setName(newName);
		}

		// extension attributes
		String[] acknowledgedEaKeyArray = request.getParameterValues("acknowledgedExtensionAttribute");
		// getParameterValues gives null when no box is checked, which becomes an empty set.
		Set<String> acknowledgedEaKeys = (acknowledgedEaKeyArray == null ? Sets.<String>newHashSet() : Sets.newHashSet(acknowledgedEaKeyArray));
		List<SoftwareTitleExtensionAttribute> allExtensionAttributes = new ArrayList<>(softwareTitle.getDependentExtensionAttributes());
		allExtensionAttributes.addAll(softwareTitle.getExtensionAttributes());
		// Compares counts only: 3 attributes with 3 distinct keys submitted pass, while 3
		// attributes with 2 keys give 1 and stop the save.
		int numberNotAcknowledged = allExtensionAttributes.size() - acknowledgedEaKeys.size();
		if (numberNotAcknowledged != 0) {
			addErrorToRequest("numberNotAcknowledged", Integer.toString(numberNotAcknowledged));
			return false;
		}
		// Each attribute whose key was submitted is marked acknowledged and written to the audit
		// log, including ones already acknowledged.
		for (SoftwareTitleExtensionAttribute patchEa : allExtensionAttributes) {
			if (acknowledgedEaKeys.contains(patchEa.getKey())) {
				patchEa.setAcknowledged(true);
				SpringBridge.beans().getJSSAuditHelper().log(null, user, patchEa, respondToURI + "; obj: " + softwareTitle);
			}
		}

		return true;
	}

	private boolean validateSoftwareTitle(SoftwareTitle softwareTitle) {
		SoftwareTitleSummary softwareTitleSummary = softwareTitle.getSoftwareTitleSummary();
		if (!validateSoftwareTitleSummary(softwareTitleSummary)) {
			return false;
		}

		// Only the title's own attributes are checked here, not those of dependent titles.
		if (!softwareTitle.getExtensionAttributes().isEmpty() && !user.isPrivileged(new ComputerExtensionAttribute().getPrivilegeCreate())) {
			addErrorToRequest(FIELD_PATCH_DISPLAY_NAME, "You do not have permission to save a patch with an extension attribute");
			return false;
		}
		return true;
	}

	private boolean validateSoftwareTitleSummary(SoftwareTitleSummary softwareTitleSummary) {
		// Any missing summary field gives one "Invalid Software Title" error on the display name
		// field.
		if (softwareTitleSummary == null ||
				softwareTitleSummary.getLastUpdated() == null ||
				softwareTitleSummary.getLatestVersion() == null ||
				softwareTitleSummary.getPublisher() == null ||
				softwareTitleSummary.getName() == null ||
				softwareTitleSummary.getNameId() == null) {
			addErrorToRequest(FIELD_PATCH_DISPLAY_NAME, "Invalid Software Title");
			return false;
		}
		return true;
	}

	@Override
	public boolean isDeleteable() {
		List<SoftwareTitleExtensionAttribute> extensionAttributes = getSoftwareTitle().getExtensionAttributes();
		extensionAttributes.addAll(getSoftwareTitle().getDependentExtensionAttributes());

		// Deletion is refused when the title or its dependents carry attributes and the user lacks
		// the delete privilege; otherwise the base class decides.
		if (!extensionAttributes.isEmpty() &&
				!user.isPrivileged(new ComputerExtensionAttribute().getPrivilegeDelete())) {
			return false;
		}
		return super.isDeleteable();
	}

	@Override
	public boolean beforeDelete() {
		String softwareTitleName = getSoftwareTitle().getName();

		// Deletion goes ahead only when no saved searches use the patch recon fields for this
		// title's name.
		return softwareTitleHelper.getSearchesForPatchReconFields(softwareTitleName).isEmpty();
	}

	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		// Both IDs must be numeric parameters or parseInt throws; only the first patch with a
		// matching ID is changed, and an unknown ID changes nothing.
		if (ajaxAction.equals("ajaxActionAddPackage")) {
			int patchId = Integer.parseInt(request.getParameter("patchId"));
			int pkgId = Integer.parseInt(request.getParameter("pkgID"));
			jamfLog.debug("Add pkg " + pkgId + " to patch " + patchId);
			List<Patch> patches = getSoftwareTitle().getPatches();
			for (Patch patch : patches) {
				if (patch.getId() == patchId) {
					patch.setPackageId(pkgId);
					break;
				}
			}
		} else if (ajaxAction.equals(AJAX_ACTION_DELETE_PACKAGE)) {
			int patchId = Integer.parseInt(request.getParameter("patchId"));
			List<Patch> patches = getSoftwareTitle().getPatches();
			for (Patch patch : patches) {
				if (patch.getId() == patchId) {
					// Set the patch to use no package
					patch.setPackageId(-1);
					break;
				}
			}
		} else if (ajaxAction.equals("ajaxRunMonitor")) {
			// Queues a patch calculation for this title's ID.
			PatchCalculationQueueHelper.getInstance().addCalculationToQueue(ObjectConstants.TYPE_SOFTWARE_TITLE, getSoftwareTitle().getID(), false);
		}
		// Returns 0 for every action, including ones that match no branch.
		return 0;
	}

	@Override public boolean isCloneable() {
		return false;
	}

	/**
	 * The caller's set is shared and shrinks as titles are found; each name ID still left is
	 * fetched from the API, and a PatchSecurityException for one title is logged while the loop
	 * goes on with the rest, leaving that title out.
	 */
	public void determineDependenentSoftwareTitles(Set<String> dependencies, SoftwareTitle subscription) {

		softwareTitleHelper.determineDependentSoftwareTitlesFromDatabase(dependencies, subscription);

		//if nothing is in the set, it's all loaded.
		if (!dependencies.isEmpty()) {
			// load the remaining ones from the API

			for(String softwareTitleId: dependencies) {
				try {
					SoftwareTitle softwareTitle =  softwareTitleHelper.getPatchSubscriptionFromAPI(softwareTitleId);
			        subscription.addDependentSoftwareTitle(softwareTitle);
			    } catch (PatchSecurityException e) {
					jamfLog.error("There was an error loading a dependent software title", e);
				}
			}
		}
	}
}
