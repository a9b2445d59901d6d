/*
 * Defines the notification events a user can subscribe to and stores which ones are enabled for
 * email and which for web. Each event carries a preference key, display text and a delivery type.
 * The preference key is the exact string kept in the two lists and matched against stored values,
 * and the type decides whether email, web or both apply. Update writes both lists to the user's
 * defaults under fixed keys, while create and delete return false and read returns an empty
 * instance.
 */
package com.pelreren.jss.objects.userpreferences.notifications;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import java.util.ArrayList;
import java.util.List;

import static com.pelreren.jss.objects.userpreferences.notifications.UserNotifications.UserNotificationType.EMAIL;
import static com.pelreren.jss.objects.userpreferences.notifications.UserNotifications.UserNotificationType.EMAIL_AND_WEB;
import static com.pelreren.jss.objects.userpreferences.notifications.UserNotifications.UserNotificationType.WEB;

public class UserNotifications extends CRUDObject {

    /**
     * Delivery channels an event supports; EMAIL_AND_WEB counts as both in isEmail and isWeb.
     */
    public enum UserNotificationType {
        EMAIL,
        WEB,
        EMAIL_AND_WEB
    }

    /**
     * For every constant but PATCH_OS_X_SOFTWARE_UPDATE_AVAILABLE the preference key equals the
     * display text, so editing that text also changes the key and stops selections saved under the
     * old text from matching. The patch event uses a dotted key instead.
     */
    public enum UserNotificationEvent {
        COMPUTER_ADDED_FROM_PRESTAGE("Computer is enrolled using PreStage", "Computer is enrolled using PreStage", EMAIL),
        IMAGING_ERROR("Error occurs during imaging", "Error occurs during imaging", EMAIL),
        POLICY_ERROR("Error occurs when policy runs", "Error occurs when policy runs", EMAIL),
        RESTRICTED_SOFTWARE_VIOLATION("Restricted software violation occurs", "Restricted software violation occurs", EMAIL),
        SOFTWARE_LICENSE_VIOLATION("License limit is exceeded", "License limit is exceeded", EMAIL),
        SMART_COMPUTER_GROUP_CHANGE("Smart computer group membership changes", "Smart computer group membership changes", EMAIL),
        SMART_MOBILE_DEVICE_GROUP_CHANGE("Smart mobile device group membership changes", "Smart mobile device group membership changes", EMAIL),
        SMART_USER_GROUP_CHANGE("Smart user group membership changes", "Smart user group membership changes", EMAIL),
        JSS_SERVICE_RESTART("Tomcat is started or stopped", "Tomcat is started or stopped", EMAIL),
        SUCCESSFUL_BACKUP_OF_DATABASE("Database backup succeeds", "Database backup succeeds", EMAIL),
        UNSUCCESSFUL_BACKUP_OF_DATABASE("Database backup fails", "Database backup fails", EMAIL),
        FILE_UPLOAD_FAILED("JSS fails to add file to JDS instance or cloud distribution point", "JSS fails to add file to JDS instance or cloud distribution point", EMAIL),
        JSS_USER_LOCKED_OUT("JSS account is locked out because of excessive failed log in attempts", "JSS account is locked out because of excessive failed log in attempts", EMAIL),
        CLUSTER_INSTANCE_STATUS_DOWN("An instance of the JSS web application in a clustered environment fails", "An instance of the JSS web application in a clustered environment fails", EMAIL),
        PATCH_OS_X_SOFTWARE_UPDATE_AVAILABLE("userpreferences.notifications.patch.newSoftwareUpdate", "An updated patch reporting software title is available", EMAIL_AND_WEB),
        VPP_TOKEN_EXPIRE("VPP token is approaching expiration date", "VPP token is approaching expiration date", EMAIL),
        MEMCACHED_ENDPOINT_STATUS_DOWN("One or more Memcached Endpoint(s) are not reachable","One or more Memcached Endpoint(s) are not reachable", EMAIL);

        private final String preferenceKey;
        private final String displayText;
        private final UserNotificationType type;

        UserNotificationEvent(String preferenceKey, String displayText, UserNotificationType type) {
            this.preferenceKey = preferenceKey;
            this.displayText = displayText;
            this.type = type;
        }

        public UserNotificationType getType() {
            return type;
        }

        public String getPreferenceKey() {
            return preferenceKey;
        }

        public String getDisplayText() {
            return displayText;
        }

        /**
         * True for EMAIL and EMAIL_AND_WEB; with the constants above that is every event.
         */
        public boolean isEmail() {
            return (type == EMAIL || type == EMAIL_AND_WEB);
        }

        /**
         * True only for WEB and EMAIL_AND_WEB, so among the constants above only the patch update
         * event qualifies.
         */
        public boolean isWeb() {
            return (type == WEB || type == EMAIL_AND_WEB);
        }

    }

    /**
     * Preference keys of enabled events, one list per channel. Values arrive straight from the
     * form and are not checked against the enum here.
     */
    private final List<String> emailNotificationEvents = new ArrayList<String>();
    private final List<String> webNotificationEvents = new ArrayList<String>();

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "Notifications";
        humanReadableNamePlural = "Notifications";
    }

    public UserNotifications() {
        init();
    }

    public List<String> getEmailNotificationEvents() {
        return emailNotificationEvents;
    }

    public List<String> getWebNotificationEvents() {
        return webNotificationEvents;
    }

    /**
     * ID, name and description are fixed at 0, null and null, and the setters ignore their input,
     * so these never change.
     */
    public int getID() {
        return 0;
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_USER_NOTIFICATIONS;
    }

    public String getName() {
        return null;
    }

    public void setID(int id) {

    }

    public void setName(String name) {

    }

    public boolean create(Account user) {
        return false;
    }

    public CRUDObject read(Account user) {
        return new UserNotifications();
    }

    public boolean update(Account user) {
        // Both lists are written on every update, empty ones included, which is how turning off
        // every event is saved. True is returned without looking at the outcome of the writes.
        DefaultsCommand.defaultsWrite(user, "emailNotification", emailNotificationEvents);
        DefaultsCommand.defaultsWrite(user, "webNotification", webNotificationEvents);
        return true;
    }

    public boolean delete(Account user) {
        return false;
    }

    public String getObjectDescription(boolean html) {
        return null;
    }
}
