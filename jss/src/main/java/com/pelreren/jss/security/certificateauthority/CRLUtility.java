/*
 * Builds a CRL from the database's revoked, unexpired certificates, signs it with the CA key and
 * stores it as the single row of the revocation list table. updateIfNeeded asks needsUpdate
 * whether the stored next update time has passed or no row exists, and if so calls createNewCRL.
 * createNewCRL numbers the new list from the stored one, builds and signs it, then hands it to
 * updateCrl. updateCrl replaces the row under a table write lock only if the stored list has
 * expired. Most failures are logged and swallowed rather than passed to callers.
 */
package com.pelreren.jss.security.certificateauthority;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A utility class dedicated to creating Certificate Revocation Lists. Other components of the JSS are responsible
 * for keeping the CRL current as revocation operations take place. A newly created CRL is signed with the CA key.
 *
 */
public class CRLUtility
{
    private static final Logger jamfLog = Logger.getLogger(CRLUtility.class);

    /**
     * Read once when the class initializes, so a later change to the setting is not seen until the
     * class is loaded again.
     */
    private static final int CRL_LIFETIME = getLifetimeMinutes();  // unit: minutes

    /**
     * Creates a new CRL with a CRL number one greater than the previous most recent CRL.
     */
    public static synchronized void createNewCRL()
    {
        // An empty table yields 1, so the first CRL is numbered 2. A failed read yields -1, so
        // that CRL is numbered 0.
        long previousCrlNumber = getMostRecentCrlNumber();
        long crlNumber = previousCrlNumber + 1;
        try
        {
            JAMFCertificateAuthority jca = JAMFCertificateAuthority.getInstance();
            Date now = new Date();
            // This instant is both the CRL's thisUpdate and the issued date stored by updateCrl.
            X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(jca.getIssuerName(), now);

            // With the default of 10080 minutes, nextUpdate falls seven days after now.
            // needsUpdate later compares this stored value against the clock.
            Date nextUpdate = dateWithMinutesFromNow(CRL_LIFETIME);
            crlBuilder.setNextUpdate(nextUpdate);

            // The authority key identifier lets a verifier tie this CRL to the CA certificate's
            // key. Both extensions are added as non-critical.
            AuthorityKeyIdentifier aki = new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(jca.getCACertificate());
            crlBuilder.addExtension(Extension.authorityKeyIdentifier, false, aki);
            crlBuilder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber)));

            // lookupRevoked throws on a database error; the catch below then stops the build, so
            // no CRL is written.
            for (IssuedCertInfo icp : lookupRevoked())
            {
                BigInteger certSerial = icp.serialNumber;
                // The stored revocation epoch is read as milliseconds by the Date constructor.
                Date revocationDate = new Date(icp.dateRevoked);

                int reason = 9;  // RFC 5280 CRLReason code 9 (privilegeWithdrawn)

                crlBuilder.addCRLEntry(certSerial, revocationDate, reason);
            }

            // Signs with SHA-256 and RSA using the CA private key through the Bouncy Castle
            // provider.
            ContentSigner cs = new JcaContentSignerBuilder("SHA256WithRSAEncryption").
                    setProvider(SecurityUtils.getBouncyCastleProvider()).build(jca.getCAKeyPair().getPrivate());

            X509CRLHolder crl = crlBuilder.build(cs);

            // updateCrl may still discard this CRL if the stored one has not yet expired.
            updateCrl(crlNumber, now.getTime(), nextUpdate.getTime(), crl.getEncoded());
        }
        catch (Exception e)
        {
            // The caller gets no signal of failure; updateIfNeeded still returns true.
            jamfLog.error("Error creating CRL - " + e.toString());
            jamfLog.debug("Error creating CRL", e);
        }
    }

    /**
     * The read-check-replace sequence runs under a write lock on the table, so two writers cannot
     * both truncate and insert at once. If the stored next_update_epoch is at or after now,
     * nothing is written.
     */
    private static void updateCrl(long crlNumber, long issuedDate, long nextUpdate, byte[] crl)
    {
        PreparedStatement ps = null;
        Connection conn = null;
        ResultSet rs = null;
        try
        {
            conn = DataSource.lockTable("certificate_authority_revocation_list", DataSource.MySQLLockType.WRITE);

            final String STATEMENT_NEXT_UPDATE = "SELECT next_update_epoch FROM certificate_authority_revocation_list";
            ps = conn.prepareStatement(STATEMENT_NEXT_UPDATE);
            rs = DataSource.executeQuery(ps);

            // Only the first row is checked; an empty table falls through and is written.
            if (rs.next())
            {
                long nextUpdateCheck = rs.getLong("next_update_epoch");
                if (nextUpdateCheck >= DateUtils.now())
                {
                    // The finally block still unlocks the table on this early return.
                    return;
                }
            }
            ps.close();
            // Emptying the table keeps exactly one row, which is all that the readers in this
            // class look at.
            final String STATEMENT_TRUNCATE = "TRUNCATE certificate_authority_revocation_list";
            ps = conn.prepareStatement(STATEMENT_TRUNCATE);
            ps.execute();
            ps.close();
            String sql = "INSERT INTO certificate_authority_revocation_list" +
                    " (crl_number, crl_blob, issued_date_epoch, next_update_epoch) " +
                    "VALUES(?, ?, ?, ?)";
            ps = conn.prepareStatement(sql);
            ps.setLong(1, crlNumber);
            ps.setBlob(2, new ByteArrayInputStream(crl));
            ps.setLong(3, issuedDate);
            ps.setLong(4, nextUpdate);
            ps.execute();
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading CRL - " + e.toString());
            jamfLog.debug("Error reading CRL", e);
        }
        finally
        {
            try
            {

                // Unlocking in finally releases the lock on success, early return and error alike.
                DataSource.unlockTables(conn);
            }
            catch (SQLException e)
            {
                jamfLog.error(e, e);
            }
            try
            {
                // Close failures are logged and not rethrown.
                ps.close();
                rs.close();
            }
            catch (Exception e)
            {
                jamfLog.error(e, e);
            }
        }
    }

    /**
     * Selects revoked certificates whose expiry lies after now or is negative. A revoked
     * certificate that has already expired drops out of the CRL.
     */
    private static List<IssuedCertInfo> lookupRevoked()
    {
        String sql = "SELECT serial_number, revoked_date_epoch FROM certificate_authority_issued" +
                " WHERE is_revoked = 1 AND " +
                "(not_after_date_epoch > ? OR not_after_date_epoch < 0)";

        List<IssuedCertInfo> issued = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, DateUtils.now());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                IssuedCertInfo icp = new IssuedCertInfo();
                icp.serialNumber = BigInteger.valueOf(rs.getLong("serial_number"));
                icp.dateRevoked = rs.getLong("revoked_date_epoch");
                issued.add(icp);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading issued certificates - " + e.toString());
            jamfLog.debug("Error reading issued certificates", e);
            // Unlike the other readers here, this one rethrows, so a partial list never reaches
            // the CRL builder.
            throw new IllegalStateException("Error reading issued certificates", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return issued;
    }

    /**
     * Reads the first row's crl_number: 1 when the table is empty, -1 when the query fails.
     */
    private static long getMostRecentCrlNumber()
    {
        String sql = "SELECT crl_number FROM certificate_authority_revocation_list";

        long crlNumber = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                crlNumber = rs.getLong("crl_number");
            }
            else
            {
                crlNumber = 1;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading CRL - " + e.toString());
            jamfLog.debug("Error reading CRL", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return crlNumber;
    }

    /**
     * Adds the minutes to the current instant on the default calendar, for example 10080 minutes
     * gives the same wall time seven days on.
     */
    private static Date dateWithMinutesFromNow(int minutes)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    private static class IssuedCertInfo
    {
        public BigInteger serialNumber;
        public long dateRevoked;
    }

    /**
     * Returns true whenever a rebuild was attempted, even if createNewCRL failed or updateCrl
     * skipped the write.
     */
    public static boolean updateIfNeeded()
    {
        if (needsUpdate())
        {
            createNewCRL();
            return true;
        }

        return false;
    }

    /**
     * Due when no row exists or next_update_epoch is at or before now. A read error leaves the
     * result false, so no rebuild is attempted.
     */
    private static boolean needsUpdate()
    {
        boolean needsUpdate = false;

        String sql = "SELECT next_update_epoch FROM certificate_authority_revocation_list";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                long nextUpdate = rs.getLong("next_update_epoch");
                if (nextUpdate <= DateUtils.now())
                {
                    needsUpdate = true;
                }
            }
            else
            {
                needsUpdate = true;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading CRL - " + e.toString());
            jamfLog.debug("Error reading CRL", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return needsUpdate;
    }

    private static int getLifetimeMinutes()
    {
        // The fallback of 10080 minutes applies when the setting has no value.
        return Knobs.getIntegerValue(SettingsKeys.CRL_LIFETIME, 10080);  // default: seven days
    }
}
