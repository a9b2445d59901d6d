/*
 * Resolves and records which stored keystore signs for each PKIActionType. Reads go through
 * getSigningCertificateForType, which checks a static EnumMap cache under its own lock, then reads
 * the type's id column and loads and decrypts the matching signing_certificates row; only non-null
 * results are cached. setSigningCertificateForType stores a new certificate first when needed,
 * points the type's column at it and then caches it, while refresh rebuilds the whole cache from
 * lookupSigningCertificates.
 */
package com.pelreren.jss.security.signing;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.pki.PKIHelper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Finds the signing certificate of each PKIActionType: public_key_infrastructure holds, per type,
 * the id of a row of signing_certificates (keystore, encrypted password, keystore type). Looked-up
 * certificates are cached until refresh.
 */
public class PublicKeyInfrastructureHelper {

    private static final Logger jamfLog = Logger.getLogger(PublicKeyInfrastructureHelper.class);

    /**
     * Shared by all threads and guarded by synchronizing on the map itself; it never holds null
     * values, so a type without a certificate is queried again on every lookup.
     */
    private static final Map<PKIActionType, SigningCertificate> cache = new EnumMap<PKIActionType, SigningCertificate>(PKIActionType.class);

    /**
     * The external certificate authority settings.
     */
    public static PKI getPKI() {
        return new PKIHelper().read(0, null);
    }

    /**
     * The signing certificate of the type, or null when none is set.
     */
    public static SigningCertificate getSigningCertificateForType(PKIActionType type) throws SQLException, KeystoreDecryptionException {
        synchronized (cache) {
            SigningCertificate cached = cache.get(type);
            if (cached != null) {
                return cached;
            }
        }
        // The lock is released during the database read, so other lookups are not held up by it;
        // two threads missing on the same type may each read it, and the later put replaces the
        // earlier one.
        SigningCertificate sc = readSigningCertificate(getSigningCertificateID(type));
        if (sc != null) {
            synchronized (cache) {
                cache.put(type, sc);
            }
        }
        return sc;
    }

    /**
     * The id of the type's row of signing_certificates, or -1 when none is set.
     */
    public static int getSigningCertificateID(PKIActionType type) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The column name comes from the enum constant, not from caller text; only the first
            // row of the table is looked at.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT " + type.getColumnName() + " FROM public_key_infrastructure");
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                int id = rs.getInt(1);
                // Null, zero or negative ids all mean no certificate; for example a stored 0 gives
                // -1, which readSigningCertificate turns into null.
                return rs.wasNull() || id <= 0 ? -1 : id;
            }
            return -1;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    private static SigningCertificate readSigningCertificate(int id) throws SQLException, KeystoreDecryptionException {
        if (id == -1) {
            return null;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT keystore, keystore_password_encrypted, keystore_type FROM signing_certificates WHERE signing_certificate_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (!rs.next()) {
                return null;
            }
            // The password is decrypted before loading, so a row whose password or keystore cannot
            // be opened throws KeystoreDecryptionException.
            return SigningCertificate.load(id, rs.getBytes("keystore"), PasswordService.decrypt(rs.getString("keystore_password_encrypted")), rs.getString("keystore_type"));
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Makes the certificate the type's one, storing it first in signing_certificates when it has
     * no id yet.
     */
    public static void setSigningCertificateForType(PKIActionType type, SigningCertificate sc) throws SQLException {
        // Storing first gives the certificate the id written below; a certificate that already has
        // an id is reused as is.
        if (sc.getId() == -1) {
            sc.setId(SigningCertificateHelper.store(sc));
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM public_key_infrastructure");
            rs = DataSource.executeQuery(ps);
            // The UPDATE has no WHERE and so sets the column on every row, while the INSERT writes
            // only this type's column and leaves the other columns at their defaults.
            boolean exists = rs.next() && rs.getInt(1) > 0;
            DataSource.closeResultSet(ps, rs);
            // Clearing rs keeps the finally block from closing the first result set again; ps is
            // reassigned below, so finally closes the second statement.
            rs = null;
            ps = DataSource.prepareStatementForExecute(exists
                    ? "UPDATE public_key_infrastructure SET " + type.getColumnName() + " = ?"
                    : "INSERT INTO public_key_infrastructure (" + type.getColumnName() + ") VALUES (?)");
            ps.setInt(1, sc.getId());
            DataSource.execute(ps);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Reached only when both statements succeed, so a failed write leaves the cache unchanged.
        synchronized (cache) {
            cache.put(type, sc);
        }
    }

    /**
     * The signing certificate of every type, read afresh; types without one, or whose keystore
     * cannot be opened, map to null.
     */
    public static Map<PKIActionType, SigningCertificate> lookupSigningCertificates() throws SQLException {
        Map<PKIActionType, SigningCertificate> certificates = new EnumMap<PKIActionType, SigningCertificate>(PKIActionType.class);
        for (PKIActionType type : PKIActionType.values()) {
            try {
                // An SQLException stops the whole lookup, while a keystore that cannot be opened
                // is logged and only that type gets null.
                certificates.put(type, readSigningCertificate(getSigningCertificateID(type)));
            } catch (KeystoreDecryptionException e) {
                jamfLog.error("Unable to open the signing certificate for " + type, e);
                certificates.put(type, null);
            }
        }
        return Collections.unmodifiableMap(certificates);
    }

    /**
     * Drops the cache and reads every type's certificate again.
     */
    public static void refresh() throws SQLException {
        // Everything is read before the lock is taken, so a failing read throws with the old cache
        // still in place, and the cache is never seen half filled.
        Map<PKIActionType, SigningCertificate> certificates = lookupSigningCertificates();
        synchronized (cache) {
            cache.clear();
            for (Map.Entry<PKIActionType, SigningCertificate> e : certificates.entrySet()) {
                if (e.getValue() != null) {
                    cache.put(e.getKey(), e.getValue());
                }
            }
        }
    }
}
