package com.pelreren.jss.utils;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.Column;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Encrypts the secrets stored in the database (passwords, tokens, private keys) with the server's
 * data key, and derives the other server secrets from it.
 * <p/>
 * The data key is kept in the table encryption_key (columns encryption_type, the algorithm, and
 * encryption_key, the Base64 key seed the key is made from), so that every node of a cluster uses
 * the same key. A new key is made from a random key seed (getKeySeed); changing the key
 * re-encrypts the values of every column marked encrypted in the database schema.
 * <p/>
 * AES-256 values are the random IV followed by the ciphertext (AES/CBC/PKCS5Padding), Base64
 * encoded for strings. Databases from before AES kept a DES key seed (encryption_type DES) and
 * DES/ECB values; those are read by decryptLegacy and moved to AES by updateEncryptionKeyFromDES.
 */
public class PasswordService
{
    private static Logger jamfLog = Logger.getLogger(PasswordService.class);

    public enum EncryptionAlgorithm
    {
        AES256
    }

    private static final String LEGACY_DES = "DES";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String DES_TRANSFORMATION = "DES/ECB/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * The columns the database schema marks as encrypted; filled while the schema is read.
     */
    public static List<Column> encryptedColumns = new ArrayList<Column>();

    private static final SecureRandom random = new SecureRandom();

    private static volatile byte[] key = null;

    /**
     * Random material for a new key.
     */
    public static String getKeySeed()
    {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        return Base64.encodeBase64String(seed);
    }

    private static byte[] keyFromSeed(String seed)
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static byte[] legacyKeyFromSeed(String seed)
    {
        return Arrays.copyOf(keyFromSeed(seed), 8);
    }

    /**
     * Loads the data key stored in the database; false when there is none yet (a new database) or
     * it cannot be read.
     */
    public static boolean readKeyFromDatabase()
    {
        String seed = readStoredSeed(EncryptionAlgorithm.AES256.name());
        if (seed == null)
        {
            return false;
        }
        key = keyFromSeed(seed);
        return true;
    }

    private static String readStoredSeed(String encryptionType)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT encryption_key FROM encryption_key WHERE encryption_type=?");
            ps.setString(1, encryptionType);
            rs = DataSource.executeQuery(ps);
            return rs.next() ? rs.getString("encryption_key") : null;
        }
        catch (Exception e)
        {
            jamfLog.warn("Unable to read the encryption key: " + e.getMessage());
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    private static void storeSeed(String seed, String encryptionType) throws SQLException
    {
        PreparedStatement ps = DataSource.prepareStatementForExecute("DELETE FROM encryption_key");
        DataSource.execute(ps);
        ps = DataSource.prepareStatementForExecute("INSERT INTO encryption_key (encryption_type, encryption_key) VALUES (?, ?)");
        try
        {
            ps.setString(1, encryptionType);
            ps.setString(2, seed);
            DataSource.execute(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Makes the key from newKeySeed the data key. With an old key seed, the values of the encrypted
     * columns are re-encrypted from the old key to the new one; with saveKey the new key seed is
     * stored in the database before any value is rewritten, once every value has been decrypted.
     * Returns false, leaving the key and the values as they were, when a value can't be decrypted or
     * the key can't be saved.
     */
    public static boolean updateEncryptionKey(String oldKeySeed, EncryptionAlgorithm oldAlgorithm, String newKeySeed, EncryptionAlgorithm newAlgorithm, boolean saveKey)
    {
        byte[] newKey = keyFromSeed(newKeySeed);
        try
        {
            if (oldKeySeed != null)
            {
                reEncryptColumns(keyFromSeed(oldKeySeed), false, newKey, false);
            }
            if (saveKey)
            {
                storeSeed(newKeySeed, newAlgorithm.name());
            }
            if (oldKeySeed != null)
            {
                reEncryptColumns(keyFromSeed(oldKeySeed), false, newKey, true);
            }
            key = newKey;
            jamfLog.info("Encryption key updated to " + newAlgorithm);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Unable to update the encryption key", e);
            return false;
        }
    }

    /**
     * Moves a database kept with a DES key to an AES key made from the key seed: the encrypted
     * columns are re-encrypted and the new key is stored. Does nothing when no DES key is stored.
     */
    public static boolean updateEncryptionKeyFromDES(String keySeed, EncryptionAlgorithm algorithm)
    {
        String legacySeed = readStoredSeed(LEGACY_DES);
        if (legacySeed == null)
        {
            jamfLog.info("No DES encryption key is stored, nothing to migrate");
            return true;
        }
        byte[] newKey = keyFromSeed(keySeed);
        try
        {
            reEncryptColumns(legacyKeyFromSeed(legacySeed), true, newKey, false);
            storeSeed(keySeed, algorithm.name());
            reEncryptColumns(legacyKeyFromSeed(legacySeed), true, newKey, true);
            key = newKey;
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Unable to migrate the encryption key from DES", e);
            return false;
        }
    }

    /**
     * As updateEncryptionKeyFromDES, for databases whose stored key is still a DES key.
     */
    public static boolean updateEncryptionKeyFromNewDES(String keySeed, EncryptionAlgorithm algorithm)
    {
        return updateEncryptionKeyFromDES(keySeed, algorithm);
    }

    /**
     * Re-encrypts every distinct value of the encrypted columns (each column once); without write,
     * only checks that every value decrypts with the old key.
     */
    private static void reEncryptColumns(byte[] oldKey, boolean oldIsLegacy, byte[] newKey, boolean write) throws Exception
    {
        Set<String> done = new HashSet<String>();
        for (Column column : new ArrayList<Column>(encryptedColumns))
        {
            if (!done.add(column.getTable() + "." + column.getName()))
            {
                continue;
            }
            boolean binary = column.getType() == Column.BLOB || column.getType() == Column.MEDIUM_BLOB || column.getType() == Column.LONG_BLOB;
            List<byte[]> values = new ArrayList<byte[]>();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                ps = DataSource.prepareStatementForExecuteQuery("SELECT DISTINCT `" + column.getName() + "` FROM `" + column.getTable() + "`");
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    byte[] value = rs.getBytes(1);
                    if (value != null && value.length > 0)
                    {
                        values.add(value);
                    }
                }
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }

            for (byte[] value : values)
            {
                byte[] encrypted = binary ? value : Base64.decodeBase64(value);
                byte[] plain = oldIsLegacy ? desDecrypt(oldKey, encrypted) : aesDecrypt(oldKey, encrypted);
                if (!write)
                {
                    continue;
                }
                byte[] reEncrypted = aesEncrypt(newKey, plain);
                ps = DataSource.prepareStatementForExecute("UPDATE `" + column.getTable() + "` SET `" + column.getName() + "`=? WHERE `" + column.getName() + "`=?");
                try
                {
                    if (binary)
                    {
                        ps.setBytes(1, reEncrypted);
                        ps.setBytes(2, value);
                    }
                    else
                    {
                        ps.setString(1, Base64.encodeBase64String(reEncrypted));
                        ps.setString(2, new String(value, StandardCharsets.UTF_8));
                    }
                    DataSource.execute(ps);
                }
                finally
                {
                    DataSource.closeStatement(ps);
                }
            }
            if (write)
            {
                jamfLog.info("Re-encrypted " + values.size() + " values of " + column.getTable() + "." + column.getName());
            }
        }
    }

    private static byte[] getKey()
    {
        if (key == null && !readKeyFromDatabase())
        {
            throw new IllegalStateException("No encryption key has been set up");
        }
        return key;
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] plain) throws GeneralSecurityException
    {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] encrypted) throws GeneralSecurityException
    {
        if (encrypted.length <= IV_LENGTH)
        {
            throw new GeneralSecurityException("Not an encrypted value");
        }
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(encrypted, 0, IV_LENGTH));
        return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
    }

    private static byte[] desDecrypt(byte[] keyBytes, byte[] encrypted) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, LEGACY_DES));
        return cipher.doFinal(encrypted);
    }

    /**
     * "" for a null or empty value.
     */
    public static String encrypt(String value)
    {
        if (StringUtils.isEmpty(value))
        {
            return "";
        }
        try
        {
            return Base64.encodeBase64String(aesEncrypt(getKey(), value.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * "" for a null or empty value, and (logged) for a value that cannot be decrypted.
     */
    public static String decrypt(String value)
    {
        if (StringUtils.isEmpty(value))
        {
            return "";
        }
        String decrypted = tryDecrypt(value);
        if (decrypted == null)
        {
            jamfLog.error("Unable to decrypt a stored value");
            return "";
        }
        return decrypted;
    }

    /**
     * The decrypted value, or null when the value is not encrypted with the data key.
     */
    public static String tryDecrypt(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return new String(aesDecrypt(getKey(), Base64.decodeBase64(value)), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            return null;
        }
    }

    public static byte[] encrypt(byte[] value)
    {
        if (value == null || value.length == 0)
        {
            return new byte[0];
        }
        try
        {
            return aesEncrypt(getKey(), value);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * An empty array for a null or empty value, and (logged) for a value that cannot be decrypted.
     */
    public static byte[] decrypt(byte[] value)
    {
        if (value == null || value.length == 0)
        {
            return new byte[0];
        }
        try
        {
            return aesDecrypt(getKey(), value);
        }
        catch (GeneralSecurityException e)
        {
            jamfLog.error("Unable to decrypt a stored value");
            return new byte[0];
        }
    }

    /**
     * Decrypts a value kept with the DES key of a database from before AES; "" when there is no
     * such key or the value cannot be decrypted.
     */
    public static String decryptLegacy(String value)
    {
        String legacySeed = readStoredSeed(LEGACY_DES);
        if (StringUtils.isEmpty(value) || legacySeed == null)
        {
            return "";
        }
        try
        {
            return new String(desDecrypt(legacyKeyFromSeed(legacySeed), Base64.decodeBase64(value)), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            jamfLog.error("Unable to decrypt a legacy value");
            return "";
        }
    }

    /**
     * Blowfish with a key derived from the data key, Base64 encoded, for the legacy admin
     * application protocol.
     */
    public static String encryptBlowfish(String value)
    {
        if (StringUtils.isEmpty(value))
        {
            return "";
        }
        try
        {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(getSaltedKey("Blowfish"), 16), "Blowfish"));
            return Base64.encodeBase64String(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * A 64 byte secret of this server for the salt (HMAC-SHA512 of the salt with the data key):
     * the same salt always gives the same secret, and the secret cannot be made without the key.
     */
    public static byte[] getSaltedKey(String salt)
    {
        return hmac("HmacSHA512", getKey(), salt);
    }

    /**
     * HMAC-SHA256 of the message with the server secret for the salt.
     */
    public static byte[] hmacSha256(String message, String salt)
    {
        return hmac("HmacSHA256", getSaltedKey(salt), message);
    }

    private static byte[] hmac(String algorithm, byte[] keyBytes, String message)
    {
        try
        {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(keyBytes, algorithm));
            return mac.doFinal(StringUtils.defaultString(message).getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }

    /**
     * A random password of upper and lower case letters and digits, holding at least one of each
     * when it is three characters or longer.
     */
    public static String generateMixedAlphanumericPassword(int length)
    {
        char[] password = new char[Math.max(0, length)];
        do
        {
            for (int i = 0; i < password.length; i++)
            {
                password[i] = ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length()));
            }
        }
        while (password.length >= 3 && !isMixed(password));
        return new String(password);
    }

    private static boolean isMixed(char[] password)
    {
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        for (char c : password)
        {
            upper |= Character.isUpperCase(c);
            lower |= Character.isLowerCase(c);
            digit |= Character.isDigit(c);
        }
        return upper && lower && digit;
    }
}
