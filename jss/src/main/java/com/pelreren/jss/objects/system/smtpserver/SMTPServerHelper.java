/*
 * Stores the SMTP server settings as the only row of the smtp_server table and keeps a static
 * in-memory copy for the rest of the program. Saving truncates the table and inserts one fresh
 * row, so update also serves as create, while create itself writes nothing. The static copy is
 * loaded by refresh and reset to defaults whenever delete truncates the table. Other code reads it
 * through getSMTPServer and isSMTPServerConfigured.
 */
package com.pelreren.jss.objects.system.smtpserver;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class SMTPServerHelper extends CRUDHelper<SMTPServer> {

    private static Logger jamfLog = Logger.getLogger(SMTPServerHelper.class);

    public SMTPServerHelper() {
        super(new SMTPServer());
    }

    // in memory copy of single smtp server or shell with defaults
    private static SMTPServer smtpServer = new SMTPServer();

    @Override
    protected boolean create(SMTPServer object) {
        // this is an update only object, can't create
        return true;
    }

    @Override
    protected SMTPServer read(int id) {
        // Starting from defaults means an empty table or a SQLException still yields a usable
        // object; the id argument is not used.
        SMTPServer server = new SMTPServer();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM smtp_server";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                // this could really just return one so we don't need the loop
                // but this way if it somehow returns multiple records (somebody
                // not using the helper) it will just use one
                server = new SMTPServer(rs);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return server;
    }

    @Override
    protected boolean update(SMTPServer server) {
        // Truncating first keeps at most one row in the table; it also resets the static copy to
        // defaults, and this method does not reload it afterwards.
        if (!delete()) {
            return false;
        }

        PreparedStatement ps = null;
        try {
            final String STATEMENT_UPDATE = "INSERT INTO smtp_server (enabled, hostname, port, send_from, send_from_name, timeout, requires_auth, username, password_encrypted, encryption) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setInt(1, server.isEnabled() ? 1 : 0);
            ps.setString(2, server.getHost());
            ps.setInt(3, server.getPort());
            ps.setString(4, server.getSendFromEmail());
            ps.setString(5, server.getSendFromName());
            ps.setInt(6, server.getTimeout());
            ps.setInt(7, server.isAuthRequired() ? 1 : 0);
            ps.setString(8, server.getUsername());
            // The password is encrypted here and decrypted again by the SMTPServer ResultSet
            // constructor.
            ps.setString(9, PasswordService.encrypt(server.getPassword()));
            ps.setInt(10, server.getEncryption());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean delete(SMTPServer object) {
        return delete();
    }

    // this delete just deletes the single smtp server records
    protected boolean delete() {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_TRUNCATE = "TRUNCATE smtp_server";

            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // Runs only after a successful truncate, keeping the static copy in step with the now
        // empty table.
        smtpServer = new SMTPServer();
        return true;
    }

    @Override
    public void refresh() {
        // read ignores its argument; a new helper loads the row and replaces the static copy
        // before the base refresh runs.
        smtpServer = new SMTPServerHelper().read(0);
        super.refresh();
    }

    public static SMTPServer getSMTPServer() {
        return smtpServer;
    }

    public static boolean isSMTPServerConfigured() {
        // Configured means enabled with a non-empty host and a non-empty sender address; port,
        // authentication and encryption are not checked.
        return smtpServer != null
                && smtpServer.isEnabled()
                && smtpServer.getHost() != null && !smtpServer.getHost().isEmpty()
                && smtpServer.getSendFromEmail() != null && !smtpServer.getSendFromEmail().isEmpty();
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
