/*
 * Gives the cluster-instance-down email notification to every user account that holds the
 * clustering read privilege. It checks the privilege both within the user's sites and ignoring
 * sites. Privileges are loaded for each account before it is checked. Matching accounts are
 * collected first and then each gets the notification preference key added under
 * "emailNotification".
 */
package com.pelreren.jss.database.schema.changeactions._9_7_3;

import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;

import java.util.HashSet;
import java.util.Set;

/**
 * Enables email notification upon instance status down for anyone with clustering read priv.
 * Privs are also checked ignoring users' sites, since only a minimum priv is required.
 */
@VersionChange(version="9.73", order=VersionActionOrder.AFTER_HELPERS)
public class MigrateClusterNotifications extends DatabaseVersionAction {
    @Override
    public boolean process() {
        // A set, so an account is added once even though two privilege checks can match it.
        Set<Account> accountsWithNotification = new HashSet<Account>();
        String readPriv = ClusteringHelper.getClustering().getPrivilegeRead();

        for(Account u : AccountHelper.getUsers()){
            // Must run before the isPrivileged checks, which read the privileges loaded here.
            AccountHelper.readPrivileges(u);
            if(u.isPrivileged(readPriv) || u.isPrivilegedIgnoreSites(readPriv)) {
                accountsWithNotification.add(u);
            }
        }

        for(Account user : accountsWithNotification){
            // The preference key comes from the notification event enum, so it matches what
            // UserNotifications uses for that event.
            DefaultsCommand.defaultsAdd(user, "emailNotification", UserNotifications.UserNotificationEvent.CLUSTER_INSTANCE_STATUS_DOWN.getPreferenceKey());
        }
        // Always returns true; there is no failure path here.
        return true;
    }
}
