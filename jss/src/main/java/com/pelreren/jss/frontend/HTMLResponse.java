/*
 * Serves the browser pages and AJAX calls for one kind of CRUDObject per subclass. process reads
 * the id, o (operation) and action parameters, checks privileges, site scope and the CSRF token,
 * and then either sends a redirect itself or returns an int code that tells the caller which page
 * to include or which error to report. processAJAXRequest runs the same checks and then hands the
 * work to the object itself, to PagedObjectManager or to the subclass, which answer into an XML
 * Document. Each call stores the request, response, session, user and site in instance fields, so
 * the helpers and subclass hooks here can only run after one of those two entry points has set
 * them. An object being created or edited is kept in the HttpSession under its session identifier
 * between the edit page and the Save or Cancel action, and a static registry filled once by
 * initResponseMap maps each object class to its primary responder, which getHTMLResponse finds by
 * walking up the superclass chain.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.changemanagement.CMLogManager;
import com.pelreren.jss.frontend.notification.UINotificationService;
import com.pelreren.jss.frontend.notification.UINotificationWrapper;
import com.pelreren.jss.frontend.paged.PagedObjectManager;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHTMLResponse;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHTMLResponse;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroup;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.patch.BaseSoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHTMLResponse;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.ControllerUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.reflections.Reflections;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class HTMLResponse<T extends CRUDObject> {

    private static Logger jamfLog = Logger.getLogger(HTMLResponse.class);
    
    /**
     * Request attribute names read by the pages. addObjectToSession sets EDITING_ENABLED, and
     * addObjectToRequest sets EDIT_ALLOWED, CLONE_ALLOWED and DELETE_ALLOWED to true only when the
     * matching check passes, so an absent attribute means that control stays off.
     */
    public static final String EDITING_ENABLED = "editingEnabled";
    public static final String DELETE_ALLOWED = "deletAllowed";
    public static final String CLONE_ALLOWED = "cloneAllowed";
    public static final String EDIT_ALLOWED = "editAllowed";
    public static final String VIEW_BUTTON_ENABLED = "VIEW_BUTTON_ENABLED";
    /**
     * Request attribute under which addObjectToRequest and the log and contents helpers store
     * targetObject after castObject has run.
     */
    public static final String OBJECT_IDENTIFIER = "object";
    public static final String EXAMPLE_OBJECT_IDENTIFIER = "EXAMPLE_OBJECT_IDENTIFIER";
    public static final String HIDE_MOBILE_NAVIGATION = "HIDE_MOBILE_NAVIGATION";
    public static final String FORM_ENABLED = "formEnabled";
    public static final String SUPPRESS_LIST_BACK_BUTTON = "suppressListBackButton";
    public static final String SUPPRESS_NAVIGATION = "SUPPRESS_NAVIGATION";
    public static final String FIELD_PREFIX = "field_";
    public static final String PASSWORD_PREFIX = "pass_";
    public static final String UPLOAD_FROM_LIST = "UPLOAD_FROM_LIST";
    
    /**
     * Request parameters naming the selected top, side and sub tabs. addNavigationToSession copies
     * them into the session under the same names so that the tab survives a redirect, and
     * removeNavigationFromSession clears them.
     */
    public static final String SELECTED_TAB_PARAMETER = "lastTab";
    public static final String SELECTED_SIDE_TAB_PARAMETER = "lastSideTab";
    public static final String SELECTED_SUB_TAB_PARAMETER = "lastSubTab";
    public static final String SELECTED_SUB_TAB_SET_PARAMETER = "lastSubTabSet";
    
    public static final String ERROR_TAB_ATTRIBUTE = "ERROR_TAB_ATTRIBUTE";
    public static final String ERROR_SIDE_TAB_ATTRIBUTE = "ERROR_SIDE_TAB_ATTRIBUTE";
    public static final String ERROR_SUB_TAB_ATTRIBUTE = "ERROR_SUB_TAB_ATTRIBUTE";
    public static final String ERROR_SUB_TAB_SET_ATTRIBUTE = "ERROR_SUB_TAB_SET_ATTRIBUTE";
    
    /**
     * The o parameter. process looks only at its first character to pick a case in the operation
     * switch, so whole values such as clone or cup both reach case 'c' and are then told apart by
     * comparing the full string.
     */
    public static final String OPERATION_PARAMETER = "o";
    public static final String OPERATION_READ = "r";
    public static final String OPERATION_CREATE = "c";
    public static final String OPERATION_EDIT = "e";
    public static final String OPERATION_LOG = "l";

    /**
     * The nav parameter. getNavParameter URL-encodes it again for every redirect, and init maps it
     * to parentTabURI and redirectParentURI.
     */
    public static final String NAVIGATION_PARAMETER = "nav";

    /**
     * The po and pid values are carried from the request into the read, edit and clone redirect
     * URLs, except when they are empty or the text null in any letter case.
     */
    public static final String PARENT_OPERATION_PARAMETER = "po";
    public static final String UPLOAD_OPERATION_PARAMETER = "l";
    public static final String PARENT_OBJECT_ID_PARAMETER = "pid";
    /**
     * Any value of rfs, even an empty one, makes case 'c' and case 'u' take the object from the
     * session instead of creating it or reading it from storage.
     */
    public static final String READ_FROM_SESSION_PARAMETER = "rfs";

    /**
     * Values of the action parameter. process compares them with case-sensitive equals, and the
     * Back action is sent with the value Done.
     */
    public static final String ACTION_PARAMETER = "action";
    public static final String ACTION_EDIT = "Edit";
    public static final String ACTION_CANCEL = "Cancel";
    public static final String ACTION_SAVE = "Save";
    public static final String ACTION_SEARCH = "Search";
    public static final String ACTION_CLONE = "Clone";
    public static final String ACTION_DELETE = "Delete";
    public static final String ACTION_DELETE_WARNING = "ACTION_DELETE_WARNING";
    public static final String ACTION_NEXT = "Next";
    public static final String ACTION_BACK = "Done";
    public static final String ACTION_SHOW_LOGS = "Logs";
    public static final String ACTION_SHOW_HISTORY = "History";
    public static final String ACTION_VIEW_RESULTS = "View";
    public static final String ACTION_SHOW_CONTENTS = "Contents";
    public static final String ACTION_ALTERNATE_EDIT = "ACTION_ALTERNATE_EDIT";
    public static final String ACTION_ALTERNATIVE_ACTION_BUTTON = "ACTION_ALTERNATIVE_ACTION_BUTTON";
    public static final String ACTION_ALTERNATIVE_ACTION_SECOND_BUTTON = "ACTION_ALTERNATIVE_ACTION_SECOND_BUTTON";
    public static final String ACTION_USE_BROWSER_BACK_FUNCTION = "ACTION_USE_BROWSER_BACK_FUNCTION";

    /**
     * Session attribute holding a map from object UID to an object parked while the user edits
     * another object. performActionAlternateEdit adds entries, and case 'u' with aer, or a Cancel
     * or Save with ae, looks them up.
     */
    public static final String SESSION_ALTERNATE_EDIT_VALUES = "SESSION_ALTERNATE_EDIT_VALUE";
    public static final String PARAM_ALTERNATE_EDIT = "ae";
    public static final String PARAM_ALTERNATE_EDIT_RETURN = "aer";
    /**
     * ALTERNATE_EDIT_UID is the request parameter holding the UID of the object whose edit page to
     * open next. The tab names keep both the tab to open there and the tab to return to
     * afterwards.
     */
    public static final String ALTERNATE_EDIT_UID = "ALTERNATE_EDIT_UID";
    public static final String ALTERNATE_EDIT_TAB = "ALTERNATE_EDIT_TAB";
    public static final String ALTERNATE_EDIT_SIDE_TAB = "ALTERNATE_EDIT_SIDE_TAB";
    public static final String ALTERNATE_EDIT_TAB_RETURN = "ALTERNATE_EDIT_TAB_RETURN";
    public static final String ALTERNATE_EDIT_SIDE_TAB_RETURN = "ALTERNATE_EDIT_SIDE_TAB_RETURN";

    //javascript
    public static final String ACTION_JAVASCRIPT_ON_SAVE = "ACTION_JAVASCRIPT_ON_SAVE";
    
    /**
     * Request parameter that requestIsCSRFSafe compares with the user's session token before any
     * delete, save, search, custom action or AJAX call.
     */
    public static final String CSRF_PREVENTION_TOKEN = "session-token";
    public static final String UPLOADED_WALLPAPER = "UPLOADED_WALLPAPER";
    
    /**
     * Page codes returned by process to name the page the caller should include. The value 10 is
     * left out of this list because REDIRECT_TO_PARENT_URI uses it.
     */
    public static final int INCLUDE_PAGE_LIST_OBJECTS = 0;
    public static final int INCLUDE_PAGE_STANDARD_LIST_OBJECTS = 1;
    public static final int INCLUDE_PAGE_CRUD_FOR_OBJECT = 2;
    public static final int INCLUDE_PAGE_OBJECT_LANDING_PAGE = 3;
    public static final int INCLUDE_PAGE_OBJECT_DASHBOARD_LIST = 4;
    public static final int INCLUDE_PAGE_OBJECT_LOGS = 5;
    public static final int INCLUDE_PAGE_OBJECT_XML = 6;
    public static final int INCLUDE_PAGE_OBJECT_CONTENTS = 7;
    public static final int INCLUDE_PAGE_STANDARD_CATEGORIZED_LIST_OBJECTS = 8;
    public static final int INCLUDE_PAGE_CRUD_OBJECT_DISABLED = 9;
    public static final int INCLUDE_PAGE_CRUD_OBJECT_HISTORY = 11;
    
    //valid response codes instead of error responses
    public static final int CONTINUE_PROCESSING_RESPONSE = -1;
    /**
     * Codes that do not mean an error. CONTINUE_PROCESSING_RESPONSE (-1) passes between the
     * helpers here to mean "go on". REDIRECT_TO_PARENT_URI is the default result of afterDelete.
     * REDIRECT_ALREADY_SENT means sendRedirect or another writer has already produced the
     * response.
     */
    public static final int REDIRECT_TO_PARENT_URI = 10;
    public static final int REDIRECT_ALREADY_SENT = 307;
    
    //error response codes
    public static final int BAD_REQUEST = 400;
    /**
     * Every failed privilege or site check in process, processAJAXRequest and performSave returns
     * ACCESS_DENIED_OUT_OF_SCOPE. These are int results for the caller, not statuses set on the
     * response.
     */
    public static final int ACCESS_DENIED_OUT_OF_SCOPE = 401; // Also used in custom AJAX actions
    public static final int ACCESS_DENIED_PRODUCT = 402;
    public static final int ACCESS_DENIED_DISABLED = 403;
    public static final int OBJECT_NOT_FOUND = 404;
    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final int NOT_IMPLEMENTED = 503;
    public static final int ERROR_SAVING_OBJECT = 506;
    
    public static final String LOGICAL_OPERATOR_AND = "and";
    public static final String LOGICAL_OPERATOR_OR = "or";
    
    public static final String FIELD_OPENING_PAREN = "FIELD_OPENING_PAREN";
    public static final String FIELD_CLOSING_PAREN = "FIELD_CLOSING_PAREN";

    /**
     * A non-blank value of this parameter makes cases 'c', 'r' and 'u' skip page rendering, and
     * generateInternalAJAXResponse receives that value.
     */
    public static final String INTERNAL_AJAX_REQUEST = "INTERNAL_AJAX_REQUEST";
    // menu bar
    public static final String MENU_BAR_BUTTONS = "MENU_BAR_BUTTONS";
    /**
     * A non-blank value of this parameter on a request without an id sends process to
     * respondToMenuBarAction instead of the list page.
     */
    public static final String MENU_BAR_ACTION = "MENU_BAR_ACTION";

    //UIPlugin
    public static final String UI_NOTIFICATIONS = "UI_NOTIFICATIONS";
    
    public static final String WILDCARD = "*";
    /**
     * process stores this responder under this request attribute so that the included page can
     * call its getters.
     */
    public static final String RESPONDER = "responder";

    /**
     * URI this responder serves. init reads it through getRespondToURI to build redirectParentURI.
     */
    protected String respondToURI = null;
    /**
     * Targets for redirectRequestToList. redirectParentURI is used when includePageListObjects is
     * null or empty. redirectListParentURI is used when a list page exists and the request has no
     * id.
     */
    protected String redirectParentURI = null;
    protected String redirectListParentURI = null;

    /**
     * Paths of the pages behind the INCLUDE_PAGE codes. addObjectToRequest offers Logs or Contents
     * only when includePageObjectLogs or includePageObjectContents is non-null.
     */
    protected String includePageListObjects = null;
    protected String includePageCRUDForObject = null;
    protected String includePageCRUDObjectDisabled = null;
    protected String includePageObjectLandingPage = null;
    protected String includePageObjectDashboardList = null;
    protected String includePageObjectLogs = null;
    protected String includePageObjectContents = null;
    protected String includePageObjectActions = null;
    protected boolean showSideNavigation = true;

    /**
     * Set by init from nav. process looks it up in HTMLController.htmlResponders to run that
     * parent responder's doPrivilegeChecks.
     */
    protected String parentTabURI = null;
    protected String selectedSideNavigationURI = null;
    /**
     * isUploadable is false while this is null.
     */
    protected String uploadURL = null;
    /**
     * prepareListViewWrapper copies these into request attributes only when they are non-null.
     * createDynamicURLs runs at the start of each process call and may set them.
     */
    protected String templateURL = null;
    protected String createURL = null;
    
    /**
     * Starts as the subclass's prototype, whose class and privilege names drive the checks.
     * process sets its ID and then replaces it with the object read from storage or taken from the
     * session, so after a read it may be null.
     */
    protected CRUDObject targetObject = null;
    protected String pageTitle = "";
    protected String titleKey = null;
    /**
     * Left null by default, unlike listHeadings, so a page reading it must allow for null.
     */
    protected List<String> listMobileHeadings = null;
    protected List<String> listHeadings = new ArrayList<String>();
    /**
     * Filled by prepareListView. For accounts without full access, prepareListViewWrapper filters
     * this list in place to the current site, or empties it when there is no site.
     */
    protected List<CRUDObject> listObjects = new ArrayList<CRUDObject>();
    /**
     * Category name to objects. Each list is site-filtered in place in the same way as
     * listObjects.
     */
    protected HashMap<String, List<T>> categorizedListObjects = new HashMap<String, List<T>>();
    protected List<Log> logValues = new ArrayList<Log>();
    /**
     * Privilege required per AJAX action name or per target class name. processAJAXRequest tries
     * the action name first, then the class name, then falls back to the object's update
     * privilege.
     */
    protected static Map<String, String> requiredPrivilegesForAJAXRequests = new HashMap<String, String>();
    /**
     * Raw action and menu bar parameters. userAction also goes to BaseValidator and to
     * DeployableObject.readObjectChangesFromRequest.
     */
    protected String userAction = null;
    protected String menuBarAction = null;

    //AJAX fields
    protected String ajaxAction = null; // protected in order for subclasses to make excemptions
    /**
     * First character of the o parameter, set by process. processAJAXRequest uses its own local
     * copy instead.
     */
    protected char operation;
    /**
     * Overwritten at the start of every process or processAJAXRequest call, so an instance holds
     * the state of one request at a time.
     */
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected HttpSession session;
    protected Account user;
    /**
     * null for full access accounts. For other accounts it is the site found for the user's
     * current site ID, which is also null when no site has that ID.
     */
    protected Site currentSite;
    protected SiteChangeAction siteChangeAction;
    
    /**
     * Created on first use by getValidator, which captures request, targetObject and userAction as
     * they are at that moment.
     */
    protected BaseValidator<CRUDObject> validator;

    

    /**
     * Object class to its primary responder. It is created empty in the static block and filled by
     * initResponseMap.
     */
    private static Map<Class<? extends CRUDObject>, HTMLResponse<? extends CRUDObject>> htmlResponseMap;

    static {
        // Searches need the create privilege even for AJAX calls, because these class-name entries
        // take precedence over the default update privilege.
        requiredPrivilegesForAJAXRequests.put(AdvancedComputerSearch.class.getName(), "Create Advanced Computer Searches");
        requiredPrivilegesForAJAXRequests.put(AdvancedMobileDeviceSearch.class.getName(), "Create Advanced Mobile Device Searches");
        //Allow Logs to be accessed in subclasses. These are a bit odd cause the generic objects wont work in advanced search.
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_HISTORY", (new Policy().getPrivilegeRead()));
        // History actions are checked against a fresh Policy's read privilege, whichever object
        // they concern.
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_HISTORY_DETAILS", (new Policy().getPrivilegeRead()));

        // Read privilege of a fresh Computer, shared by all the computer log and history AJAX
        // actions below.
        String computerRead = (new Computer()).getPrivilegeRead();
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_APPLICATION_USAGE_LOGS", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_COMPUTER_USAGE_LOGS", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_POLICY_LOGS", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_AUDIT_LOGS", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_CASPER_REMOTE_LOGS", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_SCREEN_SHARING_LOGS", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_CASPER_IMAGING_LOGS", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_MANAGEMENT_HISTORY", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_HARDWARE_SOFTWARE_HISTORY", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOAD_USER_LOCATION_HISTORY", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_LOG_DETAILS", computerRead);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_READ_FILE_VAULT_2_KEY", computerRead);
        
        
        // Classroom loading needs the classroom read privilege.
        requiredPrivilegesForAJAXRequests.put("AJAX_LOAD_CLASSROOMS", (new Classroom()).getPrivilegeRead());

        // Both smart mobile device group actions need the group read privilege, not the update
        // privilege.
        String smartMobileDeviceGroupReadPrivilege = (new SmartMobileDeviceGroup()).getPrivilegeRead();
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_GET_ELIGIBLE_INELIGIBLE_NUMBERS", smartMobileDeviceGroupReadPrivilege);
        requiredPrivilegesForAJAXRequests.put("AJAX_ACTION_GET_WALLPAPER_COMMAND_HISTORY", smartMobileDeviceGroupReadPrivilege);

        // The registry is created here, empty. initResponseMap treats an empty map as "not yet
        // filled".
        htmlResponseMap = new HashMap<Class<? extends CRUDObject>, HTMLResponse<? extends CRUDObject>>();
    }

    public String getRespondToURI() {
        return respondToURI;
    }

    public String getParentTabURI() {
        return parentTabURI;
    }

    public String getUploadURL() {
        return uploadURL;
    }
    
    public void setUploadURL(String uploadURL) {
        this.uploadURL = uploadURL;
    }

    public String getIncludePageListObjects() {
        return includePageListObjects;
    }

    public String getIncludePageCRUDForObject() {
        return includePageCRUDForObject;
    }

    public String getIncludePageObjectLandingPage() {
        return includePageObjectLandingPage;
    }

    public String getIncludePageObjectDashboardList() {
        return includePageObjectDashboardList;
    }

    public String getIncludePageObjectLogs() {
        return includePageObjectLogs;
    }

    public String getIncludePageObjectContents() {
        return includePageObjectContents;
    }

    public String getIncludePageObjectActions() {
        return includePageObjectActions;
    }

    public String getRedirectParentURI() {
        return redirectParentURI;
    }

    public String getIncludePageCRUDObjectDisabled() {
        return includePageCRUDObjectDisabled;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getTitleKey() {
        return titleKey;
    }

    /**
     * Default false. isEnabled turns a responder off on hosted installs only when a subclass
     * returns true here.
     */
    public boolean isHideInCloud() {
        return false;
    }

    public boolean isShowSideNavigation() {
        return showSideNavigation;
    }

    public List<String> getListHeadings() {
        return listHeadings;
    }

    public List<String> getListMobileHeadings() {
        return listMobileHeadings;
    }

    public List<CRUDObject> getListObjects() {
        return listObjects;
    }

    /**
     * Returns 0 when listObjects has been set to null.
     */
    public int getListObjectsCount() {
        if (listObjects != null) {
            return listObjects.size();
        }
        return 0;
    }

    public Map<String, List<T>> getCategorizedListObjects() {
        return categorizedListObjects;
    }
    
    /**
     * Sums the sizes of all category lists and skips null ones. For example, {A: [x, y], B: null}
     * gives 2.
     */
    public int getCategorizedListObjectsCount() {
        int count = 0;
        if(categorizedListObjects != null){
            for(Map.Entry<String, List<T>> categorizedList : categorizedListObjects.entrySet()){
                List<T> deployableObjects = categorizedList.getValue();
                if(deployableObjects != null){
                    count += deployableObjects.size();
                }
            }
        }
        
        return count;
    }

    public List<Log> getLogValues() {
        return logValues;
    }

    /**
     * Handles one AJAX call in a fixed order: CSRF token, ajaxAction present, privilege, and then,
     * only when an id is given, loading the object, site scope, the built-in note action,
     * delegation to the object, paged work and finally respondToAJAXRequest. Without an id it goes
     * straight to respondToListAJAXRequest. It returns 0 when the call was handled here.
     */
    public int processAJAXRequest(HttpServletRequest req, HttpServletResponse res, Account u, Document xmldoc, Element root) {
        request = req;
        response = res;
        // The session is fetched here, which creates one if the request has none.
        session = request.getSession();
        user = u;
        
        ajaxAction = request.getParameter("ajaxAction");

        //get single site if user is site admin
        if(user.getAccessLevel() != Account.FULL_ACCESS) {
            currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
        } else {
            currentSite = null; // Prevent difference between full access accounts and the fact that there is a current site for the session wont return proper results during privilege checks
        }
        
        //CSRF Check
        if(!requestIsCSRFSafe()){
            // The token is checked before anything else, so even a call with no ajaxAction is
            // refused without it.
            jamfLog.warn("CSRF risk found (AJAX). Denying request.");
            return BAD_REQUEST;
        }
        
        // An AJAX call must name an action. Without one it is refused before any privilege lookup.
        if (ajaxAction == null) {
            jamfLog.debug("No AJAX Action found. Denying request.");
            return BAD_REQUEST;
        }
        
        // For example, AJAX_LOAD_CLASSROOMS needs the classroom read privilege. An unlisted action
        // on an AdvancedComputerSearch needs the search create privilege, and any other unlisted
        // action needs targetObject's update privilege. The later branches read targetObject, so
        // it must not be null here.
        if (requiredPrivilegesForAJAXRequests.containsKey(ajaxAction)) {
            if (!user.isPrivileged(requiredPrivilegesForAJAXRequests.get(ajaxAction))) {
                jamfLog.debug("User is not privileged for request.");
                return ACCESS_DENIED_OUT_OF_SCOPE;
            }
        } else if (requiredPrivilegesForAJAXRequests.containsKey(targetObject.getClass().getName())) {
            if (!user.isPrivileged(requiredPrivilegesForAJAXRequests.get(targetObject.getClass().getName()))) {
                jamfLog.debug("User is not privileged for request.");
                return ACCESS_DENIED_OUT_OF_SCOPE;
            }
        } else if (!user.isPrivileged(targetObject.getPrivilegeUpdate())) {
            jamfLog.debug("User is not privileged for request.");
            return ACCESS_DENIED_OUT_OF_SCOPE;
        }

        // Defaults to read when o is absent or empty. Only the first character counts.
        char operation = 'r'; // By default, read the object
        if (request.getParameter(OPERATION_PARAMETER) != null && !request.getParameter(OPERATION_PARAMETER).isEmpty()) {
            operation = request.getParameter(OPERATION_PARAMETER).charAt(0);
        }

        // If request is for a particular object
        if (request.getParameter("id") != null) {
            try {
                // Only the prototype's ID is set here. A non-numeric id such as abc throws and
                // gives BAD_REQUEST.
                int objectID = Integer.parseInt(request.getParameter("id"));
                targetObject.setID(objectID);
            } catch (Exception e) {
                jamfLog.debug("No object could be found.");
                return BAD_REQUEST;
            }

            // Any other operation character leaves the prototype with just its ID set.
            switch (operation) {
                case 'c':
                    // When the session holds no copy, targetObject stays the prototype with the
                    // given ID.
                    readObjectFromSession(); // If object is to be created, it must be in session (to provide dependencies)
                    break;
                case 'r':
                    // read may return null. The site check below then calls methods on
                    // targetObject.
                    targetObject = targetObject.read(user); // Read the object
                    castObject(); //convert to actual class type
                    break;
                case 'u': // If object is to be update/saved, or restored from session
                    readObjectFromSession(); // It must neccessarily be in session
                    break;
                case 'h':
                    // Placed in the session by addObjectToRequestForHistoryView when the history
                    // page was built.
                    Object historyObject = request.getSession().getAttribute("history_object"); //only set for history view
                    if (historyObject != null && historyObject instanceof CRUDObject) {
                        targetObject = (CRUDObject) historyObject;
                    }
                    // Removed whether or not it was usable, so each history page serves only one
                    // such AJAX call.
                    request.getSession().removeAttribute("history_object");
                    break;
                default:
                    break;
            }
            
            //enforce user specific privileges (hyper link out of scope of the object)
            if (user.getAccessLevel() != Account.FULL_ACCESS) {
                // An object whose privileges are all equal and whose read privilege is empty is
                // reachable through other objects, so it skips the site check.
                if(targetObject.isPrivilegesAreEqual() && targetObject.getPrivilegeRead().equals("")){
                    //viewable theough other admin objects. no explicit privileges. Do not do site check
                } else {
                    // A site account whose site ID matches no site is refused rather than checked
                    // against nothing.
                    if(currentSite == null) {
                        jamfLog.error("Attempted to verify Site access for a non-existant site: " + user.getCurrentSiteID());
                        return ACCESS_DENIED_OUT_OF_SCOPE;
                    }
                    // Objects not contained in the current site are refused. The computer IDs and
                    // object ID are logged at debug level to help trace the refusal.
                    if(!currentSite.containsObject(targetObject)) {
                        jamfLog.debug(currentSite.getComputerIDs());
                        jamfLog.debug(targetObject.getID());
                        jamfLog.warn("User attempted to access object out of scope");
                        return ACCESS_DENIED_OUT_OF_SCOPE;
                    }
                }
            }
            
            //handle your own AJAX request
            if(ajaxAction.equals("SUBMIT_NOTE_FOR_OBJECT")) {
                // Built-in action available on every responder. A blank note is not stored, yet
                // the call still returns 0 as handled.
                String note = request.getParameter("note");
                
                if(StringUtils.isNotBlank(note)) {
                    CRUDObjectHistory.addNote(targetObject, user, note);
                }
                return 0;
            }

            //handle AJAX request from a DeployableObject or if managed user
            boolean requestHandledByDeployableObject = false;
            // A DeployableObject or a User gets the first chance at the action. A true result
            // means it has already written its reply into the document.
            if(targetObject instanceof DeployableObject) {
                requestHandledByDeployableObject = ((DeployableObject) targetObject).respondToAJAXRequestForDeployableObject(request, xmldoc, root, ajaxAction, user);
            } else if (targetObject instanceof User) {
                requestHandledByDeployableObject = ((User) targetObject).respondToAJAXRequest(req, xmldoc, root, ajaxAction, user);
            }
            
            if(requestHandledByDeployableObject) {
                return 0;
            }
            
            jamfLog.debug("AJAX Request to " + this.getClass().getSimpleName() +  ": " + ajaxAction + " from " + req.getRemoteHost());
            // Check if there is paged work
            int result = PagedObjectManager.submitWork(req, res);
            // When submitWork returns 1 or BAD_REQUEST, that code is returned as it is. Any other
            // result passes the call on to the subclass's respondToAJAXRequest.
            if (result != 1 && result != BAD_REQUEST) {
                return respondToAJAXRequest(xmldoc, root);
            } else {
                return result;
            }
        } else {
            // No id means the call concerns the list, so no object is loaded and no site check
            // runs.
            return respondToListAJAXRequest(xmldoc, root);
        }
    }

    // NOTE: if an object is in the request, it is unchanged
    // if an object is in the session, it has changes
    public int process(HttpServletRequest req, HttpServletResponse res, Account u) {
        
        // Logs the URI together with the parameters as text at debug level.
        jamfLog.debug("Requested URI: " + req.getRequestURI() + ControllerUtils.getRequestParameters(req));
        //Generic methods for response objects
        req.setAttribute(HTMLResponse.RESPONDER, this);
        // The focus parameter is passed to the page as an attribute of the same name, or as null
        // when absent.
        req.setAttribute("focus", req.getParameter("focus"));
        
        // Shared fields for every helper and subclass hook below. They must be set before
        // createDynamicURLs and any other hook runs.
        request = req;
        response = res;
        session = request.getSession();
        user = u;
        
        //get single site if user is site admin
        if(user.getAccessLevel() != Account.FULL_ACCESS) {
            // Same site rule as in processAJAXRequest: null for full access accounts.
            currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
        } else {
            currentSite = null;
        }

        //recreate dynamic URLs between AJAX request and new page
        createDynamicURLs();

        /* see if there is a parent action and process it's list.. if there is no
         read parameter, we will assume it is a list processing request. */
        if (parentTabURI != null && HTMLController.htmlResponders.containsKey(parentTabURI)) {
            // Runs only when parentTabURI names a registered responder.
            try {
                /* create a blank action for the parent, so we can add their browsing stuff to our browsing stuff.
                 this allows for the parent to not be public, but also have their navigation show */
                HTMLResponse parentAction = HTMLController.htmlResponders.get(parentTabURI).getClass().newInstance();

                //we wont be populating the lists for efficient performance
                jamfLog.debug("Processing parent action list to populate navigation: " + parentAction.getClass().getSimpleName());
                // A fresh instance made by reflection gets only request and user, so its
                // doPrivilegeChecks cannot rely on session, response or site. Any failure is only
                // logged at debug level and the page continues.
                parentAction.request = request;
                parentAction.user = user;
                parentAction.doPrivilegeChecks();
            } catch (Exception e) {
                jamfLog.debug(e,e);
            }
        }

        // List request
        if (request.getParameter("id") == null) {
            // Requests without an id are list requests. Back, a menu bar action or the list page
            // are the only outcomes.
            userAction = request.getParameter("action");
            // Back from a list goes through redirectRequestToList, whose target depends on
            // includePageListObjects.
            if (userAction != null && userAction.equals(HTMLResponse.ACTION_BACK)) {
                jamfLog.debug("Redirecting to parent (back)...");
                redirectRequestToList();
                return HTMLResponse.REDIRECT_ALREADY_SENT;
            }
            
            // A menu bar action is handled before the read privilege check below.
            menuBarAction = request.getParameter(HTMLResponse.MENU_BAR_ACTION);
            if(StringUtils.isNotBlank(menuBarAction)){
                return respondToMenuBarAction();
            }
            
            // The list title is the plural name of the prototype, and the prototype's read
            // privilege guards the list. Without a prototype the list is prepared with no
            // privilege check here.
            if (targetObject != null) {
                if (user.isPrivileged(targetObject.getPrivilegeRead())) {
                    pageTitle = targetObject.getLocalizedPluralName(request);
                    return prepareListViewWrapper();
                } else {
                    // A denied list read is recorded in the change log as well as the application
                    // log.
                    CMLogManager.warn(user, "READ", targetObject);
                    jamfLog.warn("User attempted to read object out of scope");
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }

            } else {
                return prepareListViewWrapper();
            }
        }

        // All remaining requests must be request for a particular object
        try {
            // The prototype takes the requested ID. Reading, or replacing it from the session,
            // happens later per action or operation.
            int objectID = Integer.parseInt(request.getParameter("id"));
            targetObject.setID(objectID);
        } catch (Exception e) {
            jamfLog.debug("Could not parse object ID");
            return BAD_REQUEST;
        }

        // An id with no o is normalised by a redirect to o=r. Code 307 tells the caller the
        // response is already sent.
        if (request.getParameter(OPERATION_PARAMETER) == null || request.getParameter(OPERATION_PARAMETER).isEmpty()) {
            redirectRequestToRead();
            return HTMLResponse.REDIRECT_ALREADY_SENT;
        }

        // Only the first character is kept. For example, o=cup gives 'c'.
        operation = request.getParameter(OPERATION_PARAMETER).charAt(0);

        // Same site scope rule as for AJAX, plus the bypass below.
        if (user.getAccessLevel() != Account.FULL_ACCESS) {
            if(targetObject.isPrivilegesAreEqual() && targetObject.getPrivilegeRead().equals("")){
                //viewable theough other admin objects. no explicit privileges. Do not do site check
            } else {
                if(currentSite == null) {
                    jamfLog.error("Attempted to verify Site access for a non-existant site: " + user.getCurrentSiteID());
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
                //site aware objects must be in current site
                //OR non - site aware objects that are made viewable to site admins
                boolean bypassSiteCheck = targetObject.isViewableInSites() && !targetObject.isSiteAware();
                // For example, a site-aware object outside the current site is refused. An object
                // that is viewable in sites but not site-aware passes even though the site does
                // not contain it.
                if(!currentSite.containsObject(targetObject) && !bypassSiteCheck) {
                    jamfLog.warn("User attempted to access object out of scope");
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            }
        }
        
        //Handle Actions
        if (request.getParameter("action") != null) {
            // An action takes precedence over the operation switch below.
            userAction = request.getParameter("action");
            //Standard List Actions
            if (userAction.equals(HTMLResponse.ACTION_BACK)) {
                // Back from an object page also goes to the list.
                jamfLog.debug("Redirecting to parent (back)...");
                redirectRequestToList();
                return HTMLResponse.REDIRECT_ALREADY_SENT;
            }

            //Standard Read Actions
            if (userAction.equals(HTMLResponse.ACTION_CANCEL)) {
                // Cancel drops the session copy and goes to the alternate edit origin, the list or
                // the read page.
                return processCancel();
            }

            if (userAction.equals(HTMLResponse.ACTION_CLONE)) {
                if (user.isPrivileged(targetObject.getPrivilegeCreate())) {
                    
                    // Cloning starts from the stored object. getClone resets its ID and name, and
                    // the copy is parked in the session for the o=clone page.
                    targetObject = targetObject.read(user);
                    getClone(targetObject); //set to create
                    addObjectToSession();
                    redirectRequestToClone();
                    return HTMLResponse.REDIRECT_ALREADY_SENT;
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            }

            if (userAction.equals(HTMLResponse.ACTION_DELETE)) {
                //CSRF Check
                if(!requestIsCSRFSafe()){
                    jamfLog.warn("CSRF risk found. Denying request.");
                    return BAD_REQUEST;
                }
                
                // Delete order: CSRF token, delete privilege, a fresh read, beforeDelete, delete,
                // then afterDelete decides the result code.
                if (user.isPrivileged(targetObject.getPrivilegeDelete())) {
                    jamfLog.debug("Deleting object...");
                    targetObject = targetObject.read(user);
                    
                    // A false result from beforeDelete stops the delete and reports the response
                    // as already sent.
                    boolean shouldDelete = beforeDelete();
                    if(!shouldDelete) {
                        return HTMLResponse.REDIRECT_ALREADY_SENT;
                    }
                    
                    // The delete's success flag is handed to afterDelete, whose default ignores
                    // it.
                    boolean wasDeleteSuccessful = targetObject.delete(user);
                    return afterDelete(wasDeleteSuccessful);
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            }
            
            if (userAction.equals(HTMLResponse.ACTION_EDIT)) {
                // Edit only redirects to o=u. The edit page is built on that second request.
                if (user.isPrivileged(targetObject.getPrivilegeUpdate())) {
                    jamfLog.debug("Editing object...");
                    redirectRequestToEdit();
                    return HTMLResponse.REDIRECT_ALREADY_SENT;
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            }
            
            if (userAction.equals(HTMLResponse.ACTION_SAVE)) {
                //CSRF Check
                if(!requestIsCSRFSafe()){
                    jamfLog.warn("CSRF risk found. Denying request.");
                    return BAD_REQUEST;
                }
                
                jamfLog.debug("Saving object...");
                // Save works on the session copy made by the edit page. If there is none, the
                // prototype with only its ID is saved through performSave.
                readObjectFromSession();
                return performSave();
            }
            
            if (userAction.equals(HTMLResponse.ACTION_SEARCH)) {
                //CSRF Check
                if(!requestIsCSRFSafe()){
                    jamfLog.warn("CSRF risk found. Denying request.");
                    return BAD_REQUEST;
                }
                
                // Search needs the read privilege and a valid token.
                if (user.isPrivileged(targetObject.getPrivilegeRead())) {
                    jamfLog.debug("Redirecting to Search ...");
                    // The object is put on the request before the request's changes are read into
                    // it, so the page sees the same instance with the changes applied.
                    readObjectFromSession();
                    addObjectToRequest();
                    readObjectChangesFromRequest();
                    return processViewButton();
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            }
            
            if (userAction.equals(HTMLResponse.ACTION_SHOW_LOGS)) {
                // Logs, History, View and Contents are plain redirects to o=l, o=h, o=v and o=k,
                // which check privileges when they arrive.
                jamfLog.debug("Redirecting to Logs...");
                redirectRequestToLogs();
                return HTMLResponse.REDIRECT_ALREADY_SENT;
            }
            
            if (userAction.equals(HTMLResponse.ACTION_SHOW_HISTORY)) {
                jamfLog.debug("Redirecting to Notes...");
                redirectRequestToHistory();
                return HTMLResponse.REDIRECT_ALREADY_SENT;
            }
            
            if (userAction.equals(HTMLResponse.ACTION_VIEW_RESULTS)) {
                jamfLog.debug("Redirecting to View Results...");
                redirectRequestToViewResults();
                return HTMLResponse.REDIRECT_ALREADY_SENT;
            }
            
            if (userAction.equals(HTMLResponse.ACTION_SHOW_CONTENTS)) {
                jamfLog.debug("Redirecting to Contents...");
                redirectRequestToContents();
                return HTMLResponse.REDIRECT_ALREADY_SENT;
            }
            
            if (userAction.equals(HTMLResponse.ACTION_ALTERNATE_EDIT)) {
                // The alternate edit action is handled without the CSRF check that guards the
                // custom actions below.
                return performActionAlternateEdit();
            }
            
            //CSRF Check
            if(!requestIsCSRFSafe()){
                // Every remaining, custom action needs a valid token.
                jamfLog.warn("CSRF risk found. Denying request.");
                return BAD_REQUEST;
            }
            
            jamfLog.debug("Responding to custom action: " + userAction);
            //Handle custom action requests
            if (operation == 'r' || operation == 'l') {
                // On read or log pages the object is read fresh, so no request changes apply.
                targetObject = targetObject.read(user);
                addObjectToRequest();
            } else {
                // On edit or create pages the session copy takes the request's changes,
                // DeployableObjects also read their own fields, and the updated copy goes back
                // into the session before the subclass handles the action.
                readObjectFromSession();
                readObjectChangesFromRequest();
                if (targetObject instanceof DeployableObject) {
                    ((DeployableObject) targetObject).readObjectChangesFromRequest(request, userAction, u);
                }
                addObjectToSession();
            }
            return respondToCustomAction();
        }

        //Handle Operations
        switch (operation) {
            // Create covers a new blank object, an rfs reload from the session, o=clone and o=cup
            // uploads.
            case 'c':
                // Create the object, if user is privileged
                if (user.isPrivileged(targetObject.getPrivilegeCreate())) {
                    // rfs returns to a create page already in progress, for example after a failed
                    // save.
                    if (request.getParameter(HTMLResponse.READ_FROM_SESSION_PARAMETER) != null) {
                        jamfLog.debug("Reading created object from session...");
                        jamfLog.debug("targetObject: " + targetObject);
                        readObjectFromSession(); //this will fill object with intial values and replace them with request values
                        // readObjectFromSession keeps the prototype when the session has nothing,
                        // so in the code shown this is reached only when castObject leaves
                        // targetObject null.
                        if (targetObject == null) {
                            jamfLog.warn("Read of created object from session failed");
                            return HTMLResponse.BAD_REQUEST;
                        }
                    } else if (request.getParameter(HTMLResponse.OPERATION_PARAMETER).equals("clone")) {
                        // o=clone finishes the clone that redirectRequestToClone began. The copy
                        // with ID -1 is already in the session.
                        jamfLog.debug("Processing clone...");
                        readObjectFromSession();
                    } else if (request.getParameter(HTMLResponse.OPERATION_PARAMETER).equals("cup")) {
                        // o=cup uses the copy stored under the session identifier plus
                        // ":uploaded", when there is one.
                        jamfLog.debug("Processing upload...");
                        readObjectFromUpload();
                        
                        //newly uploaded objects in sites need to belong to current site
                        if(targetObject.isSiteAware() && currentSite != null) {
                            // An uploaded object that is site-aware is placed in the site
                            // account's current site.
                            targetObject.setSiteForEdit(currentSite.getID());
                        }
                        
                    } else {
                        jamfLog.debug("Processing create...");
                        //Register object as new
                        int code = initializeCreateObject();
                        // initializeCreateObject returns CONTINUE_PROCESSING_RESPONSE (-1) to go
                        // on. Any other code ends the request with that code.
                        if(code != CONTINUE_PROCESSING_RESPONSE) {
                            return code;
                        }
                        
                        //newly created objects in sites need to belong to current site
                        //admins get all options
                        if(targetObject.isSiteAware() && currentSite != null) {
                            // A site account's new object goes into its current site. Full access
                            // accounts get all site options for editing.
                            targetObject.setSiteForEdit(currentSite.getID());
                        } else if(targetObject.isSiteAware()) {
                            targetObject.initializeSitesForEdit();
                        }
                    }

                    //dont render the UI if this is an internal request (i.e. an upload targetObject
                    if (isInternalAJAXReq()) {
                        // Internal requests get a response from generateInternalAJAXResponse
                        // instead of a page.
                        castObject();
                        return processInternalAJAXReq();
                    } else {
                        // The new object is parked in the session so that Save and Cancel find it.
                        addObjectToSession();
                        
                        return prepareObjectViewWrapper();
                    }
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            // A delete through o=d is always refused. Deleting goes through action=Delete, which
            // checks the token.
            case 'd':
                jamfLog.debug("Ignoring delete opertaion...");
                return HTMLResponse.BAD_REQUEST;
            case 'h':
                // The history page needs the read privilege and an object that still exists.
                if (user.isPrivileged(targetObject.getPrivilegeRead())) {
                    jamfLog.debug("Processing history view...");
                    targetObject = targetObject.read(user);
                    if (targetObject == null) {
                        return HTMLResponse.OBJECT_NOT_FOUND;
                    }

                    // Stores the object in the session as history_object for the history AJAX
                    // calls.
                    addObjectToRequestForHistoryView();
                    return prepareHistoryView(); // If privileged, show the object
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            case 'k': // Show contents
                // The contents page follows the same pattern as history, with its own page setup.
                if (user.isPrivileged(targetObject.getPrivilegeRead())) {
                    jamfLog.debug("Processing contents view...");
                    targetObject = targetObject.read(user);
                    if (targetObject == null) {
                        return HTMLResponse.OBJECT_NOT_FOUND;
                    }
                    
                    addObjectToRequestForContentsView();
                    return prepareContentsView(); // If privileged, show the object
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            case 'l': // Show logs
                // The log page hides navigation through addObjectToRequestForLogView.
                if (user.isPrivileged(targetObject.getPrivilegeRead())) {
                    jamfLog.debug("Processing log view...");
                    targetObject = targetObject.read(user);
                    if (targetObject == null) {
                        return HTMLResponse.OBJECT_NOT_FOUND;
                    }
                    
                    addObjectToRequestForLogView();
                    return prepareLogView(); // If privileged, show the object
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            case 'r': //Read Object 
                // A plain read needs the read privilege. An ID that reads as null gives
                // OBJECT_NOT_FOUND.
                if (user.isPrivileged(targetObject.getPrivilegeRead())) {
                    jamfLog.debug("Processing read...");
                    targetObject = targetObject.read(user);
                    
                    if (targetObject == null) {
                        return HTMLResponse.OBJECT_NOT_FOUND;
                    }

                    // As in create, internal requests get an internal response instead of a page.
                    if (isInternalAJAXReq()) {
                        castObject();
                        return processInternalAJAXReq();
                    } else {
                        
                        // The object goes on the request only, not into the session. Requests
                        // store an unchanged object, the session a changed one.
                        addObjectToRequest();
                        return prepareObjectViewWrapper(); // If privileged, show the object
                    }
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            case 'u':
                // Update the object, if user is privileged and object is editable
                if (user.isPrivileged(targetObject.getPrivilegeUpdate())) {
                    // Update needs the update privilege. Its source is the session (rfs), the
                    // parked alternate edit map (aer), or storage.
                    jamfLog.debug("Processing update...");
                    // Read the object's values
                    if (request.getParameter(HTMLResponse.READ_FROM_SESSION_PARAMETER) != null) {
                        // A missing session copy leaves the prototype, which is not null, so the
                        // update page then opens with only the ID set.
                        jamfLog.debug("Using copy from session");
                        readObjectFromSession();
                        if (targetObject == null) {
                            jamfLog.warn("Could not find object in session");
                            return HTMLResponse.BAD_REQUEST; // If object is not in session, error              
                        }
                    } else if (request.getParameter(HTMLResponse.PARAM_ALTERNATE_EDIT_RETURN) != null) {
                        // aer holds the UID this object was parked under when the user left to
                        // edit another object.
                        String editId = request.getParameter(HTMLResponse.PARAM_ALTERNATE_EDIT_RETURN);
                        // The map is stored by performActionAlternateEdit. An unchecked cast is
                        // used because the session returns Object.
                        Map<String, CRUDObject> sessionEditObjects = (Map<String, CRUDObject>) session.getAttribute(HTMLResponse.SESSION_ALTERNATE_EDIT_VALUES);
                        CRUDObject editObj = null;

                        // No map means no parked object, and the code falls back to a read.
                        if (sessionEditObjects != null) {
                            editObj = sessionEditObjects.get(editId);
                        }
                        if (editObj != null) {
                            targetObject = editObj;
                            // Taken out of the map, so a second return with the same UID reads
                            // from storage instead.
                            sessionEditObjects.remove(editId);
                        } else {
                            // object is not in session
                            int readStatus = readAndInitSite();
                            // readAndInitSite returns BAD_REQUEST when the object cannot be read.
                            if(readStatus != CONTINUE_PROCESSING_RESPONSE) {
                                return readStatus;
                            }
                        }
                    } else {
                        // Default update path: read from storage and prepare sites for editing.
                        int readStatus = readAndInitSite();
                        if(readStatus != CONTINUE_PROCESSING_RESPONSE) {
                            return readStatus;
                        }
                    }

            
                    // Cast before isEditable, because the subclass check may depend on the
                    // concrete type.
                    castObject(); // ensure class has been set correctly

                    // isEditable can deny editing even when the user holds the update privilege.
                    if (isEditable()) {
                        //dont render the UI if this is an internal request (i.e. an upload targetObject
                        if (isInternalAJAXReq()) {
                            // castObject runs again on this path, just before the internal
                            // response.
                            castObject();
                            return processInternalAJAXReq();
                        } else {
                            // The object that will be edited is parked in the session for the
                            // coming Save or Cancel.
                            addObjectToSession();
                            return prepareObjectViewWrapper();
                        }
                    } else {
                        return ACCESS_DENIED_OUT_OF_SCOPE;
                    }
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            case 'v':
                // Show results, if user is privileged
                if (user.isPrivileged(targetObject.getPrivilegeRead())) {
                    // View results needs only the read privilege. The subclass's processViewButton
                    // decides the result, and its default is BAD_REQUEST.
                    jamfLog.debug("Processing execute view results...");
                    targetObject = targetObject.read(user);
                    if (targetObject == null) {
                        return HTMLResponse.OBJECT_NOT_FOUND;
                    }
                    addObjectToRequest();
                    return processViewButton();
                } else {
                    return ACCESS_DENIED_OUT_OF_SCOPE;
                }
            default:
                // Letters other than c, d, h, k, l, r, u and v end here.
                jamfLog.debug("Unknown operation...");
                return HTMLResponse.BAD_REQUEST;
        }
    }

    /**
     * Reads the object for editing. It returns BAD_REQUEST when the read gives null, otherwise
     * CONTINUE_PROCESSING_RESPONSE (-1).
     */
    private int readAndInitSite() {
        targetObject = targetObject.read(user);
        if (targetObject == null) {
            return HTMLResponse.BAD_REQUEST;
        }
        
        // Full access accounts see all sites in edit mode, otherwise site aware objects are in edit mode with
        // the correct site to avoid an accidental change of site
        if (SiteHelper.isSiteAware() && targetObject.isSiteAware() && 
                user.getAccessLevel() == Account.FULL_ACCESS) {
            // Only full access accounts get every site loaded for editing, and only when sites are
            // in use and the object is site-aware.
            targetObject.initializeSitesForEdit();
        }
        return CONTINUE_PROCESSING_RESPONSE;
    }

    /**
     * Title is "History for" plus the localized type, followed by the name when there is one.
     */
    private void addObjectToRequestForHistoryView() {
        pageTitle = "History for " + targetObject.getLocalizedName(request);
        if (targetObject.getName() != null) {
            pageTitle += " " + targetObject.getName();
        }
        // Read back and removed by the first history AJAX call with o=h.
        request.getSession().setAttribute("history_object", targetObject);
        request.setAttribute("history", CRUDObjectHistory.getHistory(targetObject));
    }

    /**
     * The history page keeps the Back button visible.
     */
    private int prepareHistoryView() {
        request.setAttribute(HTMLResponse.SUPPRESS_LIST_BACK_BUTTON, false);
        return HTMLResponse.INCLUDE_PAGE_CRUD_OBJECT_HISTORY;
    }

    /**
     * Runs the subclass's prepareListView first, then adds menu buttons, notifications and dynamic
     * URLs, then filters the lists for site accounts, and calls afterPrepareListViewWrapper last.
     * Its result is the subclass's code.
     */
    private int prepareListViewWrapper() {
        request.setAttribute(HTMLResponse.SUPPRESS_LIST_BACK_BUTTON, false);

        int returnValue = prepareListView();

        //UI Notification framework 
        request.setAttribute(HTMLResponse.MENU_BAR_BUTTONS, getMenuBarButtons());
        // Notifications are looked up from listObjects before the site filter below runs.
        request.setAttribute(HTMLResponse.UI_NOTIFICATIONS, getListUINotifications());
        
        //dynamic urls
        if(createURL != null) {
            request.setAttribute("createURL", createURL);
        }
        if(templateURL != null) {
            request.setAttribute("templateURL", templateURL);
        }
        
        //filter lists if site admin
        if (user.getAccessLevel() != Account.FULL_ACCESS) {
            if(currentSite != null) {
                // Filters in place, so getListObjects and the counts afterwards see only objects
                // in the current site.
                currentSite.filterArrayList(listObjects);

                for(List<T> sso : categorizedListObjects.values()) {
                    currentSite.filterArrayList(sso);
                }
            } else {
                // A site account without a resolvable site sees empty lists rather than all
                // objects.
                jamfLog.debug("Site admin has no site. Removing all objects.");
                listObjects.clear();
                categorizedListObjects.clear();
            }
        }
        
        afterPrepareListViewWrapper();
        return returnValue;
    }
    
    /**
     * Empty hook that runs after the lists have been filtered. Subclasses may override it.
     */
    protected void afterPrepareListViewWrapper() {
        
    }

    /**
     * Adds object notifications before the subclass builds the object page.
     */
    private int prepareObjectViewWrapper() {

        //UI Notification framework 
        request.setAttribute(HTMLResponse.UI_NOTIFICATIONS, getObjectUINotifications());
        return prepareObjectView();
    }

    /**
     * Empty list when targetObject is null. A LinkedList is returned so callers can add to it.
     */
    private List<UINotificationWrapper> getObjectUINotifications() {
        List<UINotificationWrapper> output = new LinkedList<UINotificationWrapper>();

        if (targetObject != null) {
            output.addAll(UINotificationService.getNotificationsForObject(targetObject));
        }

        return output;
    }

    /*
     This cnould be huge results if each object has many notifications,
     but normally it's a very isngle notification such as parent user
     */
    private Map<Integer, List<UINotificationWrapper>> getListUINotifications() {
        // Uses only the first list object's getObjectID for the whole list, so every object is
        // looked up as that type. An empty or null list gives an empty map.
        Map<Integer, List<UINotificationWrapper>> output = new HashMap<Integer, List<UINotificationWrapper>>();

        if (listObjects != null && !listObjects.isEmpty()) {
            CRUDObject object = listObjects.get(0);
            output = UINotificationService.getNotificationsForType(object.getObjectID());
        }

        return output;
    }

    /**
     * Default is no menu bar buttons. A new empty list is returned on each call.
     */
    public List<MenuBarButton> getMenuBarButtons() {
        List<MenuBarButton> result = new LinkedList<>();
        
        return result;
    }

    /**
     * Default for subclasses without a View button. Search and o=v then end with BAD_REQUEST.
     */
    protected int processViewButton() {
        return HTMLResponse.BAD_REQUEST;
    }

    /**
     * Hook run near the start of every process call, before any list or object handling, to set
     * URLs such as createURL.
     */
    protected void createDynamicURLs() {
    }
    
    /**
     * The sub tab set and the sub tab are copied only as a pair, so a lone sub tab never
     * overwrites the saved set.
     */
    private void addNavigationToSession() {
        copyAttributeToSessionFromRequest(SELECTED_TAB_PARAMETER);
        copyAttributeToSessionFromRequest(SELECTED_SIDE_TAB_PARAMETER);
        
        if (request.getParameter(SELECTED_SUB_TAB_SET_PARAMETER) != null
                && request.getParameter(SELECTED_SUB_TAB_PARAMETER) != null) {
            copyAttributeToSessionFromRequest(SELECTED_SUB_TAB_SET_PARAMETER);
            copyAttributeToSessionFromRequest(SELECTED_SUB_TAB_PARAMETER);
        }
    }

    private void addAlternateEditNavigationToSession() {
        // Saves the tabs chosen for the other object's edit page under the alternate edit names.
        addAttributeToSessionFromRequest(SELECTED_TAB_PARAMETER, ALTERNATE_EDIT_TAB);
        addAttributeToSessionFromRequest(SELECTED_SIDE_TAB_PARAMETER, ALTERNATE_EDIT_SIDE_TAB);

        //use the return navigation in the event of a cancel or save
        copyAttributeToSessionFromRequest(ALTERNATE_EDIT_TAB_RETURN);
        copyAttributeToSessionFromRequest(ALTERNATE_EDIT_SIDE_TAB_RETURN);
    }

    private void copyAttributeToSessionFromRequest(String attribute) {
        addAttributeToSessionFromRequest(attribute, attribute);
    }

    /**
     * Reads the request parameter named by the second argument and stores it under the session
     * attribute named by the first. Nothing happens when the parameter is absent.
     */
    private void addAttributeToSessionFromRequest(String attribute, String tab) {
        if (request.getParameter(tab) != null) {
            session.setAttribute(attribute, request.getParameter(tab));
        }
    }

    /**
     * Clears all four saved tab keys so the next page opens on its default tabs.
     */
    protected void removeNavigationFromSession() {
        if(session.getAttribute(HTMLResponse.SELECTED_TAB_PARAMETER) != null) {
            session.removeAttribute(HTMLResponse.SELECTED_TAB_PARAMETER);
        }

        if(session.getAttribute(HTMLResponse.SELECTED_SIDE_TAB_PARAMETER) != null) {
            session.removeAttribute(HTMLResponse.SELECTED_SIDE_TAB_PARAMETER);
        }

        if(session.getAttribute(HTMLResponse.SELECTED_SUB_TAB_SET_PARAMETER) != null) {
            session.removeAttribute(HTMLResponse.SELECTED_SUB_TAB_SET_PARAMETER);
        }

        if(session.getAttribute(HTMLResponse.SELECTED_SUB_TAB_PARAMETER) != null) {
            session.removeAttribute(HTMLResponse.SELECTED_SUB_TAB_PARAMETER);
        }
    }

    /**
     * Restores the tabs saved at alternate edit time as the current tabs. A null return value
     * removes the attribute, as the servlet API defines for setAttribute.
     */
    private void useAlternateEditReturnNavigation() {
        session.setAttribute(SELECTED_TAB_PARAMETER, session.getAttribute(ALTERNATE_EDIT_TAB_RETURN));
        session.setAttribute(SELECTED_SIDE_TAB_PARAMETER, session.getAttribute(ALTERNATE_EDIT_SIDE_TAB_RETURN));
    }

    /**
     * Clears all alternate edit tab keys once the return redirect is under way.
     */
    private void removeAlternateEditNavigationFromSession() {
        session.removeAttribute(ALTERNATE_EDIT_TAB);
        session.removeAttribute(ALTERNATE_EDIT_SIDE_TAB);
        session.removeAttribute(ALTERNATE_EDIT_TAB_RETURN);
        session.removeAttribute(ALTERNATE_EDIT_SIDE_TAB_RETURN);
    }
    
    /**
     * Returns "nav=" plus the URL-encoded value, or "" when nav is absent, so callers add the "&"
     * or "?" themselves.
     */
    private String getNavParameter(){
        String result = "";
        String nav = request.getParameter(HTMLResponse.NAVIGATION_PARAMETER);
        if(nav != null) {
            result = HTMLResponse.NAVIGATION_PARAMETER + "=" + HTMLEncoding.encodeURL(nav);
        }
        return result;
    }

    /**
     * Passes null through instead of encoding it.
     */
    private static String encodeParameterValue(String value) {
        return value == null ? null : HTMLEncoding.encodeURL(value);
    }

    /**
     * Saves tab choices to the session, then redirects to the read page with po, pid, the
     * preserved parameters and nav carried along.
     */
    protected void redirectRequestToRead() {
        try {
            addNavigationToSession();

            // For example, URI /policies.html and ID 42 give /policies.html?id=42&o=r, and then
            // &po=…&pid=… when those are set.
            String url = request.getRequestURI() + "?id=" + targetObject.getID() + "&" + HTMLResponse.OPERATION_PARAMETER + "=" + HTMLResponse.OPERATION_READ;
            if (request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER) != null && !request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER).equals("") && !request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER).equalsIgnoreCase("null")) {
                url += "&" + HTMLResponse.PARENT_OPERATION_PARAMETER + "=" + encodeParameterValue(request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER));
            }
            if (request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER) != null && !request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER).equals("") && !request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER).equalsIgnoreCase("null")) {
                url += "&" + HTMLResponse.PARENT_OBJECT_ID_PARAMETER + "=" + encodeParameterValue(request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER));
            }

            //preserver additional parameters
            if (getPreservedParamNames() != null) {
                // Each preserved name is appended with the value the current request holds for it.
                for (String param : getPreservedParamNames()) {
                    url += "&" + param + "=" + encodeParameterValue(request.getParameter(param));
                }
            }
            
            // nav comes last.
            String navParam = getNavParameter();
            if(!navParam.isEmpty()){
                url += "&" + navParam;
            }
            
            // An IOException or any other error is only logged. The caller still returns
            // REDIRECT_ALREADY_SENT.
            response.sendRedirect(url);
        } catch (Exception e) {
            jamfLog.error("Error in redirectRequestToRead: " + e.toString());
        }
    }

    /**
     * Same URL building as redirectRequestToRead, but with o=u.
     */
    protected void redirectRequestToEdit() {
        try {
            addNavigationToSession();
            String url = request.getRequestURI() + "?id=" + targetObject.getID() + "&" + HTMLResponse.OPERATION_PARAMETER + "=u";
            if (request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER) != null && !request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER).equals("") && !request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER).equalsIgnoreCase("null")) {
                url += "&" + HTMLResponse.PARENT_OPERATION_PARAMETER + "=" + encodeParameterValue(request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER));
            }
            if (request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER) != null && !request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER).equals("") && !request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER).equalsIgnoreCase("null")) {
                url += "&" + HTMLResponse.PARENT_OBJECT_ID_PARAMETER + "=" + encodeParameterValue(request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER));
            }

            //preserver additional parameters
            if (getPreservedParamNames() != null) {
                for (String param : getPreservedParamNames()) {
                    url += "&" + param + "=" + encodeParameterValue(request.getParameter(param));
                }
            }
            
            String navParam = getNavParameter();
            if(!navParam.isEmpty()){
                url += "&" + navParam;
            }

            response.sendRedirect(url);
        } catch (Exception e) {
            jamfLog.error("Error in redirectRequestToEdit: " + e.toString());
        }
    }
    
    /*
     Override if you wish to perform a check before deleting an object
    
     Also useful if a previous object needs to be loaded from the database
     in order to notify a search of the object's removal for site permisions updating
     */
    public boolean beforeDelete(){
        // Default lets every delete go ahead. When an override returns false, process reports
        // REDIRECT_ALREADY_SENT, so that override must produce the response itself.
        return true;
    }
    
    public int afterDelete(boolean wasDeleteSuccessful){
        // Default ignores the success flag and asks the caller to redirect to the parent URI.
        return HTMLResponse.REDIRECT_TO_PARENT_URI;
    }

    /**
     * Same URL building as redirectRequestToRead, but with o=clone. The full string clone is what
     * case 'c' tests.
     */
    private void redirectRequestToClone() {
        try {
            addNavigationToSession();
            String url = request.getRequestURI() + "?id=" + targetObject.getID() + "&" + HTMLResponse.OPERATION_PARAMETER + "=clone";
            if (request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER) != null && !request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER).equals("") && !request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER).equalsIgnoreCase("null")) {
                url += "&" + HTMLResponse.PARENT_OPERATION_PARAMETER + "=" + encodeParameterValue(request.getParameter(HTMLResponse.PARENT_OPERATION_PARAMETER));
            }
            if (request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER) != null && !request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER).equals("") && !request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER).equalsIgnoreCase("null")) {
                url += "&" + HTMLResponse.PARENT_OBJECT_ID_PARAMETER + "=" + encodeParameterValue(request.getParameter(HTMLResponse.PARENT_OBJECT_ID_PARAMETER));
            }

            //preserver additional parameters
            if (getPreservedParamNames() != null) {
                for (String param : getPreservedParamNames()) {
                    url += "&" + param + "=" + encodeParameterValue(request.getParameter(param));
                }
            }

            String navParam = getNavParameter();
            if(!navParam.isEmpty()){
                url += "&" + navParam;
            }
            response.sendRedirect(url);
        } catch (Exception e) {
            jamfLog.error("Error in redirectRequestToClone: " + e.toString());
        }
    }

    /**
     * Redirects to o=v with only id and nav. po and pid are not carried.
     */
    private void redirectRequestToViewResults() {
        try {
            addNavigationToSession();
            String url = request.getRequestURI() + "?id=" + targetObject.getID() + "&" + HTMLResponse.OPERATION_PARAMETER + "=v";
            
            String navParam = getNavParameter();
            if(!navParam.isEmpty()){
                url += "&" + navParam;
            }
            response.sendRedirect(url);
        } catch (Exception e) {
            jamfLog.error("Error in redirectRequestToList: " + e.toString());
        }
    }

    /**
     * Redirects to o=l with only id and nav.
     */
    private void redirectRequestToLogs() {
        try {
            addNavigationToSession();
            String url = request.getRequestURI() + "?id=" + targetObject.getID() + "&" + HTMLResponse.OPERATION_PARAMETER + "=" + HTMLResponse.OPERATION_LOG;
            
            String navParam = getNavParameter();
            if(!navParam.isEmpty()){
                url += "&" + navParam;
            }
            response.sendRedirect(url);
        } catch (Exception e) {
            jamfLog.error("Error in redirectRequestToList: " + e.toString());
        }
    }

    /**
     * Redirects to o=h with only id and nav.
     */
    private void redirectRequestToHistory() {
        try {
            addNavigationToSession();
            String url = request.getRequestURI() + "?id=" + targetObject.getID() + "&" + HTMLResponse.OPERATION_PARAMETER + "=h";
            
            String navParam = getNavParameter();
            if(!navParam.isEmpty()){
                url += "&" + navParam;
            }
            response.sendRedirect(url);
        } catch (Exception e) {
            jamfLog.error("Error in redirectRequestToList: " + e.toString());
        }
    }
    
    /**
     * Redirects to o=k with only id and nav.
     */
    private void redirectRequestToContents() {
        try {
            addNavigationToSession();
            String url = request.getRequestURI() + "?id=" + targetObject.getID() + "&" + HTMLResponse.OPERATION_PARAMETER + "=k";
            
            String navParam = getNavParameter();
            if(!navParam.isEmpty()){
                url += "&" + navParam;
            }
            response.sendRedirect(url);
        } catch (Exception e) {
            jamfLog.error("Error in redirectRequestToList: " + e.toString());
        }
    }

    /**
     * For example, with a list page and no id it goes to redirectListParentURI when that is set.
     * With an id it goes to this URI, plus ?nav=… when nav is present. Without a list page it goes
     * to redirectParentURI.
     */
    private void redirectRequestToList() {
        try {
            // An empty string counts the same as no list page.
            if (includePageListObjects != null && !includePageListObjects.equals("")) {
                if (redirectListParentURI != null && request.getParameter("id") == null) {
                    response.sendRedirect(redirectListParentURI);
                } else {
                    String navParam = getNavParameter();
                    if(!navParam.isEmpty()){
                        navParam = "?" + navParam;
                    }
                    response.sendRedirect(request.getRequestURI() + navParam);
                }
            } else {
                // sendRedirect with a null redirectParentURI throws, and the catch below logs
                // that.
                response.sendRedirect(redirectParentURI);
            }
        } catch (Exception e) {
            jamfLog.error("Error in redirectRequestToList: " + e.toString());
        }
    }

    protected int processCancel() {
        // The session copy is dropped first, so the unsaved changes are discarded whichever way
        // the request continues.
        removeObjectFromSession();
        int responseCode = performActionAlternateEditReturn();
        
        // A negative code (-1) means there was no ae to return to. For example, cancelling a new
        // object (ID -1) goes to the list, and cancelling a saved object with ID 42 goes to its
        // read page. A missing parked object gives BAD_REQUEST (400), which is returned unchanged.
        if (responseCode < 0) {
            if (targetObject.getID() == -1) {
                jamfLog.debug("Redirecting to list (cancel)...");
                redirectRequestToList();
                responseCode = HTMLResponse.REDIRECT_ALREADY_SENT;
            } else {
                jamfLog.debug("Redirecting to read (cancel)...");
                redirectRequestToRead();
                responseCode = HTMLResponse.REDIRECT_ALREADY_SENT;
            }
        }
        
        return responseCode;
    }

    /**
     * When ae is present, sends the user back to the edit page of the object parked under that
     * UID, restoring the saved return tabs. It returns CONTINUE_PROCESSING_RESPONSE when there is
     * no ae or the redirect throws.
     */
    private int performActionAlternateEditReturn() {
        if (request.getParameter(HTMLResponse.PARAM_ALTERNATE_EDIT) != null) {
            String editObjectId = request.getParameter(HTMLResponse.PARAM_ALTERNATE_EDIT);
            try {
                Map<String, CRUDObject> sessionObjects = (Map<String, CRUDObject>) session.getAttribute(HTMLResponse.SESSION_ALTERNATE_EDIT_VALUES);
                // A missing map and an unknown UID both count as not found.
                CRUDObject editObject = sessionObjects != null ? sessionObjects.get(editObjectId) : null;
                if (editObject == null) {
                    return HTMLResponse.BAD_REQUEST;
                }
                // The edit link carries aer with the parked object's UID, which case 'u' uses to
                // take it back out of the map.
                String redirectUrl = editObject.getHyperlink('u', new BasicNameValuePair(PARAM_ALTERNATE_EDIT_RETURN, editObject.getUID()));

                // The return tabs must be copied before the alternate edit keys are removed.
                useAlternateEditReturnNavigation();
                removeAlternateEditNavigationFromSession();
                response.sendRedirect(redirectUrl);

                return HTMLResponse.REDIRECT_ALREADY_SENT;
            } catch (IOException e) {
                jamfLog.error("Failed to redirect from alternate edit " + editObjectId, e);
                // A failed redirect lets the caller carry on as if no ae had been given.
                return CONTINUE_PROCESSING_RESPONSE;
            }
        }
        return CONTINUE_PROCESSING_RESPONSE;
    }

    /**
     * Parks the current object, with the request's changes, in the session map under its UID, then
     * redirects to the edit page of the object named by ALTERNATE_EDIT_UID, passing ae so that
     * Save or Cancel there can return.
     */
    private int performActionAlternateEdit() {
        // Works on the session copy from the current edit page.
        readObjectFromSession();
        //may need to save your context object
        boolean ok = true;
        // Request changes are read only on create or update pages. On other pages the object is
        // parked as it is.
        if (request.getParameter(HTMLResponse.OPERATION_PARAMETER) != null) {
            if (request.getParameter(HTMLResponse.OPERATION_PARAMETER).charAt(0) == 'c'
                    || request.getParameter(HTMLResponse.OPERATION_PARAMETER).charAt(0) == 'u') {
                if (targetObject instanceof DeployableObject) {
                    ((DeployableObject) targetObject).readObjectChangesFromRequest(request, userAction, user);
                }
                // A false result means invalid input. The object is not parked and the page is
                // shown again with errors.
                ok = readObjectChangesFromRequest();
            }
        }
        // The redirect code is returned even when sending it threw, and the exception is only
        // logged.
        if (ok) {
            //make the current object the HTML focus
            try {
                // Reuses the existing map so that several objects can be parked at once.
                Map<String, CRUDObject> sessionEditObjects = (HashMap<String, CRUDObject>) session.getAttribute(HTMLResponse.SESSION_ALTERNATE_EDIT_VALUES);
                if (sessionEditObjects == null) {
                    sessionEditObjects = new HashMap<String, CRUDObject>();
                }

                // Keyed by UID. A second park of the same object replaces the first.
                sessionEditObjects.put(targetObject.getUID(), targetObject);
                session.setAttribute(HTMLResponse.SESSION_ALTERNATE_EDIT_VALUES, sessionEditObjects);

                // UID of the object whose edit page opens next. ObjectConstants resolves it to
                // that object.
                String uid = request.getParameter(ALTERNATE_EDIT_UID);
                // The redirect below calls a method on the result, so the UID must resolve to an
                // object.
                CRUDObject redirectObject = ObjectConstants.getObjectForUID(uid, null);
                String redirectUrl = redirectObject.getHyperlink('u', new BasicNameValuePair(PARAM_ALTERNATE_EDIT, targetObject.getUID()));

                // Saves the target's tabs and the return tabs before leaving.
                addAlternateEditNavigationToSession();
                response.sendRedirect(redirectUrl);
            } catch (IOException e) {
                jamfLog.error("", e);
            }
            return HTMLResponse.REDIRECT_ALREADY_SENT;
        } else {
            //save error on object
            addObjectToSession();
            // Invalid input keeps the user on the current page with its errors.
            return prepareObjectViewWrapper();
        }
    }

    // this is very tightly coupled to processing of the save 
    protected int performSave() {
        // Called from process after readObjectFromSession. It applies the request's changes to the
        // session copy, creates it when its ID is -1 or updates it otherwise, then clears the
        // session copy, uploads any file, runs performSaveComplete and redirects. Any exception
        // gives ERROR_SAVING_OBJECT.
        jamfLog.debug("Saving object...");
        try{
        
        //Do normal object page save
        if (targetObject instanceof DeployableObject) {
            ((DeployableObject) targetObject).readObjectChangesFromRequest(request, userAction, user);
        }
        
        // A false result takes the else branch: the object keeps its errors, goes back into the
        // session and the edit page is shown again.
        if (readObjectChangesFromRequest()) {
            //set ID and check privileges
            if (targetObject.getID() == -1) { // If this is a new object
                // A site account's new object is placed in its current site before the privilege
                // check and the create.
                if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.SITE_ACCESS) {
                    targetObject.setSiteForEdit(currentSite.getID());
                }

                // Create privilege is checked only now, after the changes have been read and
                // validated.
                if (!user.isPrivileged(targetObject.getPrivilegeCreate())) {
                    return HTMLResponse.ACCESS_DENIED_OUT_OF_SCOPE;
                }

                // A failed create returns ERROR_SAVING_OBJECT, and the session copy remains for
                // another try.
                if (!targetObject.create(user)) {
                    return HTMLResponse.ERROR_SAVING_OBJECT;
                }
                
                //apply the site changes from the editing session
                if (!(targetObject instanceof ConfigurationProfile)) { // the ConfigurationProfile is an exception
                    // Site choices made while editing are applied after the create succeeds.
                    // ConfigurationProfile objects skip this step.
                    SiteHelper.updateSiteForTargetObjectIfAware(targetObject); 
                }
                
            } else { // an old object
                // Check if user is privileged to edit the object
                if (!user.isPrivileged(targetObject.getPrivilegeUpdate())) {
                    // Existing objects need the update privilege.
                    return HTMLResponse.ACCESS_DENIED_OUT_OF_SCOPE;
                }                
                // Save the object & see if it can be updated
                if (!save()) {
                    // save() defaults to targetObject.update. Subclasses may replace it.
                    return HTMLResponse.ERROR_SAVING_OBJECT;
                }
                
                // Only full access saves apply the site changes from the editing session
                if(user.getAccessLevel() == Account.FULL_ACCESS) {
                    // Site accounts keep the object's site unchanged when they save it.
                    SiteHelper.updateSiteForTargetObjectIfAware(targetObject);
                }
            }

            // update the session
            removeObjectFromSession();

            // If object is uploadable, upload its file
            if (targetObject instanceof Uploadable) {
                // The upload starts only after the object has been stored.
                invokeUpload((Uploadable) targetObject);
            }
            // Runs after the session copy is removed and before any redirect is sent.
            performSaveComplete(true);
            // A pending alternate edit return takes precedence over the usual redirect to the read
            // page.
            int responseCode = performActionAlternateEditReturn();
            if (responseCode < 0) {
                redirectRequestToRead();
                responseCode = HTMLResponse.REDIRECT_ALREADY_SENT;
            }
            return responseCode;
        } else {
            //save error on object
            performSaveComplete(false);
            addObjectToSession();
            return prepareObjectViewWrapper();
        }
        } catch (Exception e){
            // Catches everything from change reading to the redirect, so a thrown hook shows as a
            // save error.
            jamfLog.error("An unhandled exception occurred during a save operation", e);
            return HTMLResponse.ERROR_SAVING_OBJECT;
        }

    }
    
    /*
    Subclass and override        
    */
    protected void invokeUpload(Uploadable u) {
        // Starts the upload only when there is a holder and it is not already uploading, so a
        // repeated save does not start a second transfer.
        if(u.getFileUploadHolder() != null) {
            if(!u.getFileUploadHolder().isUploading()) {
                u.getFileUploadHolder().upload();
            }
        }
    }
    
    /*
    Give let each class perform their final operations before the response is redirected.
    Operations should not involve sending an HTTP response.
    */
    public void performSaveComplete(boolean success) {
        
    }
    
    /**
     * Turns the object that was read into a new unsaved copy in place: sites ready for editing, ID
     * -1 and the name plus " copy".
     */
    protected void getClone(CRUDObject original) {
        jamfLog.debug("Cloning object...");
        // Sites are loaded for editing so the copy can be assigned before its first save.
        original.initializeSitesForEdit();
        // ID -1 makes performSave and processCancel treat the copy as new.
        original.setID(-1);                                 // set ID to -1 since we are creating
        // For example, Printer becomes Printer copy. A null name becomes null copy.
        original.setName(original.getName() + " copy");   // update the name
        
        // A self service object's notification also gets ID -1, so saving the copy creates a new
        // notification rather than reusing the original's.
        if(original instanceof SelfServiceObject) {
            SelfServiceObject sso = ((SelfServiceObject) original);
            sso.getNotification().setID(-1);
        }
    }
    
    /**
     * Default update step for performSave. Its result decides between ERROR_SAVING_OBJECT and
     * success.
     */
    protected boolean save() {
        return targetObject.update(user);
    }

    /**
     * Looks for the uploaded copy under the session identifier plus ":uploaded". When none is
     * there, the prototype stays in place.
     */
    private void readObjectFromUpload() {
        jamfLog.debug("Reading uploaded version");
        String identifier = targetObject.getSessionIdentifier() + ":uploaded";
        jamfLog.debug(identifier);
        if (session.getAttribute(identifier) != null) {
            targetObject = (CRUDObject) session.getAttribute(identifier);
            castObject();
        }
    }

    /**
     * Replaces targetObject with the session copy under its session identifier. Without one it
     * keeps the current object unchanged, which callers such as the create path rely on.
     */
    protected void readObjectFromSession() {
        jamfLog.debug("Reading object from session");
        jamfLog.debug(targetObject.getSessionIdentifier());
        // The key comes from the current object, so the prototype's ID must already be set when
        // the key depends on it.
        if (session.getAttribute(targetObject.getSessionIdentifier()) != null) {
            targetObject = (CRUDObject) session.getAttribute(targetObject.getSessionIdentifier());
            castObject();
        }
    }

    /**
     * Removes the session copy, if any, so that later rfs requests do not find stale edits.
     */
    private void removeObjectFromSession() {
        jamfLog.debug("Removing object from session");
        if (session.getAttribute(targetObject.getSessionIdentifier()) != null) {
            session.removeAttribute(targetObject.getSessionIdentifier());
        }
    }

    /**
     * Puts the object on the request, turns the page into edit mode with an Edit title, and parks
     * the object in the session for Save, Cancel and custom actions.
     */
    protected void addObjectToSession() {
        jamfLog.debug("Adding object to session");
        jamfLog.debug(targetObject.getSessionIdentifier());
        // Casting first makes the session hold the object in its concrete type.
        castObject();
        addObjectToRequest();
        request.setAttribute(HTMLResponse.EDITING_ENABLED, true);
        // Overrides the title set by addObjectToRequest with "Edit" plus the type and name.
        pageTitle = "Edit " + targetObject.getLocalizedName(request);
        if (targetObject.getName() != null) {
            pageTitle += " " + targetObject.getName();
        }
        // Stored under the same key that readObjectFromSession and removeObjectFromSession use.
        session.setAttribute(targetObject.getSessionIdentifier(), targetObject);
    }

    /**
     * Title is the object's name, or its localized type when it has none.
     */
    private void addObjectToRequestForLogView() {
        pageTitle = targetObject.getName();
        if(pageTitle == null) {
            pageTitle = targetObject.getLocalizedName(request);
        }
        castObject();
        request.setAttribute(OBJECT_IDENTIFIER, targetObject);
        request.setAttribute(HTMLResponse.HIDE_MOBILE_NAVIGATION, true);
        request.setAttribute("uploads", new ArrayList<String>());
        // Only the log page hides navigation. The contents page below keeps it.
        request.setAttribute(HTMLResponse.SUPPRESS_NAVIGATION, true);
    }
    
    /**
     * Same as the log view setup but with navigation left on.
     */
    private void addObjectToRequestForContentsView() {
        pageTitle = targetObject.getName();
        if (pageTitle == null) {
            pageTitle = targetObject.getLocalizedName(request);
        }
        castObject();
        request.setAttribute(OBJECT_IDENTIFIER, targetObject);
        request.setAttribute(HTMLResponse.HIDE_MOBILE_NAVIGATION, true);
        request.setAttribute("uploads", new ArrayList<String>());
    }

    /**
     * Title from the name or the localized type. It then sets the request flags for each allowed
     * action, so the page offers only what the user may do.
     */
    protected void addObjectToRequest() {
        pageTitle = targetObject.getName();
        if(pageTitle == null) {
            pageTitle = targetObject.getLocalizedName(request);
        }
        castObject();
        request.setAttribute(OBJECT_IDENTIFIER, targetObject);
        if (isEditable()) {
            request.setAttribute(HTMLResponse.EDIT_ALLOWED, true);
        }
        if (isCloneable()) {
            request.setAttribute(HTMLResponse.CLONE_ALLOWED, true);
        }
        if (isDeleteable()) {
            request.setAttribute(HTMLResponse.DELETE_ALLOWED, true);
        }
        // Logs are offered only when a log page exists and isLogDataAvailable says there is data.
        if (includePageObjectLogs != null && isLogDataAvailable()) {
            request.setAttribute("Logs", true);
        }
        if (includePageObjectContents != null && isContentAvailable()) {
            request.setAttribute("Contents", true);
        }
        if (isHistoryEnabled()) {
            request.setAttribute(HTMLResponse.ACTION_SHOW_HISTORY, true);
        }
        request.setAttribute(HTMLResponse.HIDE_MOBILE_NAVIGATION, true);
        // A fresh list into which addUploadToRequest adds upload identifiers while the page is
        // built.
        request.setAttribute("uploads", new ArrayList<String>());
    }

    /**
     * Default upload link target.
     */
    protected String getDefaultUploadURL() {
        return "javascript:upload()";
    }
    
    /**
     * An empty create privilege disables cloning even though isPrivileged might accept it.
     */
    public boolean isCloneable() {
        return !targetObject.getPrivilegeCreate().isEmpty() && user.isPrivileged(targetObject.getPrivilegeCreate());
    }
    
    /*
     Override to deny editing of an object
     */
    public boolean isEditable() {
        // Default rule: the update privilege alone decides. Subclasses may tighten it.
        return user.isPrivileged(targetObject.getPrivilegeUpdate());
    }
    
    /*
     Override to deny editing from an object list
     */
    public boolean isListEditable() {
        // Default allows editing from lists.
        return true;
    }

    /**
     * Override this if the subclass has additional content available.
     */
    protected boolean isContentAvailable() {
        // Default is false, so Contents appears only when a subclass says so and
        // includePageObjectContents is set.
        return false;
    }

    /**
     * Override this if the subclass does not contain log data.
     */
    protected boolean isLogDataAvailable() {
        // Default is true, so Logs appears whenever includePageObjectLogs is set.
        return true;
    }

    /**
     * UIInputError variants pass the error's text to the string variants, which hand it to the
     * validator.
     */
    public void addErrorToRequest(String identifier, UIInputError error) {
        addErrorToRequest(identifier, error.getText());
    }

    public void addErrorToRequest(String identifier, String error) {
        getValidator().addErrorToRequest(identifier, error);
    }

    public void addErrorToRequest(String identifier, UIInputError error, String topTab, String sideTab, String subTabSet, String subTab) {
        addErrorToRequest(identifier, error.getText(), topTab, sideTab, subTabSet, subTab);
    }

    public void addErrorToRequest(String identifier, String error, String topTab, String sideTab, String subTabSet, String subTab) {
        getValidator().addErrorToRequest(identifier, error, topTab, sideTab, subTabSet, subTab);
    }

    /**
     * Built on first use with the request, targetObject and userAction of that moment, and reused
     * afterwards.
     */
    protected BaseValidator<CRUDObject> getValidator(){
        if(validator == null){
            validator = new BaseValidator<CRUDObject>(request, targetObject, userAction);
        }
        return validator;
    }
    
    /**
     * The token must be present and equal to the user's session token, so a missing parameter also
     * fails.
     */
    public boolean requestIsCSRFSafe(){
        return (request.getParameter(HTMLResponse.CSRF_PREVENTION_TOKEN) != null 
                && request.getParameter(HTMLResponse.CSRF_PREVENTION_TOKEN).equals(user.getSessionToken()));
    }
    
    /**
     * Determines if the action should be displayed in the UI.
     * 
     * @return true if the action should be displayed in the UI, false otherwise
     */
    public boolean isUploadable() {
        // All must hold: a target, a non-empty create privilege held by the user, a non-null
        // uploadURL and an object that allows upload.
        return (targetObject != null) && !targetObject.getPrivilegeCreate().isEmpty() && user.isPrivileged(targetObject.getPrivilegeCreate()) && (uploadURL != null) && (targetObject.isUploadAllowed() == true);
    }
    
    /**
     * Determines if the action should be displayed in the UI.
     * 
     * @return true if the action should be displayed in the UI, false otherwise
     */
    public boolean isCreateable() {
        // Like isUploadable without the upload conditions.
        return (targetObject != null) && !targetObject.getPrivilegeCreate().isEmpty() && user.isPrivileged(targetObject.getPrivilegeCreate());
    }
    
    /**
     * Default shows History for every object.
     */
    public boolean isHistoryEnabled() {
        return true;
    }

    /**
     * Same rule as isCreateable but with the delete privilege. isUpdateable and isReadable below
     * follow it for update and read.
     */
    public boolean isDeleteable() {
        return (targetObject != null) && !targetObject.getPrivilegeDelete().isEmpty() && user.isPrivileged(targetObject.getPrivilegeDelete());
    }

    public boolean isUpdateable() {
        return (targetObject != null) && !targetObject.getPrivilegeUpdate().isEmpty() && user.isPrivileged(targetObject.getPrivilegeUpdate());
    }

    public boolean isReadable() {
        return (targetObject != null) && !targetObject.getPrivilegeRead().isEmpty() && user.isPrivileged(targetObject.getPrivilegeRead());
    }

    /**
     * Default for unknown custom actions: logs a warning and shows the object page again.
     */
    protected int respondToCustomAction() {
        jamfLog.warn("Unhandled Custom Action: " + userAction);

        return prepareObjectViewWrapper();
    }
    
    /**
     * Default for unknown menu bar actions: logs a warning and shows the list again.
     */
    protected int respondToMenuBarAction() {
        jamfLog.warn("Unhandled Menu Bar Action: " + menuBarAction);
        
        return prepareListViewWrapper();
    }
    
    /**
     * Default null means the redirects carry no extra parameters.
     */
    public String[] getPreservedParamNames() {
        return null;
    }

    /**
     * Default for list AJAX calls, which processAJAXRequest sends here when no id is given.
     */
    public int respondToListAJAXRequest(Document xmldoc, Element root) {
        return HTMLResponse.NOT_IMPLEMENTED; // response was not implemented
    }

    /**
     * Default for object AJAX calls that no earlier handler took.
     */
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        return HTMLResponse.NOT_IMPLEMENTED; // response was not implemented
    }

    public CRUDObject getTargetObject() {
        return targetObject;
    }
    
    /**
     * Defaults to the same prototype as getTargetObject.
     */
    public CRUDObject getExampleTargetObject() {
        return getTargetObject();
    }

    /**
     * Requires the uploads list that the add-to-request helpers store. Called without it, the add
     * fails on null.
     */
    public static void addUploadToRequest(String uploadIdentifier, HttpServletRequest req) {
        List<String> uploads = (List<String>) req.getAttribute("uploads");
        uploads.add(uploadIdentifier);
    }
    
    // Override to run privilege checks; also called on a parent action to populate its navigation
    public void doPrivilegeChecks() {
        
    }

    /**
     * Must turn targetObject into the subclass's concrete type. It is called after every read from
     * the session or from storage.
     */
    protected abstract void castObject();

    /**
     * Hook for case 'c'. Return CONTINUE_PROCESSING_RESPONSE to go on, or any other code to stop
     * with it.
     */
    protected int initializeCreateObject() {
        return CONTINUE_PROCESSING_RESPONSE;
    }

    /**
     * Must fill the list fields and return the page code. Site filtering happens afterwards in
     * prepareListViewWrapper.
     */
    protected abstract int prepareListView();

    protected abstract int prepareObjectView();

    /**
     * Default for o=l when a subclass has no log page.
     */
    protected int prepareLogView() {
        return HTMLResponse.NOT_IMPLEMENTED;
    }

    protected int prepareContentsView() {
        return HTMLResponse.NOT_IMPLEMENTED;
    }

    /**
     * Must copy request values into targetObject and return false on invalid input, which keeps
     * the user on the edit page.
     */
    protected abstract boolean readObjectChangesFromRequest();

    /**
     * Inner class that reads its fields from the enclosing responder's request, so it must be
     * created while that request is current.
     */
    public class VerifyPassword {

        /**
         * Stays "" when the submitted value is the mask or a check fails.
         */
        private String password = "";
        private boolean valid = false;
        private boolean placeholder = false;

        /**
         * The single-argument constructor treats the field as required.
         */
        public VerifyPassword(String identifier, boolean isRequiredField) {
            verify(identifier, isRequiredField);
        }

        public VerifyPassword(String identifier) {
            verify(identifier, true);
        }

        /**
         * For example: the mask gives valid and placeholder with the password left ""; blank and
         * required gives invalid with an empty error; blank and optional gives valid; different
         * values in the two fields give Did not match; equal values give valid with the value
         * kept.
         */
        private void verify(String identifier, boolean isRequiredField) {

            // The confirmation is read from the same name plus Verify.
            String password = request.getParameter(identifier);
            String vPassword = request.getParameter(identifier + "Verify");

            // The literal is on the left, so a null password makes the test false instead of
            // throwing.
            if (!"********************".equals(password)) {
                if (StringUtils.isBlank(password)) {
                    if (isRequiredField) {
                        valid = false;
                        // Records an error with empty text under the field's name through the
                        // validator.
                        addErrorToRequest(identifier, "");
                    } else {
                        valid = true;
                        this.password = password;
                    }
                } else {
                    // A missing confirmation is null, which never equals a non-blank password.
                    if (!password.equals(vPassword)) {
                        valid = false;
                        addErrorToRequest(identifier, "Did not match");
                    } else {
                        this.password = password;
                        valid = true;
                    }
                }
            } else {
                // The mask means the stored password is unchanged, so it counts as valid and
                // isPlaceholder tells callers to keep the old value.
                valid = true;
                placeholder = true;
            }
        }

        public String getPassword() {
            return password;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isInvalid() {
            return !valid;
        }

        public boolean isPlaceholder() {
            return placeholder;
        }
    }

    /**
     * Joins the opening and the closing strings into one text, so ( and ) are checked over all
     * criteria rows together rather than row by row.
     */
    public static boolean parensAreBalanced(String[] openingParens, String[] closingParens) {
        String balanceParens = StringUtils.getStringArrayAsString(openingParens) + StringUtils.getStringArrayAsString(closingParens);
        return StringUtils.characterBalanced('(', ')', balanceParens);
    }

    /**
     * Any non-blank value selects the internal path.
     */
    private boolean isInternalAJAXReq() {
        return StringUtils.isNotBlank(request.getParameter(HTMLResponse.INTERNAL_AJAX_REQUEST));
    }

    /**
     * Returns the subclass's code. When there is no responder or it throws, it returns
     * REDIRECT_ALREADY_SENT so that no page is rendered.
     */
    private int processInternalAJAXReq() {
        //dont render the UI if this is an internal request (i.e. an upload targetObject
        InternalAJAXResponse iar = generateInternalAJAXResponse(request.getParameter(HTMLResponse.INTERNAL_AJAX_REQUEST));
        if (iar != null) {
            try {
                // An IOException is logged only at debug level, and any other error at error
                // level.
                return iar.process();
            } catch (IOException e) {
                jamfLog.debug("Error generating internal ajax response",e);
                return HTMLResponse.REDIRECT_ALREADY_SENT;
            } catch (Exception e) {
                jamfLog.error("Error generating internal ajax response",e);
                return HTMLResponse.REDIRECT_ALREADY_SENT;
            }
        }
        return HTMLResponse.REDIRECT_ALREADY_SENT;
    }

    /**
     * Default returns a responder whose process gives NOT_IMPLEMENTED, whatever the parameter
     * value.
     */
    public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter) {
        return new InternalAJAXResponse() {

            @Override
            public int process() {
                return HTMLResponse.NOT_IMPLEMENTED;
            }
        };
    }

    /**
     * Uses the object's runtime class, so a subclass instance may find its parent class's
     * responder.
     */
    public static <T extends CRUDObject> HTMLResponse<? extends CRUDObject> getHTMLResponse(T crudObject) {
        return getHTMLResponse((Class<T>) crudObject.getClass());
    }

    /**
     * Walks from the given class up through its superclasses until a responder is found. For
     * example, Foo extends Bar with only Bar registered: Foo misses, then Bar is found. It returns
     * null after Object.
     */
    public static <T extends CRUDObject> HTMLResponse<? extends CRUDObject> getHTMLResponse(Class<T> crudObjectClazz) {

        Class<? extends CRUDObject> classToCheck = crudObjectClazz;
        HTMLResponse response = null;
        // crawl the class inheritance path and find our responder
        while (response == null) {
            // The lookup runs before the step to the superclass, so the given class itself is
            // checked first.
            response = htmlResponseMap.get(classToCheck);
            classToCheck = (Class<? extends CRUDObject>) classToCheck.getSuperclass();
            // The superclass of Object is null, which ends the walk.
            if (classToCheck == null) // no where else to go
            {
                break;
            }
        }
        return response;
    }
    
    private boolean enabled = true;
    public boolean isEnabled() {
        // Enabled unless the install is hosted and isHideInCloud is true. The enabled field is not
        // consulted here.
        return (!JAMFCloudHelper.isHosted() || !isHideInCloud()) ? true : false;
    }
    
    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    // set to false when the responder should not be registered as the primary responder for its object type
    protected boolean primaryResponderForCrudObject = true;
    /**
     * initResponseMap registers only responders that return true, so a secondary responder for a
     * type is still built but never found through getHTMLResponse.
     */
    public boolean isPrimaryResponderForCrudObject() {
        return primaryResponderForCrudObject;
    }
    
    /**
     * Fixed reply for an empty result. It includes sEcho and the total counts, which the non-empty
     * reply does not.
     */
    private static final String EMPTY_DATATABLES_RESPONSE = 
            "{\"sEcho\": 0,\"iTotalRecords\": 0,\"iTotalDisplayRecords\": 0,\"aaData\": []}";
    
    /**
     * Writes aaData as JSON with no-store caching. It returns 1 after writing and BAD_REQUEST when
     * anything throws.
     */
    protected int datatablesResponse(JSONArray aaData) {
        try {
            JSONObject json = new JSONObject();

            json.put("aaData", aaData);

            // An empty array selects the fixed reply. Otherwise only the aaData key is sent.
            String responseString = (aaData.length() == 0) ? 
                    EMPTY_DATATABLES_RESPONSE : json.toString();
            response.setContentType("application/json");
            response.setHeader("Cache-Control", "no-store");
            response.getOutputStream().write(responseString.getBytes(EncodingUtils.DEFAULT_CHARSET));
            return 1;
        } catch (Exception e) {
            return HTMLResponse.BAD_REQUEST;
        }
    }
    
    /**
     * Writes the rows under aaData through a UTF writer in the default charset. Closing the writer
     * also closes the response output stream, so nothing can be written after it.
     */
    public void writeAOData(List<JSONArray> deviceResponse) throws IOException{
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("aaData", deviceResponse);
            
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    response.getOutputStream(), EncodingUtils.DEFAULT_CHARSET));
            bw.append(jsObj.toString());
            bw.close();
        } catch (JSONException e) {
            // A JSON error is printed to standard error and nothing is written.
            e.printStackTrace();
        }

        
    }
    
    /**
     * The status is set before the body, since a status change has no effect once the body is
     * committed.
     */
    public void writeJsonErrorResponse(JSONObject json, int errorCode) throws IOException {
        response.setStatus(errorCode);
        writeJsonResponse(json);
    }
    
    /**
     * Logs the JSON at debug level, then writes it with the JSON content type and no-store
     * caching.
     */
    public void writeJsonResponse(JSONObject json) throws IOException {
        String responseString = json.toString();
        jamfLog.debug(responseString);
        response.setContentType("application/json");
        response.setHeader("Cache-Control", "no-store");
        response.getOutputStream().write(responseString.getBytes(EncodingUtils.DEFAULT_CHARSET));
    }
    
     /**
     * Determines if the operation belongs to this URI is a read
     *
     * @return true if the request is a read, false otherwise
     */
    public boolean isReadRequest() {
        // Reads o from the current request. An absent or empty o counts as read, and o=r or o=read
        // both match because only the first character is compared.
        char operation = 'r'; // By default, read the object
        if (request.getParameter(HTMLResponse.OPERATION_PARAMETER) != null && !request.getParameter(HTMLResponse.OPERATION_PARAMETER).isEmpty()) {
            operation = request.getParameter(HTMLResponse.OPERATION_PARAMETER).charAt(0);
        }
        
        if(operation == 'r'){
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns a Date/time string formatted for display on the JSP, including
     * the user's time zone and the config's date format. 
     * @param gc
     * @return
     */
    public String getDisplayDateTime(GregorianCalendar gc) {
        // Formats the date with the user's time zone and the configured date format, taken from
        // the request.
        return DateUtils.getDisplayDateTime(gc, request);
    }

    /**
     * Drops any uploaded wallpaper from the session unless overridden, then uses nav to choose the
     * parent tab and a parent redirect that keeps nav.
     */
    protected void init(HttpServletRequest request) {
        // Subclasses that keep a wallpaper across requests return false.
        if (shouldRemoveWallpaperFromSession()) {
            request.getSession().removeAttribute(UPLOADED_WALLPAPER);
        }
        String nav = request.getParameter(HTMLResponse.NAVIGATION_PARAMETER);
        
        if (nav != null) {
            // TopNavigationTab converts the raw nav value to one of its enum values.
            TopNavigationTab tnt = TopNavigationTab.fromValue(nav);
            
            // Only Computer, MobileDevice and User set a parent tab. Other values leave
            // parentTabURI unchanged but still set redirectParentURI.
            switch (tnt) {
                case Computer:
                    parentTabURI = "computers.html";
                    break;
                case MobileDevice:
                    parentTabURI = "mobileDevices.html";
                    break;
                case User:
                    parentTabURI = "users.html";
                    break;
            }
            
            // For example, respondToURI policies.html gives policies.html?nav= followed by the
            // tab's nav parameter, so Back returns to the same top tab.
            redirectParentURI = new StringBuilder().append(getRespondToURI()).append("?").append(HTMLResponse.NAVIGATION_PARAMETER).append("=").append(tnt.getNavParameter()).toString();
        }
    }
    
    /**
     * Default clears the wallpaper on every init.
     */
    protected boolean shouldRemoveWallpaperFromSession() {
        return true;
    }
    
    /**
     * Fills the registry once. It pre-registers three special responders, then builds every
     * concrete HTMLResponse subclass found by reflection and registers the primary ones by target
     * class. It returns all built responders, or null when the registry was already filled.
     */
    public static synchronized List<HTMLResponse<? extends CRUDObject>> initResponseMap(Reflections reflections) {
        
        List<HTMLResponse<? extends CRUDObject>> allResponses = new ArrayList<HTMLResponse<? extends CRUDObject>>();
        // if already populated (if first initialization has already launched)
        if (!HTMLResponse.htmlResponseMap.isEmpty()) {
            // A second call returns null, not an empty list. Synchronization keeps two first calls
            // from both filling the map.
            return null;
        }
        //special cases handled by an MobileDeviceForm and a ComputerForm instead of directly
        HTMLResponse.htmlResponseMap.put(MobileDevice.class, new MobileDeviceHTMLResponse());
        // These fixed entries are stored before the scan, so a scanned primary responder for the
        // same class triggers the fatal duplicate log.
        HTMLResponse.htmlResponseMap.put(ComputerShell.class, new ComputerHTMLResponse());
        // a saved patch title opens on patch.html, not on the page of its superclass, the patch server's titles
        HTMLResponse.htmlResponseMap.put(BaseSoftwareTitle.class, new SoftwareTitleHTMLResponse());

        // Navigate and process the actions
        Set<Class<? extends HTMLResponse>> subTypesActions = reflections.getSubTypesOf(HTMLResponse.class);
        // Abstract classes are skipped because they cannot be instantiated.
        for (Class<? extends HTMLResponse> c : subTypesActions) {
            if (!Modifier.isAbstract(c.getModifiers())) {
                try {
                    // Needs a public no-argument constructor. Any failure is logged at debug level
                    // and that class is skipped.
                    HTMLResponse<? extends CRUDObject> action = c.newInstance();
                    // Responders without a prototype object are built and returned but not
                    // registered.
                    if (action.getTargetObject() != null) {
                        if(action.isPrimaryResponderForCrudObject()) {
                            // Two primary responders for one class log a fatal error. The later
                            // one in the Set's iteration order then replaces the earlier one.
                            if (HTMLResponse.htmlResponseMap.get(action.getTargetObject().getClass()) != null) {
                                InitializeServerThread.logFatalError("HTMLResponse list failed to populate for: " + action.getClass().getSimpleName() + " and " + HTMLResponse.htmlResponseMap.get(action.getTargetObject().getClass()).getClass().getSimpleName());
                            }
                            HTMLResponse.htmlResponseMap.put(action.getTargetObject().getClass(), action);
                        }
                    }
                    // Non-primary and object-less responders are included in the returned list as
                    // well.
                    allResponses.add(action);
                } catch (Exception e) {
                    jamfLog.debug("Exception finding HTMLResponses: ", e);
                }
            }
        }
        
        return allResponses;
    }

    // there is no site change drop down on group unless the user is a full access account and
    // modifying a static group
    // ( Full Access, site change drop downs, edit mode, General Tab)
    protected boolean applySiteAddedWarningForGeneral(Document xmldoc, Element root, HttpServletRequest request, ManagementShell managementShell) {
        
        // Returns true after adding a confirmation warning to the XML when saving would add the
        // device's user to the site chosen in FIELD_SITE and the user has answered the prompt with
        // something other than true.
        Site site = null;
        try {
            // A missing or non-numeric FIELD_SITE throws here and gives false, so no warning is
            // shown.
            site = SiteHelper.getSiteByID(Integer.parseInt(request.getParameter("FIELD_SITE")));
        } catch (Exception e) {
            return false;
        }
        
        // early return if site changed or owning by them self.
        if (managementShell.getUser() != null && managementShell.getUser().getID() != -1) {
            
            // An unassigned user (null or ID -1) or an empty result from getSitesAddedToUser means
            // no warning.
            Sites sites = SiteHelper.getSitesAddedToUser(managementShell.getUser(), new Sites(site));
            if(sites.size() == 0){
                return false;
            }
        } else {
            // not owned or not currently assigned
            return false;
        }
        
        // With no confirmGeneral parameter no warning is added, so the warning appears only after
        // the page has sent that parameter.
        String userConfirmation = request.getParameter("confirmGeneral");
        if (userConfirmation != null) {
            boolean confirmed = false;
            try {
                // parseBoolean never throws. Only true in any letter case confirms, so yes or an
                // empty value brings the warning back.
                confirmed = Boolean.parseBoolean(userConfirmation);
            } catch (Exception e) {
            }
            // The warning text names the user and the chosen site.
            if (!confirmed) {
                String siteName = site.getName();
                String username = managementShell.getUser().getName();
                XMLUtils.addWarningToXML(xmldoc, root, "SITE_WARNING_TITLE", "Are you sure you want to change the site?");
                XMLUtils.addWarningToXML(xmldoc, root, "SITE_WARNING_TEXT", "This will cause " + username + " to be added to the site " + siteName + ".");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks the sites a location change would add to the user. It returns true after adding an
     * error or a confirmation warning to the XML, and false when the device has no sites, nothing
     * would be added, or the change is confirmed.
     */
    protected boolean applySiteAddedWarningForEditLocation(Document xmldoc, Element root, HttpServletRequest request, ManagementShell managementShell, User user, Account account) {
        
        // early return if site changed or owning by them self.
        if (managementShell.getSites() != null && managementShell.getSites().size() != 0) {
            
            // An empty result means the user gains no site, so no warning.
            Sites sites = SiteHelper.getSitesAddedToUser(user, managementShell.getSites());
            if(sites.size() == 0){
                return false;
            }
            
            // An account without full access, assigning a user who is not in that account's site,
            // gets an error under FIELD_USERNAME and no confirmation prompt.
            if(account.getAccessLevel() != Account.AccessLevelType.FullAccess && !user.getSites().containsSite(account.getSite().getID())){
                XMLUtils.addErrorToXML(xmldoc, root, "FIELD_USERNAME", "Duplicate username.");
                return true;
            }
            
            // As in the general tab check: only a present value other than true brings the
            // warning.
            String userConfirmation = request.getParameter("confirmLocation");
            if (userConfirmation != null) {
                boolean confirmed = false;
                try {
                    confirmed = Boolean.parseBoolean(userConfirmation);
                } catch (Exception e) {}
                if (!confirmed) {
                    String username = user.getName();
                    String deviceName = managementShell.getName();
                    // The warning names only the first site that would be added.
                    String siteName = sites.get(0).getName();
                    XMLUtils.addWarningToXML(xmldoc, root, "SITE_WARNING_TITLE", "Are you sure you want to assign " + username + " to " + deviceName + "?");
                    XMLUtils.addWarningToXML(xmldoc, root, "SITE_WARNING_TEXT", "This will cause " + username + " to be added to the site " + siteName + ".");
                    return true;
                }
            }
        }
        return false;
    }
}
