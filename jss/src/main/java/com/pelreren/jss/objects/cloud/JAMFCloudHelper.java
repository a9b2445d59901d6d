/*
 * Tracks whether the server is cloud hosted and whether its database is a fresh cloud install,
 * keeping both answers in static fields shared by every caller. The static block registers one
 * instance with the event notification center, and isRegisteredForEvent reports interest only in
 * startup events. initIsFreshInstall must run with the existing table list before isFreshInstall
 * or the startup event can do anything. On a fresh install, the startup event creates a master
 * cloud content manager distribution point and clears is_fresh in the database.
 */
package com.pelreren.jss.objects.cloud;

import com.pelreren.eventnotifications.JAMFEventNotificationMonitor;
import com.pelreren.eventnotifications.JAMFEventNotificationMonitorResponse;
import com.pelreren.eventnotifications.JAMFEventNotificationParameter;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.Table;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class JAMFCloudHelper implements JAMFEventNotificationMonitor {

    private static final Logger jamfLog = Logger.getLogger(JAMFCloudHelper.class);
    /**
     * Boxed so that null means not yet looked up. Once set, isFreshInstall returns the cached
     * value without querying again.
     */
    private static Boolean isFresh = null;
    private static boolean hosted = false;
    private static boolean isJamfCloudTableExist = false;

    static {
        JAMFEventNotificationCenter.getInstance().addMonitor(new JAMFCloudHelper());
    }

    /**
     * This only sets the flag to true, so a later call with a list lacking jamf_cloud keeps an
     * earlier true.
     */
    public static void initIsFreshInstall(List<Table> existingTables) {
        for (Table t : existingTables) {
            if (t.getName().equals("jamf_cloud")) {
                isJamfCloudTableExist = true;
            }
        }
    }

    public static boolean isFreshInstall() {
        if (isFresh == null) {
            // Without the table, no query runs and the answer is false.
            if (!isJamfCloudTableExist) {
                isFresh = false;
            } else {
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    String sql = "SELECT is_fresh FROM jamf_cloud";
                    ps = DataSource.prepareStatementForExecuteQuery(sql);
                    rs = DataSource.executeQuery(ps);
                    // Only the first row is read. An is_fresh of 1 means fresh, and any other
                    // value means not fresh.
                    if (rs.next()) {
                        isFresh = rs.getInt("is_fresh") == 1;
                    } else {
                        isFresh = false;
                    }
                } catch (Exception t) {
                    // A failed query caches false, so later calls do not retry it.
                    isFresh = false;
                    jamfLog.warn("Error looking up jamf cloud - proceeding as not a cloud ", t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            }
        }
        return isFresh;
    }

    @Override
    public JAMFEventNotificationMonitorResponse eventOccurred(JAMFEventNotificationParameter param) {
        // A startup on a server whose table list had no jamf_cloud does nothing.
        if (param.getEventType().getIdentifier() == EventType.EventTypeIdentifier.JSSStartup && isJamfCloudTableExist) {
            if (isFreshInstall()) {
                CloudDistributionPoint cloudDistributionPoint = new CloudDistributionPoint();
                cloudDistributionPoint.setType(CloudDistributionPointType.CloudContentManager);
                cloudDistributionPoint.setMaster(true);
                CloudDistributionPointConnection cloudContentManager = CloudDistributionPointHelper.getConnectionForObject(cloudDistributionPoint);
                // The point is stored and saved only if its connection initializes. Either way,
                // the install is marked not fresh below.
                if (cloudContentManager.initialize()) {
                    CloudDistributionPointHelper.setCloudDistributionPointObject(cloudDistributionPoint);
                    cloudDistributionPoint.update(null);
                }
                // This is cleared in memory before the UPDATE, so a failed update does not make
                // this process repeat the setup.
                isFresh = false;

                PreparedStatement ps = null;
                try {
                    // With no WHERE clause, every row of jamf_cloud is set to 0.
                    String sql = "UPDATE jamf_cloud SET is_fresh=?";
                    ps = DataSource.prepareStatementForExecute(sql);
                    ps.setInt(1, 0);
                    DataSource.execute(ps);
                } catch (Exception t) {
                    jamfLog.warn("Tried to update jamf_cloud when not a cloud", t);
                } finally {
                    DataSource.closeStatement(ps);
                }
            }
        }
        return null;
    }

    @Override
    public boolean isRegisteredForEvent(EventType.EventTypeIdentifier e) {
        return e == EventType.EventTypeIdentifier.JSSStartup;
    }

    /**
     * Checks three sources in order and stops at the first match: the jamf_cloud table, then the
     * jamf_cloud system property, then the JAMFCloudData file. Once hosted is true, later calls
     * return at once, and it is never reset.
     */
    public static void setHosted(List<Table> existingTables) {
        if (hosted) {
            return;
        }

        // A null list goes straight to the property and file checks.
        if (existingTables != null) {
            for (Table t : existingTables) {
                if (t.getName().equals("jamf_cloud")) {
                    hosted = true;
                    jamfLog.debug("Cloud Hosted: jamf_cloud table exists.");
                    return;
                }
            }
        }

        String value = System.getProperty("jamf_cloud");
        // The comparison is case sensitive, so "TRUE" does not count.
        if (value != null && value.equals("true")) {
            hosted = true;
            jamfLog.debug("Cloud Hosted: jamf_cloud property exists.");
            return;
        }

        // A file without JSS_Id still counts, since only a null result means not hosted.
        if (JAMFCloudData.getDefaultData() != null) {
            hosted = true;
            jamfLog.debug("Cloud Hosted: jamf_cloud file exists.");
        }
    }

    public static boolean isHosted() {
        return hosted;
    }

}
