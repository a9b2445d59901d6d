/*
 * Reports how close certificates are to expiry for the internal CA, an optional external CA, the
 * signing certificates and enrolled devices, in two forms. The static print methods write readable
 * lines to standard output, and printRenewalInfo runs the CA, signing and device reports in that
 * order. An instance captures the internal CA certificate once in its constructor, and getMetrics
 * then turns the same facts into MetricHolder values, reading PKI settings and the denormalized
 * device tables through DataSource. Whether a certificate came from the internal CA is always
 * decided by checking its signature against that CA's public key, and most steps catch their own
 * exceptions so that one failure does not stop the rest.
 */
package com.pelreren.jss.security.certificateauthority.renewal;

import com.pelreren.communication.beans.MetricHolder;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.objects.metrics.MetricWrapper;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.pki.PKIHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.X509CertificateIssuer;
import com.pelreren.jss.security.certificateauthority.scep.client.ExternalCaCertificateIssuer;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.utils.CertificateUtils;

import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RenewalReportingHelper {

    private static final Logger jamfLog = Logger.getLogger(RenewalReportingHelper.class);

    private static final String INTERNAL_CERTIFICATE_EXPIRATION_METRIC_NAME = "Internal_Certificate_Authority_Expiration_Epoch";
    private static final String EXTERNAL_CERTIFICATE_AUTHORITY_SETTING_METRIC_NAME = "External_Certificate_Authority_Setting";
    private static final String OLDEST_SIGNING_CERT_METRIC_NAME = "Oldest_Signing_Cert_Epoch";
    private static final String OSX_MDM_SIGNING_CERT_EXPIRATION_METRIC_NAME = "OSX_MDM_Signing_Cert_Expiration_Epoch";
    private static final String IOS_MDM_SIGNING_CERT_EXPIRATION_METRIC_NAME = "iOS_MDM_Signing_Cert_Expiration_Epoch";
    private static final String FV2_REDIRECTION_SIGNING_CERT_EXPIRATION_METRIC_NAME = "FV2_Redirection_Signing_Cert_Expiration_Epoch";
    private static final String DEP_SIGNING_CERT_EXPIRATION_METRIC_NAME = "DEP_Signing_Cert_Expiration_Epoch";

    private static final String OLDEST_DEVICE_CERT_METRIC_NAME = "Oldest_Device_Cert_Epoch";
    private static final String DEVICE_EXPIRATION_PERIOD_1_METRIC_NAME = "Num_Device_Certs_Expiring_In_Period1";
    private static final String DEVICE_EXPIRATION_PERIOD_2_METRIC_NAME = "Num_Device_Certs_Expiring_In_Period2";

    //Period 1: device certs expiring up to this cutoff
    private static final long PERIOD_1_CUTOFF = 1459486800000L; //Fri, 01 Apr 2016 05:00:00 GMT

    //Period 2: device certs expiring after the period 1 cutoff, up to this cutoff
    private static final long PERIOD_2_CUTOFF = 1483250400000L; //Sun, 01 Jan 2017 06:00:00 GMT

    /**
     * Value reported by the external CA setting metric; the string, not the constant name, is what
     * gets sent, so the legacy value contains a space.
     */
    private enum ExternalCaSetting {
        Internal                ("Internal"),
        ExternalLegacy          ("External Legacy"),
        ExternalProxy           ("External Proxy");

        private String settingValue = null;

        ExternalCaSetting(String settingValue) {
            this.settingValue = settingValue;
        }

        public String  getSettingValue() {
            return this.settingValue;
        }

    }

    /**
     * Set once by init; stays null when the CA cannot be loaded, which drops the internal expiry
     * metric and makes every signing certificate count as not internally issued, because verify
     * against a null key fails and is caught.
     */
    private X509Certificate internalCaCert = null;


    /**
     * Prints one line per signing certificate type, with whether it verifies against the internal
     * CA and its notAfter date; a failure while getting the CA or the certificate map prints a
     * stack trace and ends the listing.
     */
    public static void printSigningCertExpirationInfo() {
        try {

            final JAMFCertificateAuthority internalCa = JAMFCertificateAuthority.getInstance();
            final X509Certificate internalCaCert = internalCa.getCACertificate();

            final Map<PKIActionType, SigningCertificate> signingCerts = PublicKeyInfrastructureHelper.lookupSigningCertificates();

            for (Map.Entry<PKIActionType, SigningCertificate> e : signingCerts.entrySet()) {

                final X509Certificate cert = e.getValue().getSigningCertificate();

                boolean issuedByInternal = true;
                try {
                    // verify throws when the signature does not match the key, so any exception,
                    // including an unsupported algorithm, is read as issued elsewhere; it checks
                    // only the signature, not the validity dates.
                    cert.verify(internalCaCert.getPublicKey());
                } catch (Exception ex) {
                    issuedByInternal = false;
                }

                System.out.println("Signing cert " + e.getKey().name() + ". Issued by internal CA? " + issuedByInternal + ". Expires on " + cert.getNotAfter());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the computer binary, computer MDM and mobile device certificates into maps keyed by
     * device id, then prints each one's issuer check and expiry, table by table.
     */
    public static void printDeviceCertExpirationInfo() {

        try {

            final JAMFCertificateAuthority internalCa = JAMFCertificateAuthority.getInstance();
            final X509Certificate internalCaCert = internalCa.getCACertificate();

            final String selectComputerBinaryCert   = "select computer_id, device_certificate from computers";
            final String selectComputerMdmCert      = "select computer_id, mdm_certificate from computers";
            final String selectMobileDeviceMdmCert  = "select mobile_device_id, device_certificate from mobile_devices";

            final Map<Integer, X509Certificate> computerBinaryCerts   = new HashMap<>();
            final Map<Integer, X509Certificate> computerMdmCerts      = new HashMap<>();
            final Map<Integer, X509Certificate> mobileDeviceMdmCerts  = new HashMap<>();

            PreparedStatement ps = null;
            ResultSet rs = null;

            // Each query has its own try, so a failure on one table still lets the other two be
            // read; ps and rs are reused and closed in each finally.
            try {
                ps = DataSource.prepareStatementForExecuteQuery(selectComputerBinaryCert);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    final int id = rs.getInt("computer_id");
                    final byte[] certBytes = rs.getBytes("device_certificate");
                    final X509Certificate cert = CertificateUtils.byteToCert(certBytes);
                    // Rows for which byteToCert yields null are skipped, so a device without a
                    // parsable certificate prints nothing.
                    if (cert != null) {
                        // HashMap keyed by id: a repeated id keeps only the last certificate, and
                        // the print order is not by id.
                        computerBinaryCerts.put(id, cert);
                    }
                }

            } catch (Exception t) {
                t.printStackTrace();
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            try {
                ps = DataSource.prepareStatementForExecuteQuery(selectComputerMdmCert);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    final int id = rs.getInt("computer_id");
                    final byte[] certBytes = rs.getBytes("mdm_certificate");
                    final X509Certificate cert = CertificateUtils.byteToCert(certBytes);
                    if (cert != null) {
                        computerMdmCerts.put(id, cert);
                    }
                }

            } catch (Exception t) {
                t.printStackTrace();
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            try {
                ps = DataSource.prepareStatementForExecuteQuery(selectMobileDeviceMdmCert);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    final int id = rs.getInt("mobile_device_id");
                    // Mobile device MDM certificates come from the device_certificate column.
                    final byte[] certBytes = rs.getBytes("device_certificate");
                    final X509Certificate cert = CertificateUtils.byteToCert(certBytes);
                    if (cert != null) {
                        mobileDeviceMdmCerts.put(id, cert);
                    }
                }

            } catch (Exception t) {
                t.printStackTrace();
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            for (Map.Entry<Integer, X509Certificate>  e : computerBinaryCerts.entrySet()) {

                boolean issuedByInternal = true;
                try {
                    e.getValue().verify(internalCaCert.getPublicKey());
                } catch (Exception ex) {
                    issuedByInternal = false;
                }

                System.out.println("Binary cert for computer " + e.getKey() + " issued by internal? " + issuedByInternal + " expires on " + e.getValue().getNotAfter());
            }

            for (Map.Entry<Integer, X509Certificate>  e : computerMdmCerts.entrySet()) {

                boolean issuedByInternal = true;
                try {
                    e.getValue().verify(internalCaCert.getPublicKey());
                } catch (Exception ex) {
                    issuedByInternal = false;
                }

                System.out.println("MDM cert for computer " + e.getKey() + " issued by internal? " + issuedByInternal + " expires on " + e.getValue().getNotAfter());
            }

            for (Map.Entry<Integer, X509Certificate>  e : mobileDeviceMdmCerts.entrySet()) {

                boolean issuedByInternal = true;
                try {
                    e.getValue().verify(internalCaCert.getPublicKey());
                } catch (Exception ex) {
                    issuedByInternal = false;
                }
                System.out.println("MDM cert for mobile device " + e.getKey() + " issued by internal? " + issuedByInternal + " expires on " + e.getValue().getNotAfter());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prints the internal CA's subject and expiry, then the external CA's only when the PKI
     * settings mark it as an external SCEP proxy and it returns a certificate.
     */
    public static void printCaCertExpirationInfo() {

        try {
            final JAMFCertificateAuthority internalCa = JAMFCertificateAuthority.getInstance();
            final X509Certificate internalCaCert = internalCa.getCACertificate();

            System.out.println("Internal CA " + internalCaCert.getSubjectX500Principal().getName() + " expires on " + internalCaCert.getNotAfter());

            PKI pki = new PKIHelper().read(0,null);

            if (pki != null && pki.isProxyExternalScep()) {

                ExternalCaCertificateIssuer externalCa = new ExternalCaCertificateIssuer(pki);
                X509Certificate externalCaCert = externalCa.getCACertificate();

                if (externalCaCert != null) {
                    System.out.println("External CA " + externalCaCert.getSubjectX500Principal().getName() + " expires on " + externalCaCert.getNotAfter());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses the external SCEP issuer when the PKI settings select proxy mode and otherwise the
     * internal CA singleton, the same test printCaCertExpirationInfo uses.
     */
    private static X509CertificateIssuer getCertificateAuthority() throws CertificateAuthorityCreationException {

        PKI pki = new PKIHelper().read(0, null);

        if (pki != null && pki.isProxyExternalScep()) {
            return new ExternalCaCertificateIssuer(pki);
        }

        return JAMFCertificateAuthority.getInstance();
    }

    public static void printRenewalInfo() {
        printCaCertExpirationInfo();
        printSigningCertExpirationInfo();
        printDeviceCertExpirationInfo();
    }

    public RenewalReportingHelper() {
        init();
    }

    /**
     * A CertificateAuthorityCreationException is logged and leaves internalCaCert null, so
     * building the helper never fails for that reason.
     */
    private void init() {

        try {

            final JAMFCertificateAuthority internalCa = JAMFCertificateAuthority.getInstance();;

            if (internalCa != null) {
                internalCaCert = internalCa.getCACertificate();
            }

        } catch (CertificateAuthorityCreationException e) {
            jamfLog.error("Could not get Certificate Authority settings", e);
        }

    }

    /**
     * Gathers the metrics in a fixed order: internal CA expiry, external CA setting, oldest
     * internally issued signing certificate, then the device certificate figures; sections with
     * their own error handling return fewer or no entries instead of aborting.
     */
    public List<MetricHolder> getMetrics() {

        final List<MetricHolder> results = new LinkedList<>();

        results.addAll(getInternalCaMetrics());
        results.addAll(getExternalCaMetrics());
        results.addAll(getSigningCertificateMetrics());
        results.addAll(getDeviceCertMetrics());

        return results;
    }

    private List<MetricHolder> getInternalCaMetrics() {

        final List<MetricHolder> results = new LinkedList<>();

        // Emitted only when init got the certificate; the value is notAfter in epoch milliseconds.
        if (internalCaCert != null) {

            MetricHolder internalExpirationMetric = MetricWrapper.createLong(INTERNAL_CERTIFICATE_EXPIRATION_METRIC_NAME,
                    internalCaCert.getNotAfter().getTime());
            results.add(internalExpirationMetric);
        }

        return results;
    }

    private List<MetricHolder> getExternalCaMetrics() {

        final List<MetricHolder> results = new LinkedList<>();

        // Stays Internal when there are no PKI settings or the external CA is disabled; otherwise
        // the legacy flag picks between the two external values. This checks isExternalCAEnabled,
        // not the proxy SCEP flag that the print methods test.
        ExternalCaSetting setting = ExternalCaSetting.Internal;

        PKI pki = new PKIHelper().read(0,null);

        if (pki != null && pki.isExternalCAEnabled()) {
            if (pki.isExternalCaLegacyMode()) {
                setting = ExternalCaSetting.ExternalLegacy;
            } else {
                setting = ExternalCaSetting.ExternalProxy;
            }
        }

        MetricHolder externalSettingMetric = MetricWrapper.createString(EXTERNAL_CERTIFICATE_AUTHORITY_SETTING_METRIC_NAME,
                setting.getSettingValue());
        results.add(externalSettingMetric);

        return results;
    }

    private List<MetricHolder> getSigningCertificateMetrics() {

        final List<MetricHolder> results = new LinkedList<>();

        try {

            // Long.MAX_VALUE marks that no internally issued certificate has been seen, and
            // certificates from other issuers never lower it. Example: internal certificates
            // expiring at 2000 and 1500 ms plus an external one at 1000 give 1500.
            long oldest = Long.MAX_VALUE;

            final Map<PKIActionType, SigningCertificate> signingCerts = PublicKeyInfrastructureHelper.lookupSigningCertificates();

            for (Map.Entry<PKIActionType, SigningCertificate> e : signingCerts.entrySet()) {

                final X509Certificate cert = e.getValue().getSigningCertificate();

                boolean issuedByInternal = true;
                try {
                    cert.verify(internalCaCert.getPublicKey());
                } catch (Exception ex) {
                    issuedByInternal = false;
                }

                long expires = cert.getNotAfter().getTime();

                if (issuedByInternal && expires < oldest) {
                    oldest = expires;
                }
            }

            // -1 is reported when no signing certificate verifies against the internal CA, an
            // empty map included.
            if (oldest == Long.MAX_VALUE) {
                oldest = -1;
            }

            MetricHolder expirationMetric = MetricWrapper.createLong(OLDEST_SIGNING_CERT_METRIC_NAME, oldest);

            results.add(expirationMetric);

        } catch (Exception e) {
            jamfLog.error("Could not load signing cert details", e);
        }

        return results;
    }

    private List<MetricHolder> getDeviceCertMetrics() {

        final List<MetricHolder> results = new LinkedList<>();
        // Stays -1 when neither table has a positive expiration.
        long oldestCert = -1;
        int devicesExpiringInPeriod1 = 0;
        int devicesExpiringInPeriod2 = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        // The > -1 filter drops negative values; MIN ignores NULLs, and when no row matches it
        // still returns one row holding NULL, which wasNull catches.
        String sql = "SELECT MIN(device_certificate_expiration) FROM computers_denormalized WHERE device_certificate_expiration>?";

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, -1);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                long oldestComp = rs.getLong("MIN(device_certificate_expiration)");
                if (!rs.wasNull()) {
                    // Zero is rejected too, so only a positive epoch can become the oldest.
                    if (oldestComp > 0) {
                        oldestCert = oldestComp;
                    }
                }
            }

        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        sql = "SELECT MIN(device_certificate_expiration) FROM mobile_devices_denormalized WHERE device_certificate_expiration>?";

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, -1);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                long oldestMobile = rs.getLong("MIN(device_certificate_expiration)");
                if (!rs.wasNull()) {
                    // The mobile minimum replaces the computer one only when it is positive and
                    // earlier, or when no computer value was found. Example: computers 5000 and
                    // mobiles 3000 give 3000; mobiles 0 keeps 5000.
                    if (oldestMobile > 0 && (oldestCert == -1 || oldestMobile < oldestCert)) {
                        oldestCert = oldestMobile;
                    }
                }
            }

        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // The windows are (0, cutoff1] and (cutoff1, cutoff2], so a certificate expiring exactly
        // at the first cutoff is counted only in period 1, and non-positive values are never
        // counted.
        devicesExpiringInPeriod1 = getNumDevicesExpiringBetween(0, PERIOD_1_CUTOFF);
        devicesExpiringInPeriod2 = getNumDevicesExpiringBetween(PERIOD_1_CUTOFF, PERIOD_2_CUTOFF);

        // All three device metrics are always added, with -1 and 0 as their values when nothing
        // was found.
        MetricHolder oldestCertMetric = MetricWrapper.createLong(OLDEST_DEVICE_CERT_METRIC_NAME, oldestCert);
        results.add(oldestCertMetric);

        MetricHolder period1Metric = MetricWrapper.createInt(DEVICE_EXPIRATION_PERIOD_1_METRIC_NAME, devicesExpiringInPeriod1);
        results.add(period1Metric);

        MetricHolder period2Metric = MetricWrapper.createInt(DEVICE_EXPIRATION_PERIOD_2_METRIC_NAME, devicesExpiringInPeriod2);
        results.add(period2Metric);

        return results;
    }

    /**
     * Counts computer plus mobile device certificates whose expiration lies in the range (start,
     * end], exclusive at start and inclusive at end; COUNT skips NULL expirations. A failing query
     * is logged and adds nothing, while the other table's count is still returned.
     */
    private int getNumDevicesExpiringBetween(long start, long end) {

        int numDevices = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT COUNT(device_certificate_expiration) FROM computers_denormalized WHERE device_certificate_expiration>?" +
                " AND device_certificate_expiration<=?";

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, start);
            ps.setLong(2, end);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                // The total accumulates, so the mobile count below adds to the computer count.
                numDevices += rs.getInt("COUNT(device_certificate_expiration)");
            }

        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        sql = "SELECT COUNT(device_certificate_expiration) FROM mobile_devices_denormalized WHERE device_certificate_expiration>?" +
                " AND device_certificate_expiration<=?";

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, start);
            ps.setLong(2, end);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                numDevices += rs.getInt("COUNT(device_certificate_expiration)");
            }

        } catch (Exception e) {
            jamfLog.error("", e);

        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return numDevices;

    }
}
