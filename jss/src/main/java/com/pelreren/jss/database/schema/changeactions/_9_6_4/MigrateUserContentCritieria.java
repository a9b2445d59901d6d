/*
 * Renames two criteria values, "iOS app" to "iOS App" and "Mac app" to "Mac App Store App", in
 * smart user group criteria and in saved search criteria. Saved searches are limited by a join to
 * those of type "Users" or "User Contents", which gives four saved search updates after the two
 * smart group ones. The six updates run in order on freshly prepared statements. The first
 * exception stops the remaining updates and makes the method return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.64")
public class MigrateUserContentCritieria extends DatabaseVersionAction
{
    private static final Logger logger = Logger.getLogger(MigrateUserContentCritieria.class);

    @Override
    public boolean process()
    {
        String smartSql = "UPDATE smart_user_object_group_criteria SET criteria = ? WHERE criteria = ?";
        // The join lets the update filter on the owning search's type, so criteria with the same
        // old name in other search types keep their value.
        String savedSql = "UPDATE saved_search_criteria ssc JOIN saved_searches ss ON ssc.saved_search_id = ss.saved_search_id SET ssc.criteria = ? " +
                          "WHERE ssc.criteria = ? AND ss.type = ?";

        PreparedStatement ps = null;
        try
        {
            // smart groups
            ps = DataSource.prepareStatementForExecute(smartSql);
            // The first parameter is the new value and the second is the old value matched in the
            // WHERE clause.
            ps.setString(1, "iOS App");
            ps.setString(2, "iOS app");
            DataSource.execute(ps);

            ps = DataSource.prepareStatementForExecute(smartSql);
            ps.setString(1, "Mac App Store App");
            ps.setString(2, "Mac app");
            DataSource.execute(ps);

            // saved searches
            ps = DataSource.prepareStatementForExecute(savedSql);
            ps.setString(1, "iOS App");
            ps.setString(2, "iOS app");
            ps.setString(3, "Users");
            DataSource.execute(ps);

            ps = DataSource.prepareStatementForExecute(savedSql);
            ps.setString(1, "iOS App");
            ps.setString(2, "iOS app");
            ps.setString(3, "User Contents");
            DataSource.execute(ps);

            ps = DataSource.prepareStatementForExecute(savedSql);
            ps.setString(1, "Mac App Store App");
            ps.setString(2, "Mac app");
            ps.setString(3, "Users");
            DataSource.execute(ps);

            ps = DataSource.prepareStatementForExecute(savedSql);
            ps.setString(1, "Mac App Store App");
            ps.setString(2, "Mac app");
            ps.setString(3, "User Contents");
            DataSource.execute(ps);
        }
        catch(Exception e)
        {
            logger.error("Unable to migrate user content queries.", e);
            // Updates that ran before the failure are not undone anywhere in this method.
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
