/*
 * Models one FileVault 2 configuration that can be loaded from a joined database row, edited
 * through the API or a file upload, and stored through a DiskEncryptionHelper created fresh for
 * each create, read, update or delete. The key type is kept as an EncryptionKeyType whose int
 * value maps to the key_type column. The enabled user is kept as a boolean that getTargetUsers and
 * set_disk_encryption translate to and from two fixed labels. The institutional recovery key lives
 * in a FileVault2Certificate whose content type is 1 for DER and 0 for PKCS12, and its display
 * name prefers the subject of the parsed public certificate.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A disk encryption (FileVault 2) configuration: which recovery key it escrows (individual,
 * institutional or both), which user is enabled for FileVault 2, whether enabling may be deferred,
 * and the institutional recovery key certificate, if any.
 */
public class DiskEncryption extends CRUDObject implements Cloneable
{
    private static final Logger jamfLog = Logger.getLogger(DiskEncryption.class);

    /**
     * The only upload identifier the FileItem uploadFile accepts; any other identifier gets an
     * error message.
     */
    public static final String FIELD_INSTITUTIONAL_RECOVERY_KEY = "FIELD_INSTITUTIONAL_RECOVERY_KEY";
    /**
     * Labels returned by getTargetUsers and matched, ignoring case, by set_disk_encryption.
     */
    public static final String TARGET_USERS_MANAGEMENT_ACCOUNT = "Management Account";
    public static final String TARGET_USERS_CURRENT_OR_NEXT = "Current or Next User";

    /**
     * The recovery key a configuration escrows, stored by its value in key_type.
     */
    public enum EncryptionKeyType
    {
        /**
         * The int is the value stored in key_type; the text is what toString, descriptions and
         * fromString use.
         */
        INDIVIDUAL(0, "Individual"),
        INSTITUTIONAL(1, "Institutional"),
        HYBRID(2, "Individual and Institutional");

        private final int value;
        private final String displayName;

        EncryptionKeyType(int value, String displayName)
        {
            this.value = value;
            this.displayName = displayName;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Returns INDIVIDUAL for a value with no matching type.
         */
        public static EncryptionKeyType fromValue(int value)
        {
            for (EncryptionKeyType type : values())
            {
                if (type.value == value)
                {
                    return type;
                }
            }
            // Unknown stored values fall back instead of failing, so a key_type of 7 loads as
            // INDIVIDUAL.
            return INDIVIDUAL;
        }

        /**
         * Matches the display name or the constant name, ignoring case; null for anything else.
         */
        public static EncryptionKeyType fromString(String name)
        {
            for (EncryptionKeyType type : values())
            {
                // Accepts either form, so "Individual and Institutional" and "hybrid" both give
                // HYBRID. A null name matches nothing, because equalsIgnoreCase(null) is false.
                if (type.displayName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name))
                {
                    return type;
                }
            }
            return null;
        }

        @Override
        public String toString()
        {
            return displayName;
        }
    }

    private int id = -1;
    private String name = "";
    /**
     * The defaults describe a new configuration: individual key, current or next user, no deferral
     * and no certificate.
     */
    private EncryptionKeyType keyType = EncryptionKeyType.INDIVIDUAL;
    private boolean managementAccountEnabled = false;
    private boolean defer = false;
    private FileVault2Certificate fv2Certificate = null;

    @Override
    protected void init()
    {
        privilegeCreate = "Create Disk Encryption Configurations";
        privilegeRead = "Read Disk Encryption Configurations";
        privilegeUpdate = "Update Disk Encryption Configurations";
        privilegeDelete = "Delete Disk Encryption Configurations";

        humanReadableName = "Disk Encryption Configuration";
        humanReadableNamePlural = "Disk Encryption Configurations";
    }

    public DiskEncryption()
    {
        init();
    }

    /**
     * Reads a row of file_vault_2 joined with its file_vault_2_certificate row, whose columns are
     * null when the configuration has no certificate.
     */
    public DiskEncryption(ResultSet rs) throws SQLException
    {
        init();
        id = rs.getInt("file_vault_2_id");
        name = rs.getString("display_name");
        keyType = EncryptionKeyType.fromValue(rs.getInt("key_type"));
        // Only 1 counts as true; 0 or any other stored number reads as false.
        managementAccountEnabled = rs.getInt("management_account_enabled") == 1;
        defer = rs.getInt("defer") == 1;

        // Null contents means the join found no certificate row, so fv2Certificate stays null.
        byte[] contents = rs.getBytes("contents");
        if (contents != null)
        {
            fv2Certificate = new FileVault2Certificate();
            fv2Certificate.setID(rs.getInt("file_vault_2_certificate_id"));
            fv2Certificate.setContents(contents);
            fv2Certificate.setKeystorePassword(PasswordService.decrypt(rs.getString("keystore_password_encrypted")));
            fv2Certificate.setContentType(rs.getInt("content_type"));
            // The certificate's name becomes its subject only when a public certificate can be
            // read from the contents with the decrypted password.
            X509Certificate certificate = fv2Certificate.getPublicCertificate();
            if (certificate != null)
            {
                fv2Certificate.setName(certificate.getSubjectDN().getName());
            }
        }
    }

    @Override
    public boolean create(Account user)
    {
        // A new helper is made for each call, so no helper state is kept between operations.
        return new DiskEncryptionHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new DiskEncryptionHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new DiskEncryptionHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new DiskEncryptionHelper().delete(this, user);
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_DISK_ENCRYPTION;
    }

    public EncryptionKeyType getKeyType()
    {
        return keyType;
    }

    public void setKeyType(EncryptionKeyType keyType)
    {
        this.keyType = keyType;
    }

    public boolean isManagementAccountEnabled()
    {
        return managementAccountEnabled;
    }

    public void setManagementAccountEnabled(boolean managementAccountEnabled)
    {
        this.managementAccountEnabled = managementAccountEnabled;
    }

    /**
     * @return The user enabled for FileVault 2, as named in the choices of
     * DiskEncryptionHelper.getEnabledUserChoices.
     */
    public String getTargetUsers()
    {
        // Maps the flag to one of the two labels that set_disk_encryption maps back, so a value
        // read here can be sent back unchanged.
        return managementAccountEnabled ? TARGET_USERS_MANAGEMENT_ACCOUNT : TARGET_USERS_CURRENT_OR_NEXT;
    }

    public boolean isDefer()
    {
        return defer;
    }

    public void setDefer(boolean defer)
    {
        this.defer = defer;
    }

    public FileVault2Certificate getFv2Certificate()
    {
        return fv2Certificate;
    }

    public void setFv2Certificate(FileVault2Certificate fv2Certificate)
    {
        this.fv2Certificate = fv2Certificate;
    }

    /**
     * @return The subject of the institutional recovery key certificate, "" without one.
     */
    public String getPublicCertificateName()
    {
        if (fv2Certificate == null)
        {
            return "";
        }
        X509Certificate certificate = fv2Certificate.getPublicCertificate();
        // Falls back to the stored name, such as the uploaded file name, when no public
        // certificate can be read.
        return certificate != null ? certificate.getSubjectDN().getName() : fv2Certificate.getName();
    }

    /**
     * Takes an uploaded institutional recovery key as a new certificate of this configuration: a
     * .cer file as DER, anything else as a PKCS12 keystore.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadStats, Map<String, String> parameters)
    {
        if (!FIELD_INSTITUTIONAL_RECOVERY_KEY.equals(fileIdentifier))
        {
            fileUploadStats.setErrorMessage("Unknown identifier for this file/object");
            return;
        }
        byte[] contents = fileItem.get();
        if (contents == null || contents.length == 0)
        {
            fileUploadStats.setErrorMessage("The file received was empty");
            return;
        }
        jamfLog.debug("Received institutional recovery key " + fileItem.getName());
        // Passes an empty keystore password, so a PKCS12 file uploaded this way has no password
        // until one is set later.
        uploadFile(fileItem.getName(), "", contents);
    }

    /**
     * Makes the given file the institutional recovery key certificate: a .cer file as DER,
     * anything else as a PKCS12 keystore opened with the given password.
     */
    public void uploadFile(String filename, String keystorePassword, byte[] contents)
    {
        FileVault2Certificate certificate = new FileVault2Certificate();
        certificate.setContents(contents);
        // For example, "key.CER" gives 1 (DER) and "key.p12" gives 0 (PKCS12), the same codes
        // set_institutional_recovery_key uses.
        certificate.setContentType(StringUtils.endsWithIgnoreCase(filename, ".cer") ? 1 : 0);
        certificate.setKeystorePassword(keystorePassword);
        certificate.setName(filename);
        // Replaces the earlier certificate object outright; nothing from it is copied over.
        fv2Certificate = certificate;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
        description.addAttribute("Name", getName(), false);
        description.addAttribute("Recovery Key Type", keyType.toString(), false);
        description.addAttribute("Enabled FileVault 2 User", getTargetUsers(), false);
        description.addAttribute("Institutional Recovery Key", getPublicCertificateName(), true);
        return description.toString();
    }

    @Override
    public DiskEncryption getCopy()
    {
        return (DiskEncryption) super.getCopy();
    }

    /**
     * Applies the fields of the API's disk_encryption_configuration element.
     *
     * @return "" on success, else what was wrong.
     */
    public String set_disk_encryption(List<XMLObjectPair> fields)
    {
        String worked = "";
        // Fields apply in list order, so any valid fields before an invalid one have already
        // changed this object when the message comes back.
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("name".equals(fieldName))
                {
                    setName((String) fieldValue);
                }
                else if ("key_type".equals(fieldName))
                {
                    // For example, "institutional" sets INSTITUTIONAL, while an unknown text such
                    // as "both" gives null and the error.
                    EncryptionKeyType type = EncryptionKeyType.fromString((String) fieldValue);
                    if (type == null)
                    {
                        worked = "Invalid key_type";
                    }
                    else
                    {
                        setKeyType(type);
                    }
                }
                else if ("file_vault_enabled_users".equals(fieldName))
                {
                    String users = (String) fieldValue;
                    if (TARGET_USERS_MANAGEMENT_ACCOUNT.equalsIgnoreCase(users))
                    {
                        setManagementAccountEnabled(true);
                    }
                    else if (TARGET_USERS_CURRENT_OR_NEXT.equalsIgnoreCase(users))
                    {
                        setManagementAccountEnabled(false);
                    }
                    else
                    {
                        worked = "Invalid file_vault_enabled_users";
                    }
                }
                else if ("institutional_recovery_key".equals(fieldName))
                {
                    // The value must be the nested list of pairs from the
                    // institutional_recovery_key element; any other type fails the cast and lands
                    // in the catch.
                    worked = set_institutional_recovery_key((List<XMLObjectPair>) fieldValue);
                }
                // Stops at the first field that set a message, so only that problem is reported.
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // Any exception, such as a ClassCastException from a value of the wrong type, is
                // logged and reported as a general problem.
                jamfLog.error(e, e);
                worked = "Problem with disk_encryption_configuration";
            }
        }
        return worked;
    }

    /**
     * A data element with base64 content replaces the certificate; the certificate type and
     * password apply to the resulting certificate.
     */
    private String set_institutional_recovery_key(List<XMLObjectPair> fields)
    {
        String data = null;
        String certificateType = null;
        String password = null;
        for (XMLObjectPair field : fields)
        {
            if ("data".equals(field.getFirst()))
            {
                data = (String) field.getSecond();
            }
            else if ("certificate_type".equals(field.getFirst()))
            {
                certificateType = (String) field.getSecond();
            }
            else if ("password".equals(field.getFirst()))
            {
                password = (String) field.getSecond();
            }
        }
        // Blank data keeps the current certificate, so a request may change only its type or
        // password.
        if (StringUtils.isNotBlank(data))
        {
            FileVault2Certificate certificate = new FileVault2Certificate();
            // The base64 text is turned into bytes with the default charset and decoded to the raw
            // certificate or keystore bytes.
            certificate.setContents(EncodingUtils.base64Decode(data.getBytes(EncodingUtils.DEFAULT_CHARSET)));
            fv2Certificate = certificate;
        }
        if (fv2Certificate != null)
        {
            // A missing certificate_type, or any value other than DER or PKCS12, leaves the
            // content type as it was.
            if ("DER".equalsIgnoreCase(certificateType))
            {
                fv2Certificate.setContentType(1);
            }
            else if ("PKCS12".equalsIgnoreCase(certificateType))
            {
                fv2Certificate.setContentType(0);
            }
            // A missing password element keeps the current password, while an empty one replaces
            // it.
            if (password != null)
            {
                fv2Certificate.setKeystorePassword(password);
            }
            X509Certificate certificate = fv2Certificate.getPublicCertificate();
            // Only newly sent data is checked. A new certificate that yields no public
            // certificate, for example because of a wrong password, is an error, while an existing
            // one that doesn't parse is left alone.
            if (StringUtils.isNotBlank(data) && certificate == null)
            {
                return "Invalid institutional_recovery_key";
            }
            if (certificate != null)
            {
                fv2Certificate.setName(certificate.getSubjectDN().getName());
            }
        }
        // Also returns "" when there is neither data nor a current certificate, in which case
        // nothing changes.
        return "";
    }
}
