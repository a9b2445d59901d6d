/*
 * Reads and writes device_name_pattern rows for DeviceNamePattern through DataSource prepared
 * statements. create inserts a row holding only the object type and ID, takes the generated key as
 * the pattern's ID, then relies on update to fill in the ID, delimiter and criteria. update finds
 * rows by object type and ID rather than by key. Lookups go by pattern ID or by object pair, and
 * every method logs exceptions and reports failure as false or null.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class DeviceNamePatternHelper extends CRUDHelper<DeviceNamePattern> {

    private static final Logger jamfLog = Logger.getLogger(DeviceNamePatternHelper.class);

    public DeviceNamePatternHelper(DeviceNamePattern object) {
        super(object);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    @Override
    protected boolean create(DeviceNamePattern deviceNamePattern) {
        PreparedStatement ps = null;
        try {
            // Only the object pair is inserted here. update completes the row and can find it only
            // through these two values.
            String STATEMENT_INSERT = "INSERT INTO device_name_pattern (object_type, object_id) VALUES (?, ?)";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            ps.setInt(1, deviceNamePattern.getObjectType());
            ps.setInt(2, deviceNamePattern.getObjectId());
            // The generated key must be set on the pattern before update runs, because update
            // writes getID() into the row.
            deviceNamePattern.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // update's boolean result is returned as the result of create.
            return update(deviceNamePattern);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return false;
    }

    @Override
    protected boolean update(DeviceNamePattern deviceNamePattern) {
        PreparedStatement ps = null;
        try {
            // Every row with this object type and ID is overwritten, including
            // device_name_pattern_id, so the pattern's ID goes into all matching rows. A null
            // delimiter makes getValue throw; that exception is logged and false is returned.
            String STATEMENT_UPDATE = "UPDATE device_name_pattern SET device_name_pattern_id=?, delimiter_value=?, criteria=? WHERE object_type=? AND object_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setInt(1, deviceNamePattern.getID());
            ps.setInt(2, deviceNamePattern.getPatternDelimiter().getValue());
            ps.setString(3, deviceNamePattern.getPatternValue());
            ps.setInt(4, deviceNamePattern.getObjectType());
            ps.setInt(5, deviceNamePattern.getObjectId());

            DataSource.execute(ps);
            // The result of execute is not checked, so true means only that no exception was
            // thrown.
            return true;
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return false;
    }

    @Override
    protected boolean delete(DeviceNamePattern object) {
        return false;
    }

    @Override
    protected DeviceNamePattern read(int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        DeviceNamePattern deviceNamePattern = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM device_name_pattern WHERE device_name_pattern_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If several rows match, the last one read wins; if none match, null is returned.
            while (rs.next()) {
                deviceNamePattern = new DeviceNamePattern(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return deviceNamePattern;
    }

    /**
     * Static, so callers can find a pattern by its object pair without an instance. If several
     * rows match, the last wins; null means no row or a logged error.
     */
    public static DeviceNamePattern getDeviceNamePatternByObject(int objectType, int objectId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        DeviceNamePattern deviceNamePattern = null;
        try {
            String STATEMENT_SELECT_BY_OBJECT = "SELECT * FROM device_name_pattern WHERE object_type=? AND object_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_OBJECT);
            ps.setInt(1, objectType);
            ps.setInt(2, objectId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                deviceNamePattern = new DeviceNamePattern(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return deviceNamePattern;
    }
}
