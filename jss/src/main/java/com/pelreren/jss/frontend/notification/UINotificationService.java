package com.pelreren.jss.frontend.notification;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.streamlinedenrollment.DEPNotificationWrapper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppLicenseUiNotificationWrapper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppUiNotificationWrapper;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Gives the pages the notifications of their objects, each in the wrapper that draws its kind.
 */
public class UINotificationService {

    /**
     * The notifications shown on the object.
     */
    public static List<UINotificationWrapper> getNotificationsForObject(CRUDObject object) {
        List<UINotificationWrapper> wrappers = new LinkedList<UINotificationWrapper>();
        // getObjectID is the object type ID and getID the object's own ID, matching the two
        // assignment columns.
        for (UINotification notification : UINotificationHelper.getNotifications(object.getObjectID(), object.getID())) {
            wrappers.add(wrap(notification));
        }
        return wrappers;
    }

    /**
     * The notifications shown on objects of the object type, by object ID.
     */
    public static Map<Integer, List<UINotificationWrapper>> getNotificationsForType(int objectTypeId) {
        // Keeps the helper's order, both of object IDs and of the notifications within each
        // object.
        Map<Integer, List<UINotificationWrapper>> wrappers = new LinkedHashMap<Integer, List<UINotificationWrapper>>();
        for (Map.Entry<Integer, List<UINotification>> entry : UINotificationHelper.getNotificationsForType(objectTypeId).entrySet()) {
            List<UINotificationWrapper> list = new LinkedList<UINotificationWrapper>();
            for (UINotification notification : entry.getValue()) {
                list.add(wrap(notification));
            }
            wrappers.put(entry.getKey(), list);
        }
        return wrappers;
    }

    /**
     * License syncs carry JSON data, the other VPP and the DEP notifications have wrappers of their
     * own, and every other kind is drawn by the plain wrapper.
     */
    static UINotificationWrapper wrap(UINotification notification) {
        // Switching on a null type would throw. The helper's readers skip unknown types, so they
        // never build a notification with a null type.
        switch (notification.getType()) {
            case VPP_ADMIN_ACCOUNT_LICENSE_SYNC:
                return new VppLicenseUiNotificationWrapper(notification);
            case VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC:
            case VPP_INSUFFICIENT_LICENSES:
            case VPP_CLIENT_CONTEXT_MATCH:
                return new VppUiNotificationWrapper(notification);
            case DEP_ASSIGN_DEVICES:
            case DEP_REMOVE_DEVICES:
            case DEP_DEFINE_PROFILE:
                return new DEPNotificationWrapper(notification);
            // Types not listed, such as GSX_EXPIRED_CERTIFICATE and the OLD_BINARY_PATH types, use
            // the plain wrapper. A new type that needs its own drawing must be added to this
            // switch.
            default:
                return new UINotificationWrapper(notification);
        }
    }
}
