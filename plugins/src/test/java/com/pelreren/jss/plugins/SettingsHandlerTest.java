/*
 * Writes a PluginSettingsBean through SettingsHandler into the folder PathHelper gives, then reads
 * it back. The read decrypts the password unless told not to. A missing file gives a bean without
 * a map.
 */
package com.pelreren.jss.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class SettingsHandlerTest {

    private static final String FILE = "SettingsHandlerTest.xml";

    @After
    public void deleteFile() {
        // The file is written to the shared settings folder, so each test removes it afterwards.
        new File(PathHelper.getSettingsPath(), FILE).delete();
    }

    @Test
    public void writtenSettingsReadBackWithAndWithoutDecryption() throws Exception {
        PluginSettingsBean bean = new PluginSettingsBean();
        bean.setParameter("server", "ldap.example.com");
        bean.setEncryptedParameter(SettingsHandler.PASSWORD_PREFIX + "admin", "s3cret");
        assertTrue(SettingsHandler.write(bean, FILE));

        String xml = new String(Files.readAllBytes(new File(PathHelper.getSettingsPath(), FILE).toPath()), "UTF-8");
        // The plain password must not appear anywhere in the stored XML.
        assertFalse(xml.contains("s3cret"));

        PluginSettingsBean decrypted = SettingsHandler.read(FILE);
        assertEquals("ldap.example.com", decrypted.getParameter("server"));
        // The prefixed key is read back as pass_admin with its plain value.
        assertEquals("s3cret", decrypted.getParameter("pass_admin"));

        // With false, the value keeps its stored encrypted form, which decryptAES turns back into
        // the password.
        PluginSettingsBean stored = SettingsHandler.read(FILE, false);
        assertEquals("ldap.example.com", stored.getParameter("server"));
        assertFalse("s3cret".equals(stored.getParameter("pass_admin")));
        assertEquals("s3cret", SecurityUtils.decryptAES(stored.getParameter("pass_admin")));
    }

    @Test
    public void missingFileGivesNoMap() {
        // A missing file still gives a bean, and only its map is null.
        assertNull(SettingsHandler.read("NoSuchSettings.xml").getMap());
    }
}
