/*
 * Runs a multi-step web wizard that imports roster classes, and the users in them, from an ASM
 * instance into classrooms. processRequest dispatches on the step that submitted the request to a
 * process method. That method reads request parameters into a ClassroomImportSettings object kept
 * in the HTTP session, then calls a display method that sets the next step and the request
 * attributes for its page; generateSteps then rebuilds the tab list and buttons. Choosing classes
 * builds a preview, and the match page appears only when that preview has user matches. Next on
 * the review page runs the import on a thread pool, and AJAX monitor requests read progress from
 * the same session object until the import task removes it.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.edu.rosterimport.ClassroomImportInfo;
import com.pelreren.jss.edu.rosterimport.ClassroomImportPreview;
import com.pelreren.jss.edu.rosterimport.ClassroomImportServiceImpl;
import com.pelreren.jss.edu.rosterimport.UserAssistantMatchHelper;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Besides the inherited request state, an instance holds only the cached class list and the match
 * helper; choices made across requests live in the session settings object instead.
 */
public class ClassroomAssistant extends Assistant<Classroom> {

    private static Logger jamfLog = Logger.getLogger(ClassroomAssistant.class);

    /**
     * PARAM_SOURCE, PARAM_CLASSES and FIELD_SITE are read as request parameters, and the
     * ATTRIBUTE_ names carry data to the pages as request attributes.
     */
    public static final String PARAM_SOURCE = "PARAM_SOURCE";
    public static final String PARAM_CLASSES = "PARAM_CLASSES";
    public static final String AJAX_ACTION_MONITOR = "AJAX_ACTION_MONITOR";
    public static final String ATTRIBUTE_SOURCES = "ATTRIBUTE_SOURCES ";
    public static final String ATTRIBUTE_SITE = "ATTRIBUTE_SITE";
    public static final String ATTRIBUTE_PREVIEW = "ATTRIBUTE_PREVIEW";
    public static final String ATTRIBUTE_IMPORT_CLASSES_ARRAY = "ATTRIBUTE_IMPORT_CLASSES_ARRAY";
    public static final String ATTRIBUTE_REVIEW_CLASSES_ARRAY = "ATTRIBUTE_CLASSES_REVIEW_ARRAY";
    public static final String ATTRIBUTE_REVIEW_NEW_USERS_ARRAY = "ATTRIBUTE_REVIEW_NEW_USERS_ARRAY";
    public static final String ATTRIBUTE_REVIEW_MATCHED_USERS_ARRAY = "ATTRIBUTE_REVIEW_MATCHED_USERS_ARRAY";
    public static final String ATTRIBUTE_REVIEW_EXISTING_USERS_ARRAY = "ATTRIBUTE_REVIEW_EXISTING_USERS_ARRAY";
    public static final String FIELD_ASSISTANT_IMPORT_RESULT_MESSAGE = "FIELD_ASSISTANT_IMPORT_RESULT_MESSAGE";
    /**
     * Session key for the settings object; the import task removes it when it ends, and the
     * monitor treats its absence as a finished import.
     */
    public static final String SESSION_CLASSROOM_IMPORT_SETTINGS = "SESSION_CLASSROOM_IMPORT_SETTINGS";
    public static final String FIELD_DEP_INSTANCE = "FIELD_DEP_INSTANCE";
    public static final String FIELD_CLASS_NAME = "FIELD_CLASS_NAME";
    public static final String FIELD_NEWLY_ADDED_USERS = "FIELD_NEWLY_ADDED_USERS";
    public static final String FIELD_APPENDED_USERS = "FIELD_APPENDED_USERS";
    public static final String FIELD_ALREADY_EXISTING_USERS = "FIELD_ALREADY_EXISTING_USERS";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_SITE_REVIEW = "FIELD_SITE_REVIEW";
    public static final String FIELD_REVIEW_MESSAGE = "FIELD_REVIEW_MESSAGE";

    /**
     * Course/class pairs for the current source's DEP instance, loaded on first use by
     * getClassrooms and reused afterwards.
     */
    private List<Pair<RosterCourse, RosterClass>> classrooms;
    /**
     * Handles the user match page: puts its data on the request and applies the matching choices
     * submitted from it.
     */
    private UserAssistantMatchHelper matchHelper;

    /**
     * Starts with every step listed and the source page as next step; generateSteps rebuilds the
     * step list on each request.
     */
    public ClassroomAssistant() {
        respondToURI = "classesAssistant.html";
        setTargetObject(new Classroom());
        parentTabURI = "mobileDevices.html";
        selectedSideNavigationURI = "classes.html";
        redirectParentURI = "classes.html";

        matchHelper = new UserAssistantMatchHelper();

        stagesAndPages.addAll(EnumSet.allOf(ClassroomAssistant.Step.class));
        setNextStep(ClassroomAssistant.Step.ASM_IMPORT_SOURCE);
    }


    /**
     * Each constant pairs a page with a tab identifier; declaration order is the wizard order,
     * which buildStagesAndPages keeps by iterating values().
     */
    private enum Step implements Assistant.AssistantStep {
        // jsp name                             tab identifier
        ASM_IMPORT_SOURCE(                      "classroomAssistantAsmImportSource.jsp",    "STEP_ASM_IMPORT_SOURCE"),
        ASM_IMPORT_SITE(                        "classroomAssistantAsmImportSite.jsp",      "STEP_ASM_IMPORT_SITE"),
        ASM_IMPORT_CLASS(                       "classroomAssistantAsmImportClass.jsp",     "STEP_ASM_IMPORT_CLASS"),
        ASM_IMPORT_MATCH(                       "assistantAsmImportMatchUsers.jsp",         "STEP_ASM_IMPORT_MATCH"),
        ASM_IMPORT_REVIEW(                      "classroomAssistantAsmImportReview.jsp",    "STEP_ASM_IMPORT_REVIEW"),
        ASM_IMPORT_RESULTS(                     "classroomAssistantAsmImportResults.jsp",   "STEP_ASM_IMPORT_RESULTS");

        private final String jsp;
        private final String stageIdentifier;

        private Step(String jsp, String stageIdentifier) {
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

    private boolean siteStepEnabled() {
        // Site step only applies when neither the user nor the source's DEP instance has a site.
        if (user.getCurrentSiteID() == Site.NO_SITE.getID() && CollectionUtils.isNotEmpty(SiteHelper.getSites()) && !nextStepIsNull()) {
            // Reads the source from the session settings, so a source must already be chosen, as
            // applyInitialState does before calling this.
            DeviceEnrollmentProgramInstance depInstance = DeviceEnrollmentProgramInstanceHelper.getInstanceByID(getClassroomImportSettings().getSource().getDeviceEnrollmentProgramInstanceId());
            if (Site.NO_SITE.equals(depInstance.getSite())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void generateSteps() {
        buildStagesAndPages();

        // Once the results page is next, the import has been submitted, so only the Done button
        // remains.
        boolean done = nextStepEquals(Step.ASM_IMPORT_RESULTS);

        // Cancel button only usable until import begins.
        showCancelButton = !done;
        showDoneButton = done;

        // The list was just rebuilt, so the first listed step is the site step when it is enabled
        // and the class step otherwise, and the last is the results step.
        showBackButton = !done && !nextStepEquals(stagesAndPages.get(0));
        showNextButton = !done && !nextStepEquals(stagesAndPages.get(stagesAndPages.size() - 1));

        // Next button is hidden when there are no classes to import.
        if (nextStepEquals(Step.ASM_IMPORT_CLASS)) {
            // Overrides the value above; calling getClassrooms here loads the class list on first
            // use, and an empty list leaves no way forward.
            showNextButton = !getClassrooms().isEmpty();
        }

        super.generateSteps();
    }

    /**
     * Rebuilt on every request because whether the site step shows depends on the current user and
     * the chosen source.
     */
    private void buildStagesAndPages() {
        stagesAndPages.clear();
        for (Step step : Step.values()) {
            switch (step) {
                case ASM_IMPORT_SITE:
                    if (siteStepEnabled()) {
                        stagesAndPages.add(step);
                    }
                    break;
                case ASM_IMPORT_SOURCE:
                    // not displaying, we have just one
                    break;
                default:
                    stagesAndPages.add(step);
                    break;
            }
        }
    }

    /**
     * A null last step means the wizard's first request. Every handler branch ends in a display
     * method that sets the next step, and a request coming from the results page matches no
     * branch, so nothing is processed for it.
     */
    @Override
    protected void processRequest() {
        lastStepDebug(jamfLog, "Processing: " + userAction + "/");
        if (lastStepEquals(null)) {
            displayImportSource();
        } else if (lastStepEquals(Step.ASM_IMPORT_SOURCE)) {
            processImportSource();
        } else if (lastStepEquals(Step.ASM_IMPORT_SITE)) {
            processImportSite();
        } else if (lastStepEquals(Step.ASM_IMPORT_CLASS)) {
            processImportClass();
        } else if (lastStepEquals(Step.ASM_IMPORT_MATCH)) {
            processImportMatch();
        } else if (lastStepEquals(Step.ASM_IMPORT_REVIEW)) {
            processImportReview();
        }
    }

    /**
     * On Next the submitted match choices are applied to the preview's user import data; a failed
     * match keeps the user on the match page. Back returns to class selection, which clears the
     * chosen classes and the preview.
     */
    private void processImportMatch() {
        if (userAction.equals("Next")) {
            boolean matchSuccessful = matchHelper.processMatching(
                    request, getClassroomImportSettings().getPreview().getUserImportPreview());
            if (matchSuccessful) {
                displayImportReview();
            } else {
                displayImportMatch();
            }
        } else if (userAction.equals("Back")) {
            displayImportClass();
        } else {
            displayImportMatch();
        }
    }

    /**
     * Skips the source page. The list of instances must be non-empty, and isPrivileged returns
     * false when it is empty.
     */
    @Override
    protected void applyInitialState() {
        // Only the first ASM instance is used
        AppleSchoolManagerInstance instance = AppleSchoolManagerInstanceHelper.getInstance().getASMInstances().get(0);
        getClassroomImportSettings().source = instance;

        // An instance that has no site uses the site found from the user's current site ID;
        // otherwise the instance's own site is used.
        getClassroomImportSettings().site = instance.getSite().equals(Site.NO_SITE) ? SiteHelper.getSiteByIDNoSite(user.getCurrentSiteID()) : instance.getSite();
        if (siteStepEnabled()) {
            displayImportSite();
        } else {
            displayImportClass();
        }
    }

    /**
     * The looked-up site is stored even when null, and a null result shows the site page again.
     * Every action other than Next stays on this page.
     */
    protected void processImportSite() {
        if (userAction.equals("Next")) {
            String siteParam = request.getParameter(FIELD_SITE);
            Site site = SiteHelper.getSiteByIDNoSite(siteParam);
            getClassroomImportSettings().site = site;
            if (getClassroomImportSettings().site != null) {
                displayImportClass();
            } else {
                displayImportSite();
            }
        } else {
            displayImportSite();
        }
    }

    /**
     * displayImportSource cleared the source before showing this page, so an empty or non-numeric
     * value leaves the source null and the page is shown again.
     */
    private void processImportSource() {
        if (userAction.equals("Next")) {
            String sourceParam = request.getParameter(PARAM_SOURCE);
            if (StringUtils.isNotEmpty(sourceParam)) {
                try {
                    Integer id = Integer.parseInt(sourceParam);
                    AppleSchoolManagerInstance instance = AppleSchoolManagerInstanceHelper.getInstance().getById(id);
                    getClassroomImportSettings().source = instance;
                } catch (NumberFormatException nfe) {
                    jamfLog.debug("Invalid user input " + sourceParam);
                }
            }

            if (getClassroomImportSettings().source != null) {
                displayImportClass();
            } else {
                displayImportSource();
            }
        } else {
            displayImportSource();
        }
    }


    /**
     * PARAM_CLASSES holds comma-separated class IDs. For example "12,abc,15" gives {12, 15}, and
     * the bad piece is logged. Only pairs from the cached list whose class ID is in that set are
     * kept, so IDs that were never offered are dropped.
     */
    private void processImportClass() {

        if (userAction.equals("Next")) {
            String idCsv = request.getParameter(PARAM_CLASSES);
            String[] idStrs = idCsv.split(",");

            HashSet<Integer> ids = new HashSet<>(idStrs.length);
            for (String idStr : idStrs) {
                try {
                    ids.add(Integer.parseInt(idStr));
                } catch (NumberFormatException e) {
                    jamfLog.warn("Invalid classroom id paramter.", e);
                }
            }

            Collection<Pair<RosterCourse, RosterClass>> rosterClasses = new ArrayList<>();
            for (Pair<RosterCourse, RosterClass> pair : getClassrooms()) {
                if (ids.contains(pair.getRight().getId())) {
                    rosterClasses.add(pair);
                }
            }

            getClassroomImportSettings().rosterClassPairs = rosterClasses;

            if (CollectionUtils.isNotEmpty(getClassroomImportSettings().getRosterClasses())) {

                // The preview is built for the selected classes and the chosen site;
                // displayImportMatch may then go straight on to review.
                ClassroomImportPreview preview = ClassroomImportServiceImpl.getInstance().buildClassroomPreview(getClassroomImportSettings().getRosterClasses(), getClassroomImportSettings().getSite());
                getClassroomImportSettings().preview = preview;
                displayImportMatch();
            } else {
                displayImportClass();
            }
        } else if (userAction.equals("Back")) {
            // Back goes to the site page whether or not the site step is listed.
            displayImportSite();
        } else {
            displayImportClass();
        }
    }

    /**
     * Next queues the import and shows results at once without waiting. Back returns to the match
     * page only when matches exist, because displayImportMatch skipped that page otherwise.
     */
    private void processImportReview() {
        if (userAction.equals("Next")) {
            submitImport();
            displayImportResults();
        } else if (userAction.equals("Back")) {
            if (anyMatches()) {
                displayImportMatch();
            } else {
                displayImportClass();
            }
        } else {
            displayImportReview();
        }
    }

    private void displayImportSite() {
        setNextStep(Step.ASM_IMPORT_SITE);
        // The site choices are passed to the page as select options.
        request.setAttribute(ATTRIBUTE_SITE, SiteHelper.getSitesAsSelectOptions(true));
    }

    /**
     * With no user matches this falls through to the review page, so the match step is skipped.
     * The page receives the whole settings object, the helper's attributes and the source's roster
     * user matcher.
     */
    private void displayImportMatch() {
        if (anyMatches()) {
            setNextStep(Step.ASM_IMPORT_MATCH);
            request.setAttribute(
                    ATTRIBUTE_PREVIEW,
                    getClassroomImportSettings());
            matchHelper.populateUserImportAttributesForRequest(
                    request,
                    getClassroomImportSettings().getPreview().getUserImportPreview());
            matchHelper.setMatcherForRequest(
                    request,
                    getClassroomImportSettings().getSource().getRosterUserMatcher());
        } else {
            displayImportReview();
        }
    }


    /**
     * Clears the source so that an earlier choice does not carry over into the next submission of
     * this page.
     */
    private void displayImportSource() {
        getClassroomImportSettings().source = null;
        setNextStep(Step.ASM_IMPORT_SOURCE);
        request.setAttribute(
                ATTRIBUTE_SOURCES,
                AppleSchoolManagerInstanceHelper.getInstance().getAsmTokenSelectOptions());
    }

    /**
     * Clears the chosen classes and the preview so that both are rebuilt from the next submission;
     * the cached class list itself is kept.
     */
    private void displayImportClass() {
        getClassroomImportSettings().rosterClassPairs = null;
        getClassroomImportSettings().preview = null;

        setNextStep(Step.ASM_IMPORT_CLASS);
        request.setAttribute(
                ATTRIBUTE_IMPORT_CLASSES_ARRAY,
                getClassroomChoices());
    }

    /**
     * Dereferences the preview, so a preview must have been built before this is called.
     */
    private boolean anyMatches() {
        return getClassroomImportSettings() != null &&
                !getClassroomImportSettings().getPreview().getUserImportPreview().getMatches().isEmpty();
    }

    /**
     * Sets four JSON tables for the review page: classrooms to create, new users, matched users
     * and existing users.
     */
    private void displayImportReview() {

        setNextStep(Step.ASM_IMPORT_REVIEW);

        request.setAttribute(
                ATTRIBUTE_PREVIEW,
                getClassroomImportSettings()
        );

        request.setAttribute(
                ATTRIBUTE_REVIEW_CLASSES_ARRAY,
                getClassroomReviewJSONArray(getClassroomImportSettings().preview.getClassroomImportInfos())
        );

        request.setAttribute(
                ATTRIBUTE_REVIEW_NEW_USERS_ARRAY,
                getUsersReviewJSONArray(getClassroomImportSettings().preview.getUserImportPreview().getUsersAdded())
        );

        // Users matched to existing users and users marked as updated are merged in a HashSet, so
        // a user found in both is listed once, as far as RosterUser equality treats them as equal.
        Set<RosterUser> matchedUsers = new HashSet<>();
        matchedUsers.addAll(getClassroomImportSettings().preview.getUserImportPreview().getUsersMatched().keySet());
        matchedUsers.addAll(getClassroomImportSettings().preview.getUserImportPreview().generateDisplayFields().getUpdatedUsersForDisplay());
        request.setAttribute(
                ATTRIBUTE_REVIEW_MATCHED_USERS_ARRAY,
                getUsersReviewJSONArray(matchedUsers)
        );


        request.setAttribute(
                ATTRIBUTE_REVIEW_EXISTING_USERS_ARRAY,
                getUsersReviewJSONArray(getClassroomImportSettings().preview.getUserImportPreview().generateDisplayFields().getExistingUsersForDisplay())
        );
    }

    /**
     * Only sets the step; the results page gets its progress through the AJAX monitor.
     */
    private void displayImportResults() {
        setNextStep(Step.ASM_IMPORT_RESULTS);
    }

    /**
     * @return array of classes available for import, each an array of selected flag, class ID, class name,
     * class source identifier, course name and course source identifier
     */
    private JSONArray getClassroomChoices() {
        JSONArray aaData = new JSONArray();
        for (Pair<RosterCourse, RosterClass> pair : getClassrooms()) {
            JSONArray entry = new JSONArray();
            // Every row starts unselected; the class ID string in the second column is what
            // processImportClass expects back in PARAM_CLASSES.
            entry.put("false");
            entry.put(Integer.toString(pair.getRight().getId()));
            entry.put(makeJSONCompatible(pair.getRight().getName()));
            entry.put(makeJSONCompatible(pair.getRight().getSourceSystemIdentifier()));
            entry.put(makeJSONCompatible(pair.getLeft().getName()));
            entry.put(makeJSONCompatible(pair.getLeft().getSourceSystemIdentifier()));
            aaData.put(entry);
        }
        return aaData;

    }

    /**
     * Each row holds the classroom name, the class unique identifier, the course name and the
     * course unique identifier.
     */
    private JSONArray getClassroomReviewJSONArray(List<ClassroomImportInfo> classroomImportInfos) {
        JSONArray aaData = new JSONArray();
        for (ClassroomImportInfo classroomImportInfo : classroomImportInfos) {
            JSONArray entry = new JSONArray();
            entry.put(makeJSONCompatible(classroomImportInfo.getClassroom().getName()));
            entry.put(makeJSONCompatible(classroomImportInfo.getRosterClass().getUniqueIdentifier()));
            entry.put(makeJSONCompatible(classroomImportInfo.getRosterCourse().getName()));
            entry.put(makeJSONCompatible(classroomImportInfo.getRosterCourse().getUniqueIdentifier()));
            aaData.put(entry);
        }
        return aaData;
    }

    /**
     * Each row holds the name, the managed ID and the source system identifier.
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
     * Needs a source in the session settings. The result is cached for later requests to this
     * assistant, so a source chosen later does not reload it.
     */
    private List<Pair<RosterCourse, RosterClass>> getClassrooms() {
        if (classrooms == null) {
            classrooms = RosterClassRepositoryImpl.getInstance().lookupRosterClassesAndCoursesByDepId(getClassroomImportSettings().source.getDeviceEnrollmentProgramInstanceId());
        }
        return classrooms;
    }

    /**
     * Wizard state kept in the HTTP session between requests and shared with the background import
     * task; the assistant sets its private fields directly, since it is a nested class.
     */
    public static class ClassroomImportSettings {
        /**
         * Written by the import thread after a successful import, and read by monitor requests.
         */
        private boolean complete = false;
        private AppleSchoolManagerInstance source;
        private Collection<Pair<RosterCourse, RosterClass>> rosterClassPairs;
        private ClassroomImportPreview preview;
        private Site site;


        public AppleSchoolManagerInstance getSource() {
            return source;
        }

        public Collection<Pair<RosterCourse, RosterClass>> getRosterClasses() {
            return rosterClassPairs;
        }

        public ClassroomImportPreview getPreview() {
            return preview;
        }

        public Site getSite() {
            return site;
        }

        public boolean isComplete() {
            return complete;
        }

        public void setComplete(boolean complete) {
            this.complete = complete;
        }


    }

    /**
     * Looks the object up on every call, so after the import task removes it, the next call
     * creates and stores a fresh, empty settings object.
     */
    protected ClassroomImportSettings getClassroomImportSettings() {
        ClassroomImportSettings settings;
        if (session.getAttribute(SESSION_CLASSROOM_IMPORT_SETTINGS) != null) {
            settings = (ClassroomImportSettings) session.getAttribute(SESSION_CLASSROOM_IMPORT_SETTINGS);
        } else {
            settings = new ClassroomImportSettings();
            session.setAttribute(SESSION_CLASSROOM_IMPORT_SETTINGS, settings);
        }
        return settings;
    }

    private void submitImport() {
        // The task holds the same settings object, so monitor requests read its progress counters
        // while the import runs.
        PriorityRunnable pr = new ClassroomImportRunnable(getClassroomImportSettings(), session);
        ThreadPool.submit(pr);
    }

    static class ClassroomImportRunnable extends PriorityRunnable {
        ClassroomImportSettings settings;
        HttpSession session;

        ClassroomImportRunnable(ClassroomImportSettings settings, HttpSession session) {
            this.settings = settings;
            this.session = session;
        }

        /**
         * complete is set only if the import returns normally, but the finally block removes the
         * session entry in every case, so a later monitor request reports the import as complete.
         */
        @Override
        public void run() {
            try {
                ClassroomImportServiceImpl.getInstance().importClassroom(settings.getPreview());
                settings.setComplete(true);
            } catch (Exception e) {
                jamfLog.error(e.getMessage(), e);
            } finally {
                if (session != null) {
                    session.removeAttribute(SESSION_CLASSROOM_IMPORT_SETTINGS);
                }
            }
        }
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {

        // Only the monitor action is handled; it returns 0, and any other action gets 503.
        if (ajaxAction.equals(AJAX_ACTION_MONITOR)) {
            // This check comes before getClassroomImportSettings, which would otherwise create an
            // empty settings object with no preview.
            if (session.getAttribute(SESSION_CLASSROOM_IMPORT_SETTINGS) != null) {
                int classesImported = getClassroomImportSettings().getPreview().getClassroomsImported();
                int totalClasses = getClassroomImportSettings().getPreview().getClassroomImportInfos().size();
                int usersImported = getClassroomImportSettings().getPreview().getUserImportPreview().getUsersImported();
                int totalUsers = getClassroomImportSettings().getPreview().getUserImportPreview().getUsersAdded().size() + getClassroomImportSettings().getPreview().getUserImportPreview().getUsersMatched().size();

                XMLUtils.addElementToDocument(xmldoc, root, "progress", "Imported " + usersImported + "/" + totalUsers + " users and " + classesImported + "/" + totalClasses + " classes...");
                // Classes and users are weighted equally and the division is on integers. For
                // example, 3 of 4 classes and 5 of 6 users gives (300 + 500) / 10 = 80.
                XMLUtils.addElementToDocument(xmldoc, root, "percent", ((classesImported * 100) + (usersImported * 100)) / (totalClasses + totalUsers));
                if (getClassroomImportSettings().isComplete()) {
                    XMLUtils.addElementToDocument(xmldoc, root, "status", "complete");
                } else {
                    XMLUtils.addElementToDocument(xmldoc, root, "status", "transferring");
                }
            } else {
                // No settings in the session means the import task has finished and removed them.
                XMLUtils.addElementToDocument(xmldoc, root, "progress", "Import complete.");
                XMLUtils.addElementToDocument(xmldoc, root, "percent", 100);
                XMLUtils.addElementToDocument(xmldoc, root, "status", "complete");
            }
            return 0;
        } else {
            return 503;
        }
    }

    @Override
    protected boolean isPrivileged(Account user) {
        // Requires base privilege, the right to create users, and at least one ASM instance.
        boolean privileged = super.isPrivileged(user)
                && user.isPrivilegedCreate(new User())
                && CollectionUtils.isNotEmpty(AppleSchoolManagerInstanceHelper.getInstance().getASMInstances());
        // A user on a site needs at least one ASM instance whose DEP instance has no site or the
        // same site. For example, a user on site 7 with DEP instances on site 5 and on no site is
        // allowed because of the second one.
        if (privileged && user.getCurrentSiteID() != Site.NO_SITE.getID()) {

            boolean siteMatch = false;
            for (AppleSchoolManagerInstance asmInstance : AppleSchoolManagerInstanceHelper.getInstance().getASMInstances()) {
                DeviceEnrollmentProgramInstance depInstance = DeviceEnrollmentProgramInstanceHelper.getInstanceByID(asmInstance.getDeviceEnrollmentProgramInstanceId());
                if (depInstance.getSite().getID() == Site.NO_SITE.getID() || user.getCurrentSiteID() == depInstance.getSite().getID()) {
                    siteMatch = true;
                    break;
                }
            }

            privileged &= siteMatch;
            return privileged;

        }
        return privileged;

    }

    /**
     * Turns null into an empty string so that every JSON row keeps its column count.
     */
    private String makeJSONCompatible(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }
}
