/*
 * Serves as the abstract base for HTML pages that edit a Self Service object. The constructor sets
 * the upload URL, the object view always uses the CRUD page, and the log view uses the logs page.
 * readObjectChangesFromRequest copies the submitted form fields onto the object from
 * getDeployableObject. respondToIconSelectionAjaxRequest sets that object's icon and answers with
 * a small XML reply. Featured categories are kept only when the object already has an icon, such
 * as one chosen through the icon AJAX call.
 */
package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.frontend.DeployableObjectHTMLResponse;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.XMLUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * T is bound to SelfServiceObject, and the methods below cast getDeployableObject() to that type
 * to reach the Self Service fields.
 */
public abstract class SelfServiceObjectHTMLResponse<T extends SelfServiceObject> extends DeployableObjectHTMLResponse<T> {

    private static Logger jamfLog = Logger.getLogger(SelfServiceObjectHTMLResponse.class);

    /**
     * The FIELD_ constants are request parameter names; readObjectChangesFromRequest reads the
     * category, site, description, button text, checkbox, category list and notification ones.
     */
    public static final String FIELD_CATEGORY = "FIELD_CATEGORY";
    public static final String TAB_SCOPE = "Scope";
    public static final String TAB_SELF_SERVICE = "Self Service";
    public static final String FIELD_SELF_SERVICE_DESCRIPTION = "FIELD_SELF_SERVICE_DESCRIPTION";
    public static final String FIELD_INSTALL_BUTTON_TEXT = "FIELD_INSTALL_BUTTON_TEXT";
    public static final String FIELD_FORCE_USERS_TO_VIEW_DESCRIPTION = "FIELD_FORCE_USERS_TO_VIEW_DESCRIPTION";
    public static final String FIELD_FEATURE_ON_SELF_SERVICE_MAIN_PAGE = "FIELD_FEATURE_ON_SELF_SERVICE_MAIN_PAGE";
    public static final String FIELD_ICON = "FIELD_ICON";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String AJAX_ACTION_ICON_SELECTED = "AJAX_ACTION_ICON_SELECTED";
    public static final String AJAX_ACTION_HISTORY = "AJAX_ACTION_HISTORY";
    public static final String AJAX_ACTION_HISTORY_DETAILS = "AJAX_ACTION_HISTORY_DETAILS";
    public static final String AJAX_ACTION_MONITOR_PROGRESS = "AJAX_ACTION_MONITOR_PROGRESS";
    public static final String ACTION_FLUSH_LOG = "ACTION_FLUSH_LOG"; // flush all logs in this object
    public static final String ACTION_FLUSH_ALL = "ACTION_FLUSH_ALL"; // flush all logs EVERYWHERE
    public static final String ACTION_FLUSH_ERRORS = "ACTION_FLUSH_ERROR"; // flush all errors EVERYWHERE
    public static final String FIELD_SELF_SERVICE_CATEGORIES_DISPLAY = "FIELD_SELF_SERVICE_CATEGORIES_DISPLAY";
    public static final String FIELD_SELF_SERVICE_CATEGORIES_FEATURE = "FIELD_SELF_SERVICE_CATEGORIES_FEATURE";
    public static final String FIELD_SELF_SERVICE_CATEGORIES = "FIELD_SELF_SERVICE_CATEGORIES";
    public static final String FIELD_SELF_SERVICE_NOTIFICATION = "FIELD_SELF_SERVICE_NOTIFICATION";
    public static final String FIELD_SELF_SERVICE_NOTIFICATION_MESSAGE = "FIELD_SELF_SERVICE_NOTIFICATION_MESSAGE";
    public static final String FIELD_SELF_SERVICE_NOTIFICATION_SUBJECT = "FIELD_SELF_SERVICE_NOTIFICATION_SUBJECT";

    public static final String FIELD_SELF_SERVICE_CATEGORIES_DISPLAY_IN = "FIELD_SELF_SERVICE_CATEGORIES_DISPLAY_IN";
    public static final String FIELD_SELF_SERVICE_CATEGORIES_FEATURE_IN = "FIELD_SELF_SERVICE_CATEGORIES_FEATURE_IN";
    public static final String FIELD_IOS_SELF_SERVICE_CATEGORIES_DISPLAY = "FIELD_IOS_SELF_SERVICE_CATEGORIES_DISPLAY";
    public static final String SELF_SERVICE_OBJECT_ID = "SELF_SERVICE_OBJECT_ID";
    public static final String DEPLOYMENT_STATUS_URL_PARAM = "deploymentStatus";
    public static final String SELF_SERVICE_OBJECT_DEVICE_TYPE = "SELF_SERVICE_OBJECT_DEVICE_TYPE";
    
    public SelfServiceObjectHTMLResponse(){
        // Each instance starts with the default upload URL in the inherited uploadURL field.
        this.uploadURL = getDefaultUploadURL();
    }
    
    /**
     * Each concrete subclass must supply this; nothing in this class calls it.
     */
    public abstract boolean isWaitingOnUserMigration();
    

    @Override
    protected int prepareObjectView() {
        // Returns the CRUD page constant whatever the object's state.
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        SelfServiceObject selfServiceObject = (SelfServiceObject) getDeployableObject();
        // Nothing below sets ok to false, so the method returns true unless a parse throws.
        boolean ok = true;
        String siteParam = request.getParameter(FIELD_SITE);

        // The site changes only when site awareness is on and the account has full access;
        // otherwise a submitted FIELD_SITE is ignored.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            if (siteParam != null) { // admins can change this no matter what.
                jamfLog.debug("Setting SiteID to :" + siteParam);
                selfServiceObject.setSiteForEdit(siteParam);
                jamfLog.debug("SiteID:" + selfServiceObject.getSite().getID());
            }
        }

        if (request.getParameter(FIELD_CATEGORY) != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and it is not
            // caught here.
            selfServiceObject.setCategoryID(Integer.parseInt(request.getParameter(FIELD_CATEGORY)));
        }

        // An absent description is stored as null, while an absent button text becomes "".
        selfServiceObject.setSelfServiceDescription(request.getParameter(FIELD_SELF_SERVICE_DESCRIPTION));
        selfServiceObject.setInstallButtonText((request.getParameter(FIELD_INSTALL_BUTTON_TEXT) == null) ? "" : request.getParameter(FIELD_INSTALL_BUTTON_TEXT));
        // These checkbox fields are true only when present, so leaving one off the form clears it.
        selfServiceObject.setForceUsersToViewDescription(request.getParameter(FIELD_FORCE_USERS_TO_VIEW_DESCRIPTION) != null);
        selfServiceObject.setFeatureOnMainPage(request.getParameter(FIELD_FEATURE_ON_SELF_SERVICE_MAIN_PAGE) != null);

        // The category list is rebuilt on each submit: the primary category comes first, then each
        // named display category, skipping unknown names and duplicates. For example, primary 5
        // with names resolving to 5 and 7 gives [5, 7].
        selfServiceObject.getCategoryIDs().clear();
        selfServiceObject.getCategoryIDs().add(Integer.valueOf(selfServiceObject.getCategoryID()));
        String[] categories = request.getParameterValues(FIELD_SELF_SERVICE_CATEGORIES_DISPLAY);
        if (categories != null) {
            for (String cat : categories) {
                Category c = CategoryHelper.getCategoryByName(cat);
                if ((c != null) && (!selfServiceObject.getCategoryIDs().contains(Integer.valueOf(c.getID())))) {
                    selfServiceObject.getCategoryIDs().add(Integer.valueOf(c.getID()));
                }
            }
        }

        // Featured IDs are cleared and refilled only when an icon is set, and each must already be
        // in the category list. For example, names resolving to 7 and 9 against [5, 7] keep only
        // 7; with no icon the list stays empty.
        selfServiceObject.getFeaturedCategoryIDs().clear();
        if (selfServiceObject.getIcon() != null) {
            String[] featuredCategories = request.getParameterValues(FIELD_SELF_SERVICE_CATEGORIES_FEATURE);
            if (featuredCategories != null) {
                for (String cat : featuredCategories) {
                    Category c = CategoryHelper.getCategoryByName(cat);
                    if ((c != null) && (selfServiceObject.getCategoryIDs().contains(Integer.valueOf(c.getID())))) {
                        selfServiceObject.getFeaturedCategoryIDs().add(Integer.valueOf(c.getID()));
                    }
                }
            }
        }



        // The notification fields are read only when notifications are enabled globally; otherwise
        // the object's stored notification is left as it was.
        if (SelfServiceHelper.getSelfService().isNotificationsEnabled()) {
            selfServiceObject.getNotification().setEnabled(request.getParameter(FIELD_SELF_SERVICE_NOTIFICATION) != null);
            selfServiceObject.getNotification().setMessage(request.getParameter(FIELD_SELF_SERVICE_NOTIFICATION_MESSAGE));
            selfServiceObject.getNotification().setSubject(request.getParameter(FIELD_SELF_SERVICE_NOTIFICATION_SUBJECT));
        }

        return ok;
    }

    @Override
    protected int prepareLogView() {
        // The logs page reads the object ID from this request attribute.
        request.setAttribute(SELF_SERVICE_OBJECT_ID, ((SelfServiceObject) getDeployableObject()).getID());
        request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION"); //this is just a flag--has to have a value
        return INCLUDE_PAGE_OBJECT_LOGS;
    }

    /**
     * Reads iconId, looks the icon up, sets it on the object, and adds fileName and iconId
     * elements under root. Any exception, such as a missing or non-numeric iconId, gives 400
     * (SC_BAD_REQUEST).
     */
    protected int respondToIconSelectionAjaxRequest(Document xmldoc, Element root) {

        try {
            String idString = request.getParameter("iconId");
            jamfLog.debug("responding to icon selection for id = [" + idString + "]");
            int id = Integer.parseInt(idString);
            Icon icon = IconHelper.getIconByID(id);

            ((SelfServiceObject) getDeployableObject()).setIcon(icon);

            XMLUtils.addElementToDocument(xmldoc, root, "fileName", icon.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "iconId", icon.getID());
        } catch (Exception e) {
            return javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
        }


        // Success is signalled by 0, which is distinct from the HTTP 400 returned on failure.
        return 0;
    }
}
