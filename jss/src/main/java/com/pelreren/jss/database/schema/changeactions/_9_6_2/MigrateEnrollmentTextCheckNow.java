/*
 * Version 9.63 upgrade step that overwrites the check-now button text and the check-enrollment
 * message in every row of enrollment_process_localized_strings. The values come from a new
 * EnrollmentProcessText set to its English defaults, so every localized row ends up with the same
 * English strings. If any step throws, the error is logged and the result is false.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.enrollment.EnrollmentProcessText;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

@VersionChange(version = "9.63")
public class MigrateEnrollmentTextCheckNow extends DatabaseVersionAction{
	Logger jamfLog = Logger.getLogger(MigrateEnrollmentTextCheckNow.class);

    /** 
     * warning - hacky. to ensure that this value always gets updated,
     * we use the enrollment text pojo to set the values 
     */
	@Override
    public boolean process(){
    	boolean output = true;
    	PreparedStatement ps = null;
    	ResultSet rs = null;
		try {
			// There is no WHERE clause, so every row is updated.
			String SQL_STRING = "UPDATE enrollment_process_localized_strings SET check_now_button=?, check_enrollment_message=?;";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			EnrollmentProcessText text = new EnrollmentProcessText();
			// The defaults must be set before the getters are read below, or the bound values
			// would not be the English defaults.
			text.setEnglishDefaults();
			ps.setString(1, text.getCheckNowButton());
			ps.setString(2, text.getCheckEnrollmentMessage());
			DataSource.execute(ps);
		} catch(Throwable t) {
			jamfLog.error("Error updating enrollment_process_localized_strings", t);
			output = false;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
    	return output;
    }
}
