/*
 * Runs PasswordService against a MySQL database created for the run, reached through DataSource,
 * which reads its connection settings from a DataBase.xml written into a temporary webapp
 * directory. The class setup must finish before any test, because PasswordService reads and writes
 * its key through DataSource. The teardown closes the data source before it drops the database.
 * Each test first installs its own key with updateEncryptionKey, since the key is held in static
 * state and the tests may run in any order.
 */
package com.pelreren.jss.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.Column;
import com.pelreren.jss.database.schema.ColumnMySQL;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The encryption of stored secrets: values, the key kept in the database and its rotation, and
 * the secrets derived from the key.
 */
public class PasswordServiceTest
{
    /**
     * Used as both user name and password, for the direct JDBC connections and in DataBase.xml.
     */
    private static final String USER = "jsstest";
    private static String database;

    @BeforeClass
    public static void createDatabase() throws Exception
    {
        // The timestamp suffix gives each run its own database, so a database left behind by an
        // earlier run does not clash.
        database = "jsstest_passwords_" + System.currentTimeMillis();
        execute("CREATE DATABASE " + database);
        execute("CREATE TABLE " + database + ".encryption_key (encryption_type VARCHAR(255), encryption_key VARCHAR(255))");
        // The secrets table gives the rotation test a column of encrypted values to rewrite.
        execute("CREATE TABLE " + database + ".secrets (secret VARCHAR(255))");

        File webapp = Files.createTempDirectory("jsstest_webapp").toFile();
        new File(webapp, "WEB-INF/xml").mkdirs();
        String xml = "<DataBase><DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + USER + "</DataBasePassword>"
                + "<DataBaseName>" + database + "</DataBaseName><ServerName>localhost</ServerName><ServerPort>3306</ServerPort>"
                + "<DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver><DataBaseType>mysql</DataBaseType></DataBase>";
        Files.write(new File(webapp, "WEB-INF/xml/DataBase.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The proxy answers getRealPath by resolving the path against the temporary directory, so
        // DataSource finds WEB-INF/xml/DataBase.xml; every other method returns null.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(PasswordServiceTest.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);
        assertTrue(DataSource.createDataSource(context));
    }

    @AfterClass
    public static void dropDatabase() throws Exception
    {
        // The data source is closed first so that its connections are released before the database
        // is dropped.
        DataSource.closeDataSource();
        execute("DROP DATABASE IF EXISTS " + database);
    }

    private static void execute(String sql) throws Exception
    {
        // The URL names no database, so CREATE DATABASE and DROP DATABASE can run;
        // try-with-resources closes both the statement and the connection.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/", USER, USER);
             Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }

    @Test
    public void valuesAreEncryptedWithARandomIvAndEmptyOrForeignValuesDecryptToNothing()
    {
        // The final false keeps this key in memory only; the rotation test relies on that flag
        // when it reads the stored key back.
        assertTrue(PasswordService.updateEncryptionKey(null, null, PasswordService.getKeySeed(), PasswordService.EncryptionAlgorithm.AES256, false));

        String encrypted = PasswordService.encrypt("pässword");
        assertNotEquals("pässword", encrypted);
        // Encrypting the same text twice gives different output, so a fresh IV is drawn on each
        // call.
        assertNotEquals(encrypted, PasswordService.encrypt("pässword"));
        assertEquals("pässword", PasswordService.decrypt(encrypted));
        assertArrayEquals(new byte[] {1, 2, 3}, PasswordService.decrypt(PasswordService.encrypt(new byte[] {1, 2, 3})));

        // Empty text encrypts to empty text, and both null and text that encrypt never produced
        // decrypt to ""; only tryDecrypt returns null, which lets a caller tell a failed
        // decryption from an empty value.
        assertEquals("", PasswordService.encrypt(""));
        assertEquals("", PasswordService.decrypt((String) null));
        assertNull(PasswordService.tryDecrypt("plain text"));
        assertEquals("", PasswordService.decrypt("plain text"));
    }

    @Test
    public void aNewKeyReEncryptsTheEncryptedColumnsAndIsReadBackFromTheDatabase() throws Exception
    {
        String oldSeed = PasswordService.getKeySeed();
        // Two calls give two different seeds, which the rotation below needs.
        String newSeed = PasswordService.getKeySeed();
        // True stores this key, so the row inserted next is encrypted under oldSeed in both memory
        // and the database.
        assertTrue(PasswordService.updateEncryptionKey(null, null, oldSeed, PasswordService.EncryptionAlgorithm.AES256, true));
        DataSource.runQuery("INSERT INTO secrets (secret) VALUES (?)", Logger.getLogger(getClass()), PasswordService.encrypt("secret"));

        Column column = new ColumnMySQL();
        column.setTable("secrets");
        column.setName("secret");
        column.setType("varchar");
        // encryptedColumns is static, so the column is registered for the rotation to rewrite and
        // removed in the finally block to keep it away from other tests.
        PasswordService.encryptedColumns.add(column);
        try
        {
            // Rewrites every registered value from oldSeed to newSeed and stores newSeed as the
            // key.
            assertTrue(PasswordService.updateEncryptionKey(oldSeed, PasswordService.EncryptionAlgorithm.AES256, newSeed, PasswordService.EncryptionAlgorithm.AES256, true));

            // a value that doesn't decrypt with the stored key stops the next change before any value is rewritten
            assertTrue(PasswordService.updateEncryptionKey(null, null, PasswordService.getKeySeed(), PasswordService.EncryptionAlgorithm.AES256, false));
            // This row is encrypted under a fresh in-memory key, so it is the one value the stored
            // newSeed cannot decrypt.
            DataSource.runQuery("INSERT INTO secrets (secret) VALUES (?)", Logger.getLogger(getClass()), PasswordService.encrypt("foreign"));
            // The stored key stays newSeed and the first row stays readable under it, which the
            // read-back below depends on.
            assertFalse(PasswordService.updateEncryptionKey(newSeed, PasswordService.EncryptionAlgorithm.AES256, PasswordService.getKeySeed(), PasswordService.EncryptionAlgorithm.AES256, true));
        }
        finally
        {
            PasswordService.encryptedColumns.remove(column);
        }

        // another key in memory, then the stored one again
        PasswordService.updateEncryptionKey(null, null, PasswordService.getKeySeed(), PasswordService.EncryptionAlgorithm.AES256, false);
        // Replaces the in-memory key with the stored newSeed key; the "secret" row decrypting
        // under it shows the rotation rewrote that row.
        assertTrue(PasswordService.readKeyFromDatabase());
        String stored = DataSource.runSelect("SELECT secret FROM secrets LIMIT 1", Logger.getLogger(getClass()), rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("secret", PasswordService.decrypt(stored));
    }

    @Test
    public void derivedSecretsDependOnTheSaltAndTheKey()
    {
        PasswordService.updateEncryptionKey(null, null, PasswordService.getKeySeed(), PasswordService.EncryptionAlgorithm.AES256, false);
        // A 64-byte secret that stays the same for the same salt and key and differs for another
        // salt.
        byte[] secret = PasswordService.getSaltedKey("salt");
        assertEquals(64, secret.length);
        assertArrayEquals(secret, PasswordService.getSaltedKey("salt"));
        assertFalse(java.util.Arrays.equals(secret, PasswordService.getSaltedKey("pepper")));
        assertArrayEquals(PasswordService.hmacSha256("message", "salt"), PasswordService.hmacSha256("message", "salt"));

        PasswordService.updateEncryptionKey(null, null, PasswordService.getKeySeed(), PasswordService.EncryptionAlgorithm.AES256, false);
        // A new key changes the derived secret even for the same salt.
        assertFalse(java.util.Arrays.equals(secret, PasswordService.getSaltedKey("salt")));

        // The characters are random, so twenty draws are checked; each eight-character password
        // must hold an upper-case letter, a lower-case letter and a digit.
        for (int i = 0; i < 20; i++)
        {
            String password = PasswordService.generateMixedAlphanumericPassword(8);
            assertTrue(password, password.matches("[A-Za-z0-9]{8}") && password.matches(".*[A-Z].*")
                    && password.matches(".*[a-z].*") && password.matches(".*[0-9].*"));
        }
    }
}
