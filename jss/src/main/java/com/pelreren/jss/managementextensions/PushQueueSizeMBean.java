/*
 * Reports the size of the push notification queue to JMX by asking the PushQueueManager singleton
 * on every read.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.exceptions.pushnotification.SlaveCannotSendPushNotificationException;
import com.pelreren.jss.managementextensions.mbeantypes.QueueSizeMBean;
import com.pelreren.jss.pushnotification.connection.PushQueueManager;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class PushQueueSizeMBean extends StandardMBean implements QueueSizeMBean {

    protected PushQueueSizeMBean() throws NotCompliantMBeanException {
        super(QueueSizeMBean.class);
    }

    @Override
    public int getQueueSize() {
        try {
            return PushQueueManager.getInstance().getQueueSize();
        } catch (SlaveCannotSendPushNotificationException e) {
            // -1 stands for the case where the manager throws
            // SlaveCannotSendPushNotificationException, so it never collides with a real queue
            // size.
            return -1;
        }
    }
}
