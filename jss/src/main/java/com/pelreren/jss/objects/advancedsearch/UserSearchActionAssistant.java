/*
 * Guides bulk actions on a user search result: adding every user to a site, or deleting the users
 * that have no dependent records. The type chosen at CHOOSE_TYPE routes to SITE_ENABLE or DELETE.
 * Choosing delete builds a DeleteUserView, replaces the result's user list with only the deletable
 * users, and passes the view to the page as a request attribute. Confirming DELETE starts the
 * deletion on the thread pool, which reports progress and completion through the shared
 * UserSearchAction target; the monitor step, also polled through AJAX, moves to the results page
 * once that object is flagged complete. On each render, generateSteps rebuilds the visible step
 * list from the next and last step.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.AssistantMonitor;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.UserSearchResult;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Guides the "admin" through the steps of acting on a UserSearchResult.
 */
public class UserSearchActionAssistant extends Assistant<UserSearchAction>  {
    private static Logger jamfLog = Logger.getLogger(UserSearchActionAssistant.class);

    /**
     * Enum of the Steps of this Assistant (and their corresponding jsp and stageIdentifier).
     */
    private static enum Step implements AssistantStep {
        
        /**
         * The order of these constants does not set the step order; stagesAndPages does, and
         * buidStagesAndPages rebuilds it for each render.
         */
        CHOOSE_TYPE("massActionDevicesAssistant.jsp", "STAGE_CHOOSE_TYPE"),  
        MASS_EDIT_RESULTS("massEditDevicesResults.jsp", "STAGE_MASS_EDIT_RESULTS"),
        SITE_ENABLE("massSiteEnableUsers.jsp", "STAGE_SITE_ENABLE"),
        DELETE("massDeleteUsers.jsp","STAGE_DELETE"),
        DELETE_MONITOR("massActionMonitor.jsp", "STAGE_MASS_DELETE_MONITOR");
        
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
     * FIELD_SITE_ENABLE and FIELD_DELETE are the values the "type" parameter is compared against
     * and the option values offered to the page.
     */
    public final static String FIELD_SITE_ENABLE = "siteEnable";
    public final static String FIELD_DELETE ="delete";
    public static final String FIELD_USERS_TO_BE_DELETED = "FIELD_USERS_TO_BE_DELETED";
    public static final String FIELD_USERS_NOT_TO_BE_DELETED = "FIELD_USERS_NOT_TO_BE_DELETED";
    public static final String FIELD_USERS_WITH_DEPENDENCIES = "FIELD_USERS_WITH_DEPENDENCIES";
    
    /**
     * The request parameter name carrying the chosen site's ID.
     */
    public static final String FIELD_MASS_EDIT_SITE_ENABLE_USERS_SITE = "FIELD_MASS_EDIT_SITE_ENABLE_USERS_SITE";
    /**
     * The default text placed in the "message" attribute after a site update;
     * FIELD_MASS_EDIT_DELETE_USERS_RESULTS_MESG plays the same role after deletion unless an
     * exception message replaces it.
     */
    public static final String FIELD_MASS_EDIT_SITE_ENABLE_USERS_RESULTS_MESG = "FIELD_MASS_EDIT_SITE_ENABLE_USERS_RESULTS_MESG";
    public static final String FIELD_MASS_EDIT_DELETE_USERS_RESULTS_MESG = "FIELD_MASS_EDIT_DELETE_USERS_RESULTS_MESG";
    
    
    /**
     * Display labels paired with FIELD_SITE_ENABLE and FIELD_DELETE in getActionsAsSelectOptions.
     */
    public final static String FIELD_ADVANCED_USERS_SEARCH_ACTION_SITE_ENABLE = "Add Users to a Site";
    public final static String FIELD_ADVANCED_USERS_SEARCH_ACTION_DELETE ="Delete Users";
    /**
     * The ajaxAction value that returns deletion progress from the target object.
     */
    public static final String AJAX_ACTION_MONITOR = "AJAX_ACTION_MONITOR";
    /**
     * The key under which processRequest hands the DeleteUserView to buidStagesAndPages in the
     * same request; both sides use this constant, so they must stay identical.
     */
    public static final String ATTRIBUTE_DELETE_VIEW = "ATTRIBUTE_DELETE_VIEW ";
  
    /**
     * Constructor
     */
    public UserSearchActionAssistant() {
        // define assistant specific attributes
        respondToURI = "userSearchActionAssistant.html";
        // The delete thread writes progress and completion to this object, and the monitor step
        // and AJAX polling read it back through getTargetObject.
        setTargetObject(new UserSearchAction());
       
        parentTabURI = "users.html";
        selectedSideNavigationURI = "users.html";
        redirectParentURI = "users.html";

        // add the stages (and associate them with their JSP step)
        stagesAndPages.add(Step.CHOOSE_TYPE);
        stagesAndPages.add(Step.SITE_ENABLE);
        stagesAndPages.add(Step.DELETE);
        stagesAndPages.add(Step.DELETE_MONITOR);
        stagesAndPages.add(Step.MASS_EDIT_RESULTS);
        // set top-level elements (buttons to display)
        showNextButton = true;
    }

    /**
     * Takes inputs from a request (and associated reflected object) and
     * acts on them.
     */
    protected void processRequest() {
        
        // grab our uuid so we know what result to look at
        UserSearchResult result = (UserSearchResult)user.getUserSearchResult(request.getParameter("uuid"));

        // grab our SearchAction object
        UserSearchAction searchAction = this.getTargetObject();
        
        // make sure we're gtg
        if (result == null) {
            try {
                response.sendRedirect("404.html");
            } catch (Exception e) {jamfLog.error(e, e);}
            responseAlreadyWritten = true;
            return;
        }
        
        // if they clicked back
        if (userAction != null && userAction.equals("Back")) {
        	// Going back does not restore users removed from the result by an earlier delete
        	// choice; the list stays trimmed to the deletable ones.
        	setNextStep(Step.CHOOSE_TYPE);
        }
        
        // if the last step is the CHOOSE_TYPE
        else if (lastStepEquals(Step.CHOOSE_TYPE)) {

           String type = request.getParameter("type");
            // Site enabling is checked against the account's rights again on the server; an
            // unknown type, or site enabling without those rights, sets no next step.
            if (UserSearchActionAssistant.FIELD_SITE_ENABLE.equals(type) && isUpdateSiteAvailable()) {
                setNextStep(Step.SITE_ENABLE);
            }
            else if (UserSearchActionAssistant.FIELD_DELETE.equals(type)) {
                setNextStep(Step.DELETE);
                // The view is built from the full list first, then the result's list is
                // overwritten with only the deletable users, so the DELETE page and the later
                // delete thread see just those.
                DeleteUserView deleteUserView = generateDeleteUserView(result.getResults());
                result.getResults().clear();
                result.getResults().addAll(deleteUserView.getToBeDeleted());
                request.setAttribute(ATTRIBUTE_DELETE_VIEW , deleteUserView);
            }
        }
        
        // if the last step is the DELETE
        else if (lastStepEquals(Step.DELETE)) {
            // Starts the background deletion of the trimmed list and returns at once; progress is
            // tracked through the monitor step.
            deleteUsersThread(result.getResults());
            setNextStep(Step.DELETE_MONITOR);
        }
        
        // if the last step is the DELETE_MONITOR
        else if(lastStepEquals(Step.DELETE_MONITOR)){
            // Stays on the monitor until the thread flags completion; an exception also marks it
            // complete, so its message is shown.
            setNextStep(respondToDeleteMonitor(searchAction, result));
            lastStepDebug(jamfLog);
        }
            
        // if the last step is the SITE_ENABLE
        else if (lastStepEquals(Step.SITE_ENABLE) && isUpdateSiteAvailable()) {
            // The results page receives this constant as its message.
            String resultsMessage = FIELD_MASS_EDIT_SITE_ENABLE_USERS_RESULTS_MESG;
            Site site;
            String siteID = request.getParameter(FIELD_MASS_EDIT_SITE_ENABLE_USERS_SITE);
            // An unknown or missing site ID yields a new, empty Site instead of null.
            site = SiteHelper.getSiteByID(siteID);
            if(site == null) {
                site = new Site();
            }

            List<User> users = result.getResults();
            
            for (User user: users) {
                Sites sites = SiteHelper.getSitesForObject(user);
                
                // Users already in the site are skipped; others get the site appended to their
                // existing sites and saved one by one.
                if(!sites.containsSite(site.getID())) {
                    sites.add(site);
                    SiteHelper.updateSiteForObject(user, sites);
                }    
            }
            request.setAttribute("message", resultsMessage);
            setNextStep(Step.MASS_EDIT_RESULTS);
        }
    }
    
    /**
     * Once the thread has flagged completion, the message is the recorded exception text if it is
     * not blank, otherwise the default key, and the result's list is emptied; until then it stays
     * on DELETE_MONITOR.
     */
    protected Step respondToDeleteMonitor(UserSearchAction searchAction, UserSearchResult result) {
        if (searchAction.isChangeComplete()) {
            String resultsMessage = FIELD_MASS_EDIT_DELETE_USERS_RESULTS_MESG;

            if (StringUtils.isNotBlank(searchAction.getChangeException())) {
                resultsMessage = searchAction.getChangeException();
            }

            request.setAttribute("message", resultsMessage);
            result.getResults().clear();

            return Step.MASS_EDIT_RESULTS;
        } else {
            return Step.DELETE_MONITOR;
        }
    }
    
    
    /**
     * This function is called when the JSP File is loaded to get all the information
     * it needs to display itself.
     */
    protected void generateSteps () {
        UserSearchResult result = (UserSearchResult)user.getUserSearchResult(request.getParameter("uuid"));

        if (result == null) {
            try {
                response.sendRedirect("404.html");
            } catch (Exception e) {}
            responseAlreadyWritten = true;
        } else {
            pageTitle = "Take Action on " + result.getTitle();
            // The parent link carries the uuid so leaving the assistant returns to the same search
            // result.
            redirectParentURI = "users.html?uuid=" + request.getParameter("uuid");
        }
        
        request.setAttribute("options", getActionsAsSelectOptions());
        request.setAttribute("defaultOption", getDefaultAction());
        
        buidStagesAndPages();
    }
    
    /**
     * Rebuilds the step list: CHOOSE_TYPE always comes first and MASS_EDIT_RESULTS last, with the
     * middle steps chosen by the next step. For example, next step DELETE gives CHOOSE_TYPE,
     * DELETE, DELETE_MONITOR, MASS_EDIT_RESULTS. With no next step only CHOOSE_TYPE is listed and
     * super.generateSteps is not called.
     */
    protected void buidStagesAndPages() {
        stagesAndPages.clear();
        
        stagesAndPages.add(Step.CHOOSE_TYPE);
        if(!nextStepIsNull()) {
            if(nextStepEquals(Step.SITE_ENABLE)) {
                stagesAndPages.add(Step.SITE_ENABLE);
            } else if (nextStepEquals(Step.DELETE)) {
                stagesAndPages.add(Step.DELETE);
                stagesAndPages.add(Step.DELETE_MONITOR);
                // The view was set by processRequest in this same request; if no user can be
                // deleted, Next is hidden so there is nothing to confirm.
                DeleteUserView deleteUserView = (DeleteUserView)request.getAttribute(ATTRIBUTE_DELETE_VIEW );
                if(deleteUserView.getToBeDeleted().isEmpty()) {
                    showNextButton = false; 
                }
                showBackButton = true;
            } else if (nextStepEquals(Step.DELETE_MONITOR)) {
                stagesAndPages.add(Step.DELETE);
                stagesAndPages.add(Step.DELETE_MONITOR);
                // Back is hidden once deletion has started.
                showBackButton = false;
            } else if(nextStepEquals(Step.MASS_EDIT_RESULTS)) {
                showNextButton = false;
                showCancelButton = false;
                showBackButton = false;
                showDoneButton = true;
                // The results page lists the path actually taken, chosen by which step came before
                // it.
                if(lastStepEquals(Step.SITE_ENABLE)) {
                    stagesAndPages.add(Step.SITE_ENABLE);
                } else if(lastStepEquals(Step.DELETE_MONITOR)) {
                    stagesAndPages.add(Step.DELETE);
                    stagesAndPages.add(Step.DELETE_MONITOR);
                }
            }            
            stagesAndPages.add(Step.MASS_EDIT_RESULTS);
            
            super.generateSteps();
        }
    }
            
    /**
     * Stores the account in the user field as a side effect, which isUpdateSiteAvailable reads;
     * the assistant can run if either action is available.
     */
    public boolean assistantCanBeRun(Account user) {
        this.user =  user;
        return isUpdateSiteAvailable() || user.isPrivileged(new User().getPrivilegeDelete());
    }
    
    private boolean isUpdateSiteAvailable() {
        // All three must hold: update privilege on users, site awareness turned on, and full
        // access level.
        return user.isPrivileged(new User().getPrivilegeUpdate()) && SiteHelper.isSiteAware() && user.getAccessLevel() ==  Account.AccessLevelType.FullAccess;
    }
    
    public String getDefaultAction() {
        return isUpdateSiteAvailable()?FIELD_SITE_ENABLE:FIELD_DELETE;
    }
    
    public InputField.SelectOptions getActionsAsSelectOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if( isUpdateSiteAvailable()) {
            options.addOption(FIELD_SITE_ENABLE, FIELD_ADVANCED_USERS_SEARCH_ACTION_SITE_ENABLE);
        }
        if(user.isPrivileged(new User().getPrivilegeDelete())) {
            options.addOption(FIELD_DELETE, FIELD_ADVANCED_USERS_SEARCH_ACTION_DELETE);
        }
        return options;
    }
    
    /**
     * Runs deletion on the thread pool, updating percent complete after each user; for 3 users it
     * reports 33, 67, then 100. An empty list skips the loop and is marked complete at once. An
     * exception stops the loop, records its message and marks completion. A shutdown check returns
     * early without marking the action complete.
     */
    private void deleteUsersThread(final List<User> jssUsers) {
        final UserSearchAction searchAction = this.getTargetObject();

        PriorityRunnable r = new PriorityRunnable() {
            public void run() {
                try {
                    int userCount = 0;
                    for(User jssUser : jssUsers) {
                        if(ThreadPool.shouldNotContinue()) {
                            jamfLog.warn("Webapp is shutting down, "+(jssUsers.size()-userCount)+" users were not deleted.");
                            return;
                        }
                        jamfLog.debug("Deleting user: " + jssUser);
                        // Each delete is performed as the account running the assistant, taken
                        // from the enclosing instance.
                        jssUser.delete(UserSearchActionAssistant.this.user);
                        ++userCount;
                        searchAction.setChangePercentComplete(Math.round(100.0f*userCount/jssUsers.size()));
                    }
                    searchAction.setChangeComplete(true);
                } catch (Exception e) {
                    jamfLog.debug("Threaded exception: " + e, e);
                    searchAction.setChangeException(e.getMessage());
                    searchAction.setChangeComplete(true);
                }
                jamfLog.debug("Threaded mass user delete change done");
            }
        };

        ThreadPool.submit(r);
    }
    
    /**
     * Only the monitor action is handled; any other ajaxAction gets BAD_REQUEST.
     */
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        if(ajaxAction.equals(AJAX_ACTION_MONITOR)) {
            UserSearchAction searchAction = this.getTargetObject();
            return AssistantMonitor.respondToAJAXRequest(xmldoc, root, searchAction);
        }
        return BAD_REQUEST;
    }
    
    private DeleteUserView generateDeleteUserView(List<User> jssUsers) {
        return new DeleteUserView().build(jssUsers);
    }
    
    /**
     * Splits users into those to delete and a count of those that cannot be deleted, while
     * tallying dependencies by class. Entries from getDependencies count once per dependency
     * object, but the device, computer, VPP and peripheral classes count once per user that has
     * any.
     */
    public class DeleteUserView {
        Map<Class<? extends CRUDObject>, Integer> dependencyCounts = new HashMap<Class<? extends CRUDObject>, Integer>();
        int cannotBeDeleted = 0;
        Collection<User> toBeDeleted = new ArrayList<User>();
        
        public Map<Class<? extends CRUDObject>, Integer> getDependencyCounts() {
            return dependencyCounts;
        }

        public int getCannotBeDeleted() {
            return cannotBeDeleted;
        }

        public Collection<User> getToBeDeleted() {
            return toBeDeleted;
        }
        
        public DeleteUserView() {
        }
        
        public DeleteUserView build(List<User> jssUsers) {
            // Loads user summaries first, since the counts checked below are read from each user.
            UserHelper.lookupUserSummaries(Site.NO_SITE, jssUsers, user, false);
            for(User jssUser : jssUsers) {
                boolean toBeDeleted = true;

                Collection<? extends CRUDObject> dependencies = jssUser.getDependencies();
                for(CRUDObject dependency: dependencies) {
                    addDependency(dependency.getClass());
                    toBeDeleted = false;
                }
                
                if (jssUser.getMobileDeviceCount() > 0) {
                    addDependency(MobileDeviceShell.class);
                    toBeDeleted = false;
                }
                
                if (jssUser.getComputerCount() > 0) {
                    addDependency(ComputerShell.class);
                    toBeDeleted = false;
                }
                
                if (jssUser.getVppLicenseCount() > 0) {
                    addDependency(VppAssignment.class);
                    toBeDeleted = false;
                }

                if (jssUser.getPeripheralCount() > 0) {
                    addDependency(Peripheral.class);
                    toBeDeleted = false;
                }

                // A user with any dependency is only counted and is never added to the deletion
                // list.
                if(toBeDeleted) {
                    this.toBeDeleted.add(jssUser);
                } else {
                    ++cannotBeDeleted;
                }
            }
            return this;
        }
        
        /**
         * Starts a class's tally at 1 the first time it is seen and adds 1 after that.
         */
        private void addDependency(Class<? extends CRUDObject> dependency) {
            if(dependencyCounts.get(dependency) == null) {
                dependencyCounts.put(dependency, 1);
            } else {
                dependencyCounts.put(dependency,dependencyCounts.get(dependency)+1);
            }
        }
    }
}
