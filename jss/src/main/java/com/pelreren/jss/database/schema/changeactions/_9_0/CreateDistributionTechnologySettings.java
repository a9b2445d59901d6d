/*
 * Decides whether existing packages, scripts or stored file names still need migrating. If none
 * do, it records the script migration as complete in DistributionTechnologySettings. After that
 * check, it marks the distribution point as master when exactly one exists. Query failures are
 * logged and treated as finding nothing, and process always returns true.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologySettings;
import com.pelreren.jss.utils.FileUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CreateDistributionTechnologySettings extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(CreateDistributionTechnologySettings.class);
    
    @Override
    public boolean process()
    {
        //set script migration status
        boolean assetsNeedMigration = false;
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            // Any row in packages is enough to require migration; LIMIT 1 avoids reading the whole
            // table.
            String SQL_STRING = "SELECT * FROM packages LIMIT 1";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                assetsNeedMigration = true;
            }

        } catch (Throwable t) {
            jamfLog.error("Error selecting packages: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        
        try {
            // Any row in scripts likewise requires migration.
            String SQL_STRING = "SELECT * FROM scripts LIMIT 1";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                assetsNeedMigration = true;
            }

        } catch (Throwable t) {
            jamfLog.error("Error selecting scripts: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        
        // This runs only when neither earlier query found a row. Each file_name is checked with
        // FileUtils.containsInvalidCharacters, and one match is enough to set the flag.
        if(!assetsNeedMigration){
            List<String> packageNames = new ArrayList<>();
            try {
                String sql = "SELECT file_name FROM packages";
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                rs = DataSource.executeQuery(ps);
                while(rs.next()) {
                    packageNames.add(rs.getString("file_name"));
                }
            } catch (Throwable t) {
                jamfLog.error("Error selecting package names", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            for(String filename : packageNames) {
                if(FileUtils.containsInvalidCharacters(filename)){
                    assetsNeedMigration = true;
                }
            }
        }
        
        // This applies the same invalid-character check to ebook filenames, and only while nothing
        // earlier has required migration.
        if(!assetsNeedMigration){
            List<String> ebookNames = new ArrayList<>();
            try {
                String sql = "SELECT filename FROM ibooks";
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                rs = DataSource.executeQuery(ps);
                while(rs.next()) {
                    ebookNames.add(rs.getString("filename"));
                }
            } catch (Throwable t) {
                jamfLog.error("Error selecting ebook names", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            for(String filename : ebookNames) {
                if(FileUtils.containsInvalidCharacters(filename)){
                    assetsNeedMigration = true;
                }
            }
        }
        
        // This applies the same check to app ipa_name values, as the last of the name checks.
        if(!assetsNeedMigration){
            List<String> appNames = new ArrayList<>();
            try {
                String sql = "SELECT ipa_name FROM mobile_device_apps";
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                rs = DataSource.executeQuery(ps);
                while(rs.next()) {
                    appNames.add(rs.getString("ipa_name"));
                }
            } catch (Throwable t) {
                jamfLog.error("Error selecting package names", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            for(String filename : appNames) {
                if(FileUtils.containsInvalidCharacters(filename)){
                    assetsNeedMigration = true;
                }
            }
        }
        
        // Completion is recorded only when no table and no file name needed migration. The
        // settings are saved through update(null).
        if(!assetsNeedMigration){
            DistributionTechnologySettings dts = new DistributionTechnologySettings();
            dts.setScriptMigrationToJSSComplete(true);
            dts.update(null);
        }
        //end script migration check
        
        int dpCount = 0;
        try {
            String SQL_STRING = "SELECT count(*) FROM distribution_points";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                dpCount = rs.getInt(1);
            }
            
            // The count query is closed here because ps and rs are reassigned by the update below.
            DataSource.closeResultSet(ps, rs);
            
            //set server as master if its the only one
            if(dpCount == 1){
                SQL_STRING = "UPDATE distribution_points SET master=1";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                DataSource.execute(ps);
            }

        } catch (Throwable t) {
            jamfLog.error("Error distribution server count: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        
        

        // The result is true even when queries above failed, so this action never reports failure.
        return true;
    }
}
