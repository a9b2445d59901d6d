/*
 * Stores MobileDeviceAppInvitation objects in mobile_device_app_invitations through DataSource
 * prepared statements. Creation inserts an empty row to obtain its auto ID, then writes all fields
 * through update. read, getByInvitation and getInvitations rebuild objects through the ResultSet
 * constructor. Only getByInvitation also records whether the requesting device matches, which is
 * what lets isValid pass. The query methods log failures and return false, null or the list built
 * so far instead of throwing.
 */
package com.pelreren.jss.objects.invitation.applicationinvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MobileDeviceAppInvitationHelper extends CRUDHelper<MobileDeviceAppInvitation> {
    private static Logger jamfLog = Logger.getLogger(MobileDeviceAppInvitationHelper.class);

    public MobileDeviceAppInvitationHelper() {
        super(new MobileDeviceAppInvitation());
    }


    @Override
    protected boolean create(MobileDeviceAppInvitation mdai) {
        PreparedStatement ps = null;
        try {
            // The empty insert creates a row of column defaults whose only purpose is to produce
            // the auto ID.
            final String STATEMENT_INSERT = "INSERT INTO mobile_device_app_invitations () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID must be set before update, because update's WHERE clause matches on getID.
            mdai.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // update logs its own errors and its result is not checked, so true here means only
            // that the insert worked.
            this.update(mdai);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected MobileDeviceAppInvitation read(int id) {
        MobileDeviceAppInvitation mobileDeviceAppInvitation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_app_invitations WHERE mobile_device_app_invitation_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // The ID is the key, so at most one row matches. The result is null when nothing
            // matches or the query fails, and a loaded object has deviceIDMatch false.
            while (rs.next()) {
                mobileDeviceAppInvitation = new MobileDeviceAppInvitation(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return mobileDeviceAppInvitation;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return mobileDeviceAppInvitation;
    }

    @Override
    protected boolean update(MobileDeviceAppInvitation mdai) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            // The bound values must follow this order: token, use count, expiry, app ID, device
            // ID, then the row ID. multipleUsesAllowed and the device-match flag are not stored,
            // so they come back false on every load.
            final String STATEMENT_UPDATE = "UPDATE mobile_device_app_invitations " +
                    "SET invitation=?, " +
                    "use_count=?, " +
                    "expiration_epoch=?, " +
                    "mobile_device_app_id=?, " +
                    "mobile_device_id=? " +
                    "WHERE mobile_device_app_invitation_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            int idx = 1;
            ps.setString(idx++, mdai.getInvitation());
            ps.setInt(idx++, mdai.getUseCount());
            ps.setLong(idx++, mdai.getExpirationEpoch());
            ps.setInt(idx++, mdai.getMobileDeviceAppID());
            ps.setInt(idx++, mdai.getMobileDeviceID());
            ps.setInt(idx, mdai.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    @Override
    protected boolean delete(MobileDeviceAppInvitation mdai) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            final String STATEMENT_DELETE = "DELETE FROM mobile_device_app_invitations WHERE mobile_device_app_invitation_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, mdai.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }


    /**
     * Looks up the token, then records whether deviceID equals the stored device ID, so isValid on
     * the result reflects that device. An unknown token or a failed query gives null. A token
     * stored for device 42 but presented with deviceID 7 is still returned, but isValid is false.
     */
    public static MobileDeviceAppInvitation getByInvitation(String invitation, int deviceID) {
        MobileDeviceAppInvitation mdai = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_app_invitations WHERE invitation = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            ps.setString(1, invitation);
            rs = DataSource.executeQuery(ps);
            // Only the first matching row is used; if tokens repeated, the one returned depends on
            // row order.
            if (rs.next()) {
                mdai = new MobileDeviceAppInvitation(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // This runs after the row is loaded, so the comparison uses the stored device ID. It is
        // skipped when no row was found.
        if (mdai != null)
            mdai.setIncomingDeviceID(deviceID);

        return mdai;
    }

    public static List<MobileDeviceAppInvitation> getInvitations() {
        List<MobileDeviceAppInvitation> invitations = new ArrayList<MobileDeviceAppInvitation>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_app_invitations";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            // If a row fails partway through, the rows already added are returned after logging.
            // None of these objects has a device match set.
            while (rs.next()) {
                invitations.add(new MobileDeviceAppInvitation(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return invitations;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return invitations;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // The query yields one row with the table's total row count and an empty metricType.
        return this.buildFrequencyDistributionList(
                "SELECT " +
                "COUNT(*) AS cnt," +
                "'' AS metricType " +
                "FROM mobile_device_app_invitations" +
                "");
    }
}
