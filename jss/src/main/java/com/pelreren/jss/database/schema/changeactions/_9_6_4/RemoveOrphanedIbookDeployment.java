/*
 * Deletes ibook_deployment rows with target_type 28 whose target_id matches no classroom_id in
 * classrooms, and logs how many rows were removed. On any error it logs and returns false, and the
 * statement is closed either way.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.64")
public class RemoveOrphanedIbookDeployment extends DatabaseVersionAction
{
    private static final Logger logger = Logger.getLogger(RemoveOrphanedIbookDeployment.class);
    /**
     * Rows of any other target_type are kept whatever their target_id.
     */
    private static final String deleteSql = "DELETE FROM ibook_deployment WHERE target_type = 28 and target_id NOT IN (SELECT classroom_id FROM classrooms)";

    @Override
    public boolean process()
    {

        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(deleteSql);
            // The logged count is the value DataSource.execute returns for the delete.
            int numOrphansRemoved = DataSource.execute(ps);

            logger.info("Removed " + numOrphansRemoved + " orphaned iBook deployments from ibook_deployment");
        }
        catch(Exception e)
        {
            logger.error("Unable to remove orphaned iBook deployments from ibook_deployment.", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
