package com.pelreren.jss.objects.system.activationcode;

import java.util.Date;

/**
 * Contract for a decoded activation code. In CurrentActivationCodeFormat, LICENSE_LENGTH_CURRENT
 * is checked against the code with its dashes removed.
 */
public interface ActivationCodeInterface {
    // Current activation code shouldn't be longer than this. or shorter.
    static final int LICENSE_LENGTH_CURRENT = 32;
    // legacy AC is 16 characters.
    static final int LICENSE_LENGTH_LEGACY = 16;

    public String toString();
    public boolean setAC( String in ); // sets an Activation Code, using either the legacy or current format
    public String getAC(); // activation code
    public String getLicences(); // "None", "%d" or "Unlimited"
    public int getManagedComputerCount(); // 0 or more
    public int getUnmanagedComputerCount(); // 0 or more
    public int getManagedDeviceCount(); // 0 or more
    public Date getExpires(); // expiration date
    public String getProblems(); // text, return blank if no problems
    public String getProduct(); // "Unknown", "Casper Suite", "Recon Suite"
    public int getProductID(); // 0=unknown, 1=CS, 2=PC
    public boolean isCasperSuite(); // true=CS
    public boolean isReconSuite(); // true=PC
    public boolean isImagingSuite(); // true=Imaging
    public boolean isValidProduct(); // true=CS or PC or Imaging
    /**
     * In CurrentActivationCodeFormat a count of 0 skips the license count check, and canExceed or
     * PDM also lift the limit.
     */
    public boolean isValid(int count); // is the activation code valid (not expired and count of computers)
    public String getLicenseType(); // "Unknown", "Commercial", "Government", "K-12", ...
    public int getLicenses(); // count of computers
    public boolean isPDM(); // true to get PDM
    public boolean canExceed(); // true if the computer count may exceed the licenses
    public boolean hasExpired();

}
