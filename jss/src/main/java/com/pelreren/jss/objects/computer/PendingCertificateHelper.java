/*
 * Keeps a backup copy of a computer's device certificate in computer_previous_certificates, keyed
 * by computer ID. saveOffCertificateForComputer deletes any existing backup and then copies the
 * current certificate from computers, stamped with the current time.
 * rollbackToPreviousCertificateForComputer writes the backup back into computers and then deletes
 * it. Every method logs and absorbs database exceptions, so callers see false, null or no change
 * instead of an error.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Saves, restores and removes a computer's previous device certificate.
 */
public class PendingCertificateHelper {

    private static final Logger jamfLog = Logger.getLogger(PendingCertificateHelper.class);

    /**
     * Returns true when at least one backup row exists for the ID, and false when none exists or
     * the query fails.
     */
    public static boolean computerHasPreviousCertificate(int computerId) {
        boolean hasCert = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT computer_id FROM computer_previous_certificates WHERE computer_id=?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, computerId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                hasCert = true;
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return hasCert;
    }

    /**
     * Returns the certificate bytes of the first matching row, or null when there is no row or the
     * query fails.
     */
    public static byte[] getPreviousCertificateForComputer(int computerId) {
        byte[] result = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT device_certificate FROM computer_previous_certificates WHERE computer_id=?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, computerId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                result = rs.getBytes("device_certificate");
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    public static void saveOffCertificateForComputer(int computerId) {
        // Deleting first means a repeated save replaces the backup row instead of adding another
        // one.
        removePreviousCertificateForComputer(computerId);
        PreparedStatement ps = null;
        // INSERT ... SELECT copies the certificate inside the database, so nothing is inserted
        // when the computer has no row. Parameter 1 is the timestamp in the select list and
        // parameter 2 is the ID in the WHERE clause.
        String insert = "INSERT INTO computer_previous_certificates (computer_id, device_certificate, date_created_epoch)"
                + " SELECT computer_id, device_certificate, ? FROM computers"
                + " WHERE computer_id=?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(insert);
            ps.setLong(1, DateUtils.now());
            ps.setInt(2, computerId);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public static void rollbackToPreviousCertificateForComputer(int computerId) {
        PreparedStatement ps = null;
        // This multi-table update joins the two tables on computer_id, so no row changes when
        // there is no backup for the ID.
        String update = "UPDATE computers, computer_previous_certificates"
                + " SET computers.device_certificate=computer_previous_certificates.device_certificate"
                + " WHERE computers.computer_id=computer_previous_certificates.computer_id"
                + " AND computer_previous_certificates.computer_id=?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(update);
            ps.setInt(1, computerId);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        // The call sits outside the try, so the backup is deleted even when the update throws.
        removePreviousCertificateForComputer(computerId);
    }

    /**
     * Deletes every backup row for the ID; it does nothing when there is none.
     */
    public static void removePreviousCertificateForComputer(int computerId) {
        PreparedStatement ps = null;
        String delete = "DELETE FROM computer_previous_certificates"
                + " WHERE computer_id=?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(delete);
            ps.setInt(1, computerId);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
}
