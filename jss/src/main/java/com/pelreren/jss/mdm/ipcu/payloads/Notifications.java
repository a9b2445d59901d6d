/*
 * Holds per-app notification settings for a notification settings payload, serializes them, and
 * edits them from AJAX requests. notificationSettings is the shared state: setNotificationSettings
 * fills it from XML, appendXML writes it as the NotificationSettings value, and the ajax methods
 * change it and then rebuild the app list through ajaxReadApps. Each edit also stores the app's
 * name and bundle ID through SearchableAppHelper, which ajaxReadApps later queries to name the
 * apps it lists.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.notifications.NotificationAlertType;
import com.pelreren.jss.mdm.ipcu.payloads.notifications.NotificationSettings;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.app.searchableapps.SearchableApp;
import com.pelreren.jss.objects.app.searchableapps.SearchableAppHelper;
import com.pelreren.jss.utils.Triple;
import com.pelreren.jss.utils.XMLUtils;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Notifications extends Payload {

    public static final String PayloadType = "com.apple.notificationsettings";
    public static final String FIELD_NOTIFICATION_SETTINGS = "FIELD_NOTIFICATION_SETTINGS";
    public static final String FIELD_NOTIFICATION_SETTINGS_MODAL = "FIELD_NOTIFICATION_SETTINGS_MODAL";
    /**
     * Parameter names read by readChangesFromRequest; for the boolean ones only the parameter's
     * presence matters, not its value.
     */
    public static final String FIELD_NOTIFICATION_SETTINGS_ALLOW_NOTIFICATIONS = "FIELD_NOTIFICATION_SETTINGS_ALLOW_NOTIFICATIONS";
    public static final String FIELD_NOTIFICATION_SETTINGS_SHOW_IN_NOTIFICATION_CENTER = "FIELD_NOTIFICATION_SETTINGS_SHOW_IN_NOTIFICATION_CENTER";
    public static final String FIELD_NOTIFICATION_SETTINGS_ALLOW_SOUNDS = "FIELD_NOTIFICATION_SETTINGS_ALLOW_SOUNDS";
    public static final String FIELD_NOTIFICATION_SETTINGS_ALLOW_BADGE_APP_ICON = "FIELD_NOTIFICATION_SETTINGS_ALLOW_BADGE_APP_ICON";
    public static final String FIELD_NOTIFICATION_SETTINGS_SHOW_ON_LOCK_SCREEN = "FIELD_NOTIFICATION_SETTINGS_SHOW_ON_LOCK_SCREEN";
    public static final String FIELD_NOTIFICATION_SETTINGS_ALERT_TYPE = "FIELD_NOTIFICATION_SETTINGS_ALERT_TYPE";

    /**
     * Element names in ajaxReadApps output, and request parameter names read by ajaxEditApp and
     * ajaxDeleteApps.
     */
    public static final String AppName = "appName";
    public static final String AppID = "appID";

    public static final String AJAX_NOTIFICATION_SETTINGS_READ_APPS = "AJAX_NOTIFICATION_SETTINGS_READ_APPS";
    public static final String AJAX_NOTIFICATION_SETTINGS_DELETE_APPS = "AJAX_NOTIFICATION_SETTINGS_DELETE_APPS";
    public static final String AJAX_NOTIFICATION_SETTINGS_EDIT_APPS = "AJAX_NOTIFICATION_SETTINGS_EDIT_APPS";
    /**
     * Per-app flag element names written by ajaxReadApps, each carrying 1 or 0.
     */
    public static final String ALLOW_NOTIFICATIONS = "ALLOW_NOTIFICATIONS";
    public static final String SHOW_IN_NOTIFICATION_CENTER = "SHOW_IN_NOTIFICATION_CENTER";

    public static final String ALLOW_SOUNDS = "ALLOW_SOUNDS";
    public static final String ALLOW_BADGES = "ALLOW_BADGES";
    public static final String SHOW_ON_LOCK_SCREEN = "SHOW_ON_LOCK_SCREEN";
    public static final String ALERT_TYPE = "ALERT_TYPE";

    private final static String SIDE_TAB_NOTIFICATIONS = "Notifications";
    private final static String FIELD_CONFIGURE_NOTIFICATIONS = "FIELD_CONFIGURE_NOTIFICATIONS";

    /**
     * Entries are looked up by bundle ID, but nothing in this class keeps those IDs unique.
     */
    private List<NotificationSettings> notificationSettings;

    public Notifications() {
        super(PayloadType, "Notifications", "");
        setDefaults();
    }

    @Override
    public void setDefaults() {
        PayloadTypes.initializeStrings(this);
        notificationSettings = Lists.newArrayList();
    }

    @Override
    public void appendXML(Document doc, Node node, AppleMDMCapable device, Configuration configuration)
            throws ConfigurationProfileException {
        super.appendXMLParent(doc, node);
        XMLFormatUtility.appendValue(this.notificationSettings, "NotificationSettings", doc, node);
    }

    @Override
    public void fromXML(Node node) {
        super.fromXML(node, this);
    }

    /**
     * Walks the child nodes by index until item returns null, which NodeList does past the end.
     * Every child, whatever its node kind, becomes a NotificationSettings and is appended to the
     * existing list, which is not cleared first.
     */
    public void setNotificationSettings(Node node) {
        NodeList nodeList = node.getChildNodes();
        int index = 0;
        Node childNode = nodeList.item(index);
        while (childNode != null) {
            notificationSettings.add(new NotificationSettings(childNode));
            index ++;
            childNode = nodeList.item(index);
        }
    }

    /**
     * Pairs the side tab label, the payload type and the field key used to offer this payload as
     * an option.
     */
    public static Triple<String, String, String> getPayloadOption() {
        return new Triple<>(SIDE_TAB_NOTIFICATIONS,
                PayloadType,
                FIELD_CONFIGURE_NOTIFICATIONS);
    }

    /**
     * Builds a bundle ID map first, so when two settings share an ID the one later in the list
     * wins. Only apps the helper returns are written, and a setting with no stored app is left
     * out. Each app adds eight sibling elements directly under root, so a reader must group them
     * by their order.
     */
    public void ajaxReadApps(Document xmldoc, Element root){
        Map<String, NotificationSettings> settingsByBundleID = Maps.newHashMap();
        for (NotificationSettings setting : notificationSettings){
            settingsByBundleID.put(setting.getBundleID(), setting);
        }
        SearchableAppHelper helper = new SearchableAppHelper();
        List<String> bundleIDs = Lists.newArrayList(settingsByBundleID.keySet());
        List<SearchableApp> apps = helper.getSearchableAppsForBundleIDs(bundleIDs);
        for (SearchableApp app : apps){
            NotificationSettings setting = settingsByBundleID.get(app.getBundleID());
            XMLUtils.addElementToDocument(xmldoc, root, AppName, app.getAppName());
            XMLUtils.addElementToDocument(xmldoc, root, AppID, app.getBundleID());
            XMLUtils.addElementToDocument(xmldoc, root, ALLOW_NOTIFICATIONS, setting.isNotificationsEnabled() ? 1 : 0);
            XMLUtils.addElementToDocument(xmldoc, root, SHOW_IN_NOTIFICATION_CENTER, setting.isShowInNotificationCenter() ? 1 : 0);
            XMLUtils.addElementToDocument(xmldoc, root, ALLOW_SOUNDS, setting.isSoundsEnabled() ? 1 : 0);
            XMLUtils.addElementToDocument(xmldoc, root, ALLOW_BADGES, setting.isBadgesEnabled() ? 1 : 0);
            XMLUtils.addElementToDocument(xmldoc, root, SHOW_ON_LOCK_SCREEN, setting.isShowInLockScreen() ? 1 : 0);
            XMLUtils.addElementToDocument(xmldoc, root, ALERT_TYPE, setting.getAlertType());
        }
    }

    /**
     * If appID is blank but appName is not, the name is used as the bundle ID and the stored name
     * becomes empty: appID "" with appName "com.example.app" gives key "com.example.app" and name
     * "". The old entry is removed only when oldKey is given. Otherwise an existing entry with the
     * same ID stays, and the new one is added beside it.
     */
    public void ajaxEditApp(Document xmldoc, Element root, HttpServletRequest request){
        String oldKey = request.getParameter("oldKey");
        String key = request.getParameter(AppID);
        String appName = request.getParameter(AppName);
        if(StringUtils.isBlank(key) && StringUtils.isNotBlank(appName)){
            key = appName;
            appName = "";
        }
        NotificationSettings s = new NotificationSettings();
        s.setBundleID(key);
        if(StringUtils.isNotBlank(oldKey)){
            removeNotificationSettingsForBundleID(oldKey);
        }
        // The new object takes only the request's values; nothing is carried over from the removed
        // entry.
        readChangesFromRequest(request, s);
        notificationSettings.add(s);
        SearchableApp app = new SearchableApp();
        app.setAppName(appName);
        app.setBundleID(key);
        // ajaxReadApps lists only apps the helper returns, so this record is what lets the new
        // setting appear in the response built next.
        new SearchableAppHelper().createOrUpdate(app);
        ajaxReadApps(xmldoc, root);
    }

    /**
     * Removes only the first match. The loop must break right after remove, because continuing a
     * for-each over a list it has just changed would throw ConcurrentModificationException.
     * StringUtils.equals lets a null bundleID match a setting whose ID is also null.
     */
    private void removeNotificationSettingsForBundleID(String bundleID) {
        for(NotificationSettings setting : notificationSettings){
            if(StringUtils.equals(setting.getBundleID(), bundleID)){
                notificationSettings.remove(setting);
                break;
            }
        }
    }

    /**
     * Checkbox rule: a parameter that is present, with any value, means true, and an absent one
     * means false.
     */
    private void readChangesFromRequest(HttpServletRequest request, NotificationSettings s) {
        boolean isNotificationsEnabled = request.getParameter(FIELD_NOTIFICATION_SETTINGS_ALLOW_NOTIFICATIONS) != null;
        boolean showInNotificationCenter = request.getParameter(FIELD_NOTIFICATION_SETTINGS_SHOW_IN_NOTIFICATION_CENTER) != null;
        boolean allowSounds = request.getParameter(FIELD_NOTIFICATION_SETTINGS_ALLOW_SOUNDS) != null;
        boolean allowBadges = request.getParameter(FIELD_NOTIFICATION_SETTINGS_ALLOW_BADGE_APP_ICON) != null;
        boolean showOnLockScreen = request.getParameter(FIELD_NOTIFICATION_SETTINGS_SHOW_ON_LOCK_SCREEN) != null;

        // A missing or non-numeric alert type keeps the default type's value.
        int alertType = NotificationAlertType.getDefaultType().getValue();
        String alertTypeStr = request.getParameter(FIELD_NOTIFICATION_SETTINGS_ALERT_TYPE);
        if (NumberUtils.isNumber(alertTypeStr)) {
            alertType = Integer.parseInt(request.getParameter(FIELD_NOTIFICATION_SETTINGS_ALERT_TYPE));
        }

        s.setNotificationsEnabled(isNotificationsEnabled);
        s.setShowInNotificationCenter(showInNotificationCenter);
        s.setSoundsEnabled(allowSounds);
        s.setBadgesEnabled(allowBadges);
        s.setShowInLockScreen(showOnLockScreen);
        s.setAlertType(alertType);
    }

    /**
     * A missing appID gives null, which removes only a setting whose bundle ID is also null; the
     * list is re-rendered either way.
     */
    public void ajaxDeleteApps(Document xmldoc, Element root, HttpServletRequest request){
        String key = request.getParameter(AppID);
        removeNotificationSettingsForBundleID(key);
        ajaxReadApps(xmldoc, root);
    }

    @Override
    public boolean isAllowMultiplePayloads() {
        return false;
    }

}
