/*
 * Copies site assignments onto user ids. It joins site_objects to user_objects on object id and
 * type, which gives each site's user_object_id. It then drops pairs already stored in site_objects
 * with user type 53 and batch-inserts the remaining pairs as user site objects. Any SQL error
 * aborts the step and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_3_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.ObjectConstants;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@VersionChange(version = "9.33")
public class AssignUserSites extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger(AssignUserSites.class);
    /**
     * Each site_objects row that points at a user_objects entry becomes a (site, user_object_id)
     * pair. Both this query and selectExisting alias their second column as object_id, so
     * getUserSiteObjects can read either one.
     */
    private static final String selectNew = "select s.site_id, u.user_object_id as object_id from site_objects s"
            + " join user_objects u on s.object_id = u.object_id and s.object_type = u.object_type;";
    // 53 is the object type of users
    private static final String selectExisting = "select site_id, object_id from site_objects where object_type = 53";

    @Override
    public boolean process ()
    {
        boolean success = true;
        List<SiteObjectDomain> newSiteObjects = new ArrayList<SiteObjectDomain>();
        List<SiteObjectDomain> existingSiteObjects = new ArrayList<SiteObjectDomain>();
        try
        {
            newSiteObjects = getUserSiteObjects(selectNew);
            existingSiteObjects = getUserSiteObjects(selectExisting);
            // removeAll drops every new pair that equals an existing one by
            // SiteObjectDomain.equals, so that re-running this step does not insert pairs already
            // stored.
            newSiteObjects.removeAll(existingSiteObjects);
            insertSiteObjects(newSiteObjects);
        }
        catch (Exception e)
        {
            // A failure in either query or in the insert is logged with an empty message, and the
            // step is marked failed.
            jamfLog.error("", e);
            success = false;
        }
        return success;
    }

    private List<SiteObjectDomain> getUserSiteObjects (String query) throws SQLException
    {
        List<SiteObjectDomain> objects = new ArrayList<SiteObjectDomain>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(query);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // Every row is tagged as TYPE_USER whatever query produced it, so both lists
                // compare as user entries.
                objects.add(new SiteObjectDomain(rs.getInt("site_id"),
                        ObjectConstants.TYPE_USER, rs.getInt("object_id")));
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return objects;
    }    
    
    private void insertSiteObjects(List<SiteObjectDomain> objects) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            // The insert gives no column list, so the three parameters must follow the table's
            // column order: site id, object type, object id.
            String insert = "insert into site_objects values (?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(insert);
            for(SiteObjectDomain siteObject : objects)
            {
                ps.setInt(1, siteObject.getSiteId());
                ps.setInt(2, siteObject.getObjectType());
                ps.setInt(3, siteObject.getObjectId());
                ps.addBatch();
            }
            // All pending inserts are sent in a single batch after the loop.
            DataSource.executeBatch(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
