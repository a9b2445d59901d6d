package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.audit.Audit;
import com.pelreren.jss.audit.AuditChildObjectID;
import com.pelreren.jss.audit.AuditChildObjectType;
import com.pelreren.jss.audit.Auditable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A computer can hold several of these keys, one per row in file_vault_2_computer_key.
 */
@Auditable
public class FileVault2ComputerKey extends CRUDObject
{
    // Values persisted to the database table
    @Audit
    private int id;
    @Audit
    private int fileVault2Id;
    @Audit
    @AuditChildObjectID
    private int computerId;
    @Audit
    private int fileVault2CertificateId;
    // Not audited: holds the decrypted key
    private String individualKey;
    @Audit
    private String disk;
    @Audit
    private Computer.FileVault2ValidStatus status;
    @Audit
    private boolean institutionalKeyPresent;
    private boolean keyDeleted;
    
    // This value is not persisted to the database, but is used for auditing
    @AuditChildObjectType
    private int parentObjectType = ObjectConstants.TYPE_COMPUTER;
    
    public FileVault2ComputerKey()
    {
        init();
        // Initialize Object properties
        status = Computer.FileVault2ValidStatus.UNKNOWN;
    }
    
    /**
     * Builds a key from the current row; the caller must already have moved the cursor onto it
     * with next().
     */
    public FileVault2ComputerKey(ResultSet rs) throws SQLException
    {
        // Runs init() and sets the UNKNOWN default before the row values overwrite it.
        this();
        // Initialize Object properties
        id = rs.getInt("id");
        fileVault2Id = rs.getInt("file_vault_2_id");
        computerId = rs.getInt("computer_id");
        fileVault2CertificateId = rs.getInt("file_vault_2_certificate_id");
        // The row holds only the encrypted form; this object keeps the plain key in memory, and
        // update() encrypts it again before writing.
        individualKey = PasswordService.decrypt( rs.getString("individual_key_encrypted") );
        // A null or empty disk column becomes "", so getDisk() never returns null for a row read
        // this way.
        disk = StringUtils.ifEmpty(rs.getString("disk"), "");
        // The status is stored as a numeric ID in the individual_key_verified column and mapped
        // back to the enum here.
        status = Computer.FileVault2ValidStatus.findById( rs.getInt("individual_key_verified") );
        // Flags are stored as integers; only 1 counts as true, so any other value reads as false.
        institutionalKeyPresent = (rs.getInt("institutional_key_present")==1);
        keyDeleted = (rs.getInt("key_deleted")==1);
    }
    
    @Override
    protected void init()
    {
        // These privileges are inherited from the Computer object.
        setInheritPrivilegesFromObject(new Computer());
        
        // Empty privilege names, because the privileges come from the Computer object set just
        // above.
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        
        humanReadableName = "";
        humanReadableNamePlural = "";
    }
    
    // --- PROPERTIES ----------------------------------------------------------

    public int getFileVault2Id()
    {
        return fileVault2Id;
    }

    public void setFileVault2Id(int fileVault2Id)
    {
        this.fileVault2Id = fileVault2Id;
    }

    public int getComputerId()
    {
        return computerId;
    }

    public void setComputerId(int computerId)
    {
        this.computerId = computerId;
    }

    public int getFileVault2CertificateId()
    {
        return fileVault2CertificateId;
    }

    public void setFileVault2CertificateId(int fileVault2CertificateId)
    {
        this.fileVault2CertificateId = fileVault2CertificateId;
    }

    public String getIndividualKey()
    {
        return individualKey;
    }

    public void setIndividualKey(String individualKey)
    {
        this.individualKey = individualKey;
    }

    public String getDisk()
    {
        return disk;
    }

    public void setDisk(String disk)
    {
        this.disk = disk;
    }

    public Computer.FileVault2ValidStatus getStatus()
    {
        return status;
    }

    public void setStatus(Computer.FileVault2ValidStatus status)
    {
        this.status = status;
    }

    public boolean isInstitutionalKeyPresent()
    {
        return institutionalKeyPresent;
    }

    public void setInstitutionalKeyPresent(boolean institutionalKeyPresent)
    {
        this.institutionalKeyPresent = institutionalKeyPresent;
    }

    public boolean isKeyDeleted()
    {
        return keyDeleted;
    }

    public void setKeyDeleted(boolean keyDeleted)
    {
        this.keyDeleted = keyDeleted;
    }
    
    
    
    // CRUDOBJECT ABSTRACT METHODS

    /**
     * The JSS ID of this object
     */
    @Override
    public int getID()
    {
        return id;
    }
    
    /**
     * The type of object that this is
     */
    @Override
    public int getObjectID()
    {
        // A fixed object type ID for this class; it must match whatever the CRUD and audit code
        // expect for this type.
        return ObjectConstants.TYPE_FILE_VAULT_2_COMPUTER_KEY;
    }
    
    /**
     * The name of this object (Not used within this class)
     */
    @Override
    public String getName()
    {
        // There is no name, so callers must handle null here; getObjectDescription uses the IDs
        // instead.
        return null;
    }
    
    /**
     * Set the JSS ID of this object
     */
    @Override
    public void setID(int i)
    {
        id = i;
    }
    
    /**
     * Set the name of this object (not used in this class)
     */
    @Override
    public void setName(String s)
    {
    }

    /**
     * Attempt to create this object in the data source. This CRUDObject
     * does nothing if this method returns false.
     *
     * @param user The user performing this action
     * @return true if the create succeeded, false otherwise
     */
    @Override
    public boolean create(Account user)
    {
        // Each call makes a new helper; create inserts an empty row, then writes the fields
        // through update.
        return new FileVault2ComputerKeyHelper().create(this, user);
    }

    /**
     * Attempt to read the object with a given identifier.
     * This CRUDObject does nothing if null is returned.
     *
     * @param user The user performing this action
     * @return The object with the given identifier, null if it couldn't be found (or only on error)
     */
    @Override
    public FileVault2ComputerKey read(Account user)
    {
        return new FileVault2ComputerKeyHelper().read(this.id, user);
    }

    /**
     * Attempt to update this object in the data source. This CRUDObject
     * does nothing if this method returns false.
     *
     * @param user The user performing this action
     * @return true if the update succeeded, false otherwise
     */
    @Override
    public boolean update(Account user)
    {
        return new FileVault2ComputerKeyHelper().update(this, user);
    }

    /**
     * Attempt to delete this object from the data source.
     * This CRUDObject does nothing if this method returns false.
     *
     * @param user The user performing this action
     * @return true if the delete succeeded, false otherwise
     */
    @Override
    public boolean delete(Account user)
    {
        // Deleting is a soft delete: the helper sets key_deleted rather than removing the row.
        return new FileVault2ComputerKeyHelper().delete(this, user);
    }
    
    /**
     * Get the most useful description of this object as a String.
     *
     * @param html if the result string should be enriched with html markup
     * @return  A String containing the description of this object
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("File Vault 2 ID", this.getFileVault2Id());
        desc.addAttribute("Computer ID", this.getComputerId());
        
        return desc.toString();
    }

}
