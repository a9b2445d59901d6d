/*
 * Renames the display field 'VPP Assignments' to 'Content Assigned' on saved searches of the user
 * search type, which a subquery selects. Any exception returns false, and the statement is closed
 * either way.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearch;

import java.sql.PreparedStatement;

@VersionChange(version = "9.7")
public class MigrateUserDisplayField extends DatabaseVersionAction
{
    @Override
    public boolean process()
    {
        String sql = "UPDATE saved_search_display_fields SET field_name = 'Content Assigned' WHERE saved_search_id in " +
                     "(SELECT saved_search_id FROM saved_searches WHERE type = ?) AND " +
                     "field_name = 'VPP Assignments'";
        
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            // The search type is bound as a parameter from the USER type's name, so only
            // saved_searches rows whose type column holds exactly that string are affected.
            ps.setString(1, AdvancedSearch.AdvancedSearchType.USER.getName());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }
}
