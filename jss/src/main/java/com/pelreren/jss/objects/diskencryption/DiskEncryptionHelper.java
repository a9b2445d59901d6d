package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.Tuple;

import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DiskEncryptionHelper extends CRUDHelper<DiskEncryption> {
    private static final Logger jamfLog = Logger.getLogger(DiskEncryptionHelper.class);
    /**
     * All cached configurations in display-name order; refresh replaces the whole list and never
     * edits it in place.
     */
    private static List<DiskEncryption> diskEncryptions = null;
    /**
     * The same objects keyed by database ID.
     */
    private static Map<Integer, DiskEncryption> diskEncryptionsByID = null;
    /**
     * The same objects keyed by lower-cased name, so name lookups ignore case; if two names differ
     * only in case, the later row in display-name order wins.
     */
    private static Map<String, DiskEncryption> diskEncryptionsByName = null;

    public DiskEncryptionHelper() {
        super(new DiskEncryption());
    }

    @Override
    protected boolean create(DiskEncryption object) {
        PreparedStatement ps = null;
        try {
            // Inserts a row holding only column defaults, just to obtain the generated ID before
            // update fills in the columns.
            String STATEMENT_INSERT = "INSERT INTO file_vault_2 () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // create reports success only if update also succeeds.
            return update(object);
        } catch (Exception e) {
            jamfLog.error(e, e);
            // Errors are logged and reported as failure through the return value.
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected DiskEncryption read(int id) {
        DiskEncryption diskEncryption = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The left join keeps configurations that have no certificate, and DiskEncryption(rs)
            // reads columns from both tables in the same row.
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM file_vault_2 LEFT JOIN file_vault_2_certificate ON file_vault_2.file_vault_2_certificate_id = file_vault_2_certificate.file_vault_2_certificate_id WHERE file_vault_2_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If no row matches, the method returns null; if several rows matched, the last one
            // would win.
            while (rs.next()) {
                diskEncryption = new DiskEncryption(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            // Errors are logged and whatever was built so far is returned, which is usually null.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return diskEncryption;
    }

    @Override
    protected boolean update(DiskEncryption object) {
        // -1 is written to the certificate link column when the configuration has no certificate.
        int fileVault2CertificateID = -1;
        if (object.getFv2Certificate() != null) {
            // Only a certificate with ID -1 is inserted; a stored certificate row is left as it is
            // and only its ID is linked.
            if (object.getFv2Certificate().getID() == -1) {
                PreparedStatement ps = null;
                try {
                    jamfLog.debug("Adding a new certificate to the database");
                    String STATEMENT_INSERT = "INSERT INTO file_vault_2_certificate (contents, keystore_password_encrypted, content_type) VALUES (?,?,?)";
                    ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
                    ps.setBytes(1, object.getFv2Certificate().getContents());
                    // The keystore password is stored after encryption by PasswordService, never
                    // as plain text in this column.
                    ps.setString(2, PasswordService.encrypt(object.getFv2Certificate().getKeystorePassword()));
                    ps.setInt(3, object.getFv2Certificate().getContentType());
                    // The generated ID is written back onto the certificate, so a later update
                    // links this row instead of inserting it again.
                    object.getFv2Certificate().setID(DataSource.executeInsertAndReturnAutoID(ps));
                } catch (Exception e) {
                    jamfLog.error(e, e);
                    // Returning here skips the configuration update entirely.
                    return false;
                } finally {
                    DataSource.closeStatement(ps);
                }
            } else {
                jamfLog.debug("Certificate already exists in the database");
            }
            fileVault2CertificateID = object.getFv2Certificate().getID();
        } else {
            jamfLog.debug("There is not a certificate for this configuration");
        }
        PreparedStatement ps2 = null;
        try {
            // Each call rewrites all of these columns, so the object must be fully populated,
            // including a non-null key type.
            String STATEMENT_UPDATE = "UPDATE file_vault_2 SET display_name=?, key_type=?, management_account_enabled=?, defer=?, file_vault_2_certificate_id=? WHERE file_vault_2_id=?";
            ps2 = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps2.setString(1, object.getName());
            ps2.setInt(2, object.getKeyType().getValue());
            // Booleans are stored as 1 or 0.
            ps2.setInt(3, object.isManagementAccountEnabled() ? 1 : 0);
            ps2.setInt(4, object.isDefer() ? 1 : 0);
            ps2.setInt(5, fileVault2CertificateID);
            ps2.setInt(6, object.getID());
            DataSource.execute(ps2);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps2);
        }
        return true;
    }

    @Override
    protected boolean delete(DiskEncryption object) {
        PreparedStatement ps = null;
        try {
            // Only the configuration row is deleted; a linked certificate row is not touched here.
            String STATEMENT_DELETE = "DELETE FROM file_vault_2 WHERE file_vault_2_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Results go into local collections and are published only after the full read, so on
            // failure the previous cache stays in place.
            List<DiskEncryption> diskEncryptionsTmp = new ArrayList<>();
            Map<Integer, DiskEncryption> diskEncryptionsByIDTmp = new HashMap<>();
            Map<String, DiskEncryption> diskEncryptionsByNameTmp = new HashMap<>();
            String STATEMENT_SELECT_ALL = "SELECT * FROM file_vault_2 LEFT JOIN file_vault_2_certificate ON file_vault_2.file_vault_2_certificate_id = file_vault_2_certificate.file_vault_2_certificate_id ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                DiskEncryption encryption = new DiskEncryption(rs);
                diskEncryptionsTmp.add(encryption);
                diskEncryptionsByIDTmp.put(encryption.getID(), encryption);
                // Lower-casing here matches getDiskEncryptionByName, which lower-cases its
                // argument before the lookup.
                diskEncryptionsByNameTmp.put(encryption.getName().toLowerCase(), encryption);
            }
            DataSource.closeResultSet(ps, rs);
            diskEncryptions = diskEncryptionsTmp;
            diskEncryptionsByID = diskEncryptionsByIDTmp;
            diskEncryptionsByName = diskEncryptionsByNameTmp;
            // The parent refresh runs only after the new caches have been swapped in.
            super.refresh();
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Returns the shared cached list itself, which is null until refresh has succeeded once.
     */
    public static synchronized List<DiskEncryption> getDiskEncryptions() {
        return diskEncryptions;
    }

    /**
     * Builds ID and name options in display-name order from the cached list.
     */
    public static InputField.SelectOptions getDiskEncryptionsAsSelectOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (DiskEncryption d : diskEncryptions) {
            options.addOption(d.getID(), d.getName());
        }
        return options;
    }

    /**
     * Maps each cached configuration ID to whether its management account option is on.
     */
    public static Map<Integer, Boolean> getDiskEncryptionsManagementAccount() {
        Map<Integer, Boolean> map = new HashMap<>();
        for (DiskEncryption d : diskEncryptions) {
            map.put(d.getID(), d.isManagementAccountEnabled());
        }
        return map;
    }

    private static Map<Integer, DiskEncryption> getDiskEncryptionsByID() {
        return diskEncryptionsByID;
    }

    private static Map<String, DiskEncryption> getDiskEncryptionsByName() {
        return diskEncryptionsByName;
    }

    /**
     * Returns null when no cached configuration has that ID.
     */
    public static DiskEncryption getDiskEncryptionByID(int id) {
        return getDiskEncryptionsByID().get(id);
    }

    /**
     * Text that is not an integer, such as "abc", falls back to -1, which the lookup then uses.
     */
    public static DiskEncryption getDiskEncryptionByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
        }
        return getDiskEncryptionsByID().get(id);
    }

    /**
     * Case-insensitive, so "Office" and "office" find the same entry; a null name throws
     * NullPointerException.
     */
    public static DiskEncryption getDiskEncryptionByName(String name) {
        return getDiskEncryptionsByName().get(name.toLowerCase());
    }

    // Expects "<type value>:<object id>"
    public static Tuple<DiskEncryptionType, Integer> decodeID(String s) throws InvalidParameterException {
        if (s == null) {
            throw new InvalidParameterException();
        }
        // For example, "1:42" splits into two parts and yields (FILEVAULT2, 42), while "7" or
        // "1:2:3" throws InvalidParameterException.
        String[] parts = s.split(":");
        if (parts.length != 2) {
            throw new InvalidParameterException();
        }
        // Non-numeric parts throw NumberFormatException, and a type number with no matching
        // constant maps to UNKNOWN.
        int detId = Integer.parseInt(parts[0]);
        int objectId = Integer.parseInt(parts[1]);
        return new Tuple<>(DiskEncryptionType.typeForValue(detId), objectId);
    }

    /**
     * Every user gets the individual option; the institutional and hybrid options are added only
     * for users who hold the certificate's create privilege.
     */
    public static InputField.SelectOptions getKeyTypesAsOptions(Account user) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(DiskEncryption.EncryptionKeyType.INDIVIDUAL.getValue(), DiskEncryption.EncryptionKeyType.INDIVIDUAL.toString());
        if (user.isPrivileged(new FileVault2Certificate().getPrivilegeCreate())) {
            options.addOption(DiskEncryption.EncryptionKeyType.INSTITUTIONAL.getValue(), DiskEncryption.EncryptionKeyType.INSTITUTIONAL.toString());
            options.addOption(DiskEncryption.EncryptionKeyType.HYBRID.getValue(), DiskEncryption.EncryptionKeyType.HYBRID.toString());
        }
        return options;
    }

    public static InputField.SelectOptions getEnabledUserChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("Management Account");
        options.addOption("Current or Next User");
        return options;
    }

    /**
     * Returns true as soon as any cached configuration has a certificate attached, whatever its
     * key type.
     */
    public static boolean hasDiskEncryptionWithInstitutional() {
        for (DiskEncryption de : getDiskEncryptions()) {
            if (de.getFv2Certificate() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Counts configurations for each stored key type value.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,key_type AS metricType FROM file_vault_2 GROUP BY key_type");
    }
}
