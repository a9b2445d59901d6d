/*
 * Sends one email to a set of accounts, taking the subject and body from a caller-supplied
 * callback. Every overload ends in notify(List, T, Throwable, callback). The recipients come from
 * one of three places: the accounts the helper links to a notification event, the accounts holding
 * the object's read privilege, or a list the caller passes in. When an object is given, recipients
 * are narrowed by email address and site access, and a throwable's message is appended to the
 * body. The result is false when SMTP is not configured or no recipient remains; otherwise it is
 * whatever SendMail.sendMessage returns.
 */
package com.pelreren.jss.usernotification;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.system.smtpserver.SendMail;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserNotificationService
{
    /**
     * Provides the mail content. The main notify overload asks for the subject and message only
     * after SMTP is found configured and at least one recipient remains. isBackground defaults to
     * true and is passed unchanged as SendMail's background flag.
     */
    public abstract static class UserNotificationCallback
    {
        public abstract String getSubject();

        public abstract String getMessage();

        public boolean isBackground()
        {
            return true;
        }
    }

    public static <T extends CRUDObject> boolean notify(UserNotifications.UserNotificationEvent notificationEvent, UserNotificationCallback callback)
    {
        return notify(notificationEvent, (T)null, null, callback);
    }

    public static <T extends CRUDObject> boolean notify(UserNotifications.UserNotificationEvent notificationEvent, Throwable t, UserNotificationCallback callback)
    {
        return notify(notificationEvent, (T)null, t, callback);
    }

    public static <T extends CRUDObject> boolean notify(UserNotifications.UserNotificationEvent notificationEvent, T object, UserNotificationCallback callback)
    {
        return notify(notificationEvent, object, null, callback);
    }

    public static <T extends CRUDObject> boolean notify(UserNotifications.UserNotificationEvent notificationEvent, T object, Throwable t, UserNotificationCallback callback)
    {
        // Recipients are whatever accounts the helper returns for this event; an empty list ends
        // in a false result without calling the callback.
        List<Account> users = AccountHelper.getUsersForNotificationEvent(notificationEvent);
        return notify(users, object, t, callback);
    }

    public static <T extends CRUDObject> boolean notify(List<Account> users, UserNotificationCallback callback)
    {
        return notify(users, null, null, callback);
    }

    public static <T extends CRUDObject> boolean notify(List<Account> users, Throwable t, UserNotificationCallback callback)
    {
        return notify(users, null, t, callback);
    }

    public static <T extends CRUDObject> boolean notify(List<Account> users, T object, UserNotificationCallback callback)
    {
        return notify(users, object, null, callback);
    }

    /**
     * Send email notifications to all users that have read privileges for the given object
     */
    public static <T extends CRUDObject> boolean notify(T object, Throwable t, UserNotificationCallback callback)
    {
        List<Account> users = new LinkedList<>();
        // The object must be non-null here, since its read privilege is read before any filtering.
        String readPriv = object.getPrivilegeRead();

        for (Account user : AccountHelper.getUsers()) {
            // Each account's privileges are read before isPrivileged is consulted, so the check
            // runs against that account's loaded privileges.
            AccountHelper.readPrivileges(user);

            if (user.isPrivileged(readPriv))
                users.add(user);
        }

        // The object is passed on, so the email and site filter of the main overload still applies
        // to these privileged users.
        return notify(users, object, t, callback);
    }

    /**
     * Send email notifications to the given users; when an object is given, only to users
     * with an email address that have access to the object's site
     */
    public static <T extends CRUDObject> boolean notify(List<Account> users, T object, Throwable t, UserNotificationCallback callback)
    {
        // Checked first, so nothing is filtered and no callback method runs when mail cannot be
        // sent.
        if (!SMTPServerHelper.isSMTPServerConfigured())
            return false;

        if (users.size() > 0) {
            List<Account> siteUsers = new ArrayList<>();
            if(object == null) {
                // With no object there is no email or site filter; every given account is kept,
                // including ones with an empty email.
                siteUsers.addAll(users) ;
            } else {
                for (Account user : users) {
                    if (StringUtils.isEmpty(user.getEmail()))
                        continue;

                    // A user passes with full access, or with group-based access when the object
                    // has no sites, or when the object's site is among the user's available sites.
                    // For example, a group-based user is kept for a site-less object even if
                    // getAvailableSites lacks object.getSite().
                    if (user.getAccessLevel() == Account.AccessLevelType.FullAccess
                            || (user.getAccessLevel() == Account.AccessLevelType.GroupBasedAccess
                            && object.getSites().size() == 0)
                            || user.getAvailableSites().contains(object.getSite())) {
                        siteUsers.add(user);
                    }
                }
            }

            if (siteUsers.size() > 0) {

                String subject = callback.getSubject();
                String message = callback.getMessage();
                boolean background = callback.isBackground();

                // For example, message "Backup failed" and a throwable whose localized message is
                // "disk full" give "Backup failed\r\nError: disk full".
                if (t != null)
                    message += "\r\nError: " + t.getLocalizedMessage();

                return SendMail.sendMessage(siteUsers, subject, message, background);
            }
        }

        return false;
    }
}
