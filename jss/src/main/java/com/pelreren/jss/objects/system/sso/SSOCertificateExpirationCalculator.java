/*
 * Answers expiry questions about the certificate under the keystore's default alias, reading its
 * not-after date through the SSOKeystoreHelper passed in. An empty certificate map counts as
 * neither expiring nor expired.
 */
package com.pelreren.jss.objects.system.sso;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class SSOCertificateExpirationCalculator
{
    private static final int WARNING_PERIOD_IN_DAYS = 31;
    private final SSOKeystoreHelper keystoreHelper;

    public SSOCertificateExpirationCalculator(SSOKeystoreHelper keystoreHelper)
    {
        this.keystoreHelper = keystoreHelper;
    }

    /**
     * Returns true if the certificate is expiring within 31 days
     **/
    public boolean isSSOCertificateExpiring()
    {
        // A missing expiry date yields -1 from getDaysUntilSSOCertificateExpired, so it counts as
        // expiring. With 31 days left it is expiring; with 32 it is not.
        return !this.keystoreHelper.getCertificates().isEmpty()
                && getDaysUntilSSOCertificateExpired() <= WARNING_PERIOD_IN_DAYS;
    }

    /**
     * Returns true if the certificate has expired
     **/
    public boolean isSSOCertificateExpired()
    {
        if (!this.keystoreHelper.getCertificates().isEmpty())
        {
            Date certExpireDate = this.keystoreHelper.getSSOCertificateExpirationDate();
            if (certExpireDate == null)
            {
                // Certificates were loaded but none sits under the default alias, which is treated
                // as expired.
                return true;
            }
            DateTime certExpireDateTime = new DateTime(certExpireDate);
            return !certExpireDateTime.isAfterNow();
        }
        return false;
    }

    /**
     * Returns positive value if still valid and negative value if expired
     **/
    public int getDaysUntilSSOCertificateExpired()
    {
        Date certExpireDate = this.keystoreHelper.getSSOCertificateExpirationDate();
        if (certExpireDate == null)
        {
            return -1;
        }
        // daysBetween counts whole days only, so 23 hours left gives 0 and the certificate counts
        // as expiring.
        return Days.daysBetween(new DateTime(), new DateTime(certExpireDate)).getDays();
    }

}
