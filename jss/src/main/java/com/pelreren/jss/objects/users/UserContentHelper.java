/*
 * Reads VPP content rows for the search pages and counts the assignments of each one; its CRUD
 * hooks do nothing. Both public list readers pass their rows through loadAssignnmentCount, which
 * builds counts keyed by admin account id and adam ID and copies them into each UserContent.
 * getDeployablesAssigningContent finds the mobile device apps or Mac apps that hand out a given
 * license through device-based assignment. In the hand-written queries, database failures are
 * logged and lead to partial or empty results rather than exceptions.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserContentHelper extends CRUDHelper<UserContent> {

    private static final Logger jamfLog = Logger.getLogger(UserContentHelper.class);

    public UserContentHelper() {
        super(new UserContent());
    }

    /**
     * Loads the contents for the given ids in batches from the USER_CONTENT denormalized table,
     * ordered by name, then fills in their assignment counts.
     */
    public static List<UserContent> getUserContents(Collection<Integer> ids) {
        List<UserContent> contents = DataSource.batchSelect("SELECT * FROM "
                                                                    + GenericAdvancedSearchHelper.SearchType.USER_CONTENT.getDenormalizedTable()
                                                                    + " WHERE " + GenericAdvancedSearchHelper.SearchType.USER_CONTENT.getIdColumn() + " IN %batch%" + "ORDER BY name",
                                                            ids, new DataSource.BatchSelector<UserContent>() {
            public UserContent process(ResultSet rs) throws SQLException {
                return new UserContent(rs);
            }
        });
        loadAssignnmentCount( contents );
        return contents;
    }

    /**
     * Chooses the app tables from the license's product type. The iPad and iPhone kinds search
     * mobile device apps, MacApp searches Mac apps, Unknown searches both and joins the lists, and
     * any other kind gives an empty list.
     */
    public static List<DeployableObject> getDeployablesAssigningContent( VPPProgramLicense content ) {
        List<DeployableObject> deployables = new ArrayList<DeployableObject>();
        StoreSearchEntity type = StoreSearchEntity.getByStoreKind( content.getProductType() );
        switch( type )
        {
            case iPadApp:
            case iPhoneApp:
                deployables.addAll( getDeployablesAssigningContent(type, content) );
                break;
            case MacApp:
                deployables.addAll( getDeployablesAssigningContent(type, content) );
                break;
            case Unknown:
                // iPadApp covers all mobile apps here because the private overload maps iPad and
                // iPhone to the same table.
                deployables.addAll( getDeployablesAssigningContent(StoreSearchEntity.iPadApp, content) );
                deployables.addAll( getDeployablesAssigningContent(StoreSearchEntity.MacApp, content) );
                break;
            default:
                // ignore
                break;
        }
        return deployables;
    }

    /**
     * Returns the rows from the table for storeType that are not deleted, use device-based license
     * assignment, have an itunes_id equal to the license's adam ID and share its admin account.
     * Kinds other than iPad, iPhone and MacApp return an empty list without running a query.
     */
    private static List<DeployableObject> getDeployablesAssigningContent( StoreSearchEntity storeType, VPPProgramLicense content ) {
        List<DeployableObject> deployables = new ArrayList<DeployableObject>();

        String table = "";
        switch( storeType )
        {
            case iPadApp:
            case iPhoneApp:
                table = "mobile_device_apps";
                break;
            case MacApp:
                table = "mac_apps";
                break;
            default:
                return deployables;
        }

        String q =
                "SELECT * FROM " + table + " WHERE itunes_id = ? " +
                " AND assign_vpp_device_based_licenses = ? " +
                " AND deleted = ?" +
                " AND vpp_admin_account_id = ?";


        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(q);
            ps.setLong(1, content.getAdamID());
            ps.setInt(2, 1);
            ps.setInt(3, 0);
            ps.setInt(4, content.getAdminAccountID());
            rs = DataSource.executeQuery(ps);

            // Each row is built as the app type that matches the table it came from.
            while (rs.next()) {
                switch( storeType )
                {
                    case iPadApp:
                    case iPhoneApp:
                        deployables.add( new MobileDeviceApp(rs) );
                        break;
                    case MacApp:
                        deployables.add( new MacApp(rs) );
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception t)
        {
            // On any failure it logs the error and returns the apps read so far; the finally block
            // still closes the statement and the result set.
            jamfLog.error("", t);
            return deployables;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return deployables;
    }

    /**
     * Returns rows from vpp_mobile_device_app_license_app ordered by name, limited to one product
     * type unless type is ALL. With no terms it lists all rows; otherwise it builds one name
     * predicate per term. It then narrows the list to the site when one with a positive id is
     * given, and loads assignment counts.
     */
    public static List<UserContent> getUserContentsBySimpleSearch(Site site, List<String> searchTerms,
                                                                  UserContentHTMLResponse.QueryType type) {
        ArrayList<UserContent> matches = new ArrayList<UserContent>();
        if (searchTerms.isEmpty()) {
            String sql = "SELECT * FROM vpp_mobile_device_app_license_app ";

            switch (type) {
                case MOBILE_APP:
                    sql += " WHERE product_type = 'software'";
                    break;
                case OSX_APP:
                    sql += " WHERE product_type = 'mac-software'";
                    break;
                case EBOOK:
                    sql += " WHERE product_type = 'ebook'";
                    break;
                case ALL:
                    break;

            }
            sql += " ORDER BY name";

            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    matches.add(new UserContent(rs));
                }
            } catch (Exception t) {
                jamfLog.error("", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        } else {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT * FROM vpp_mobile_device_app_license_app WHERE ");
                boolean firstTerm = true;
                sql.append("(");
                // groupStart is the position just after the opening parenthesis, so each negative
                // term can wrap everything before it in a new pair of parentheses.
                int groupStart = sql.length();
                boolean negative;
                // Terms are ORed together, but a term starting with "-" is joined with AND to all
                // terms before it. For example "a,b,-c" gives ((p1 OR p2) AND p3); the predicate
                // for "-c" is expected to be the negated one.
                for (String s : searchTerms) {
                    negative = s.startsWith("-");
                    // The first term is never wrapped or joined, so a leading negative term is
                    // simply the first operand, e.g. -a,b gives (p1 OR p2).
                    if (!firstTerm) {
                        if (negative) {
                            sql.insert(groupStart, "(").append(")");
                        }
                        sql.append(negative ? " AND " : " OR ");
                    }
                    // The binding loop below sets one parameter per term in the same order, so it
                    // assumes each predicate holds one placeholder.
                    sql.append(SQLUtils.getSearchPredicate("name", s));
                    firstTerm = false;
                }
                sql.append(")");

                switch (type) {
                    case MOBILE_APP:
                        sql.append(" AND product_type = 'software'");
                        break;
                    case OSX_APP:
                        sql.append(" AND product_type = 'mac-software'");
                        break;
                    case EBOOK:
                        sql.append(" AND product_type = 'ebook'");
                        break;
                    case ALL:
                        break;

                }


                sql.append(" ORDER BY name");
                ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

                int index = 1;
                for (String s : searchTerms) {
                    negative = s.startsWith("-");
                    if (negative) {
                        // The leading minus is stripped before binding, and each * becomes the SQL
                        // wildcard %, e.g. -foo* binds foo%.
                        s = s.substring(1);
                    }

                    ps.setString(index++, s.replace('*', '%'));
                }

                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    matches.add(new UserContent(rs));
                }

            } catch (Exception t) {
                jamfLog.error("", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        // A null site, or one with id 0 or below, leaves the list unfiltered.
        if (site != null && site.getID() > 0) {
            site.filterArrayList(matches);
        }
        loadAssignnmentCount( matches );
        return matches;
    }

    /**
     * Fills assignmentCount from three grouped queries keyed by (admin account id, adam ID):
     * assignment licenses, device-based mobile device apps and device-based Mac apps, with each
     * later count added to any earlier one for the same key. Content whose key is absent keeps its
     * current count. A failing query is logged and skipped, so the counts cover only the queries
     * that succeeded.
     */
    private static void loadAssignnmentCount( List<UserContent> contents ) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        Map<Tuple<Integer,Long>,Integer> results = new HashMap<Tuple<Integer, Long>, Integer>();

        try
        {
            // Counts vpp_assignment_licenses rows for each adam ID and admin account, joining only
            // assignments whose admin account matches the content row's.
            String sql = "SELECT COUNT(*) AS cnt, vpp_mobile_device_app_license_app.* FROM vpp_assignment " +
                          "JOIN vpp_assignment_licenses ON vpp_assignment_licenses.vpp_assignment_id = vpp_assignment.vpp_assignment_id " +
                          "JOIN vpp_mobile_device_app_license_app ON vpp_mobile_device_app_license_app.adam_id = vpp_assignment_licenses.adam_id " +
                          "AND vpp_assignment.vpp_admin_account_id = vpp_mobile_device_app_license_app.vpp_admin_account_id " +
                          "GROUP BY vpp_mobile_device_app_license_app.adam_id, vpp_mobile_device_app_license_app.vpp_admin_account_id ";
            ps = DataSource.prepareStatementForExecuteQuery( sql );
            rs = DataSource.executeQuery( ps );
            while( rs.next() )
            {
                long adamId = rs.getLong("adam_id");
                int adminId = rs.getInt("vpp_admin_account_id");
                int cnt = rs.getInt("cnt");
                results.put( new Tuple<Integer, Long>(adminId, adamId), cnt );
            }
        }
        catch(Exception e)
        {
            jamfLog.error(e,e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        try
        {
            String sql = "SELECT COUNT(*) AS cnt, mobile_device_apps.itunes_id as adam_id, vpp_mobile_device_app_license_app.vpp_admin_account_id as admin_account_id FROM mobile_device_apps " +
                          "JOIN vpp_mobile_device_app_license_app ON vpp_mobile_device_app_license_app.adam_id = mobile_device_apps.itunes_id " +
                          "AND vpp_mobile_device_app_license_app.vpp_admin_account_id = mobile_device_apps.vpp_admin_account_id " +
                          "WHERE mobile_device_apps.assign_vpp_device_based_licenses = 1 AND mobile_device_apps.deleted = 0 " +
                          "GROUP BY mobile_device_apps.itunes_id, vpp_mobile_device_app_license_app.vpp_admin_account_id ";
            ps = DataSource.prepareStatementForExecuteQuery( sql );
            rs = DataSource.executeQuery( ps );
            while( rs.next() )
            {
                long adamId = rs.getLong("adam_id");
                int adminId = rs.getInt("admin_account_id");
                Tuple<Integer,Long> key = new Tuple<Integer, Long>(adminId, adamId);
                // Adds to any count already stored for this key, e.g. 4 from the assignment query
                // plus 1 here gives 5.
                int cnt = results.containsKey( key ) ? results.get(key) + rs.getInt("cnt") : rs.getInt("cnt");
                results.put( key, cnt );
            }
        }
        catch(Exception e)
        {
            jamfLog.error(e,e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        try
        {
            String sql = "SELECT COUNT(*) AS cnt, mac_apps.itunes_id as adam_id, vpp_mobile_device_app_license_app.vpp_admin_account_id as admin_account_id FROM mac_apps " +
                          "JOIN vpp_mobile_device_app_license_app ON vpp_mobile_device_app_license_app.adam_id = mac_apps.itunes_id " +
                          "AND vpp_mobile_device_app_license_app.vpp_admin_account_id = mac_apps.vpp_admin_account_id " +
                          "WHERE mac_apps.assign_vpp_device_based_licenses = 1 AND mac_apps.deleted = 0 " +
                          "GROUP BY mac_apps.itunes_id, vpp_mobile_device_app_license_app.vpp_admin_account_id ";
            ps = DataSource.prepareStatementForExecuteQuery( sql );
            rs = DataSource.executeQuery( ps );
            while( rs.next() )
            {
                long adamId = rs.getLong("adam_id");
                int adminId = rs.getInt("admin_account_id");
                Tuple<Integer,Long> key = new Tuple<Integer, Long>(adminId, adamId);
                // Same accumulation as for mobile apps, e.g. a key at 5 with 2 Mac apps becomes 7.
                int cnt = results.containsKey( key ) ? results.get(key) + rs.getInt("cnt") : rs.getInt("cnt");
                results.put( key, cnt );
            }
        }
        catch(Exception e)
        {
            jamfLog.error(e,e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        for( UserContent content : contents )
        {
            // The key order matches the map: admin account id first, then adam ID.
            Tuple<Integer,Long> key = new Tuple<Integer, Long>( content.getAdminAccountID(), content.getAdamID());
            if( results.containsKey( key ) )
                content.setAssignmentCount( results.get( key ));
        }
    }

    /**
     * The CRUD hooks are inert: create, update and delete return false, and read returns null.
     */
    @Override
    protected boolean create(UserContent object) {
        return false;
    }

    @Override
    protected UserContent read(int id) {
        return null;
    }

    @Override
    protected boolean update(UserContent object) {
        return false;
    }

    @Override
    protected boolean delete(UserContent object) {
        return false;
    }

    /**
     * No frequency metric is offered; this returns null.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
