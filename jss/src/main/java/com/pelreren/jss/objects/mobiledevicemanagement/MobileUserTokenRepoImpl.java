/*
 * Stores and loads MobileUserPushToken rows in the mobile_user_pushtoken table through DataSource,
 * using one shared instance returned by getInstance. lookupToken queries by device and user ids
 * and inserts a row when none exists, so it both finds and creates. lookupTokenById rebuilds a
 * token from the stored device and user ids through the device and user helpers. The device lookup
 * returns every token id for one device. SQL errors are logged and not rethrown, which leaves ids
 * of -1 or empty results.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class MobileUserTokenRepoImpl implements MobileUserTokenRepo {

    private static final Logger jamfLog = Logger.getLogger(MobileUserTokenRepoImpl.class);

    /**
     * Created eagerly when the class loads; the private constructor keeps any other instance from
     * being made.
     */
    private static MobileUserTokenRepo INSTANCE = new MobileUserTokenRepoImpl();


    public static MobileUserTokenRepo getInstance() {
        return INSTANCE;
    }

    private MobileUserTokenRepoImpl() {

    }

    private static final String SELECT_BY_ID_SQL = "SELECT * FROM mobile_user_pushtoken  WHERE mobile_user_pushtoken_id = ?";

    private static final String SELECT_SQL = "SELECT * FROM mobile_user_pushtoken  WHERE device_id = ? AND user_id = ?";

    private static final String SELECT_ALL_IDS_BY_DEVICE_ID_SQL = "SELECT mobile_user_pushtoken_id FROM mobile_user_pushtoken WHERE device_id=?";

    private static final String INSERT_SQL = "INSERT INTO mobile_user_pushtoken  (device_id, user_id)  VALUES (?,?)";

    @Override
    public MobileUserPushToken lookupToken(final MobileDeviceShell mobileDeviceShell, final User user) {
        // Null inputs return null before any query runs, so nothing is read or inserted.
        if (mobileDeviceShell == null || user == null) {
            return null;
        }
        MobileUserPushToken token = DataSource.runSelect(SELECT_SQL, jamfLog, new RsFunction<MobileUserPushToken>() {

            public MobileUserPushToken apply(ResultSet rs) throws SQLException {
                // Only the first matching row is used; any further rows for the same device and
                // user are ignored.
                if (rs.next()) {
                    return new MobileUserPushToken(rs, mobileDeviceShell, user);
                }
                return null;
            }
        }, mobileDeviceShell.getID(), user.getID());

        // No stored token for this device and user yet, so insert one
        if (token == null) {
            token = new MobileUserPushToken(mobileDeviceShell, user);
            // create returns -1 when the insert throws SQLException, and that -1 then becomes the
            // token's id.
            int id = this.create(token);
            token.setId(id);
        }
        return token;
    }

    @Override
    public MobileUserPushToken lookupTokenById(int mobileUserPushTokenId) {
        MobileUserPushToken token = null;

        // These stay -1 when no row matches or the query fails, and the -1 values are still passed
        // to the helpers below.
        int deviceId = -1;
        int userId = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_BY_ID_SQL);
            ps.setInt(1, mobileUserPushTokenId);
            rs = DataSource.executeQuery(ps);

            if(rs.next()){
                deviceId = rs.getInt("device_id");
                userId = rs.getInt("user_id");

            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        MobileDeviceShell shell = MobileDeviceHelper.getDefaultInstance().getDeviceShell(deviceId);
        User user = UserHelper.getUserById(userId);
        // A token is built whatever the query found. It carries the requested id, not one read
        // back from the row, and it has no APN token or push magic.
        token = new MobileUserPushToken(shell, user);
        token.setId(mobileUserPushTokenId);

        return token;
    }


    private int create(MobileUserPushToken mobileUserPushToken) {
        int id = -1;

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForAutoID(INSERT_SQL);
            ps.setInt(1, mobileUserPushToken.getMobileDeviceShell().getID());
            ps.setInt(2, mobileUserPushToken.getUser().getID());
            id = DataSource.executeInsertAndReturnAutoID(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return id;
    }

    public Collection<Integer> lookupMobileUserPushTokenIdsForDeviceId(int deviceId) {
        List<Integer> ids = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_ALL_IDS_BY_DEVICE_ID_SQL);
            ps.setInt(1, deviceId);
            rs = DataSource.executeQuery(ps);
            // Each matching row adds its id; the order is whatever the database returns, because
            // the query has no ORDER BY.
            while (rs.next()) {
                ids.add(rs.getInt("mobile_user_pushtoken_id"));
            }

        }
        catch (Exception e) {
            // The catch takes every Exception, not only SQLException, and the method then returns
            // whatever ids were collected before the failure.
            jamfLog.error("Error looking up user push token IDs for mobile device " + deviceId, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return ids;
    }
}
