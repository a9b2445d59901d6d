/*
 * Keeps file share distribution points in the distribution_points table and serves them from
 * static caches, so lookups do not query the database each time. create inserts an empty row for
 * its ID and then runs update, which writes every column, enforces a single master across the
 * distribution technologies, and rebuilds the caches through refresh. delete also ends with
 * refresh. The static getters fill the caches on first use by running refresh on a throwaway
 * instance, so the list, the ID map and the name map always come from the same read.
 */
package com.pelreren.jss.objects.distributionpoint;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stores file share distribution points (table distribution_points) and keeps them in static
 * caches, by ID and by lower-cased name, rebuilt together by refresh().
 */
public class DistributionPointHelper extends CRUDHelper<DistributionPoint>
{
    private static Logger jamfLog = Logger.getLogger(DistributionPointHelper.class);

    /**
     * Null until the first refresh; each refresh replaces all three collections rather than
     * editing them, so a reader holding an old one keeps a consistent view.
     */
    private static List<DistributionPoint> distributionPoints = null;
    private static Map<Integer, DistributionPoint> distributionPointsByID = null;
    private static Map<String, DistributionPoint> distributionPointsByName = null;

    public DistributionPointHelper()
    {
        super(new DistributionPoint());
    }

    @Override
    protected boolean create(DistributionPoint distributionPoint)
    {
        PreparedStatement ps = null;
        try
        {
            // An empty row gives the ID; update() then writes every column.
            ps = DataSource.prepareStatementForAutoID("INSERT INTO distribution_points () VALUES ()");
            // The generated key becomes the object's ID here, before update uses it in its WHERE
            // clause.
            distributionPoint.setID(DataSource.executeInsertAndReturnAutoID(ps));
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        // create succeeds only if this full write succeeds; if the insert failed, no update is
        // tried.
        return update(distributionPoint);
    }

    @Override
    protected DistributionPoint read(int id)
    {
        DistributionPoint distributionPoint = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM distribution_points WHERE distribution_point_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // At most one row can match the ID; with none, or after a logged error, the method
            // returns null.
            if (rs.next())
            {
                distributionPoint = new DistributionPoint(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return distributionPoint;
    }

    /**
     * Writes every column. A master distribution point takes the master flag from every other
     * distribution technology.
     */
    @Override
    protected boolean update(DistributionPoint dp)
    {
        PreparedStatement ps = null;
        try
        {
            String STATEMENT_UPDATE = "UPDATE distribution_points SET display_name=?, server_address=?, share_name=?, "
                                      + "file_sharing_port=?, file_sharing_connection_type=?, file_sharing_read_only_username=?, "
                                      + "file_sharing_read_only_password_encrypted=?, file_sharing_read_write_username=?, "
                                      + "file_sharing_read_write_password_encrypted=?, workgroup=?, master=?, "
                                      + "backup_distribution_point_id=?, enable_load_balancing=?, ssh_username=?, "
                                      + "ssh_password_encrypted=?, http_enabled=?, http_ssl=?, http_port=?, http_context=?, "
                                      + "http_authentication_type=?, http_username=?, http_password_encrypted=?, "
                                      + "local_path_to_share=?, certificate_blob=?, certificate_name=? "
                                      + "WHERE distribution_point_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // Placeholders are numbered in the order the setters run, which must match the column
            // order in the SQL: 25 SET columns, then the ID as parameter 26.
            int i = 1;
            ps.setString(i++, dp.getName());
            ps.setString(i++, dp.getServerName());
            ps.setString(i++, dp.getShare());
            // The port is written as text.
            ps.setString(i++, String.valueOf(dp.getPort()));
            ps.setString(i++, dp.getFileSharingConnectionType());
            ps.setString(i++, dp.getFileSharingReadOnlyUsername());
            // Each password is encrypted before storing, here and for the read-write, SSH and HTTP
            // passwords below.
            ps.setString(i++, PasswordService.encrypt(dp.getFileSharingReadOnlyPassword()));
            ps.setString(i++, dp.getFileSharingReadWriteUsername());
            ps.setString(i++, PasswordService.encrypt(dp.getFileSharingReadWritePassword()));
            ps.setString(i++, dp.getWorkgroup());
            // Booleans are stored as 1 or 0.
            ps.setInt(i++, dp.isMaster() ? 1 : 0);
            ps.setInt(i++, dp.getBackupDistributionPointID());
            ps.setInt(i++, dp.isEnableLoadBalancing() ? 1 : 0);
            ps.setString(i++, dp.getSSHUsername());
            ps.setString(i++, PasswordService.encrypt(dp.getSSHPassword()));
            ps.setInt(i++, dp.isHTTPEnabled() ? 1 : 0);
            ps.setInt(i++, dp.isHTTPS() ? 1 : 0);
            ps.setInt(i++, dp.getHttpPort());
            ps.setString(i++, dp.getHttpContext());
            ps.setString(i++, dp.getHTTPSecurityType());
            ps.setString(i++, dp.getHttpUsername());
            ps.setString(i++, PasswordService.encrypt(dp.getHttpPassword()));
            ps.setString(i++, dp.getLocalPathToShare());
            ps.setBytes(i++, dp.getCertificate());
            ps.setString(i++, dp.getCertificateFileName());
            // No increment here, since the ID is the last parameter.
            ps.setInt(i, dp.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Runs only after the row is written. Say points 3 and 7 exist, 3 is master, and 7 is
        // saved as master: removeMasterExcept(7) clears 3 and refreshes, then the distribution
        // servers and cloud points lose their master flag, and the refresh below reloads again.
        if (dp.isMaster())
        {
            removeMasterExcept(dp.getID());
            DistributionServerHelper.removeMaster();
            CloudDistributionPointHelper.removeMaster();
        }

        refresh();
        return true;
    }

    @Override
    protected boolean delete(DistributionPoint dp)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM distribution_points WHERE distribution_point_id=?");
            ps.setInt(1, dp.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        refresh();
        return true;
    }

    @Override
    public void refresh()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Built off to the side and swapped in only after the whole read succeeds.
            List<DistributionPoint> pointsTmp = new ArrayList<DistributionPoint>();
            Map<Integer, DistributionPoint> byIDTmp = new HashMap<Integer, DistributionPoint>();
            Map<String, DistributionPoint> byNameTmp = new HashMap<String, DistributionPoint>();

            // Ordering by display name sets the list order that getDistributionPoints returns and
            // that getMasterDistributionPoint searches.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM distribution_points ORDER BY display_name");
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                DistributionPoint dp = new DistributionPoint(rs);
                pointsTmp.add(dp);
                byIDTmp.put(dp.getID(), dp);
                // Keys are lower-cased so name lookups ignore case. If two names differ only in
                // case, the later one in display-name order wins the key.
                byNameTmp.put(dp.getName().toLowerCase(), dp);
            }

            // The three fields are only assigned after the loop finishes, so a failed read leaves
            // the previous caches as they were.
            distributionPoints = pointsTmp;
            distributionPointsByID = byIDTmp;
            distributionPointsByName = byNameTmp;
            // Runs after the swap, so the superclass refresh sees the new data.
            super.refresh();
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Synchronized and static, so concurrent first calls share one lock, and only the first caller
     * that finds the list null triggers the load. If that load fails, the field stays null and
     * null is returned.
     */
    public static synchronized List<DistributionPoint> getDistributionPoints()
    {
        if (distributionPoints == null)
        {
            new DistributionPointHelper().refresh();
        }
        return distributionPoints;
    }

    private static synchronized Map<Integer, DistributionPoint> getDistributionPointsByID()
    {
        if (distributionPointsByID == null)
        {
            new DistributionPointHelper().refresh();
        }
        return distributionPointsByID;
    }

    private static synchronized Map<String, DistributionPoint> getDistributionPointsByName()
    {
        if (distributionPointsByName == null)
        {
            new DistributionPointHelper().refresh();
        }
        return distributionPointsByName;
    }

    public static DistributionPoint getDistributionPointByID(int id)
    {
        return getDistributionPointsByID().get(id);
    }

    /**
     * Text that is not a number finds nothing.
     */
    public static DistributionPoint getDistributionPointByID(String stringID)
    {
        // Integer.parseInt also throws NumberFormatException for null, so a null string is looked
        // up as -1 too.
        int id = -1;
        try
        {
            id = Integer.parseInt(stringID);
        }
        catch (NumberFormatException e)
        {
        }
        return getDistributionPointByID(id);
    }

    /**
     * Names are matched ignoring case; a null name finds nothing.
     */
    public static DistributionPoint getDistributionPointByName(String name)
    {
        if (name == null)
        {
            return null;
        }
        return getDistributionPointsByName().get(name.toLowerCase());
    }

    /**
     * @return The master distribution point, or null when no file share distribution point is
     * master.
     */
    public static DistributionPoint getMasterDistributionPoint()
    {
        // If more than one row is flagged, the first in display-name order is returned.
        for (DistributionPoint dp : getDistributionPoints())
        {
            if (dp.isMaster())
            {
                return dp;
            }
        }
        return null;
    }

    /**
     * True when some file share distribution point holds the master flag.
     */
    public static boolean isMasterDistributionTechnology()
    {
        return getMasterDistributionPoint() != null;
    }

    /**
     * Takes the master flag from every file share distribution point.
     */
    public static void removeMaster()
    {
        // -1 leaves only a row with ID -1 unaffected.
        removeMasterExcept(-1);
    }

    /**
     * Clears the master flag on every flagged row except keepID, and refreshes only if a row
     * actually changed. Errors are logged and not passed to the caller.
     */
    private static void removeMasterExcept(int keepID)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("UPDATE distribution_points SET master=0 WHERE master=1 AND distribution_point_id<>?");
            ps.setInt(1, keepID);
            if (DataSource.execute(ps) > 0)
            {
                new DistributionPointHelper().refresh();
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error removing the master distribution point", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Counts distribution points per file sharing connection type.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,file_sharing_connection_type AS metricType FROM distribution_points GROUP BY file_sharing_connection_type");
    }
}
