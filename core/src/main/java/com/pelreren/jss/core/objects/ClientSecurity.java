package com.pelreren.jss.core.objects;

/**
 * Class for encapsulating client security data for a site.
 */
public class ClientSecurity
{
    /**
     * ordinal() and compareTo() follow declaration order, so inserting a level between existing
     * ones shifts both.
     */
    public enum PackageValidationLevel
    {
        Never,
        IfChecksumPresent,
        Always,
    }

    /**
     * The empty constructor assigns nothing. All flags start false, maxClockSkew starts at 0 and
     * packageValidationLevel starts null until a setter runs.
     */
    private boolean enableCertificateCommunication;
    private boolean enablePushNotifications;
    private boolean certificateValid;
    private int     maxClockSkew;
    private boolean verifyMessageSignatures;
    private boolean requireCertificateCommunication;
    private PackageValidationLevel packageValidationLevel;

    public ClientSecurity()
    {
    }

    /**
     * Determines if certificate-based communication is enabled. If this value is false, all certificate-based
     * communication will fail.
     * @return true if certificate communication is enabled; false if it is disabled
     */
    public boolean isEnableCertificateCommunication()
    {
        return this.enableCertificateCommunication;
    }

    /**
     * Specifies whether or not certificate communication is enabled
     * @param enableCertificateCommunication True or false
     */
    public void setEnableCertificateCommunication( boolean enableCertificateCommunication )
    {
        this.enableCertificateCommunication = enableCertificateCommunication;
    }

    public boolean isEnablePushNotifications()
    {
        return this.enablePushNotifications;
    }

    public void setEnablePushNotifications( boolean enablePushNotifications )
    {
        this.enablePushNotifications = enablePushNotifications;
    }

    /**
     * Determines if the CA certificate is currently valid or not. If this value is false, the certificate will not be
     * sent to clients on the next inventory update. Note that an invalid CA certificate will not FILL out the PEM
     * value for the certificate. If this value is true, it DOES NOT indicate that the certificate will be sent down
     * to the client, just that it would be valid if it were to be sent down.
     * @return true if certificate is valid; false if certificate is not valid
     */
    public boolean isCertificateValid()
    {
        return this.certificateValid;
    }

    /**
     * Sets whether or not the certificate is valid
     * @param certificateValid  true or false
     */
    public void setCertificateValid( boolean certificateValid )
    {
        this.certificateValid = certificateValid;
    }

    /**
     * Determines the allowed clock skew permitted for matching the signature timestamp on incoming requests
     * from client devices. A lower value means that clock skew will not be tolerated between client and server and
     * will more likely cause problems with communication. A low value will, however, provide greater security than
     * re-submission of client requests may be prevented. Alternately, a high value will be more tolerant of clock skew
     * but provide less security.
     * @return value indicating max clock skew in milliseconds
     */
    public int getMaxClockSkew()
    {
        // Returned as stored, with no range check, so zero or a negative value passes through. An
        // int of milliseconds tops out at 2,147,483,647 ms, about 24.8 days.
        return this.maxClockSkew;
    }

    /**
     * Sets the allowed clock skew permitted for matching the signature timestape on incoming requests from
     * client devices
     * @param maxClockSkew   max clock skew in milliseconds to permit
     */
    public void setMaxClockSkew( int maxClockSkew )
    {
        this.maxClockSkew = maxClockSkew;
    }

    /**
     * Specifies whether or not to verify signatures on requests from client devices
     * @return true if enabled; otherwise false
     */
    public boolean isVerifyMessageSignatures()
    {
        return this.verifyMessageSignatures;
    }

    /**
     * Sets whether or not to verify signatures
     * @param verifyMessageSignatures   true or false
     */
    public void setVerifyMessageSignatures( boolean verifyMessageSignatures )
    {
        this.verifyMessageSignatures = verifyMessageSignatures;
    }

    /**
     * Determines whether or not to require certificate-based authentication on requests from client devices
     * @return true if required; otherwise false
     */
    public boolean isRequireCertificateCommunication()
    {
        return this.requireCertificateCommunication;
    }

    /**
     * Sets whether or not to require certificate-based communication
     * @param requireCertificateCommunication   true to require; false to not require
     */
    public void setRequireCertificateCommunication( boolean requireCertificateCommunication )
    {
        this.requireCertificateCommunication = requireCertificateCommunication;
    }

    /**
     * Null until set, so callers reading the level must handle a missing value.
     */
    public PackageValidationLevel getPackageValidationLevel()
    {
        return this.packageValidationLevel;
    }

    public void setPackageValidationLevel( PackageValidationLevel packageValidationLevel )
    {
        this.packageValidationLevel = packageValidationLevel;
    }
}
