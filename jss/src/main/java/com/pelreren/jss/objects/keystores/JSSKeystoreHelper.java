/*
 * Stores keystore records in the keystores table through the DataSource JDBC wrappers and is
 * shared as a lazily created instance. create(KeystoreType) builds an unsaved record, and
 * create(JSSKeystore) inserts it and takes the generated id. Installing or removing a certificate
 * reads the record by id, changes it in memory and writes it back with update. Expiry questions
 * look up the first stored keystore of a type and read its certificate's end date. The database
 * methods catch SQLException, log it and return false or null rather than throwing.
 */
package com.pelreren.jss.objects.keystores;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Stores the server's keystores (one per KeystoreType) in the keystores table and answers
 * questions about their certificates' expiry.
 */
public class JSSKeystoreHelper extends CRUDHelper<JSSKeystore> {

    private static final Logger jamfLog = Logger.getLogger(JSSKeystoreHelper.class);

    private static JSSKeystoreHelper instance;

    public JSSKeystoreHelper() {
        super(new JSSKeystore());
    }

    /**
     * Synchronized so that concurrent first calls share one instance; the public constructor can
     * still create others.
     */
    public static synchronized JSSKeystoreHelper getInstance() {
        if (instance == null) {
            instance = new JSSKeystoreHelper();
        }
        return instance;
    }

    /**
     * A new, unsaved keystore record of the type, named after it, with a random password; its
     * bytes are left for the caller to fill.
     */
    public JSSKeystore create(KeystoreType type) {
        JSSKeystore keystore = new JSSKeystore();
        keystore.setType(type);
        // Named after the enum constant, e.g. "gsx" for KeystoreType.gsx.
        keystore.setName(type.name());
        // A random UUID string becomes the password; nothing is saved until create(JSSKeystore) is
        // called.
        keystore.setPassword(UUID.randomUUID().toString());
        return keystore;
    }

    @Override
    public boolean create(JSSKeystore keystore) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO keystores (name, type, password, keystore) VALUES (?, ?, ?, ?)");
            ps.setString(1, keystore.getName());
            // A keystore without a type is stored with a NULL type.
            ps.setString(2, keystore.getType() == null ? null : keystore.getType().name());
            // The password column holds the encrypted form.
            ps.setString(3, keystore.getPasswordEncrypted());
            ps.setBytes(4, keystore.getKeystoreBytes());
            // The generated key becomes the record's id; on failure the id is left as it was and
            // false is returned.
            keystore.setID(DataSource.executeInsertAndReturnAutoID(ps));
            return true;
        } catch (SQLException e) {
            jamfLog.error("Error creating keystore", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected JSSKeystore read(int id) {
        // Null both when no row has the id and when the query fails.
        return selectOne("SELECT * FROM keystores WHERE keystore_id = ?", id);
    }

    @Override
    protected boolean update(JSSKeystore keystore) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute("UPDATE keystores SET name = ?, type = ?, password = ?, keystore = ? WHERE keystore_id = ?");
            ps.setString(1, keystore.getName());
            ps.setString(2, keystore.getType() == null ? null : keystore.getType().name());
            ps.setString(3, keystore.getPasswordEncrypted());
            ps.setBytes(4, keystore.getKeystoreBytes());
            // Relies on the id set by create or by reading the row.
            ps.setInt(5, keystore.getID());
            DataSource.execute(ps);
            return true;
        } catch (SQLException e) {
            jamfLog.error("Error updating keystore " + keystore.getID(), e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean delete(JSSKeystore keystore) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute("DELETE FROM keystores WHERE keystore_id = ?");
            ps.setInt(1, keystore.getID());
            DataSource.execute(ps);
            return true;
        } catch (SQLException e) {
            jamfLog.error("Error deleting keystore " + keystore.getID(), e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * The stored keystore of the type, or null when there is none.
     */
    public JSSKeystore getKeystoreForType(KeystoreType type) {
        // type must not be null. When several rows share a type, the one with the lowest
        // keystore_id is returned, because selectOne reads only the first row.
        return selectOne("SELECT * FROM keystores WHERE type = ? ORDER BY keystore_id", type.name());
    }

    private JSSKeystore selectOne(String sql, Object param) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // Binds the single parameter: an int id from read or a type name from
            // getKeystoreForType.
            DataSource.setValues(ps, param);
            rs = DataSource.executeQuery(ps);
            return rs.next() ? new JSSKeystore(rs) : null;
        } catch (SQLException e) {
            jamfLog.error("Error reading keystore", e);
            return null;
        } finally {
            // Closes the result set and statement whether the query succeeded or not.
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Adds the certificate under the alias to the stored keystore with the id and saves it.
     */
    public void installCertificate(String alias, X509Certificate certificate, int keystoreId) throws GeneralSecurityException, IOException {
        // readExisting throws when the id is unknown, so nothing is written for a missing record.
        JSSKeystore keystore = readExisting(keystoreId);
        keystore.installCertificate(alias, certificate);
        // update logs a failed write and returns false; this method returns normally either way.
        update(keystore);
    }

    public void removeCertificate(String alias, int keystoreId) throws GeneralSecurityException, IOException {
        JSSKeystore keystore = readExisting(keystoreId);
        keystore.removeCertificate(alias);
        update(keystore);
    }

    /**
     * Turns a missing row into a checked exception for the certificate methods.
     */
    private JSSKeystore readExisting(int keystoreId) throws GeneralSecurityException {
        JSSKeystore keystore = read(keystoreId);
        if (keystore == null) {
            throw new GeneralSecurityException("No keystore with id " + keystoreId);
        }
        return keystore;
    }

    /**
     * Three cases become JSSKeystoreException: no keystore of the type, no certificate in it, or a
     * keystore that cannot be read.
     */
    private Date getExpirationDate(KeystoreType type) throws JSSKeystoreException {
        JSSKeystore keystore = getKeystoreForType(type);
        if (keystore == null) {
            throw new JSSKeystoreException("No " + type.name() + " keystore is stored");
        }
        try {
            X509Certificate certificate = keystore.getCertificate();
            if (certificate == null) {
                throw new JSSKeystoreException("The " + type.name() + " keystore holds no certificate");
            }
            return certificate.getNotAfter();
        } catch (GeneralSecurityException | IOException e) {
            throw new JSSKeystoreException("Unable to read the " + type.name() + " keystore", e);
        }
    }

    /**
     * True when the keystore's certificate expires before the given time (epoch milliseconds).
     */
    public boolean isExpiringBefore(KeystoreType type, long epochMillis) throws JSSKeystoreException {
        // Strictly before: a certificate whose end date equals epochMillis does not count.
        return getExpirationDate(type).getTime() < epochMillis;
    }

    public boolean isExpired(KeystoreType type) throws JSSKeystoreException {
        return isExpiringBefore(type, System.currentTimeMillis());
    }

    /**
     * Whole days from now until the certificate expires; negative once it has expired.
     */
    public int getDaysUntilExpires(KeystoreType type) throws JSSKeystoreException {
        // toDays truncates toward zero. With 36 hours left the result is 1, and 12 hours after
        // expiry it is 0, so it turns negative only a full day after expiry.
        return (int) TimeUnit.MILLISECONDS.toDays(getExpirationDate(type).getTime() - System.currentTimeMillis());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // No frequency distribution is provided; callers get null.
        return null;
    }
}
