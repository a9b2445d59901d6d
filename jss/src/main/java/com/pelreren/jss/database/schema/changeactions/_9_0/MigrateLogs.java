/*
 * Marks log entries as errors with one multi-table UPDATE. It sets logs.error to 1 for each log
 * that has an action containing "error" or "fail", except actions that begin with "executing
 * policy". Any exception is logged and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateLogs extends DatabaseChangeAction{

    private static final Logger jamfLog = Logger.getLogger(MigrateLogs.class);
    
    public MigrateLogs(){
    }

    @Override
    public boolean process(){
        return migrateLogErrors();
    }    

    private boolean migrateLogErrors(){
        PreparedStatement ps = null;
        try{
            // The NOT clause has no leading %, so it excludes only actions that start with that
            // phrase. A policy action mentioning a failure later in its text is still excluded.
            String sql = "UPDATE logs AS l INNER JOIN log_actions AS la USING(log_id) SET l.error=1 WHERE (la.action LIKE \"%error%\" OR la.action LIKE \"%fail%\") AND NOT la.action LIKE \"executing policy%\";";
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);

        }catch(Exception e){
            jamfLog.error(e, e);
            return false;
        }finally{
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
