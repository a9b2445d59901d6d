/*
 * Drives the notifications settings page. A list request and a cancel both send the browser to
 * index.html. prepareObjectView loads the saved email and web selections into the
 * UserNotifications object and turns them into per-event flags for the JSP, and
 * readObjectChangesFromRequest replaces both selections with the ticked checkboxes. castObject has
 * to run before either, since the notifications field is assigned only there.
 */
package com.pelreren.jss.objects.userpreferences.notifications;

import com.google.common.collect.Maps;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UserNotificationsHTMLResponse extends HTMLResponse<UserNotifications> {
    private static Logger jamfLog = Logger.getLogger(UserNotificationsHTMLResponse.class);
    private UserNotifications notifications;

    public static final String SUB_TAB_COMPUTER = "Computer";
    public static final String SUB_TAB_LOCATION = "Location";
    public static final String SUB_TAB_OS_CONFIGURATION = "OS Configuration";
    public static final String SUB_TAB_HARDWARE = "Hardware";
    public static final String SUB_TAB_PURCHASING = "Purchasing";
    public static final String SUB_TAB_STORAGE = "Storage";
    public static final String SUB_TAB_EXTENSION_ATTRIBUTES = "Extension Attributes";


    public UserNotificationsHTMLResponse() {
        respondToURI = "notifications.html";
        includePageCRUDForObject = "notifications.jsp";
        includePageListObjects = "notifications.jsp";
        includePageCRUDForObject = "notifications.jsp";
        targetObject = new UserNotifications();
        parentTabURI = "view/settings/all";
        showSideNavigation = false;
    }

    /**
     * If sendRedirect throws, the error is only logged and the 307 status is still returned.
     */
    protected int prepareListView() {
        try {
            response.sendRedirect("index.html");
        } catch (IOException e) {
            jamfLog.error(e, e);
        }
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    protected void castObject() {
        notifications = (UserNotifications) targetObject;
    }

    protected int prepareObjectView() {


        List<String> emailNotificationEvents = notifications.getEmailNotificationEvents();

        List<String> webNotificationEvents = notifications.getWebNotificationEvents();

        // Stored keys are appended to whatever the object's lists already hold.
        emailNotificationEvents.addAll(DefaultsCommand.defaultsReadArrayList(user,"emailNotification"));
        webNotificationEvents.addAll(DefaultsCommand.defaultsReadArrayList(user,"webNotification"));

        // Both maps get one entry per enum constant, keyed by preference key, and a stored key
        // that names no constant gets no entry. Example: a stored email list of ["Database backup
        // fails"] maps that key to true and the other sixteen keys to false.
        Map<String,Boolean> emailNotificationsEnabled = Maps.newHashMap();
        Map<String,Boolean> webNotificationsEnabled = Maps.newHashMap();

        for (UserNotifications.UserNotificationEvent notificationKey : UserNotifications.UserNotificationEvent.values()) {
            emailNotificationsEnabled.put(notificationKey.getPreferenceKey(),(emailNotificationEvents.contains(notificationKey.getPreferenceKey())));
            webNotificationsEnabled.put(notificationKey.getPreferenceKey(),(webNotificationEvents.contains(notificationKey.getPreferenceKey())));
        }

        request.setAttribute("emailNotificationsEnabled", emailNotificationsEnabled);
        request.setAttribute("webNotificationsEnabled", webNotificationsEnabled);
        // All events are exposed in declaration order alongside the two flag maps.
        request.setAttribute("notificationTypes", UserNotifications.UserNotificationEvent.values());
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {


        // Checkbox values are taken as preference keys verbatim. An unticked box sends no value,
        // so with none ticked the parameter is absent and the list stays empty.
        String[] events = request.getParameterValues("emailNotificationCheckbox");
        notifications.getEmailNotificationEvents().clear();
        if ( events != null) {
            notifications.getEmailNotificationEvents().addAll(Arrays.asList(events));
        }

        String[] webEvents = request.getParameterValues("webNotificationCheckbox");
        notifications.getWebNotificationEvents().clear();
        if ( webEvents != null) {
            notifications.getWebNotificationEvents().addAll(Arrays.asList(webEvents));
        }

        return true;
    }

    /**
     * Cancel redirects to index.html the same way as the list view, logging any IOException and
     * still returning 307.
     */
    protected int processCancel() {
        try {
            response.sendRedirect("index.html");
        } catch (IOException e) {
            jamfLog.error(e, e);
        }
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

}
