/*
 * Builds the AdminAccount dictionary from a short name, full name, password and hidden flag. These
 * come either from a prestage's account settings or from the enrollment management account.
 * getAdminAccountDict draws a new random salt and runs deriveKey. It nests the key, salt and
 * iteration count under HASH_TYPE in a plist, serializes that plist, and stores the bytes as
 * passwordHash beside the other fields. Instances are immutable, and the static SecureRandom is
 * the only state they share.
 */
package com.pelreren.jss.objects.streamlinedenrollment.computer;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettings;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The local administrator account that Setup Assistant creates on a computer enrolled through a
 * prestage, as the AdminAccount dictionary of the SetupConfiguration command. The password goes
 * only as a salted PBKDF2 (SHA-512) hash.
 */
public class AdminAccountInfo
{
    static final String HASH_TYPE = "SALTED-SHA512-PBKDF2";
    static final int ITERATIONS = 30000;
    /**
     * The salt is 32 bytes and the derived key 128 bytes.
     */
    private static final int SALT_LENGTH = 32;
    private static final int ENTROPY_LENGTH = 128;

    /**
     * One generator serves all instances, which SecureRandom allows across threads.
     */
    private static final SecureRandom random = new SecureRandom();

    private final String shortName;
    private final String fullName;
    private final String password;
    private final boolean hidden;

    private AdminAccountInfo(String shortName, String fullName, String password, boolean hidden)
    {
        this.shortName = shortName;
        this.fullName = fullName;
        this.password = password;
        this.hidden = hidden;
    }

    public static class Factory
    {
        /**
         * The admin account the prestage itself defines.
         */
        public static AdminAccountInfo from(PrestageAccountSettings settings)
        {
            // The admin username fills both shortName and fullName.
            return new AdminAccountInfo(settings.getAdminUsername(), settings.getAdminUsername(), settings.getAdminPassword(), settings.isHiddenAdminAccount());
        }

        /**
         * The management account of the enrollment settings, with this computer's management
         * password.
         */
        public static AdminAccountInfo from(Enrollment enrollment, AppleMDMCapable device)
        {
            // The password is looked up by this device's UDID, with null as the second argument.
            String password = EnrollmentHelper.getManagementPassword(device.getUdid(), null);
            return new AdminAccountInfo(enrollment.getUserName(), enrollment.getUserName(), password, enrollment.isHideAccount());
        }
    }

    /**
     * shortName, fullName, hidden and passwordHash: the XML plist of a dictionary holding, under
     * SALTED-SHA512-PBKDF2, the derived key (entropy), its salt and the iteration count.
     */
    public Dict getAdminAccountDict() throws Exception
    {
        // This check comes first, so no salt is drawn and nothing is hashed for an account without
        // a password.
        if (password == null || password.isEmpty())
        {
            throw new IllegalStateException("The admin account " + shortName + " has no password");
        }
        byte[] salt = new byte[SALT_LENGTH];
        // A new salt is drawn on each call, so two calls for the same password give different
        // passwordHash bytes.
        random.nextBytes(salt);

        Dict hashDict = new LinkedHashMapDict();
        hashDict.setData("entropy", deriveKey(password, salt, ITERATIONS));
        hashDict.setData("salt", salt);
        hashDict.setInteger("iterations", ITERATIONS);
        JAXBPlist hashPlist = new JAXBPlist();
        hashPlist.setDict(new LinkedHashMapDict());
        hashPlist.getDict().setDict(HASH_TYPE, hashDict);
        ByteArrayOutputStream passwordHash = new ByteArrayOutputStream();
        JAXBPlistParser.save(hashPlist, passwordHash);

        Dict account = new LinkedHashMapDict();
        account.setString("shortName", shortName);
        account.setString("fullName", fullName);
        account.setData("passwordHash", passwordHash.toByteArray());
        account.setBool("hidden", hidden);
        return account;
    }

    static byte[] deriveKey(String password, byte[] salt, int iterations) throws Exception
    {
        // The key length is given in bits: 128 × 8 = 1024, so getEncoded returns 128 bytes.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, ENTROPY_LENGTH * Byte.SIZE);
        try
        {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
        }
        finally
        {
            // Clears the spec's copy of the password characters even when the key factory throws;
            // the String field itself is untouched.
            spec.clearPassword();
        }
    }
}
