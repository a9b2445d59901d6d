package com.pelreren.jss.database.schema.changeactions._9_6;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * The partition update runs before the computer flag, and a failure in the first returns at once
 * so the second never runs.
 */
@VersionChange(version = "9.6")
public class UpdateCoreStorageFlag extends DatabaseVersionAction{
	private static final Logger logger = Logger.getLogger(UpdateCoreStorageFlag.class);

    @Override
    public boolean process() {
        PreparedStatement ps = null;
        try {
            //Partitions in a logical volume group with a blank lvf_uuid
            //are marked "Not Reported" and flagged as core storage managed.
            ps = DataSource.prepareStatementForExecute("UPDATE hard_drive_partitions SET "+
                            		"lvf_uuid = 'Not Reported', "+ 
                                    "lvm_managed = 1 WHERE lvg_uuid <> '' AND lvf_uuid = ''");
            DataSource.execute(ps);
        } catch (Throwable t) {
            logger.error(t,t);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // ps was closed in the finally above and is reassigned here. Computers whose last report
        // has no boot partition in a volume group are not touched, so their flag is never cleared.
        try {
        	//Flag computers whose last report has a boot partition in a logical volume group
	        ps = DataSource.prepareStatementForExecute(
	        		"UPDATE computers_denormalized AS cd " +
	        	    "INNER JOIN hard_drive_partitions AS hdp " +
	        		"ON cd.last_report_id = hdp.report_id " +
    				"AND hdp.partition_type = 'boot' " +
	        	    "AND hdp.lvg_uuid <> '' " +
    				"SET lvm_managed_boot_partition=1");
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
