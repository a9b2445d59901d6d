/*
 * Declares queuing one device update, processing queued work, and bulk disabling or enabling by
 * ID.
 */
package com.pelreren.jss.edu;

import java.util.Set;

public interface EducationPushService
{
    void queueMobileDeviceUpdate(int id);

    void process();

    void disableAll();

    void enableAll(Set<Integer> idsAsSet);
}
