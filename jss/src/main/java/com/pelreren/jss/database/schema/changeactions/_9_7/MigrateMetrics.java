/*
 * Run-once 9.7 action that uses a single UPDATE to move metrics rows with collection level -1 to
 * the Minimal level. Rows at any other level are not touched.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionFrequency;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.metrics.JSSMetrics;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.7", frequency = VersionActionFrequency.RUN_ONCE)
public class MigrateMetrics extends DatabaseVersionAction
{
    private static final Logger logger = Logger.getLogger(MigrateMetrics.class);
    
    /**
     * The level is joined into the SQL text by string concatenation, so the statement holds
     * whatever the toString of that value gives.
     */
    private static final String migrateSQL = "UPDATE jss_metrics SET collection_level = " + JSSMetrics.CollectionLevel.Minimal + " WHERE collection_level = -1";
    

    @Override
    public boolean process() 
    {
        PreparedStatement ps = null;
        try 
        {
            ps = DataSource.prepareStatementForExecute(migrateSQL);    //we only upgrade the ones set to -1 to minimal
            DataSource.execute(ps);
        }
        catch(Exception e)
        {
            // A failure is logged at trace level and still returns true, so the caller sees this
            // change as completed.
            logger.trace("Error migrating Customer Experience Metrics: ", e);
            return true;
        }
        finally 
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
