/*
 * Upgrade step for version 9.41 that runs one UPDATE, setting default_distribution_point_id to -1
 * on computers whose stored id matches no row in distribution_points. If preparing or executing
 * the statement throws, process logs the error and returns false; otherwise it returns true. The
 * statement is closed in the finally block on both paths.
 */
package com.pelreren.jss.database.schema.changeactions._9_41;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.41")
public class UpdateComputerDefaultDistributionPoints extends DatabaseVersionAction{
    private static final Logger logger = Logger.getLogger(UpdateComputerDefaultDistributionPoints.class);

    @Override
    public boolean process() {
        PreparedStatement ps = null;
        try {
            //Reset the default distribution point id to -1 on computers
            //whose default distribution point no longer exists
            ps = DataSource.prepareStatementForExecute("UPDATE computers " +
                    "SET default_distribution_point_id = -1 WHERE default_distribution_point_id NOT IN " +
                    "(SELECT distribution_point_id FROM distribution_points);");
            DataSource.execute(ps);
        } catch (Throwable t) {
            logger.error(t,t);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
