/*
 * Serves the web pages for smart mobile device groups. It lists the groups with their member
 * counts, shows one group for editing or viewing, applies a submitted form to the group, and
 * answers the AJAX calls behind the criteria editor and the wallpaper panel. The base HTMLResponse
 * drives each request and calls the overridden hooks. castObject exposes targetObject as
 * mobileDeviceGroup, which every later hook reads or writes, so it has to run first. On save,
 * readObjectChangesFromRequest checks the name, site, criteria rows, parentheses, wallpaper
 * settings, reference cycles and dependent groups, and recomputes membership only when all of them
 * pass.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.devicerequirements.DeviceRequirement;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconAjaxResponder;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttribute;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettings;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperCommandHistory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommand;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SmartMobileDeviceGroupHTMLResponse extends HTMLResponse<SmartMobileDeviceGroup> {

    /**
     * Shared by every instance; logs debug traces, membership calculation failures and wallpaper
     * history errors.
     */
    private static Logger jamfLog = Logger.getLogger(SmartMobileDeviceGroupHTMLResponse.class);

    public final static String ERROR_NAME = "errorName";

    //tab URIs
    public final static String TAB_MOBILE_DEVICE_GROUP = "Mobile Device Group";

    //field names
    public final static String FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME = "FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME";
    /**
     * The form parameter that holds a site choice; it is only read when site-aware editing is
     * allowed.
     */
    public final static String FIELD_SMART_MOBILE_DEVICE_GROUP_SITE = "FIELD_SMART_MOBILE_DEVICE_GROUP_SITE";
    /**
     * Along with the constants below, these are request parameter names or error keys that the JSP
     * form and this class must spell the same way.
     */
    public final static String FIELD_SMART_MOBILE_DEVICE_GROUP_MATCH = "FIELD_SMART_MOBILE_DEVICE_GROUP_MATCH";
    public static final String FIELD_HEADING_CHOOSE_ACTION_TYPE = "FIELD_HEADING_CHOOSE_ACTION_TYPE";
    public final static String FIELD_NOTIFY = "FIELD_NOTIFY";

    //tab URIs
    public final static String TAB_CRITERIA = "Criteria";

    //criteria tab field names
    public final static String FIELD_CRITERIA_ERRORS = "FIELD_CRITERIA_ERRORS";

    //tab URIs
    public final static String TAB_ADD_CRITERIA = "Add Criteria";

    //criteria tab field names
    public final static String FIELD_ADD_CRITERIA = "FIELD_ADD_CRITERIA";

    /**
     * The AJAX action identifiers that respondToAJAXRequest compares against ajaxAction to choose
     * a branch.
     */
    public final static String AJAX_ACTION_ADD_CRITERIA = "AJAX_ACTION_ADD_CRITERIA";
    public final static String AJAX_ACTION_REMOVE_CRITERIA = "AJAX_ACTION_REMOVE_CRITERIA";
    public final static String AJAX_ACTION_REFINE_CRITERIA = "AJAX_ACTION_REFINE_CRITERIA";

    //tab URIs
    public final static String TAB_ADD_OTHER_CRITERIA = "Add Other Criteria";

    //criteria tab field names
    public final static String TAB_REFINE_CRITERIA = "Refine Criteria";
    /**
     * The criteria parameters arrive as parallel arrays, one entry per criteria row, and the save
     * loop reads them by the same index i.
     */
    public final static String FIELD_LOGICAL_OPERATOR = "FIELD_LOGICAL_OPERATOR";
    public final static String FIELD_CRITERIA_NAME = "FIELD_CRITERIA_NAME";
    public final static String FIELD_SEARCH_TYPE = "FIELD_SEARCH_TYPE";
    public final static String FIELD_CRITERIA_VALUE = "FIELD_CRITERIA_VALUE";
    public final static String FIELD_CRITERIA_DISPLAY_VALUE = "FIELD_CRITERIA_DISPLAY_VALUE";
    public final static String FIELD_PRIORITY = "FIELD_PRIORITY";

    //tab URIs
    public final static String TAB_CHOICES = "Choices";

    //choices tab field names
    public final static String FIELD_CHOICE = "FIELD_CHOICE";

    /**
     * Asks for the selectable values of one criterion; the current group is left out when the
     * criterion is a group reference.
     */
    public final static String AJAX_ACTION_GET_LIST = "AJAX_ACTION_GET_LIST";

    //refine choice tab URIs
    public final static String TAB_REFINE_CHOICES = "Refine Choices";

    /**
     * Returns the search-type options for one named refined field, and always reports a single
     * criterion.
     */
    public final static String AJAX_ACTION_GET_REFINE_OPTIONS_LIST = "AJAX_ACTION_GET_REFINE_OPTIONS_LIST";

    //tab URIs
    public final static String TAB_AUTOMATED_MANAGEMENT = "Automated Management";

    //side tab names/title
    public static final String SIDE_TAB_SET_WALLPAPER = "SIDE_TAB_SET_WALLPAPER";
    /**
     * The side-tab title shown in the UI; SIDE_TAB_SET_WALLPAPER is the key that wallpaper errors
     * are attached to.
     */
    public static final String SIDE_TAB_SET_WALLPAPER_TITLE = "Set Wallpaper (supervised only)";

    //field names
    public static final String FIELD_SET_WALLPAPER_BANNER = "FIELD_SET_WALLPAPER_BANNER";

    /**
     * Both wallpaper actions read data from the group that is already loaded into
     * mobileDeviceGroup.
     */
    public static final String AJAX_ACTION_GET_ELIGIBLE_INELIGIBLE_NUMBERS = "AJAX_ACTION_GET_ELIGIBLE_INELIGIBLE_NUMBERS";
    public static final String AJAX_ACTION_GET_WALLPAPER_COMMAND_HISTORY = "AJAX_ACTION_GET_WALLPAPER_COMMAND_HISTORY";

    /**
     * The same object as targetObject once castObject has run; every hook below works through this
     * typed reference.
     */
    private MobileDeviceGroup mobileDeviceGroup;

    /**
     * Sets the URIs and JSP includes the base class uses for the list page, the single-object page
     * and redirects. It also starts with an empty SmartMobileDeviceGroup as the target.
     */
    public SmartMobileDeviceGroupHTMLResponse() {
        respondToURI = "smartMobileDeviceGroups.html";
        redirectParentURI = "smartMobileDeviceGroups.html";
        includePageListObjects = "mobileDeviceSearchResults.jsp";
        includePageCRUDForObject = "smartMobileDeviceGroup.jsp";
        targetObject = new SmartMobileDeviceGroup();
        this.parentTabURI = "mobileDevices.html";
    }

    @Override
    protected void castObject() {
        // The cast succeeds because targetObject starts as a SmartMobileDeviceGroup, which this
        // cast treats as a MobileDeviceGroup.
        mobileDeviceGroup = (MobileDeviceGroup) (targetObject);
    }

    @Override
    protected int prepareListView() {
        // The list has a Name column and one extra Count column; each group fills the Count column
        // through its display field values below.
        listHeadings.add("Name");
        listHeadings.add("Count");
        // Only smart groups are listed, so static groups never appear on this page.
        List<MobileDeviceGroup> mdgs = MobileDeviceGroupHelper.getSmartMobileDeviceGroups();
        for (MobileDeviceGroup group : mdgs) {
            listObjects.add(group);
            // The values are cleared first so the single extra column holds only the member count;
            // a group with 12 object IDs shows "12".
            group.getDisplayFieldValues().clear();
            group.getDisplayFieldValues().add("" + group.getObjectIDs().size());
        }
        // Tells the base class to render the standard list include set in the constructor.
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        // The member table on the object page has four fixed headings, which are published as
        // LIST_HEADINGS for the JSP.
        request.setAttribute("disableSaveButtonOnSubmit", true);
        listHeadings.add("Mobile Device Name");
        listHeadings.add("Serial Number");
        listHeadings.add("UDID");
        listHeadings.add("Username");
        request.setAttribute("LIST_HEADINGS", listHeadings);
        // The View button is enabled only in read mode ('r'), not while the group is being created
        // or edited.
        if (operation == 'r') {
            request.setAttribute("VIEW_BUTTON_ENABLED", true);
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Applies the submitted form to mobileDeviceGroup and returns whether it may be saved. Every
     * failed check records an error with addErrorToRequest and keeps going, so one submission
     * reports all its problems at once. Membership is recomputed only at the end, after every
     * check has passed.
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating smart mobile device group object from request...");
        boolean ok = true;
        // The name before this edit is needed later for the cycle check and the dependent-group
        // check when the group is renamed.
        String oldName = mobileDeviceGroup.getName();

        String name = request.getParameter(FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME);
        // A blank name is rejected and the old name stays on the object; a valid name is stored
        // trimmed, so "  Lab  " becomes "Lab".
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME, "", TAB_MOBILE_DEVICE_GROUP, null, null, null);
        } else {
            mobileDeviceGroup.setName(name.trim());
        }
        // The duplicate check looks at whatever name the object holds now. After a blank
        // submission that is the old name, so both errors can come up in the same pass.
        if (MobileDeviceGroupHelper.nameExists(mobileDeviceGroup)) {
            ok = false;
            addErrorToRequest(FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME, "Duplicate", TAB_MOBILE_DEVICE_GROUP, null, null, null);
        }
        // The site can be changed only when sites are enabled and the user has full access;
        // otherwise the group keeps its current site.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            this.mobileDeviceGroup.setSiteForEdit(request.getParameter(FIELD_SMART_MOBILE_DEVICE_GROUP_SITE));
        }
        // A checkbox: any value present, even an empty one, turns notification on, and a missing
        // parameter turns it off.
        mobileDeviceGroup.setNotifyOnChange(request.getParameter(FIELD_NOTIFY) != null);
        mobileDeviceGroup.setSmart(true);
        // The row count comes from the length of criteriaValue. The other six arrays are read at
        // the same indexes and must have at least that many entries.
        String criteriaValue[] = request.getParameterValues(FIELD_CRITERIA_VALUE);
        String criteriaDisplayValue[] = request.getParameterValues(FIELD_CRITERIA_DISPLAY_VALUE);
        String logicalOperator[] = request.getParameterValues(FIELD_LOGICAL_OPERATOR);
        String criteriaName[] = request.getParameterValues(FIELD_CRITERIA_NAME);
        String searchType[] = request.getParameterValues(FIELD_SEARCH_TYPE);
        String openingParens[] = request.getParameterValues("FIELD_OPENING_PAREN");
        String closingParens[] = request.getParameterValues("FIELD_CLOSING_PAREN");
        // index numbers the rows from zero in the order they were submitted, which matches the
        // form order.
        int i, index = 0;
        List<ReconField> reconFieldList = new ArrayList<ReconField>();

        // When no criteria rows are submitted, the group ends up with an empty criteria list.
        if (criteriaValue != null) {
            ReconField previousReconField = null;
            for (i = 0; i < criteriaValue.length; i++) {
                //Referenced groups must exist
                if ("Mobile Device Group".equalsIgnoreCase(criteriaName[i])) {
                    // Each group reference must name an existing group. The name is trimmed before
                    // the lookup, matching how the criteria value is stored.
                    if (MobileDeviceGroupHelper.getMobileDeviceGroupByName(criteriaValue[i].trim()) == null) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Mobile Device Group " + criteriaValue[i].trim() + " does not exist", TAB_CRITERIA, null, null, null);
                    }
                }
                // Each row gets a fresh mobile-device ReconField built from its criterion name.
                ReconField rf = ReconField.getMobileDeviceInstance(criteriaName[i]);
                reconFieldList.add(rf);
                rf.setCriteria(criteriaValue[i].trim());
                rf.setCriteriaDisplay(criteriaDisplayValue[i].trim());
                rf.setAndOr(logicalOperator[i]);
                rf.setName(criteriaName[i]);
                rf.setSearchType(searchType[i]);//This must come after setName in case the search type setName doesn't exist for the new field.
                // A paren array entry that is not empty marks a parenthesis, whatever its text is;
                // only an empty string means there is none.
                rf.setOpeningParen(!openingParens[i].isEmpty());
                // A row joined by OR may not open a parenthesized group. The operator comparison
                // here ignores case.
                if (rf.getAndOr().equalsIgnoreCase("or")) {
                    if (rf.isOpeningParen()) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria groups can only be seperated by AND operators.", TAB_CRITERIA, null, null, null);
                    }
                }
                // The closing paren is recorded after the OR check because that check only
                // concerns opening parens.
                rf.setClosingParen(!closingParens[i].isEmpty());
                rf.setIndex(index++);
                // The value is stored before this reset; what the reset changes comes from
                // ReconField.
                rf.resetBlankDefaultValue();

                // Number-typed extension attribute criteria must hold a numeric value
                if (MobileDeviceExtensionAttribute.DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES.equals(rf.getCategory())) {
                    // Only Number-typed extension attribute criteria are format-checked here.
                    // Other numeric criteria are not checked by this loop.
                    if ("Number".equals(rf.getSearchTypeOptionsType())) {
                        // Accepts digits with an optional decimal part: "12" and "3.5" pass, while
                        // "-1", ".5", "3." and "1e3" fail.
                        if (!rf.getCriteria().matches("[0-9]+(\\.[0-9]+)?")) {
                            ok = false;
                            addErrorToRequest(FIELD_CRITERIA_ERRORS, rf.getName() + " is not a valid number", TAB_CRITERIA, null, null, null);
                        }
                    }
                }
                // The row after a closing paren must be joined by "and". This comparison is
                // case-sensitive, unlike the OR check above.
                if (previousReconField != null && previousReconField.isClosingParen()) {
                    if (!rf.getAndOr().equals("and")) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria following a criteria group can only be joined by an AND operator.", TAB_CRITERIA, null, null, null);
                    }
                }
                // Kept so the next row can see whether this row closed a group.
                previousReconField = rf;
            }
        }
        // The criteria are stored on the object even when ok is false.
        mobileDeviceGroup.setCriteria(reconFieldList);

        // Checks that opening and closing parens pair up across all rows, using the raw request
        // arrays.
        if (!parensAreBalanced(openingParens, closingParens)) {
            ok = false;
            addErrorToRequest(FIELD_CRITERIA_ERRORS, "Uneven number of opening and closing parenthesis.", TAB_CRITERIA, null, null, null);
        }
        // In a group assigned to a site, each group reference must point to an existing group in
        // the same site; the sites are compared by ID.
        Site thisSite = mobileDeviceGroup.getSite();
        if (thisSite.isAssigned()) {
            for (ReconField rf : reconFieldList) {
                // This pass uses an exact, case-sensitive name match, while the loop above ignores
                // case.
                if ("Mobile Device Group".equals(rf.getName())) {
                    MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByName(rf.getCriteria());
                    if (mdg != null) {
                        Site s = SiteHelper.getSiteForObject(mdg);
                        if (s.getID() != thisSite.getID()) {
                            ok = false;
                            addErrorToRequest(FIELD_CRITERIA_ERRORS, "Group is not accessible to this site", TAB_CRITERIA, null, null, null);
                        }
                    } else {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Group does not exist", TAB_CRITERIA, null, null, null);
                    }
                }
            }
        }

        // Wallpaper settings are read only for users with the wallpaper privilege; for anyone else
        // the existing settings are left as they are.
        if (user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WALLPAPER)) {
            // The current ok is passed in and returned, so a wallpaper error can turn it false but
            // can never clear an earlier error.
            ok = readWallpaperSettings(ok);
        }

        if (ok) {
            // Expensive checks run only after the form checks pass. Cycles are checked under the
            // new name, and also under the old name when the group is being renamed.
            String cycleCheck = new AdvancedMobileDeviceSearchHelper().checkForCyclesInGroup(mobileDeviceGroup.getName(), reconFieldList);
            if (StringUtils.isNotBlank(cycleCheck)) {
                ok = false;
                addErrorToRequest(FIELD_CRITERIA_ERRORS, cycleCheck, TAB_CRITERIA, null, null, null);
            } else if (!oldName.equals(mobileDeviceGroup.getName())) {
                // A rename needs the old name checked too, because other criteria may still refer
                // to it.
                cycleCheck = new AdvancedMobileDeviceSearchHelper().checkForCyclesInGroup(oldName, reconFieldList);
                if (StringUtils.isNotBlank(cycleCheck)) {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, cycleCheck, TAB_CRITERIA, null, null, null);
                }
            }

            if (ok) {
                // Finds the groups whose criteria refer to this group by its old name.
                Set<MobileDeviceGroup> dependentGroups = MobileDeviceGroupHelper.getMobileDeviceGroupsWithCriteria("Mobile Device Group", oldName);

                // A rename is blocked when any group depends on the old name; keeping the same
                // name is always allowed.
                if (!dependentGroups.isEmpty() && !oldName.equals(mobileDeviceGroup.getName())) {
                    String dependentGroupNameMessage = "";
                    for (CRUDObject mdg : dependentGroups) {
                        dependentGroupNameMessage += mdg.getName() + ", ";
                    }
                    // Removes the trailing ", ". For dependents A and B this gives "A, B depend on
                    // the group name Old"; for A alone it gives "A depends on the group name Old".
                    dependentGroupNameMessage = dependentGroupNameMessage.substring(0, dependentGroupNameMessage.length() - 2) + " depend";
                    // The verb takes an "s" only when there is exactly one dependent.
                    dependentGroupNameMessage += dependentGroups.size() == 1 ? "s" : "";
                    dependentGroupNameMessage += " on the group name " + oldName;
                    // Puts the old name back on the object, the one the dependent groups refer to.
                    mobileDeviceGroup.setName(oldName);
                    ok = false;
                    addErrorToRequest(FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME, dependentGroupNameMessage, TAB_MOBILE_DEVICE_GROUP, null, null, null);
                }
            }

            // Membership is replaced only when every earlier check has passed, so a rejected form
            // never reaches setObjectIDs.
            if (ok) {
                // Clear the SqlHeadings and SqlText and run the Advanced Mobile Device Search Helper
                // to calculate the new SqlText and SqlHeadings
                mobileDeviceGroup.invalidate();
                try {
                    // The member IDs come from running the group's freshly built SQL text.
                    mobileDeviceGroup.setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(mobileDeviceGroup.getSqlText()), true);
                } catch (MembershipCalculationException e) {
                    // The user sees a generic message, and the full exception goes to the log.
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Error saving criteria.", TAB_CRITERIA, null, null, null);
                    jamfLog.error(e, e);
                    ok = false;
                }
            }
        }
        // True only when no check in this method added an error.
        return ok;
    }

    /**
     * Reads the wallpaper banner and updates or removes the group's wallpaper settings. It takes
     * the caller's ok and returns it, set to false if no wallpaper can be found.
     */
    private boolean readWallpaperSettings(boolean ok) {
        // Only the exact value "1" turns wallpaper management on. A missing or different value
        // removes the settings in the else branch.
        boolean wallpaperAutomatedManagementEnabled = "1".equals(request.getParameter(FIELD_SET_WALLPAPER_BANNER));
        if (wallpaperAutomatedManagementEnabled) {

            // A missing or non-numeric value makes parseInt throw NumberFormatException, and this
            // method does not catch it.
            int location = Integer.parseInt(request.getParameter("FIELD_WALLPAPER_OPTIONS"));
            // The uploaded wallpaper is taken out of the session as it is read, so each upload is
            // used by at most one save.
            Icon wallpaper = (Icon) session.getAttribute("UPLOADED_WALLPAPER");
            session.removeAttribute("UPLOADED_WALLPAPER");
            WallpaperAutomatedManagementSettings settings = mobileDeviceGroup.getWallpaperAutomatedManagementSettings();

            // The value stays -1 only when there is no upload and no existing settings. In that
            // case the error is recorded, settings are still built with icon -1 below, and ok
            // comes back false.
            int wallpaperId = -1;
            // With no new upload, the group keeps the icon from its existing settings.
            if (wallpaper == null) {
                if (settings == null) {
                    ok = false;
                    addErrorToRequest("FIELD_WALLPAPER_FILE", "A wallpaper must be selected", TAB_AUTOMATED_MANAGEMENT, SIDE_TAB_SET_WALLPAPER, null, null);
                } else {
                    wallpaperId = settings.getIconId();
                }
            } else {
                // A new icon is saved first so it has a database ID to store in the settings.
                if (wallpaper.isNewObject()) {
                    wallpaper.save(this.user);
                }
                wallpaperId = wallpaper.getID();
            }

            // Settings are created when the group has none, and updated in place when it does.
            if (settings == null) {
                settings = new WallpaperAutomatedManagementSettings(location, wallpaperId);
                mobileDeviceGroup.setWallpaperAutomatedManagementSettings(settings);
            } else {
                settings.setLocation(location);
                settings.setIconId(wallpaperId);
            }

        } else {
            // Turning the banner off removes any wallpaper settings the group had.
            mobileDeviceGroup.setWallpaperAutomatedManagementSettings(null);
        }
        return ok;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Built on every call, but consulted only after the criteria actions have failed to match.
        IconAjaxResponder iconAjaxResponder = new IconAjaxResponder();
        // Each branch writes its answer into the XML root. Most first add a status of "ok", and
        // the wallpaper history branch writes JSON directly instead.
        if (ajaxAction.equals(AJAX_ACTION_GET_LIST)) {
            // A missing or non-numeric ID makes parseInt throw NumberFormatException.
            int groupID = Integer.parseInt(request.getParameter("FIELD_CHOICE_GroupID"));
            int rowID = Integer.parseInt(request.getParameter("FIELD_CHOICE_ID"));
            String groupName = request.getParameter("FIELD_CHOICE_GroupName");
            String rfName = request.getParameter("FIELD_CHOICE_Name");
            ReconField rf = ReconField.getMobileDeviceInstance(rfName);
            String match = request.getParameter("FIELD_CHOICE_Value");
            String siteID = request.getParameter("FIELD_CHOICE_Site");

            // Stays empty for a new group that has no stored record; otherwise it holds the saved
            // name, so both the form name and the stored name are left out of the choices.
            String oldGroupName = "";
            MobileDeviceGroup oldGroup = SmartMobileDeviceGroupHelper.getMobileDeviceGroupByID(groupID);
            if (oldGroup != null) {
                oldGroupName = oldGroup.getName();
            }

            // rowID is echoed back so the client can tell which criteria row the choices belong
            // to.
            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "rowID", "" + rowID);
            Map<String, String> names = ReconFieldHelper.getChoices(rf, match, true, siteID);
            for (Map.Entry<String, String> name : names.entrySet()) {
                //prevent a group referencing itself by name
                if ("Mobile Device Group".equals(rfName) && (name.getKey().equals(groupName) || name.getKey().equals(oldGroupName))) {
                    // Skipping a group's own names means the picker never offers a self-reference,
                    // whether the group is renamed or not.
                    continue;
                }
                XMLUtils.addElementToDocument(xmldoc, root, "name", name.getValue());

                // Apostrophes are backslash-escaped in the value, so "Bob's" is sent as "Bob\'s";
                // the display name is sent unchanged.
                String choice = name.getKey().replace("'", "\\'");
                XMLUtils.addElementToDocument(xmldoc, root, "choice", choice);
            }
        } else if (ajaxAction.equals(AJAX_ACTION_ADD_CRITERIA)) {
            // Describes a newly added criterion to the client: its category, default value,
            // whether it links to a table, whether it can be refined, and whether it has a display
            // value.
            String rfName = request.getParameter("FIELD_CHOICE_Name");
            ReconField rf = ReconField.getMobileDeviceInstance(rfName);
            rf.resetBlankDefaultValue();
            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "criteriaValue", rf.getCriteria());
            XMLUtils.addElementToDocument(xmldoc, root, "hasLink", "" + StringUtils.isNotBlank(rf.getLinkDatabaseTable()));
            XMLUtils.addElementToDocument(xmldoc, root, "canRefine", "" + !ReconFieldHelper.getRefinedFieldsForReconField(rf.getName()).isEmpty());
            XMLUtils.addElementToDocument(xmldoc, root, "hasDisplay", Boolean.toString(rf.hasDisplayValue()));
            // The logical options are the fallback; the criterion's search-type options type picks
            // a more specific list when it matches one of the names below.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();
            if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            } else if ("InDate".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconInDateDisplayOptions().getOptions();
            } else if ("JAMFBinaryVersion".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconJamfBinaryVersionDisplayOptions().getOptions();
            } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
            } else if ("Proximity".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconProximityDisplayOptions().getOptions();
            } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            }
            for (InputField.SelectOption o : options) {
                // Each option gets its own searchTypeOptions element holding a single option
                // child.
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }
        } else if (ajaxAction.equals(AJAX_ACTION_REFINE_CRITERIA)) {
            // A criterion can refine into zero, one or several fields.
            String rfName = request.getParameter("FIELD_CHOICE_Name");
            List<ReconField> rfList = ReconFieldHelper.getRefinedFieldsForReconField(rfName);
            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            // nbr_criteria tells the client which form the rest takes: with exactly one field its
            // search-type options follow, otherwise a list of field names.
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", rfList.size());
            if (rfList.size() == 1) {
                ReconField rf = rfList.get(0);
                XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
                // This branch recognizes fewer types than the add branch; InDate, Proximity and
                // the binary-version type fall back to the logical options here.
                List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

                if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
                } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
                } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
                } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
                } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
                } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
                } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
                } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
                }
                for (InputField.SelectOption o : options) {
                    Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                    XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                    root.appendChild(listElement);
                }
            } else {
                // With zero refined fields no criteriaOptions are written, and the reply is just
                // status and nbr_criteria.
                for (ReconField rf : rfList) {
                    Element listElement = xmldoc.createElementNS(null, "criteriaOptions");
                    XMLUtils.addElementToDocument(xmldoc, listElement, "option", rf.getName());
                    root.appendChild(listElement);
                }
            }
        } else if (ajaxAction.equals(AJAX_ACTION_GET_REFINE_OPTIONS_LIST)) {
            String rfName = request.getParameter("FIELD_CHOICE_Name");
            ReconField rf = ReconField.getMobileDeviceInstance(rfName);
            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            // Always 1, because this action describes the one field named in the request.
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", 1);
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
            // Uses the same type-to-options mapping as the single-field refine branch.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

            if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
            } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            }
            for (InputField.SelectOption o : options) {
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }
        } else if (iconAjaxResponder.respondsTo(ajaxAction)) {
            // Icon upload and management actions are handed to the icon responder, and its return
            // value is passed through.
            return iconAjaxResponder.respondToAjaxRequest(ajaxAction, xmldoc, root, request);
        } else if (ajaxAction.equals(AJAX_ACTION_GET_ELIGIBLE_INELIGIBLE_NUMBERS)) {
            // Counts the group's current members and how many of them meet the wallpaper command's
            // device requirements.
            DeviceRequirement requirement = WallpaperCommand.getRequirements();
            List<MobileDevice> devices = MobileDeviceHelper.getDefaultInstance().getDevices(mobileDeviceGroup.getObjectIDs());
            List<MobileDevice> capableDevices = requirement.devicesMeetingRequirement(devices);
            XMLUtils.addElementToDocument(xmldoc, root, "numDevices", devices.size());
            XMLUtils.addElementToDocument(xmldoc, root, "numEligibleForWallpaper", capableDevices.size());
        } else if (ajaxAction.equals(AJAX_ACTION_GET_WALLPAPER_COMMAND_HISTORY)) {
            try {
                // Paging and sorting for the history table: start and length pick the rows, the
                // order parameters choose the column and direction, and draw is echoed back
                // unchanged.
                int start = Integer.parseInt(request.getParameter("start"));
                int length = Integer.parseInt(request.getParameter("length"));
                int draw = Integer.parseInt(request.getParameter("draw"));
                String orderBy = request.getParameter("order[0][column]");
                String orderDir = request.getParameter("order[0][dir]");
                WallpaperCommandHistory wallpaperCommandHistory = new WallpaperCommandHistory(mobileDeviceGroup.getID(), request);
                JSONObject response = wallpaperCommandHistory.getWallpaperCommandHistory(start, length, orderBy, orderDir);
                response.put("draw", draw);
                // The reply is written as JSON here instead of going into the XML document, and
                // the method returns 1.
                writeJsonResponse(response);
                return 1;
            } catch (IOException | JSONException e) {
                jamfLog.error(e);
                // On a failure the client gets a generic JSON error with status 500. A failure
                // while writing that error is only logged, and 500 is returned either way.
                JSONObject errorResp = new JSONObject();
                try {
                    errorResp.put("error", "Oops! Something went wrong.");
                    writeJsonErrorResponse(errorResp, 500);
                } catch (IOException | JSONException e1) {
                    jamfLog.error(e1);
                }
                return 500;
            }
        }

        // Reached by every branch that wrote XML and also by an action that matched nothing.
        return 0;
    }

    @Override
    protected int processViewButton() {
        jamfLog.debug("Responding to Smart MD Group View Request... ");
        // The title is singular only for exactly one member, for example "1 Mobile Device in
        // "Lab"" versus "3 Mobile Devices in "Lab"".
        if (mobileDeviceGroup.getObjectIDs().size() == 1) {
            pageTitle = mobileDeviceGroup.getObjectIDs().size() + " Mobile Device in \"" + mobileDeviceGroup.getName() + "\"";
        } else {
            pageTitle = mobileDeviceGroup.getObjectIDs().size() + " Mobile Devices in \"" + mobileDeviceGroup.getName() + "\"";
        }
        // The columns come from this user's saved mobile device display headings.
        List<ReconField> displayList = ReconFieldHelper.getMobileDeviceInstances(DefaultsCommand.defaultsReadArrayList(user, "mobileDeviceDisplayHeadings"));
        MobileDeviceSearchResult mobileDeviceSearchResult = new MobileDeviceSearchResult(user);
        // Uses the stored member IDs directly; membership is not recomputed here.
        mobileDeviceSearchResult.initializeWithIDs(mobileDeviceGroup.getObjectIDs(), pageTitle, displayList);
        request.setAttribute("mobileDeviceSearchResult", mobileDeviceSearchResult);
        request.removeAttribute("object");

        try {
            // The redirect carries the result's UUID. Exceptions from sendRedirect are ignored,
            // and REDIRECT_ALREADY_SENT is returned anyway.
            response.sendRedirect("mobileDevices.html?uuid=" + mobileDeviceSearchResult.getUUID());
        } catch (Exception ignored) {
        }

        return REDIRECT_ALREADY_SENT;
    }

    @Override
    protected boolean shouldRemoveWallpaperFromSession() {
        // Answers false for this page; readWallpaperSettings removes UPLOADED_WALLPAPER from the
        // session itself when it reads it.
        return false;
    }

}
