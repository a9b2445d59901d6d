/*
 * Sets the enabled flag on every smtp_server row according to whether a server is configured.
 * isSMTPServerConfigured reads the first row and counts it as configured only when both hostname
 * and send_from are non-blank. process then runs the enable or the disable statement to match. An
 * empty table, a blank field or a query error each lead to the disable statement.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * If an SMTP server is already configured when this change runs, the enabled
 * column will be set to 'true' (otherwise 'false').
 */

@VersionChange(version = "9.7")
public class SMTPServerEnable extends DatabaseVersionAction
{
    private static final Logger logger = Logger.getLogger(SMTPServerEnable.class);

    /**
     * Only the first row returned is examined; with no ORDER BY, which row that is depends on the
     * database.
     */
    private static final String selectSql        = "SELECT * FROM smtp_server";

    private static final String SMTP_IS_ENABLED  = "UPDATE smtp_server SET enabled = 1";
    private static final String SMTP_IS_DISABLED = "UPDATE smtp_server SET enabled = 0";

    /**
     * For example, a row whose hostname is set but whose send_from holds only spaces gives false,
     * because isBlank treats whitespace-only text as blank.
     */
    private boolean isSMTPServerConfigured()
    {

        ResultSet rs = null;
        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(selectSql);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                String hostname  = rs.getString("hostname");
                String send_from = rs.getString("send_from");  

                // Blank
                if (StringUtils.isBlank(hostname)) 
                    return false;
                
                if (StringUtils.isBlank(send_from)) 
                     return false;
                
                // At this point we have a hostname and a from address so we can assume it's configured
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (SQLException e)
        {
            logger.fatal(e);

            return false;
        }
        finally
        {
            // Closes both the result set and the statement on every return path, including the
            // returns inside the try.
            DataSource.closeResultSet(ps, rs);
        }
    
    }

    @Override
    public boolean process()
    {
        // Both statements have no WHERE clause, so the chosen flag value is written to every row
        // in the table.
        String SQL = null;
        
        if (isSMTPServerConfigured())
            SQL = SMTP_IS_ENABLED;
        else
            SQL = SMTP_IS_DISABLED;

        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(SQL);
            DataSource.execute(ps);
        }
        catch (SQLException ex)
        {
            logger.fatal(ex);
            // A failed update is logged and still reported as success.
            return true;
        }
        finally 
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
