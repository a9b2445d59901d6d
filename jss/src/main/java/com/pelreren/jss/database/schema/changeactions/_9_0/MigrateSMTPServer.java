/*
 * Copies the SMTP settings from jss_settings into smtp_server with a single INSERT ... SELECT,
 * logging and returning false if it throws. The statement is closed in finally either way.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateSMTPServer extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger(MigrateSMTPServer.class);

    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        try {
            // Columns map by position, so smpt_host fills hostname and smtp_is_secure fills
            // encryption; reordering either list changes which value lands where.
            final String STATEMENT_MIGRATE = "INSERT INTO smtp_server (hostname, port, send_from, timeout, requires_auth, username, password_encrypted, encryption) " +
                    "(SELECT smpt_host, port, send_from, timeout, requires_auth, username, password_encrypted, smtp_is_secure FROM jss_settings)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating SMTP server", e);
        } finally {
            DataSource.closeStatement(ps);

        }
        return succeeded;
    }
}
