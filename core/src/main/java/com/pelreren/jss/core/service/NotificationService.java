/*
 * Lists and deletes web notifications, with each call scoped to an account and a site.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Site;
import com.pelreren.jss.core.objects.WebNotification;

import java.util.List;

/**
 * Service interface for handling web notifications
 */
public interface NotificationService {
    List<WebNotification> getNotifications(Account account, Site site);
    /**
     * Deletes by notification id, passing the accessing account and site with it.
     */
    void deleteNotification(int notificationId, Account accessingAccount, Site site);
}
