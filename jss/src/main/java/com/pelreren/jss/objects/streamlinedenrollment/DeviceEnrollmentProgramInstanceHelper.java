/*
 * Keeps the device_enrollment_program_instances table and a static in-memory list of its rows in
 * step, through the create, read, update and delete hooks of CRUDHelper. create inserts an empty
 * row to get an auto ID, then fills it with update, which also pushes the instance's site onto
 * each mobile device prestage linked to it. refresh reloads every row, ordered by name, into the
 * shared static list, and getInstances loads that list on first use. The static lookups by ID,
 * name, token and site all search that list rather than the database, while read queries the
 * database and carries over the getOAuthorizer value from the cached copy.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.TokenFileBean;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.Selector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DeviceEnrollmentProgramInstanceHelper extends CRUDHelper<DeviceEnrollmentProgramInstance> {

    private static Logger jamfLog = Logger.getLogger(DeviceEnrollmentProgramInstanceHelper.class);

    /**
     * Shared cache of all instances, null until the first refresh; refresh swaps in a whole new
     * list and never edits the old one, so a caller holding the old list keeps a consistent
     * snapshot.
     */
    private static List<DeviceEnrollmentProgramInstance> instances = null;

    /**
     * Built on a blank instance; getInstances uses this form only to run refresh.
     */
    public DeviceEnrollmentProgramInstanceHelper() {
        super(new DeviceEnrollmentProgramInstance());
    }

    public DeviceEnrollmentProgramInstanceHelper(DeviceEnrollmentProgramInstance tmpObj) {
        super(tmpObj);
    }

    @Override
    protected boolean create(DeviceEnrollmentProgramInstance object) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            // The insert sets no columns, so the row gets column defaults plus an auto-increment
            // ID, and update below writes the real values into it.
            String STATEMENT_INSERT = "INSERT INTO device_enrollment_program_instances () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            output = update(object);
            // If filling the row fails, delete removes the placeholder row and any dependent rows
            // so no empty instance is left behind.
            if (!output) {
                delete(object);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            output = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    @Override
    public DeviceEnrollmentProgramInstance read(int id) {
        // Looked up first, loading the cache if needed, so the new object keeps the cached
        // getOAuthorizer value; with no cached copy the instance is built from the row alone.
        DeviceEnrollmentProgramInstance cached = getInstanceByID(id);
        DeviceEnrollmentProgramInstance instance = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM device_enrollment_program_instances WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                if (cached != null) {
                    instance = new DeviceEnrollmentProgramInstance(rs, cached.getOAuthorizer());
                } else {
                    instance = new DeviceEnrollmentProgramInstance(rs);
                }
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Null when no row has this ID or the query fails.
        return instance;
    }

    @Override
    protected boolean update(DeviceEnrollmentProgramInstance instance) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            // Nineteen placeholders; the setters below must follow this column order, with the ID
            // last for the WHERE clause.
            final String SQL_STRING = "UPDATE device_enrollment_program_instances SET name=?, server_name=?, server_uuid=?, admin_id=?, org_name=?, org_email=?, org_phone=?, org_address=?, consumer_key=?, consumer_secret_encrypted=?, access_token=?, access_secret_encrypted=?, access_token_expiry_date_epoch=?, uploaded_token_name = ?, request_cursor=?, request_cursor_epoch=?, last_full_fetch_devices_epoch=?, supervision_identity_id=? WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, instance.getName());

            ps.setString(2, instance.getServerName());
            ps.setString(3, instance.getServerUuid());
            ps.setString(4, instance.getAdminId());
            ps.setString(5, instance.getOrgName());
            ps.setString(6, instance.getOrgEmail());
            ps.setString(7, instance.getOrgPhone());
            ps.setString(8, instance.getOrgAddress());
            ps.setString(9, instance.getConsumerKey());
            // The two secrets go through PasswordService.encrypt before storage, while the key and
            // token are stored as given.
            ps.setString(10, PasswordService.encrypt(instance.getConsumerSecret()));
            ps.setString(11, instance.getAccessToken());
            ps.setString(12, PasswordService.encrypt(instance.getAccessSecret()));
            // Stored as epoch milliseconds; a null expiry throws here, is logged, and the update
            // reports false.
            ps.setLong(13, instance.getAccessTokenExpiry().getTimeInMillis());
            ps.setString(14, instance.getUploadedTokenName());
            ps.setString(15, instance.getCursor());
            ps.setLong(16, instance.getCursorDate());
            ps.setLong(17, instance.getLastFullFetchDevices());
            // Only the supervision identity's ID is stored, so the instance must have one set.
            ps.setInt(18, instance.getSupervisionIdentity().getID());
            ps.setInt(19, instance.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error("Error updating device enrollment program instance", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        // Runs whether or not the SQL above succeeded, so linked prestages take the in-memory
        // instance's site.
        updateAssignedPrestagesSite(instance);
        return output;
    }

    /**
     * For each mobile device prestage whose instance equals this one, sets its site to the
     * instance's site; the enrollment site is set and the prestage saved only when that site's ID
     * is not -1.
     */
    private void updateAssignedPrestagesSite(DeviceEnrollmentProgramInstance instance) {
        for (MobileDevicePrestage prestage : MobileDevicePrestageHelper.getPrestages()) {
            if (instance.equals(prestage.getDeviceEnrollmentProgramInstance())) {
                Site site = instance.getSite();
                SiteHelper.updateSiteForObject(prestage, new Site[]{site});
                if (site.getID() != -1) {
                    prestage.setEnrollmentSite(site);
                    prestage.update(null);
                }
            }
        }
    }

    /**
     * Removes the instance row, then its device rows, then its mobile device prestage rows, each
     * in its own try so one failure still lets the rest run; the result is true if any of the
     * three statements ran without error.
     */
    @Override
    protected boolean delete(DeviceEnrollmentProgramInstance object) {
        boolean output = false;
        PreparedStatement ps = null;

        try {
            final String SQL_STRING = "DELETE FROM device_enrollment_program_instances WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }

        // The statement variable is reused; the previous statement was already closed in the
        // finally above.
        try {
            final String SQL_STRING = "DELETE FROM device_enrollment_program_devices WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }

        try {
            final String SQL_STRING = "DELETE FROM mobile_device_prestages WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Rows are gathered into a temporary list and assigned only after the loop, so an
            // error mid-read leaves the previous cache in place.
            List<DeviceEnrollmentProgramInstance> instancesTmp = new ArrayList<DeviceEnrollmentProgramInstance>();
            String STATEMENT_SELECT_ALL = "SELECT * FROM device_enrollment_program_instances ORDER BY name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                DeviceEnrollmentProgramInstance d = new DeviceEnrollmentProgramInstance(rs);
                instancesTmp.add(d);
            }
            DataSource.closeResultSet(ps, rs);
            instances = instancesTmp;
            // Called only after the static list has been replaced.
            super.refresh();
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }


    /**
     * Synchronized lazy load; the list returned is the shared cache itself, not a copy.
     */
    public static synchronized List<DeviceEnrollmentProgramInstance> getInstances() {
        if (instances == null) {
            new DeviceEnrollmentProgramInstanceHelper().refresh();
        }
        return instances;
    }


    /**
     * Linear search of the cached list; read treats a null result as nothing cached.
     */
    public static DeviceEnrollmentProgramInstance getInstanceByID(final int id) {
        return CollectionUtils.get(getInstances(), new Selector<DeviceEnrollmentProgramInstance>() {
            public boolean matches(DeviceEnrollmentProgramInstance o) {
                return o.getID() == id;
            }
        });

    }

    /**
     * One option per instance, with the ID as value and the name as label, in the name order set
     * by refresh's ORDER BY.
     */
    public static InputField.SelectOptions getInstancesAsSelectOptions() {
        List<DeviceEnrollmentProgramInstance> instancesToSelect = getInstances();
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (DeviceEnrollmentProgramInstance instance : instancesToSelect) {
            options.addOption(instance.getID(), instance.getName());
        }
        return options;
    }

    public static boolean isProgramConfigured() {
        // True once at least one instance row is cached.
        return getInstances().size() > 0;
    }

    /**
     * skipID leaves out the instance being edited, so saving instance 5 under its own name with
     * skipID 5 reports no clash; names are compared case-sensitively.
     */
    public static boolean nameExists(final String name, final int skipID) {
        return CollectionUtils.contains(getInstances(), new Selector<DeviceEnrollmentProgramInstance>() {
            public boolean matches(DeviceEnrollmentProgramInstance o) {
                return o.getID() != skipID && o.getName().equals(name);
            }
        });
    }

    /**
     * A match needs all four token values equal, ignoring the instance with skipID; on a match the
     * holding instance's name is logged.
     */
    public static boolean tokenExists(TokenFileBean tokenFile, final int skipID) {
        final DeviceEnrollmentProgramInstance instance = CollectionUtils.get(getInstances(), new Selector<DeviceEnrollmentProgramInstance>() {
            public boolean matches(DeviceEnrollmentProgramInstance o) {
                return o.getID() != skipID
                        && o.getAccessToken().equals(tokenFile.getAccess_token())
                        && o.getAccessSecret().equals(tokenFile.getAccess_secret())
                        && o.getConsumerKey().equals(tokenFile.getConsumer_key())
                        && o.getConsumerSecret().equals(tokenFile.getConsumer_secret());
            }
        });

        if (instance == null) {
            return false;
        }
        
        jamfLog.info("Token has already been uploaded to \"" + instance.getName() + "\"");
        return true;
    }

    public static List<DeviceEnrollmentProgramInstance> getInstancesForSite(Site s) {
        // A null site or a site ID of -1 returns the whole cached list itself; otherwise a new
        // list holds only the instances whose site equals s.
        if (s == null || s.getID() == -1) {
            return getInstances();
        }

        List<DeviceEnrollmentProgramInstance> output = new LinkedList<DeviceEnrollmentProgramInstance>();
        for (DeviceEnrollmentProgramInstance account : getInstances()) {
            if (account.getSite().equals(s)) {
                output.add(account);
            }
        }
        return output;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // A single count over all instance rows.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM device_enrollment_program_instances");
    }
}
