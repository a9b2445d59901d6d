/*
 * Converts the old web clip setting of mobile_device_self_service into the
 * self_service_install_type and allow_webclip_access columns, and gives every user holding a Self
 * Service Web Clip privilege the matching Mobile Device Self Service privilege. The column
 * conversion is skipped when the old column is absent, but the privilege step runs in every case.
 * process returns true only when both steps report success.
 */
package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MigrateWebClipValues extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateWebClipValues.class);

    @Override
    public boolean process() {

        // migrate old value of install_self_service_web_clip to new value of self_service_install_type
        boolean installWebClipEnabled = true;
        boolean success = true;
        // This starting value is replaced inside the column branch and is not read outside it.
        MobileDeviceSelfService.MobileDeviceSelfServiceType ssType = MobileDeviceSelfService.MobileDeviceSelfServiceType.WebClip;

        // only migrate when the old column still exists
        if (columnExists("mobile_device_self_service", "install_self_service_web_clip")) {
            // read in old value
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                String SQL_STRING = "SELECT install_self_service_web_clip FROM mobile_device_self_service";

                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                rs = DataSource.executeQuery(ps);

                // Each row overwrites the flag, so the last row read decides. With no rows, or
                // when the read fails, the flag keeps its default true, and WebClip with web clip
                // access allowed is written.
                while (rs.next()) {
                    installWebClipEnabled = (rs.getInt("install_self_service_web_clip") == 1);
                }
            } catch (Throwable t) {
                jamfLog.error(t, t);
                success = false;
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            // setup values
            if (installWebClipEnabled) {
                ssType = MobileDeviceSelfService.MobileDeviceSelfServiceType.WebClip;
            } else {
                ssType = MobileDeviceSelfService.MobileDeviceSelfServiceType.None;
            }

            // write them back out
            try {
                // With no WHERE clause every row gets the same two values; the write still runs
                // after a failed read, using the default flag.
                String SQL_STRING = "UPDATE mobile_device_self_service SET self_service_install_type = ?, allow_webclip_access = ? ";

                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, ssType.getDBValue());
                ps.setInt(2, installWebClipEnabled ? 1 : 0);

                DataSource.execute(ps);
            } catch (Throwable t) {
                // A failed write is logged and makes the returned result false.
                jamfLog.error(t, t);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }


        //migrate any user roles for Web Clip to Mobile Device Self Service
        boolean privMigrate = migratePrivileges();


        // migratePrivileges has already run by this point even when the column step failed or was
        // skipped, so both results are combined only here.
        return success && privMigrate;
    }

    /**
     * Reads every user_roles row whose privilege ends in "Self Service Web Clip", groups those
     * privileges by user id, and batch-inserts one new row per privilege found. The old rows stay
     * in place. If any step throws, the error is logged and false is returned.
     */
    public boolean migratePrivileges() {
        boolean success = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT user_id, privilege FROM user_roles where privilege like '%Self Service Web Clip'";

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            rs = DataSource.executeQuery(ps);


            Map<Integer, List<String>> priv = new HashMap<Integer, List<String>>();

            while (rs.next()) {
                List<String> privs = priv.get(rs.getInt("user_id"));
                if (privs == null) {
                    privs = new ArrayList<String>();
                    priv.put(rs.getInt("user_id"), privs);
                }
                privs.add(rs.getString("privilege"));
            }

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecute("INSERT INTO user_roles (user_id, privilege) VALUES(?,?)");
            String newPriv = " Mobile Device Self Service";
            for (int key : priv.keySet()) {
                for (String privilege : priv.get(key)) {
                    ps.setInt(1, key);
                    // The access word is the text before the first space, so "Read Self Service
                    // Web Clip" yields "Read" and is stored as "Read Mobile Device Self Service".
                    String access = privilege.substring(0, privilege.indexOf(" "));
                    ps.setString(2, access + newPriv);
                    ps.addBatch();
                }
            }
            DataSource.executeBatch(ps);
        } catch (Throwable t) {
            jamfLog.error("Error migrating Self Service privileges", t);
            success = false;
            // The finally block still closes the statement and result set before this return takes
            // effect.
            return success;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return success;
    }
}
