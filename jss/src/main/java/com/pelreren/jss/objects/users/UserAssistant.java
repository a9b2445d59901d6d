/*
 * Runs a multi-page wizard that imports roster users from an Apple School Manager instance through
 * optional site selection, subset criteria, match resolution, review and results. The import state
 * lives in one UserImportSettings object kept in the HTTP session, which every step and the
 * background import task share. processRequest dispatches on the page just submitted to a process
 * method. That method reads the form and calls a display method, which sets the next step, request
 * attributes and buttons. On the final Next the import is handed to the thread pool, and AJAX
 * monitor calls poll its progress until the task removes the settings from the session.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.edu.rosterimport.UserAssistantMatchHelper;
import com.pelreren.jss.edu.rosterimport.UserImportPreview;
import com.pelreren.jss.edu.rosterimport.UserImportServiceImpl;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserCriteria;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserAssistant extends Assistant<User> {

    /**
     * Static so the nested UserImportRunnable, which has no outer instance, can log import
     * failures with it.
     */
    private static Logger jamfLog = Logger.getLogger(UserAssistant.class);

    // add constants here for ajax and parameter keys

    // parameters

    public static final String PARAM_SOURCE = "PARAM_SOURCE";

    // attributes

    public static final String ATTRIBUTE_SOURCES = "ATTRIBUTE_SOURCES ";
    /**
     * Session key for the shared UserImportSettings; the attribute is removed on cancel and after
     * a successful import, and the monitor treats its absence as a finished import.
     */
    public static final String SESSION_USER_IMPORT_SETTINGS = "SESSION_USER_IMPORT_SETTINGS";
    public static final String FIELD_ASSISTANT_IMPORT_RESULT_MESSAGE = "FIELD_ASSISTANT_IMPORT_RESULT_MESSAGE";
    public static final String ATTRIBUTE_PREVIEW = "ATTRIBUTE_PREVIEW";
    public static final String FIELD_DEP_INSTANCE = "FIELD_DEP_INSTANCE";

    /**
     * These three request attributes each hold a JSON array of rows shaped [name, managed Apple
     * ID, source system identifier], built by getUsersReviewJSONArray for the review page.
     */
    public static final String ATTRIBUTE_REVIEW_NEW_USERS_ARRAY = "ATTRIBUTE_REVIEW_NEW_USERS_ARRAY";
    public static final String ATTRIBUTE_REVIEW_MATCHED_USERS_ARRAY = "ATTRIBUTE_REVIEW_MATCHED_USERS_ARRAY";
    public static final String ATTRIBUTE_REVIEW_EXISTING_USERS_ARRAY = "ATTRIBUTE_REVIEW_EXISTING_USERS_ARRAY";



    public static final String FIELD_CRITERIA_LOGICAL_OPERATOR = "FIELD_CRITERIA_LOGICAL_OPERATOR";

    public static final String FIELD_CRITERIA_NAME = "FIELD_CRITERIA_NAME";

    public static final String FIELD_CRITERIA_OPERATOR = "FIELD_CRITERIA_OPERATOR";
    public static final String FIELD_CRITERIA_VALUE = "FIELD_CRITERIA_VALUE";

    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_SITE_REVIEW = "FIELD_SITE_REVIEW";

    public static final String AJAX_ACTION_MONITOR = "AJAX_ACTION_MONITOR";
    public static final String AJAX_ACTION_CRITERIA_NAMES = "AJAX_ACTION_CRITERIA_NAMES";
    public static final String AJAX_ACTION_CRITERIA_VALUES = "AJAX_ACTION_CRITERIA_VALUES ";

    public static final String PARAM_ALL_USERS = "PARAM_ALL_USERS";
    public static final String ATTRIBUTE_ALL_USERS = "ATTRIBUTE_ALL_USERS ";

    /**
     * One helper per assistant instance; it writes the user's match choices into the preview and
     * fills the match page's request attributes.
     */
    private UserAssistantMatchHelper matchHelper;

    // define all pages inside this stage enum
    private enum Step implements Assistant.AssistantStep {

        // (jsp file, label for completed field)
        ASM_IMPORT_SOURCE("userAssistantAsmImportSource.jsp", "STAGE_ASM_IMPORT_SOURCE"),
        ASM_IMPORT_SITE("userAssistantAsmImportSite.jsp", "STAGE_ASM_IMPORT_SITE"),
        ASM_IMPORT_SUBSET("userAssistantAsmImportSubset.jsp", "STAGE_ASM_IMPORT_SUBSET"),
        ASM_IMPORT_MATCH("assistantAsmImportMatchUsers.jsp", "STEP_ASM_IMPORT_MATCH"),
        ASM_IMPORT_REVIEW("userAssistantAsmImportReview.jsp", "STAGE_ASM_IMPORT_REVIEW"),
        ASM_IMPORT_RESULTS("userAssistantAsmImportResults.jsp", "STAGE_ASM_IMPORT_RESULTS"),

        ;

        /**
         * buildStagesAndPages walks values() in declaration order, so the order of the constants
         * above is the order of the wizard pages; reordering them reorders the wizard.
         */
        private final String jsp;
        private final String stageIdentifier;

        Step(String jsp, String stageIdentifier) {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        @Override
        public String getJsp() {
            return jsp;
        }

        @Override
        public String getStageIdentifier() {
            return stageIdentifier;
        }
    }

    /**
     * Registers every step at first; generateSteps later replaces this list through
     * buildStagesAndPages.
     */
    public UserAssistant() {
        respondToURI = "userAssistant.html";
        setTargetObject(new User());
        parentTabURI = "users.html";
        selectedSideNavigationURI = "users.html";
        redirectParentURI = "users.html";
        stagesAndPages.addAll(EnumSet.allOf(Step.class));

        matchHelper = new UserAssistantMatchHelper();

    }

    /**
     * Writes XML under root for one of three actions: the list of criteria fields, the value
     * options for one criteria row, or import progress; returns 0 when handled.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {

        if (ajaxAction.equals(AJAX_ACTION_CRITERIA_NAMES)) {

            // Build xml doc

            // Title
            XMLUtils.addElementToDocument(xmldoc, root, "title", "Criteria");

            // Load fields
            Element criterionElement = xmldoc.createElementNS(null, "criterion");
            root.appendChild(criterionElement);
            // One criteria element per RosterUserField: name() is the key the form later sends
            // back and getFromName resolves, displayName is the visible label.
            for (RosterUserCriteria.RosterUserField field : RosterUserCriteria.RosterUserField.values()) {
                Element criteriaElement = xmldoc.createElementNS(null, "criteria");
                criterionElement.appendChild(criteriaElement);
                Element criteriaName = xmldoc.createElementNS(null, "name");
                criteriaElement.appendChild(criteriaName);
                criteriaName.appendChild(xmldoc.createTextNode(field.name()));
                Element criteriaDisplayName = xmldoc.createElementNS(null, "displayName");
                criteriaElement.appendChild(criteriaDisplayName);

                criteriaDisplayName.appendChild(xmldoc.createTextNode(field.getDisplayName()));

            }
            return 0;

        } else if (ajaxAction.equals(AJAX_ACTION_CRITERIA_VALUES)) {

            // The row parameter is copied unchanged into the response, so the caller can tell
            // which criteria row the returned values belong to.
            String criteria = request.getParameter("criteria");
            String row = request.getParameter("row");

            RosterUserCriteria.RosterUserField field = RosterUserCriteria.RosterUserField.getFromName(criteria);

            // Build xml doc

            // Title
            XMLUtils.addElementToDocument(xmldoc, root, "title", "Criteria Values");

            // Row
            Element rowElement = xmldoc.createElementNS(null, "row");
            rowElement.appendChild(xmldoc.createTextNode(row));
            root.appendChild(rowElement);

            // Load values
            Element valuesElement = xmldoc.createElementNS(null, "values");
            root.appendChild(valuesElement);

            // Options are scoped to the DEP instance ID of the selected source, so this requires a
            // source already set by applyInitialState or processImportSource; each map key becomes
            // an id and each value a name.
            Map<String, String> values = field.getValueOptions(getUserImportSettings().getSource().getDeviceEnrollmentProgramInstanceId());
            for (Map.Entry<String, String> entry : values.entrySet()) {

                Element valueElement = xmldoc.createElementNS(null, "value");
                valuesElement.appendChild(valueElement);

                // ID
                Element idElement = xmldoc.createElementNS(null, "id");
                idElement.appendChild(xmldoc.createTextNode(entry.getKey()));
                valueElement.appendChild(idElement);

                // Name
                Element nameElement = xmldoc.createElementNS(null, "name");
                // A null option name is written as an empty name element rather than passed on.
                nameElement.appendChild(xmldoc.createTextNode(entry.getValue() == null ? "" : entry.getValue()));
                valueElement.appendChild(nameElement);

            }
            return 0;

        } else if (ajaxAction.equals(AJAX_ACTION_MONITOR)) {
            // The import thread removes the settings from the session when it succeeds, so a
            // missing attribute is reported as complete at 100 percent.
            if (session.getAttribute(SESSION_USER_IMPORT_SETTINGS) != null) {
                // Total counts both new and matched users, for example 5 added and 3 matched gives
                // 8.
                int usersImported = getUserImportSettings().getPreview().getUsersImported();
                int totalUsers = getUserImportSettings().getPreview().getUsersAdded().size() + getUserImportSettings().getPreview().getUsersMatched().size();

                XMLUtils.addElementToDocument(xmldoc, root, "progress", "Imported " + usersImported + "/" + totalUsers + " users...");
                // Integer division truncates, so 3 of 8 gives 300 / 8 = 37; a total of 0 reports
                // 100 instead of dividing by zero.
                XMLUtils.addElementToDocument(xmldoc, root, "percent", totalUsers == 0 ? 100 : usersImported * 100 / totalUsers);

                // This branch can only show complete in the window between the task setting the
                // flag and removing the session attribute.
                if (getUserImportSettings().isComplete()) {
                    XMLUtils.addElementToDocument(xmldoc, root, "status", "complete");
                } else {
                    XMLUtils.addElementToDocument(xmldoc, root, "status", "transferring");
                }

            } else {
                XMLUtils.addElementToDocument(xmldoc, root, "progress", "Import complete.");
                XMLUtils.addElementToDocument(xmldoc, root, "percent", 100);
                XMLUtils.addElementToDocument(xmldoc, root, "status", "complete");
            }

            return 0;
        }

        // Any unrecognised AJAX action is rejected as a bad request.
        return HttpServletResponse.SC_BAD_REQUEST;
    }

    /*
     * ensure cancel and navigation buttons are in proper state
     */
    @Override
    protected void generateSteps() {

        // The list is rebuilt first because the first and last entries used below depend on
        // whether the site step is present.
        buildStagesAndPages();

        // if the next step is the results page, hide cancel/back/next and show the done button
        boolean done = nextStepEquals(Step.ASM_IMPORT_RESULTS);
        // On the results page only Done is shown; elsewhere Back is hidden on the first listed
        // page and Next on the last.
        showCancelButton = !done;
        showDoneButton = done;
        // For example, when the site step is left out, the subset page is first, so Back is hidden
        // there.
        showBackButton = !done && !nextStepEquals(stagesAndPages.get(0));
        showNextButton = !done && !nextStepEquals(stagesAndPages.get(stagesAndPages.size() - 1));

        super.generateSteps();

    }

    /**
     * The source step is never listed, the site step is listed only when shouldDisplaySelectSite
     * holds for the first ASM instance, and the rest are always listed, giving either
     * six-minus-one or four-plus-one pages. Reading element 0 requires at least one ASM instance,
     * which isPrivileged requires.
     */
    private void buildStagesAndPages() {

        stagesAndPages.clear();
        for (Step step: Step.values()) {
            switch (step) {
                case ASM_IMPORT_SITE:
                    if (shouldDisplaySelectSite(AppleSchoolManagerInstanceHelper.getInstance().getASMInstances().get(0))) {
                        stagesAndPages.add(step);
                    }
                    break;
                case ASM_IMPORT_SOURCE:
                    break;
                default:
                    stagesAndPages.add(step);
                    break;

            }

        }

    }

    @Override
    protected void responseComplete() {
        super.responseComplete();
    }

    /*
     * dispatches to the processing method that belongs to the last step
     */
    @Override
    protected void processRequest() {

        // lastStep is the page the user just submitted; null means no page has been submitted yet,
        // so the source page is shown.
        lastStepDebug(jamfLog, "Processing: " + userAction + "/");

        if (lastStepEquals(null)) {
            displayImportSource();
        }
        else if (lastStepEquals(Step.ASM_IMPORT_SITE)) {
            processImportSite();
        }
        else if (lastStepEquals(Step.ASM_IMPORT_SUBSET)) {
            processImportSubset();
        }
        else if (lastStepEquals(Step.ASM_IMPORT_SOURCE)) {
            processImportSource();
        }
        else if (lastStepEquals(Step.ASM_IMPORT_MATCH)) {
            processImportMatch();
        }
        else if (lastStepEquals(Step.ASM_IMPORT_REVIEW)) {
            processImportReview();
        }
    }

    /**
     * The first ASM instance becomes the source. The site comes from the instance, or from the
     * user's current site when the instance has NO_SITE. Either the site page or, after dropping
     * the first step-list entry, the subset page is shown next.
     */
    @Override
    protected void applyInitialState() {
        // use the first ASM instance as the import source
        AppleSchoolManagerInstance instance = AppleSchoolManagerInstanceHelper.getInstance().getASMInstances().get(0);
        getUserImportSettings().source = instance;

        // use the instance's site; if it has none, fall back to the current user's site
        getUserImportSettings().site = instance.getSite().equals(Site.NO_SITE) ?
                SiteHelper.getSiteByIDNoSite(user.getCurrentSiteID()) :
                instance.getSite();

        if (shouldDisplaySelectSite(AppleSchoolManagerInstanceHelper.getInstance().getASMInstances().get(0))) {
            displaySelectSite();
        } else {
            stagesAndPages.remove(0);
            displayImportSubset();
        }
    }

    /**
     *
     * This method implements the flow of operations when user clicks Next on "Select Service".
     * If a service was selected, the user proceeds to Select Subset. If no service was selected,
     * the user stays on the same page.
     */
    @SuppressWarnings("CheckReturnValue")
    private void processImportSource() {
        // An empty or absent source parameter, or any action other than Next, redisplays the
        // source page; a value that is not an integer makes parseInt throw NumberFormatException.
        if (userAction.equals("Next")) {
            String sourceParam = request.getParameter(PARAM_SOURCE);
            if (StringUtils.isNotEmpty(sourceParam)) {
                Integer id = Integer.parseInt(sourceParam);
                AppleSchoolManagerInstance instance = AppleSchoolManagerInstanceHelper.getInstance().getById(id);
                getUserImportSettings().source = instance;

                displayImportSubset();
            } else {
                displayImportSource();
            }
        } else {
            displayImportSource();
        }
    }

    @SuppressWarnings("CheckReturnValue")
    private void processImportSite() {
        // A present site parameter that matches no site stores NO_SITE rather than null; an absent
        // parameter redisplays the site page, and any action other than Next returns to the source
        // page.
        if (userAction.equals("Next")) {
            if (request.getParameter(FIELD_SITE) != null) {
                Site site = SiteHelper.getSiteByID(request.getParameter(FIELD_SITE));

                if (site != null) {
                    getUserImportSettings().site = site;
                } else {
                    getUserImportSettings().site = Site.NO_SITE;
                }

                displayImportSubset();
            } else {
                displaySelectSite();
            }
        } else {
            displayImportSource();
        }
    }

    @SuppressWarnings("CheckReturnValue")
    private void processImportSubset() {
        // Next replaces the criteria, looks up matching roster users and stores a freshly built
        // preview before moving on; that preview is what the match, review and import steps all
        // read.
        if (userAction.equals("Next")) {
            readSubsetCriteria();

            Collection<RosterUser> rosterUserList = RosterUserRepositoryImpl
                    .getInstance()
                    .lookupRosterUsersByRosterUserCriteria(getUserImportSettings());

            getUserImportSettings().preview = UserImportServiceImpl
                    .getInstance()
                    .buildUserPreview(rosterUserList, getUserImportSettings().subsetCriteria, getUserImportSettings().getSource().getDeviceEnrollmentProgramInstanceId(), getUserImportSettings().getSite());
            displayImportMatch();

        } else if (userAction.equals("Back")) {

           // Back goes to the site page whenever a site is set, which applyInitialState does
           // before the subset page is first shown.
           if (getUserImportSettings().site != null) {
             displaySelectSite();
           } else {
             displayImportSource();
           }

        } else {
            displayImportSubset();
        }
    }

    private void readSubsetCriteria() {
        // A new list is created on every submit so criteria from an earlier pass do not
        // accumulate; when the choice is not SUBSET the list stays empty.
        getUserImportSettings().subsetCriteria = new ArrayList<>();

        String usersChoiceString = request.getParameter(PARAM_ALL_USERS);
        RosterUserCriteria.ChooseUsers usersChoice = RosterUserCriteria.ChooseUsers.getFromName(usersChoiceString);

        if (usersChoice == RosterUserCriteria.ChooseUsers.SUBSET) {
            // The three parameter arrays are matched by index, so row i combines logical[i],
            // name[i] and values[i]. The value count drives the loop, so two value entries produce
            // two criteria and need at least two logical and name entries.
            String[] logical = request.getParameterValues(FIELD_CRITERIA_LOGICAL_OPERATOR);
            String[] name = request.getParameterValues(FIELD_CRITERIA_NAME);
            String[] values = request.getParameterValues(FIELD_CRITERIA_VALUE);
            if (values != null) {
                for (int i=0; i<values.length; ++i) {
                    RosterUserCriteria criteria = new RosterUserCriteria();

                    criteria.setAndOr(RosterUserCriteria.AndOr.getFromName(logical[i]));
                    criteria.setField(RosterUserCriteria.RosterUserField.getFromName(name[i]));
                    // The operator is always EQUALS, whatever the form sends.
                    criteria.setOperator(RosterUserCriteria.RosterUserOperator.EQUALS);
                    criteria.setValue(values[i]);

                    getUserImportSettings().subsetCriteria.add(criteria);
                }
            }
        }
    }

    /**
     * This method implements the flow of operations when the user proceeds from the match page.
     */
    private void processImportMatch() {
        if (userAction.equals("Next")) {
            // When processMatching returns false, the match page is shown again with the same
            // preview.
            boolean matchSuccessful = matchHelper.processMatching(request, getUserImportSettings().getPreview());
            if (matchSuccessful) {
                displayImportReview();
            } else {
                displayImportMatch();
            }

        } else if (userAction.equals("Back")) {
            displayImportSubset();
        } else {
            displayImportMatch();
        }
    }

    /**
     * When the preview has no matches, the match page is skipped and the review page is shown
     * directly.
     */
    private void displayImportMatch() {
        if (anyMatches()) {
            setNextStep(Step.ASM_IMPORT_MATCH);
            matchHelper.populateUserImportAttributesForRequest(request, getUserImportSettings().getPreview());
            // The matcher comes from the selected source instance, so a source must already be
            // set.
            matchHelper.setMatcherForRequest(request, getUserImportSettings().getSource().getRosterUserMatcher());
            showNextButton = true;
            showBackButton = true;

        } else {
            // Proceed to the review stage if no matches were made in the subset.
            displayImportReview();
        }
    }

    /**
     * Call only after processImportSubset has built a preview, because getPreview returns the
     * stored preview and getMatches is called on it.
     */
    private boolean anyMatches() {
        return getUserImportSettings() != null && !getUserImportSettings().getPreview().getMatches().isEmpty();
    }

    private void processImportReview() {
        // Next submits the import and shows the results page; the page polls progress through
        // AJAX_ACTION_MONITOR.
        if (userAction.equals("Next")) {
            submitImport();
            displayImportResults();

        } else if (userAction.equals("Back")) {
            // Back retraces the forward path, returning to the match page only if it was shown,
            // that is when the preview has matches.
            if (anyMatches()) {
                displayImportMatch();
            } else {
                displayImportSubset();
            }

        } else {
            displayImportReview();
        }
    }

    private void displayImportSubset() {
        // The select options list every ChooseUsers value by name and display name;
        // readSubsetCriteria resolves the chosen name back with getFromName.
        request.setAttribute(ATTRIBUTE_ALL_USERS, getChooseUsersChoices());

        setNextStep(Step.ASM_IMPORT_SUBSET);
        showNextButton = true;

        // Show the Back button only when a site has been set.
        if(getUserImportSettings().site != null) {
            showBackButton = true;
        }
    }

    private InputField.SelectOptions getChooseUsersChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();

        for (RosterUserCriteria.ChooseUsers choose: RosterUserCriteria.ChooseUsers.values()) {
            options.addOption(choose.name(), choose.getDisplayName());
        }

        return options;
    }

    private void displayImportSource() {
        // The source is cleared so an earlier choice does not carry over; processImportSource sets
        // a new one only on a valid Next.
        getUserImportSettings().source = null;
        setNextStep(Step.ASM_IMPORT_SOURCE);
        request.setAttribute(ATTRIBUTE_SOURCES, AppleSchoolManagerInstanceHelper.getInstance().getAsmTokenSelectOptions());
        showNextButton = true;
        showBackButton = false;
    }

    private void displaySelectSite() {
        // Back is hidden here, although processImportSite still routes any non-Next action to the
        // source page.
        setNextStep(Step.ASM_IMPORT_SITE);

        showNextButton = true;
        showBackButton = false;
    }

    private void displayImportReview() {
        // The settings object itself is exposed so the review page can read the source, site and
        // preview counts.
        setNextStep(Step.ASM_IMPORT_REVIEW);
        request.setAttribute(ATTRIBUTE_PREVIEW, getUserImportSettings());
        request.setAttribute(ATTRIBUTE_REVIEW_NEW_USERS_ARRAY,
                getUsersReviewJSONArray(getUserImportSettings().getPreview().getUsersAdded()));
        // Users from the match choices and users the preview reports as updated are combined in a
        // HashSet, so entries equal under RosterUser's equals appear as one row.
        Set<RosterUser> matchedUsers = new HashSet<>();
        matchedUsers.addAll(getUserImportSettings().getPreview().getUsersMatched().keySet());
        matchedUsers.addAll(getUserImportSettings().getPreview().generateDisplayFields().getUpdatedUsersForDisplay());
        request.setAttribute(ATTRIBUTE_REVIEW_MATCHED_USERS_ARRAY, getUsersReviewJSONArray(matchedUsers));
        request.setAttribute(ATTRIBUTE_REVIEW_EXISTING_USERS_ARRAY,
                getUsersReviewJSONArray(getUserImportSettings().getPreview().generateDisplayFields().getExistingUsersForDisplay()));
        showNextButton = true;
        showBackButton = true;
    }

    /**
     * Only Done is shown because the import has already been submitted and cannot be stepped back
     * through.
     */
    private void displayImportResults() {
        setNextStep(Step.ASM_IMPORT_RESULTS);

        showNextButton = false;
        showBackButton = false;
        showCancelButton = false;
        showDoneButton = true;
    }

    /**
     * Holds the wizard's import state across requests; the outer class assigns source, site,
     * preview and subsetCriteria directly, and the import task reads it from another thread.
     */
    public static class UserImportSettings {
        private AppleSchoolManagerInstance source;
        private Site site;
        private UserImportPreview preview;

        public boolean isComplete() {
            return complete;
        }

        public void setComplete(boolean complete) {
            this.complete = complete;
        }

        /**
         * Set to true only by UserImportRunnable after createOrUpdateUsers returns without
         * throwing; the monitor reads it to choose complete or transferring.
         */
        boolean complete = false;

        /**
         * Replaced by readSubsetCriteria on each subset submit and passed to both the roster
         * lookup and buildUserPreview.
         */
        private Collection<RosterUserCriteria> subsetCriteria = new ArrayList<RosterUserCriteria>();

        public AppleSchoolManagerInstance getSource() {
            return source;
        }

        public Site getSite() {
            return site;
        }

        public UserImportPreview getPreview() {
            return preview;
        }

        public Collection<RosterUserCriteria> getSubsetCriteria() {
            return subsetCriteria;
        }
    }

    /**
     * Lazily creates and stores the settings, so callers in one session share one instance and
     * never get null. Because calling this after the import removes the attribute would store a
     * new empty object, the monitor tests the attribute directly first.
     */
    private UserImportSettings getUserImportSettings() {
        UserImportSettings settings;

        if (session.getAttribute(SESSION_USER_IMPORT_SETTINGS) != null) {
            settings = (UserImportSettings) session.getAttribute(SESSION_USER_IMPORT_SETTINGS);
        } else {
            settings = new UserImportSettings();
            session.setAttribute(SESSION_USER_IMPORT_SETTINGS, settings);
        }

        return settings;
    }

    /**
     * Removing the attribute means the next run of the wizard starts with new empty settings.
     */
    private void clearUserImportSettings() {
        session.removeAttribute(SESSION_USER_IMPORT_SETTINGS);
    }

    private void submitImport() {
        // The task receives the settings object and session directly, so it keeps working on the
        // same settings even if the session attribute is later removed.
        PriorityRunnable pr = new UserImportRunnable(this.getUserImportSettings(), this.session);
        ThreadPool.submit(pr);
    }

    /**
     * Performs the import outside the request and, on success, clears the session's settings so
     * the monitor reports completion.
     */
    static class UserImportRunnable extends PriorityRunnable {
        UserImportSettings settings;
        HttpSession session;

        UserImportRunnable(UserImportSettings settings, HttpSession session) {
            this.settings = settings;
            this.session = session;
        }

        @Override
        public void run() {
            try {
                UserImportServiceImpl.getInstance().createOrUpdateUsers(settings.getPreview());
                settings.setComplete(true);
            } catch (Exception e) {
                // The exception is logged and not rethrown; complete stays false, so the settings
                // remain in the session and the monitor keeps reporting transferring with the last
                // count until the wizard is cancelled.
                jamfLog.error(e.getMessage(), e);
            } finally {
                // Removal runs only on success, so after a failure the monitor does not report
                // the import as complete.
                if (session != null && settings.isComplete()) {
                    session.removeAttribute(SESSION_USER_IMPORT_SETTINGS);
                }
            }
        }
    }

    @Override
    protected int processCancel() {
        // Settings are cleared before the base cancel so a later visit does not resume with stale
        // source, site or preview.
        clearUserImportSettings();
        return super.processCancel();
    }

    @Override
    protected boolean isPrivileged(Account user) {
        // Access also needs at least one ASM instance. A user limited to one site also needs an
        // instance whose DEP instance has no site or that same site. For example, a user on site 5
        // with DEP sites 3 and NO_SITE is allowed through the second.
        boolean privileged = super.isPrivileged(user);

        privileged &= CollectionUtils.isNotEmpty(AppleSchoolManagerInstanceHelper.getInstance().getASMInstances());

        // A user whose current site is NO_SITE skips the per-instance check.
        if (privileged && user.getCurrentSiteID() != Site.NO_SITE.getID()) {
            boolean siteMatch = false;
            for (AppleSchoolManagerInstance asmInstance: AppleSchoolManagerInstanceHelper.getInstance().getASMInstances()) {
                DeviceEnrollmentProgramInstance depInstance = DeviceEnrollmentProgramInstanceHelper.getInstanceByID(asmInstance.getDeviceEnrollmentProgramInstanceId());
                if (depInstance.getSite().getID() == Site.NO_SITE.getID() || user.getCurrentSiteID() == depInstance.getSite().getID()) {
                    siteMatch = true;
                    break;
                }
            }

            privileged &= siteMatch;

        }

        return privileged;
    }

    private boolean shouldDisplaySelectSite(AppleSchoolManagerInstance appleSchoolManagerInstance) {

        // Returns true only when sites exist and the DEP instance's site equals the user's current
        // site with one of them NO_SITE, which together means both are NO_SITE. A DEP site 3 and
        // user site 3 fail the third test; DEP site 3 and user NO_SITE fail the second.
        DeviceEnrollmentProgramInstance depInstance = DeviceEnrollmentProgramInstanceHelper.getInstanceByID(appleSchoolManagerInstance.getDeviceEnrollmentProgramInstanceId());
        int depSiteId = depInstance.getSite().getID();

        if (SiteHelper.getSites().isEmpty()) {
            return false;
        }
        if (depSiteId != user.getCurrentSiteID()) {
            return false;
        }
        if (depSiteId != Site.NO_SITE.getID() && user.getCurrentSiteID() != Site.NO_SITE.getID()) {
            return false;
        }

        return true;
    }

    /**
     * Each user becomes a three-element row of name, managed Apple ID and source system
     * identifier, with nulls written as empty strings so every row has all three columns.
     */
    private JSONArray getUsersReviewJSONArray(Collection<RosterUser> rosterUsers) {
        JSONArray aaData = new JSONArray();

        for (RosterUser rosterUser : rosterUsers) {
            JSONArray entry = new JSONArray();
            entry.put(makeJSONCompatible(rosterUser.getName()));
            entry.put(makeJSONCompatible(rosterUser.getManagedAppleId()));
            entry.put(makeJSONCompatible(rosterUser.getSourceSystemIdentifier()));

            aaData.put(entry);
        }

        return aaData;
    }

    /**
     * Provides a default value if the string is null.
     * @param s any String value
     * @return the same string, or an empty string if the value is null
     */
    private String makeJSONCompatible(String s) {
        if (s == null) return "";

        return  s;
    }
}
