/*
 * Moves signing keystores from mobile_device_management_framework_preferences into
 * signing_certificates and links them from one public_key_infrastructure row. The built-in
 * keystore is always repacked and inserted as the OS X certificate. When the built-in CA flag is
 * off, the separate signing keystore is repacked and inserted as the iOS certificate; otherwise
 * both ids name the same row. A missing preferences row or any exception gives false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.Tuple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MigrateSigningCertificates extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateSigningCertificates.class);

    @Override
    public boolean process() {
        PreparedStatement ps = null;
        // output is set true only after the final insert, so every early return and every
        // exception reports failure.
        boolean output = false;
        try {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT use_built_in_certificate_authority FROM mobile_device_management_framework_preferences");
            ResultSet rs = DataSource.executeQuery(ps);

            if (!rs.next()) {
                jamfLog.error("Unable to migrate signing certificates. No results found (use_built_in_certificate_authority).");
                DataSource.closeResultSet(ps, rs);
                return false;
            }

            // Only exactly 1 counts as using the built-in CA; 0 or any other value sends the code
            // down the separate-keystore branch.
            boolean useBuiltInCA = rs.getInt("use_built_in_certificate_authority") == 1;


            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForExecuteQuery("SELECT signing_certificate_built_in_keystore, signing_certificate_built_in_keystore_password_encrypted, signing_certificate_built_in_keystore_type FROM mobile_device_management_framework_preferences");
            rs = DataSource.executeQuery(ps);

            if (!rs.next()) {
                jamfLog.error("Unable to migrate signing certificates. No results found (signing_certificate_built_in_keystore).");
                DataSource.closeResultSet(ps, rs);
                return false;
            }

            byte[] keystore = rs.getBytes("signing_certificate_built_in_keystore");
            String password = rs.getString("signing_certificate_built_in_keystore_password_encrypted");
            String type = rs.getString("signing_certificate_built_in_keystore_type");

            // The stored password goes through PasswordService.decrypt before the keystore is
            // opened; builtIn is true so a lone chain can gain the store's cacert entry.
            Tuple<byte[], String> newKeystore = updateKeystorePassword(keystore, PasswordService.decrypt(password), type, true);

            DataSource.closeResultSet(ps, rs);

            ps = DataSource.prepareStatementForAutoID("INSERT INTO signing_certificates(keystore, keystore_password_encrypted, keystore_type) VALUES(?,?,?)");

            ps.setBytes(1, newKeystore.x);
            ps.setString(2, PasswordService.encrypt(newKeystore.y));
            // The type is fixed because updateKeystorePassword always builds a PKCS12 store.
            ps.setString(3, "PKCS12");

            int osXSigningCert = DataSource.executeInsertAndReturnAutoID(ps);
            int iOSSigningCert;

            if (useBuiltInCA) {
                // OS X and iOS certs are the same
                iOSSigningCert = osXSigningCert;
            } else {
                ps = DataSource.prepareStatementForExecuteQuery("SELECT signing_certificate_keystore, signing_certificate_keystore_password_encrypted, signing_certificate_keystore_type FROM mobile_device_management_framework_preferences");
                rs = DataSource.executeQuery(ps);

                if (!rs.next()) {
                    jamfLog.error("Unable to migrate signing certificates. No results found (signing_certificate_keystore).");
                    DataSource.closeResultSet(ps, rs);
                    return false;
                }

                keystore = rs.getBytes("signing_certificate_keystore");
                password = rs.getString("signing_certificate_keystore_password_encrypted");
                type = rs.getString("signing_certificate_keystore_type");
                DataSource.closeResultSet(ps, rs);

                // builtIn is false here, so the chain is copied as read and no cacert entry is
                // added.
                newKeystore = updateKeystorePassword(keystore, PasswordService.decrypt(password), type, false);

                ps = DataSource.prepareStatementForAutoID("INSERT INTO signing_certificates(keystore, keystore_password_encrypted, keystore_type) VALUES(?,?,?)");
                ps.setBytes(1, newKeystore.x);
                ps.setString(2, PasswordService.encrypt(newKeystore.y));
                ps.setString(3, "PKCS12");

                iOSSigningCert = DataSource.executeInsertAndReturnAutoID(ps);

            }

            ps = DataSource.prepareStatementForExecute("INSERT INTO public_key_infrastructure(mobile_device_management_signing_certificate_id, os_x_device_management_signing_certificate_id) VALUES(?,?)");
            // The first column takes the iOS id and the second the OS X id; with the built-in CA
            // both get the same value.
            ps.setInt(1, iOSSigningCert);
            ps.setInt(2, osXSigningCert);

            DataSource.execute(ps);

            output = true;

        } catch (Exception e) {
            jamfLog.error("Unable to migrate signing certificates", e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Opens the source keystore with the given type and password and walks its aliases until
     * getKey returns a key, using the same password for the key. It writes that key and its chain
     * into a new in-memory PKCS12 store under alias JSSSigningCertificate, protected by a
     * 128-character random string. It returns the store bytes as x and that new password as y.
     */
    private Tuple<byte[], String> updateKeystorePassword(byte[] keystore, String password, String type, boolean builtIn) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(new ByteArrayInputStream(keystore), password.toCharArray());

        String alias = null;
        PrivateKey key = null;
        Enumeration<String> aliases = ks.aliases();

        while (aliases.hasMoreElements() && key == null) {
            alias = aliases.nextElement();
            key = (PrivateKey) ks.getKey(alias, password.toCharArray());
        }

        Certificate[] chain = ks.getCertificateChain(alias);
        // This applies only to the built-in store, when the chain holds just the leaf and a cacert
        // entry exists: a chain of length 1 then becomes [leaf, cacert], length 2. Longer chains
        // are left as they are.
        if (builtIn && chain.length == 1 && ks.getCertificate("cacert") != null) {
            chain = new Certificate[]{chain[0], ks.getCertificate("cacert")};
        }

        String newPassword = SecurityUtils.generateRandomString(128);
        KeyStore newKeyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and password initialises an empty keystore, which KeyStore
        // requires before setKeyEntry can be called.
        newKeyStore.load(null, null);
        newKeyStore.setKeyEntry("JSSSigningCertificate", key, newPassword.toCharArray(), chain);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        newKeyStore.store(baos, newPassword.toCharArray());

        return new Tuple<>(baos.toByteArray(), newPassword);
    }
}
