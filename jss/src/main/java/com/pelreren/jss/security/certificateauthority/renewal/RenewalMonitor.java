package com.pelreren.jss.security.certificateauthority.renewal;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.exceptions.security.SigningCertificateException;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.security.signing.SigningCertificateHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Periodic task that finds signing certificates close to expiry, renews internally issued ones on
 * the master (or a non-clustered server), and logs the rest.
 */
public class RenewalMonitor extends PriorityRunnable
{
    /**
     * Logger instance.
     */
    private static final Logger jamfLog = Logger.getLogger(RenewalMonitor.class);

    private long autoRenewPeriod;
    private long notificationPeriod;

    public static void startRenewalMonitor()
    {
        RenewalMonitor monitor = new RenewalMonitor();
        monitor.init();

        // Retrieve configurable settings from system properties
        long delay = Integer.parseInt(System.getProperty("pki.renewal_monitor.delay"));
        // Missing properties make parseInt or valueOf throw before anything is scheduled, so all
        // three properties must be set.
        long period = Integer.parseInt(System.getProperty("pki.renewal_monitor.period"));
        TimeUnit timeUnit = TimeUnit.valueOf(System.getProperty("pki.renewal_monitor.time_unit"));

        jamfLog.info("Starting certificate renewal monitor in " + delay + " " + timeUnit.name().toLowerCase());

        // Schedule the monitor in the thread pool
        ThreadPool.submitSchedule(monitor, delay, period, timeUnit);
    }


    /**
     * Initialize the renewal monitor
     */
    public void init()
    {
        // Get the auto-renew period
        TimeUnit timeUnit = TimeUnit.valueOf(System.getProperty("pki.renewal_monitor.auto_renew.time_unit"));
        // The auto-renew period is read in its configured unit and then held in milliseconds; e.g.
        // period 30 with unit DAYS becomes 2,592,000,000 ms.
        autoRenewPeriod = Integer.parseInt(System.getProperty("pki.renewal_monitor.auto_renew.period"));
        autoRenewPeriod = TimeUnit.MILLISECONDS.convert(autoRenewPeriod, timeUnit);

        // Get the notification period
        timeUnit = TimeUnit.valueOf(System.getProperty("pki.renewal_monitor.notification.time_unit"));
        // Converted with its own time unit; a notification period of 60 with unit DAYS becomes
        // 5,184,000,000 ms.
        notificationPeriod = Integer.parseInt(System.getProperty("pki.renewal_monitor.notification.period"));
        notificationPeriod = TimeUnit.MILLISECONDS.convert(notificationPeriod, timeUnit);
    }


    @Override
    public void run()
    {
        try
        {
            // Quit if the thread pool is shutting down
            if (!ThreadPool.shouldContinue())
            {
                return;
            }

            // Perform different updates based on clustering master or child nodes
            if (ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode())
            {
                // Child updates
                performChildUpdates();
            }
            else
            {
                // Master updates
                performMasterUpdates();
            }

            // Runs on every node after the role-specific work so each one reloads the signing
            // certificates, including any just replaced.
            performPostUpdates();
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed so a failed pass does not stop later scheduled
            // runs.
            jamfLog.error("Error running RenewalMonitor", e);
        }
    }


    /**
     * Updates that should occur after master/child updates have been done.
     */
    public void performPostUpdates()
    {
        // Always refresh the public key infrastructure
        try
        {
            PublicKeyInfrastructureHelper.refresh();
        }
        catch (SQLException e)
        {
            jamfLog.error("PKI refresh failed", e);
        }
    }


    /**
     * Updates that should occur only on the clustering master, or in a non-clustered environment
     */
    public void performMasterUpdates()
    {
        jamfLog.info("Checking certificate expiration");

        // Collect the signing certificates and expiration dates
        List<SigningCertRenewalInfo> renewalInfo = getSigningCertRenewalInfo();

        // Check signing certificate expiration
        try
        {
            checkExpirations(renewalInfo);
        }
        catch (KeyStoreException e)
        {
            jamfLog.error("Re-issuing expired certificates failed", e);
        }

        // Update the log
        for (SigningCertRenewalInfo scri : renewalInfo)
        {
            // Only entries whose renewal succeeded are logged; failed renewals leave wasReplaced
            // false.
            if (scri.isWasReplaced())
            {
                // Log the previous certificate if we're replacing it
                logSigningCertReissued(scri);
                switch (scri.getType())
                {
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Updates that should occur only on clustering child nodes
     */
    public void performChildUpdates()
    {
    }


    /**
     * Logs that a signing certificate was created
     */
    private void logSigningCertReissued(SigningCertRenewalInfo scri)
    {
        PreparedStatement ps = null;
        String sql = "INSERT INTO certificate_renewal_signing_cert_reissue_log " +
                "(signing_certificate_id, signing_cert_type_id, replaced_on_epoch, replacement_complete) VALUES " +
                "(?, ?, ?, ?)";

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, scri.getPrevSigningCert().getId());
            ps.setInt(2, scri.getType().getTypeId());
            ps.setLong(3, DateUtils.now());
            // Written as 0 (not complete); this row records that a replacement happened, keyed by
            // the previous certificate's id.
            ps.setInt(4, 0);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            jamfLog.error("", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return;
    }


    /**
     * Returns true if the X509Certificate expires before the passed date.
     *
     * @param x509 X509Certificate object to check
     * @param date Date object to check after
     * @return
     */
    public static boolean expiresBefore(X509Certificate x509, Date date)
    {
        return (x509.getNotAfter().before(date));
    }


    /**
     * Returns true if the X509Certificate expires before a date that is msFromNow from now.
     *
     * @param x509      X509Certificate object to check
     * @param msFromNow Millisecond interval from now to check against
     * @return
     */
    public static boolean expiresBefore(X509Certificate x509, long msFromNow)
    {
        // Compares against now plus the interval; a certificate already expired also counts as
        // expiring before.
        return (x509.getNotAfter().before(new Date(DateUtils.now() + msFromNow)));
    }


    /**
     * Returns true if a signing certificate needs auto renewal
     *
     * @param scri Signing certificate to check
     * @return
     */
    public boolean shouldAutoRenew(SigningCertRenewalInfo scri) throws KeyStoreException
    {
        // Only certificates issued by the internal CA are renewed automatically; external ones can
        // at most trigger a notification.
        if (scri.isIssuedByInternal() && expiresBefore(scri.getSigningCert().getSigningCertificate(), autoRenewPeriod))
        {
            return (true);
        }

        return (false);
    }


    /**
     * Returns true if admins should be notified of this signing certificate expiration
     *
     * @param scri Signing certificate to check
     * @return
     */
    public boolean shouldNotifyAdmin(SigningCertRenewalInfo scri) throws KeyStoreException
    {
        if (expiresBefore(scri.getSigningCert().getSigningCertificate(), notificationPeriod))
        {
            return (true);
        }

        return (false);
    }


    /**
     * Check signing certificate expirations and renew if expiration is within the configured time frame.
     *
     * @param renewalInfo
     * @throws KeyStoreException
     */
    private void checkExpirations(List<SigningCertRenewalInfo> renewalInfo) throws KeyStoreException
    {
        for (SigningCertRenewalInfo scri : renewalInfo)
        {
            // Renewal takes priority over notification, so a certificate inside both windows is
            // renewed and not just warned about.
            if (shouldAutoRenew(scri))
            {
                jamfLog.warn(scri.getType() + " signing certificate needs renewal before " + scri.getFormattedExpirationDate());
                scri.setPrevSigningCert(scri.getSigningCert());

                try
                {
                    // A failed renewal is logged and the loop goes on with the other certificates;
                    // a KeyStoreException from the checks themselves ends the whole pass.
                    renewSigningCertificate(scri);
                    jamfLog.info(scri.getType() + " signing certificate renewal succeeded");
                }
                catch (Exception e)
                {
                    jamfLog.error(scri.getType() + " signing certificate renewal failed", e);
                }
            }
            else if (shouldNotifyAdmin(scri))
            {
                jamfLog.warn(scri.getType() + " signing certificate will expire at " + scri.getFormattedExpirationDate());
            }
            else
            {
                jamfLog.info(scri.getType() + " signing certificate valid until " + scri.getFormattedExpirationDate());
            }
        }
    }


    /**
     * Renew the given signing certificate.
     *
     * @param scri
     * @throws com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException
     * @throws SQLException
     * @throws com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException
     * @throws KeyStoreException
     * @throws SigningCertificateException
     */
    private void renewSigningCertificate(SigningCertRenewalInfo scri) throws KeystoreDecryptionException, SQLException, CertificateAuthorityCreationException, KeyStoreException, SigningCertificateException
    {
        SigningCertificate oldCert = scri.getSigningCert();
        // A new certificate is created for the same action type; the old one is kept as the
        // previous certificate so the reissue log can refer to its id.
        SigningCertificate newCert = SigningCertificateHelper.createSigningCertificateForType(scri.getType());

        // Update signing cert descriptor with new information
        scri.setPrevSigningCert(oldCert);
        scri.setSigningCert(newCert);
        scri.setWasReplaced(true);
    }


    /**
     * Collect signing certificates and their expiration dates
     * from the PublicKeyInfrastructureHelper.
     *
     * @return List of renewal info for each signing certificate
     */
    private List<SigningCertRenewalInfo> getSigningCertRenewalInfo()
    {
        List<SigningCertRenewalInfo> renewalInfo = new LinkedList<SigningCertRenewalInfo>();

        try
        {
            // Iterate through all signing certificates (from the PKI)
            Map<PKIActionType, SigningCertificate> signingCerts = PublicKeyInfrastructureHelper.lookupSigningCertificates();
            for (Map.Entry<PKIActionType, SigningCertificate> e : signingCerts.entrySet())
            {
                PKIActionType type = e.getKey();
                SigningCertificate cert = e.getValue();
                // Types with no certificate are skipped, so they are never checked or renewed.
                if (cert == null)
                {
                    jamfLog.error("Signing certificate is null");
                    continue;
                }

                // Add the renewal info
                SigningCertRenewalInfo scri = new SigningCertRenewalInfo(cert, type);
                renewalInfo.add(scri);
            }
        }
        catch (Throwable t)
        {
            // Return whatever renewal info was collected so far
            jamfLog.error("Could not collect signing cert expiration info", t);
        }

        return (renewalInfo);
    }
}
