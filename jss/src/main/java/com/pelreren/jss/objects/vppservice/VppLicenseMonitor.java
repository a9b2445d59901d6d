/*
 * Keeps volume purchase licensing in step with the remote service and the local catalog. start()
 * registers the standard state listener and schedules three repeating tasks: this monitor, a retry
 * task for failed program invitations, and a weekly content metadata refresh. Each run of this
 * monitor, on the master node or on an unclustered server, does four things in order: it refreshes
 * the services directory if it is stale, updates users, licenses and catalog entries for each
 * admin account, sends pending invitations, then recalculates device and user assignments.
 * updateInfoForAdminAccount is static and synchronized, so scheduled, direct and async updates
 * never overlap. The notify methods fan license and user changes out to the registered listeners
 * in priority order.
 */
package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationService;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.frontend.notification.UINotificationWrapper;
import com.pelreren.jss.frontend.notification.VppLicenseNotificationData;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroupHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppLicenseUiNotificationWrapper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentRecalcProgressListener;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.objects.vppservice.contentlookup.ContentMetadataLookup;
import com.pelreren.jss.objects.vppservice.contentlookup.VppContentMetadataRefresh;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ITunesStoreUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Singleton scheduled task; the single instance is reached through getInstance() and started once
 * through start().
 */
public class VppLicenseMonitor extends PriorityRunnable {
   private static final Logger jamfLog = Logger.getLogger(VppLicenseMonitor.class);
   private static final VppLicenseMonitor instance = new VppLicenseMonitor();
   /**
    * Ordered by StateChangeComparator, so listeners with equal getPriority() values count as the
    * same element and only the first one registered is kept. Iteration is weakly consistent, so
    * registering during a notify does not throw.
    */
   private final Set<VppStateChangeListener> listeners = new ConcurrentSkipListSet<>(new StateChangeComparator());
   /**
    * Fallback delay in seconds between monitor runs when the VPP_Monitor_Frequency knob is unset.
    */
   private static final int DEFAULT_LICENSE_MONITOR_PERIOD = 60;
   private static final int LIMIT_INVITE_TO_PROGRAM_RETRIES = 500;

   private VppLicenseMonitor() {
   }

   /**
    * Sorts ascending by priority, so a listener with a lower priority number is notified before
    * one with a higher number.
    */
   private static class StateChangeComparator implements Comparator<VppStateChangeListener> {
      public int compare(final VppStateChangeListener o1, final VppStateChangeListener o2) {
         return Integer.valueOf(o1.getPriority()).compareTo(Integer.valueOf(o2.getPriority()));
      }
   }

   public void run() {
      try {
         // Runs on any node when clustering is off, but only on the master when it is on. This
         // keeps several nodes from syncing the same accounts at once.
         if ((!ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode()) && ThreadPool.shouldContinue()) {
            Date start = new Date();
            jamfLog.debug("Running VPPLicenseMonitor");
            if (VPPAdminAccountHelper.isAdminAccountConfigured()) {
               List<VPPAdminAccount> adminAccounts = VPPAdminAccountHelper.getVppAdminAccounts();
               // Keyed by admin account ID. The same listener map is handed to both recalculation
               // passes below, so progress for one account is tracked across both.
               Map<Integer, VppAssignmentRecalcProgressListener> assignmentListeners = new HashMap();
               // Done before any account update so the service calls below see a fresh directory.
               this.refreshDirectory();

               // updateInfoForAdminAccount catches and logs its own exceptions, so one failing
               // account does not stop the rest from being processed.
               for (VPPAdminAccount vppAdminAccount : adminAccounts) {
                  updateInfoForAdminAccount(vppAdminAccount);
                  assignmentListeners.put(vppAdminAccount.getID(), new VppAssignmentRecalcProgressListener(vppAdminAccount));
               }

               // Invitations and recalculations run only after every account has synced, so they
               // work from the freshly updated users and licenses.
               List<VPPInvitation> invitations = VPPInvitationHelper.getAllInvitations();
               VPPInvitationHelper.sendInvitations(invitations, null, false);
               VppDeviceAssignmentHelper.recalculateDeviceBasedAssignments(assignmentListeners);
               VppAssignmentHelper.recalculate(assignmentListeners);
            }

            jamfLog.debug("VPP monitor completed after " + DateUtils.getElapsedTime(start));
            return;
         }

         // Also reached when ThreadPool.shouldContinue() is false, even though the message only
         // mentions the master node.
         jamfLog.debug("Skipping VPPLicenseMonitor. Not Master JSS.");
      } catch (Exception t) {
         jamfLog.error("Error running VPP license monitor", t);
      }

   }

   /**
    * Adds catalog entries for licensed content that is missing from the catalog. Nothing happens
    * unless the account has catalog population enabled. An adam ID is skipped if it is already in
    * the site's catalog or if it was deleted from the catalog, so deleted items are never
    * recreated.
    */
   public static void populateApps(VPPAdminAccount adminAccount) {
      if (!adminAccount.isPopulateCatalogFromVppContent()) {
         return;
      }
      Site site = adminAccount.getSite();
      // A site with ID -1 is treated the same as no site, both for the catalog lookup and for
      // naming.
      if (site != null && site.getID() == -1) {
         site = null;
      }
      Map<StoreSearchEntity, List<VPPProgramLicense>> licensesByType = VPPProgramLicenseHelper.getProgramLicensesByAdminAccountIdByType(adminAccount.getID());
      Set<Long> adamIds = VPPProgramLicenseHelper.adamIdsFromItemsInJssCatalog(site);
      Set<Long> deletedAdamIds = VPPProgramLicenseHelper.deletedAdamIdsFromItemsInJssCatalog();

      for (Map.Entry<StoreSearchEntity, List<VPPProgramLicense>> e : licensesByType.entrySet()) {
         for (VPPProgramLicense vpl : e.getValue()) {
            boolean appExists = adamIds.contains(vpl.getAdamID());
            boolean deleted = deletedAdamIds.contains(vpl.getAdamID());
            if (!appExists && !deleted) {
                // Tries the content metadata lookup first. Only when that finds nothing does it
                // query the store in the account's region for the license's content type, and it
                // uses the first result. If both lookups find nothing, the license is skipped.
                AppStoreSearchResult result = ContentMetadataLookup.lookup(String.valueOf(vpl.getAdamID()), adminAccount);
                if (result == null) {
                    List<AppStoreSearchResult> results = ITunesStoreUtils.lookup(adminAccount.getItunesStoreRegion(), Collections.singleton(String.valueOf(vpl.getAdamID())), e.getKey());
                    if (results == null || results.isEmpty()) {
                        continue;
                    }

                    result = results.get(0);
                }
                CRUDObject newObj = null;
                // Only book, app and Mac app types create an object. Any other StoreSearchEntity
                // leaves newObj null, so nothing is created or assigned to a site.
                switch (e.getKey()) {
                    case Textbook:
                    case EBook:
                        EBook ebook = new EBookHelper().buildFromAppStoreSearchResult(result);
                        String ebookName = ebook.getName();
                        // Site-scoped accounts get " - <site name>" appended to the name, so the
                        // same title licensed under different sites gets distinct names.
                        if (site == null || site.getID() == -1) {
                        } else {
                            ebookName = ebookName + " - " + site.getName();
                        }
                        // On a name clash it tries suffixes " (1)" through " (99)". For example,
                        // if "Pages - Main" and "Pages - Main (1)" exist, the new name is "Pages -
                        // Main (2)". If all 99 suffixes are taken, the clashing name is kept
                        // unchanged.
                        if (EBookHelper.getEBookByName(ebookName) != null) {
                                for (int i = 1; i < 100; i++) {
                                        String tmpName = ebookName + " (" + i + ")";
                                        if (EBookHelper.getEBookByName(tmpName) == null) {
                                                ebookName = tmpName;
                                                break;
                                        }
                                }
                        }
                        ebook.setName(ebookName);
                        ebook.setInstalledAutomatically(true);
                        ebook.setDeployAsManagedEbook(true);
                        ebook.create(null);
                        newObj = ebook;
                        break;
                    case iPadApp:
                    case iPhoneApp:
                        MobileDeviceApp app = new MobileDeviceAppHelper().buildFromAppStoreSearchResult(result);
                        String appName = app.getName();
                        if (site == null || site.getID() == -1) {
                        } else {
                            appName = appName + " - " + site.getName();
                        }
                        // Same naming and suffix rule as books, but checked only against existing
                        // mobile device app names.
                        if (MobileDeviceAppHelper.getMobileDeviceAppByName(appName) != null) {
                                for (int i = 1; i < 100; i++) {
                                        String tmpName = appName + " (" + i + ")";
                                        if (MobileDeviceAppHelper.getMobileDeviceAppByName(tmpName) == null) {
                                                appName = tmpName;
                                                break;
                                        }
                                }
                        }
                        app.setName(appName);
                        app.setDeployedViaSelfService(true);
                        app.setDeployAsManagedApp(true);
                        app.create(null);
                        newObj = app;
                        break;
                    case MacApp:
                        MacApp macApp = new MacAppHelper().buildFromAppStoreSearchResult(result);
                        String macAppName = macApp.getName();
                        if (site == null || site.getID() == -1) {
                        } else {
                            macAppName = macAppName + " - " + site.getName();
                        }
                        // Same naming and suffix rule again, checked only against existing Mac app
                        // names.
                        if (MacAppHelper.getMacAppByName(macAppName) != null) {
                                for (int i = 1; i < 100; i++) {
                                        String tmpName = macAppName + " (" + i + ")";
                                        if (MacAppHelper.getMacAppByName(tmpName) == null) {
                                                macAppName = tmpName;
                                                break;
                                        }
                                }
                        }
                        macApp.setName(macAppName);
                        macApp.setDeploymentMethod(SelfServiceObject.DeploymentOptions.SELFSERVICE);
                        macApp.setDeployAsManagedApp(true);
                        macApp.create(null);
                        newObj = macApp;
                        break;
                    }

                // The object is created first and then linked to its site, because the link needs
                // the object that create() produced.
                if (newObj != null) {
                    if (site != null) {
                        if (site.getID() != -1) {
                            SiteHelper.addSiteToObject(newObj, site.getID());
                        }
                    }
                }
            }
         }
      }

   }

   /**
    * Each call registers the standard listener and schedules another copy of each task, so call it
    * only once. The monitor first runs 5 seconds after start, then waits the knob period in
    * seconds between runs. The invitation retry task starts at 30 seconds with a 30-second period.
    * The metadata refresh runs immediately, then every 7 days.
    */
   public void start() {
      this.registerStandardListeners();
      ThreadPool.submitScheduleWithFixedDelay(this, 5L, getLicenseMonitorPeriod(), TimeUnit.SECONDS);
      ThreadPool.submitSchedule(new VppInvitationMonitor(), 30L, 30L, TimeUnit.SECONDS);
      ThreadPool.submitSchedule(VppContentMetadataRefresh.runnable(), 0L, 7L, TimeUnit.DAYS);
      List<VPPAdminAccount> accounts = VPPAdminAccountHelper.getVppAdminAccounts();

      // Clears each account's license sync errors at startup so stale errors are not shown before
      // the first sync.
      for (VPPAdminAccount account : accounts) {
         UINotificationHelper.clearErrors(UINotificationType.VPP_ADMIN_ACCOUNT_LICENSE_SYNC, account.getObjectID(), account.getID());
      }

   }

   /**
    * Retries program invitations that failed to push. It loads up to 500 active InviteToProgram
    * commands whose APNs status is "Error" and that were sent before now. It resets their status
    * to an empty string, then sends check-in pushes to those devices so they pick up the commands
    * again.
    */
   private static class VppInvitationMonitor extends PriorityRunnable {
      public void run() {
         try {
            if (ThreadPool.shouldContinue() && (!ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode()) && VPPAdminAccountHelper.isAdminAccountConfigured()) {
               PreparedStatement ps = null;
               ResultSet rs = null;
               List<Integer> mobileDeviceIds = new LinkedList();
               List<AppleMDMCapable> devicesNeedingPush = new LinkedList();
               List<Integer> commandsNeedingUpdate = new LinkedList();
               long now = DateUtils.now();
               String sql = "SELECT device_id, mobile_device_management_command_id FROM mobile_device_management_commands WHERE command=? AND apns_result_status=? AND date_sent_epoch<? AND inactive=0 LIMIT 500";

               try {
                  ps = DataSource.prepareStatementForExecuteQuery(sql);
                  ps.setString(1, MDMCommand.InviteToProgram.getCommandName());
                  ps.setString(2, "Error");
                  ps.setLong(3, now);
                  rs = DataSource.executeQuery(ps);

                  while(rs.next()) {
                     mobileDeviceIds.add(rs.getInt("device_id"));
                     commandsNeedingUpdate.add(rs.getInt("mobile_device_management_command_id"));
                  }
               } catch (Exception t) {
                  VppLicenseMonitor.jamfLog.error("", t);
               } finally {
                  DataSource.closeResultSet(ps, rs);
               }

               // When no failed commands are found, nothing is updated and no push is sent.
               if (!commandsNeedingUpdate.isEmpty()) {
                  // The status is reset in one statement for all selected command IDs. This moves
                  // them out of the "Error" state, so the next pass does not pick them up again.
                  sql = "UPDATE mobile_device_management_commands SET apns_result_status=? WHERE mobile_device_management_command_id IN " + SQLUtils.generateInClause(commandsNeedingUpdate);

                  try {
                     ps = DataSource.prepareStatementForExecute(sql);
                     ps.setString(1, "");
                     DataSource.execute(ps);
                  } catch (Exception t) {
                     VppLicenseMonitor.jamfLog.error("", t);
                  } finally {
                     DataSource.closeStatement(ps);
                  }

                  // A device with several failed commands appears once per command, so it may be
                  // pushed more than once. Devices with no shell are dropped. Pushes are sent even
                  // if the status update above failed.
                  for (Integer deviceId : mobileDeviceIds) {
                     MobileDeviceShell shell = MobileDeviceHelper.getDefaultInstance().getDeviceShell(deviceId);
                     if (shell != null) {
                        devicesNeedingPush.add(shell);
                     }
                  }

                  try {
                     PushNotificationUtility.sendCheckInNotifications(devicesNeedingPush, true);
                     return;
                  } catch (Exception e) {
                     VppLicenseMonitor.jamfLog.error("Exception calling push", e);
                     return;
                  }
               }

               return;
            }
         } catch (Exception t) {
            VppLicenseMonitor.jamfLog.error("Error running VPP MDM Invitation Monitor", t);
            return;
         }

      }
   }

   private void registerStandardListeners() {
      this.registerVppStateChangeListener(new UserRegisteredAssignLicensesListener());
   }

   /**
    * Static and synchronized, so the scheduled run and async per-account updates are serialized.
    * The account is re-read by ID so that its flags, token state and site are current. A revoked
    * token ends the update after checkClientConfig, without syncing users, licenses or the
    * catalog. Every exception is logged and swallowed, so callers get no failure signal.
    */
   public static synchronized void updateInfoForAdminAccount(VPPAdminAccount vppAdminAccount) {
      try {
         jamfLog.debug("Running VPPLicenseMonitor for " + vppAdminAccount);
         vppAdminAccount = (new VPPAdminAccountHelper()).read(vppAdminAccount.getID(), null);
         VppServiceHelper vsh = new VppServiceHelper(vppAdminAccount);
         vsh.checkClientConfig();
         if (vppAdminAccount.isTokenRevoked()) {
            jamfLog.error("Token for VPP account " + vppAdminAccount.getID() + " is revoked. Skipping user and license update.");
            return;
         }

         vsh.updateUsers();
         // Returns the VPP user IDs whose assigned licenses changed. Only the users linked to
         // those accounts get their smart group memberships recalculated.
         Set<Long> updatedAssignedLicensesVuaVppIds = vsh.updateLicenses();
         vsh.shutdown();
         SmartUserGroupHelper helper = new SmartUserGroupHelper();
         Set<User> userObjectsToUpdate = new HashSet();

         for (Long vppId : updatedAssignedLicensesVuaVppIds) {
            VPPUserAccount vua = VPPUserAccountHelper.getVPPUserAccountByVPPUserId(vppId);
            // VPP user accounts with no linked user object (ID -1) or no record are skipped.
            if (vua != null && vua.getUserObjectId() != -1) {
               userObjectsToUpdate.add(UserHelper.getUserById(vua.getUserObjectId()));
            }
         }

         if (!userObjectsToUpdate.isEmpty()) {
            helper.updateGroupMemberships(userObjectsToUpdate);
         }
         // Catalog population runs last and uses the re-read account, so it sees the current
         // populate flag and site.
         populateApps(vppAdminAccount);
      } catch (Exception e) {
         jamfLog.fatal("Problem while running VPPLicenseMonitor", e);
      }

   }

   /**
    * Returns immediately. The update runs on the thread pool and then clears full-sync
    * notifications for the account.
    */
   public static void updateInfoForAdminAccountAsync(final VPPAdminAccount vppAdminAccount) {
      ThreadPool.submit(new VppLicenseUpdateThread(vppAdminAccount));
   }

   private static class VppLicenseUpdateThread extends PriorityRunnable {
      private VPPAdminAccount vppAdminAccount = null;

      public VppLicenseUpdateThread(VPPAdminAccount vppAdminAccount) {
         this.vppAdminAccount = vppAdminAccount;
      }

      /**
       * After the sync finishes, it deletes only the account's license sync notifications whose
       * adam ID marks a full sync. Notifications tied to individual content are kept. Each license
       * sync notification is cast to VppLicenseUiNotificationWrapper.
       */
      public void run() {
         VppLicenseMonitor.updateInfoForAdminAccount(this.vppAdminAccount);
         Collection<? extends UINotificationWrapper> notifications = UINotificationService.getNotificationsForObject(this.vppAdminAccount);

         for (UINotificationWrapper notification : notifications) {
            if (notification.getNotification().getType() == UINotificationType.VPP_ADMIN_ACCOUNT_LICENSE_SYNC) {
               VppLicenseUiNotificationWrapper w = (VppLicenseUiNotificationWrapper)notification;
               if (w.getJsonData().getAdamId() == VppLicenseNotificationData.FULL_LICENSE_SYNC) {
                  UINotificationHelper.deleteNotification(notification.getNotification().getId());
               }
            }
         }

      }
   }

   public static VppLicenseMonitor getInstance() {
      return instance;
   }

   /**
    * Listeners are added to the priority-ordered set. A second listener with an already used
    * priority is ignored.
    */
   public void registerVppStateChangeListener(VppStateChangeListener listener) {
      this.listeners.add(listener);
   }

   /**
    * Listeners are called on the caller's thread in ascending priority order. An exception from
    * one listener propagates and skips the listeners after it.
    */
   public void notifyNewLicense(VPPAdminAccount adminAccount, VPPAssociatedLicense license) {
      for (VppStateChangeListener listener : this.listeners) {
         listener.newLicense(adminAccount, license);
      }

   }

   /**
    * Same ordering and exception rule as notifyNewLicense, passing both the old and the new
    * license.
    */
   public void notifyLicenseStateChanged(VPPAdminAccount adminAccount, VPPAssociatedLicense oldLicense, VPPAssociatedLicense newLicense) {
      for (VppStateChangeListener listener : this.listeners) {
         listener.licenseStateChanged(adminAccount, oldLicense, newLicense);
      }

   }

   /**
    * Same ordering and exception rule as notifyNewLicense, for a newly seen user account.
    */
   public void notifyNewUser(VPPAdminAccount adminAccount, VPPUserAccount user) {
      for (VppStateChangeListener listener : this.listeners) {
         listener.newUser(adminAccount, user);
      }

   }

   /**
    * Same ordering and exception rule as notifyNewLicense, passing both the old and the new user
    * account.
    */
   public void notifyUserStateChanged(VPPAdminAccount adminAccount, VPPUserAccount oldUser, VPPUserAccount newUser) {
      for (VppStateChangeListener listener : this.listeners) {
         listener.userStateChanged(adminAccount, oldUser, newUser);
      }

   }

   /**
    * Read only when start() schedules the monitor, so a changed knob affects the delay only on the
    * next start.
    */
   private static int getLicenseMonitorPeriod() {
      return Knobs.getIntegerValue(SettingsKeys.VPP_Monitor_Frequency, DEFAULT_LICENSE_MONITOR_PERIOD);
   }

   /**
    * Refreshes the directory only if its last update was more than five minutes ago. This keeps
    * every monitor run from reloading it.
    */
   private void refreshDirectory() {
      long lastTimeUpdatedInMillis = VppServicesDirectory.getLastTimeUpdated();
      DateTime lastTimeUpdated = new DateTime(lastTimeUpdatedInMillis);
      if (lastTimeUpdated.plusMinutes(5).isBeforeNow()) {
         jamfLog.debug("Updating VPP services directory");
         VppServicesDirectory.updateServicesDirectory();
      }

   }
}
