/*
 * Pairs a self-service object with one of its notifications and the date it applies. Instances
 * sort by that date, and then by object name.
 */
package com.pelreren.jss.frontend.selfservice;

import java.util.Date;

public class NotificationInstance implements Comparable<NotificationInstance> {

    private SelfServiceObject selfServiceObject;
    private SelfServiceNotification selfServiceNotification;
    private Date notificationDate;

    public NotificationInstance(SelfServiceObject selfServiceObject, SelfServiceNotification selfServiceNotification, Date notificationDate) {
        this.selfServiceObject = selfServiceObject;
        this.selfServiceNotification = selfServiceNotification;
        this.notificationDate = notificationDate;
    }

    public SelfServiceNotification getSelfServiceNotification() {
        return selfServiceNotification;
    }

    public SelfServiceObject getSelfServiceObject() {
        return selfServiceObject;
    }

    public Date getNotificationDate() {
        return notificationDate;
    }

    /**
     * Earlier dates sort first. Equal dates fall back to a case-sensitive comparison of object
     * names.
     */
    public int compareTo(NotificationInstance nve) {
        if (!notificationDate.equals(nve.notificationDate)) {
            return notificationDate.compareTo(nve.notificationDate);
        } else {
            return selfServiceObject.getName().compareTo(nve.getSelfServiceObject().getName());
        }
    }

}
