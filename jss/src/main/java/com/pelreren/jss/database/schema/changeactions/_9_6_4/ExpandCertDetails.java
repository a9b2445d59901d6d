/*
 * Fills the certificate expiration columns of the denormalized computer and mobile device tables
 * from the certificates stored on the main tables. Each pass reads all rows into maps keyed by
 * device ID and closes the query. It then writes the values with one batched update. An expiration
 * is the certificate's notAfter time in epoch milliseconds, or -1 when no certificate can be built
 * from the bytes. The computer pass runs before the mobile pass, and process returns false if
 * either pass hit an error.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.utils.CertificateUtils;

import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@VersionChange(version = "9.64")
public class ExpandCertDetails extends DatabaseVersionAction
{

    private static Logger jamfLog = Logger.getLogger(ExpandCertDetails.class);

    @Override
    public boolean process()
    {
        boolean success = true;
        // The &= keeps a failure from the first pass while still letting the second pass run.
        success &= expandComputerDeviceCerts();
        success &= expandMobileDeviceCerts();
        return success;
    }

    private boolean expandMobileDeviceCerts()
    {
        boolean success = true;
        // Maps mobile_device_id to expiration millis; if reading fails part way, the entries
        // gathered before the failure are still written below.
        Map<Integer, Long> deviceExpirationDates = new HashMap<Integer, Long>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT mobile_device_id, device_certificate FROM mobile_devices";
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while(rs.next())
            {
                int id = rs.getInt("mobile_device_id");
                byte[] certBytes = rs.getBytes("device_certificate");
                long expiration = getExpirationForCert(certBytes);
                deviceExpirationDates.put(id, expiration);
            }
        }
        catch(Exception e)
        {
            jamfLog.error("", e);
            success = false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Skipped when no rows were read, including when the select failed before the first row.
        if(!deviceExpirationDates.isEmpty())
        {
            sql = "UPDATE mobile_devices_denormalized SET device_certificate_expiration=? WHERE mobile_device_id=?";
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);

                // One batch entry per device; an ID with no matching denormalized row updates
                // nothing.
                for(Map.Entry<Integer, Long> e : deviceExpirationDates.entrySet())
                {
                    ps.setLong(1, e.getValue());
                    ps.setInt(2, e.getKey());
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            }
            catch(Exception e)
            {
                jamfLog.error("", e);
                success = false;
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }
        return success;
    }

    private boolean expandComputerDeviceCerts()
    {
        boolean success = true;
        Map<Integer, Long> deviceExpirationDates = new HashMap<Integer, Long>();
        // Kept apart from the device map because each computer row carries two certificates; both
        // maps get an entry for every ID read.
        Map<Integer, Long> mdmExpirationDates = new HashMap<Integer, Long>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT computer_id, device_certificate, mdm_certificate FROM computers";
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while(rs.next())
            {
                int id = rs.getInt("computer_id");
                byte[] certBytes = rs.getBytes("device_certificate");
                long expiration = getExpirationForCert(certBytes);
                deviceExpirationDates.put(id, expiration);
                certBytes = rs.getBytes("mdm_certificate");
                expiration = getExpirationForCert(certBytes);
                mdmExpirationDates.put(id, expiration);
            }
        }
        catch(Exception e)
        {
            jamfLog.error("", e);
            success = false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        if(!deviceExpirationDates.isEmpty())
        {
            sql = "UPDATE computers_denormalized SET device_certificate_expiration=?, mdm_certificate_expiration=? WHERE computer_id=?";
            try
            {
                ps = DataSource.prepareStatementForExecute(sql);

                for(Map.Entry<Integer, Long> e : deviceExpirationDates.entrySet())
                {
                    ps.setLong(1, e.getValue());
                    // Falls back to -1 when the ID is missing from the MDM map, the same value
                    // used for an unreadable certificate.
                    long mdmExpiration = mdmExpirationDates.containsKey(e.getKey()) ? mdmExpirationDates.get(e.getKey()) : -1;
                    ps.setLong(2, mdmExpiration);
                    ps.setInt(3, e.getKey());
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            }
            catch(Exception e)
            {
                jamfLog.error("", e);
                success = false;
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }
        return success;
    }

    /**
     * Turns the stored bytes into an X509Certificate through CertificateUtils and returns its
     * notAfter date as epoch milliseconds; for example a notAfter one second after the epoch gives
     * 1000.
     */
    private long getExpirationForCert(byte[] certBytes)
    {
        X509Certificate cert = CertificateUtils.byteToCert(certBytes);
        if(cert != null)
        {
            return cert.getNotAfter().getTime();
        }
        else
        {
            // -1 marks a certificate that byteToCert could not produce, and it cannot match a real
            // expiration later than the epoch.
            return -1;
        }
    }
}
