/*
 * Overwrites the logout_button column of every row in enrollment_process_localized_strings with
 * the English default logout text, as one version-change step whose process() reports success as a
 * boolean instead of throwing.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.enrollment.EnrollmentProcessText;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Migrates the enrollment texts in the DB
 */
@VersionChange(version = "9.9.3")
public class MigrateEnrollmentTextLogOut extends DatabaseVersionAction {

    Logger jamfLog = Logger.getLogger(MigrateEnrollmentTextLogOut.class);

    @Override
    public boolean process() {


        // Stays true unless the update throws, and the caller sees a failure only through this
        // return value.
        boolean output = true;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            //update text for all languages
            String SQL_STRING = "UPDATE enrollment_process_localized_strings SET logout_button=?;";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);

            //EN text
            EnrollmentProcessText text = new EnrollmentProcessText();
            // The defaults must be applied before getLogoutButton is read, because they are what
            // supplies the new value copied into every language row.
            text.setEnglishDefaults(); //to get new text values

            //update all lang rows with this text
            ps.setString(1, text.getLogoutButton());
            DataSource.execute(ps);


        } catch (Throwable t) {
            jamfLog.error("Error updating enrollment_process_localized_strings", t);
            output = false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }


}
