package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Database access for FileVault2ComputerKey, which ties together a specific computer, FileVault 2, and a
 * certificate for decrypting an individual FV2 key. A Computer can have one or more keys.
 */
public class FileVault2ComputerKeyHelper extends CRUDHelper<FileVault2ComputerKey>
{
    private static Logger jamfLog = Logger.getLogger(FileVault2ComputerKeyHelper.class);

    public FileVault2ComputerKeyHelper()
    {
        super(new FileVault2ComputerKey());
    }
    
    @Override
    protected boolean create(FileVault2ComputerKey object)
    {
        PreparedStatement ps = null;

        try
        {
            // The row gets only column defaults here; the real values are written by update, which
            // needs the new id for its WHERE clause.
            String STATEMENT_INSERT = "INSERT INTO file_vault_2_computer_key () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The id must be set before update runs, because update binds key.getID() as the row
            // to change.
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // If update() fails, create returns false; the default row is left in place.
            if (!update(object))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    public static List<Integer> getFileVault2ComputerKeyIDs(Computer c)
    {
        return getFileVault2ComputerKeyIDs(c.getID());
    }
    
    public static List<Integer> getDeletedFileVault2ComputerKeyIDs(Integer id)
    {
        return getFileVault2ComputerKeyIDs(id, true);
    }
    
    public static List<Integer> getFileVault2ComputerKeyIDs(Integer id)
    {
        return getFileVault2ComputerKeyIDs(id, false);
    }

    /**
     * Selects the ids of one computer's keys whose key_deleted flag equals deleted as 1 or 0. A
     * null id fails when setInt unboxes it inside the try, so it is logged and an empty list is
     * returned.
     */
    private static List<Integer> getFileVault2ComputerKeyIDs(Integer id, boolean deleted)
    {
        List<Integer> ids = new LinkedList<Integer>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT id FROM file_vault_2_computer_key WHERE computer_id=? AND key_deleted=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            ps.setInt(2, (deleted ? 1 : 0));
            rs = DataSource.executeQuery(ps);

            // With no ORDER BY, ids arrive in whatever order the database returns them.
            while (rs.next())
            {
                ids.add(rs.getInt("id"));
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            // If a failure happens partway through the loop, the ids already collected are
            // returned, so the list can be partial.
            return ids;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return ids;
    }
    
    public static List<FileVault2ComputerKey> getFileVault2ComputerKeys(Computer c, Account user)
    {
        return getFileVault2ComputerKeys(c.getID(), user);
    }
    
    /**
     * Uses the key_deleted=0 lookup, then reads each id separately with the given account. Reads
     * that return null are dropped: three ids with one failed read give a list of two keys.
     */
    public static List<FileVault2ComputerKey> getFileVault2ComputerKeys(Integer id, Account user)
    {
        List<FileVault2ComputerKey> keys = new ArrayList<FileVault2ComputerKey>();
        
        List<Integer> ids = getFileVault2ComputerKeyIDs(id);
                
        for (int fvid : ids)
        {
            FileVault2ComputerKey key = new FileVault2ComputerKeyHelper().read(fvid, user);
            if (key!=null) keys.add(key);
        }
        
        return keys;
    }

    /**
     * Reads a specific computer key from the file_vault_2_computer_key table
     *
     * @param id the specified ID to read
     * @return A key or null if the key ID couldn't be found
     */
    @Override
    protected FileVault2ComputerKey read(int id)
    {
        FileVault2ComputerKey fv2CompKey = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM file_vault_2_computer_key WHERE id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // Only the first matching row is used; when there is none, the result stays null.
            if (rs.next())
            {
                // The constructor decrypts individual_key_encrypted and maps
                // individual_key_verified to a status.
                fv2CompKey = new FileVault2ComputerKey(rs);
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            // If the error comes after the key was built, for example while closing, the built key
            // is still returned instead of null.
            return fv2CompKey;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return fv2CompKey;
    }
    
    @Override
    protected boolean update(FileVault2ComputerKey key)
    {
        PreparedStatement ps = null;
        try
        {
            // Every column is written, so the stored row mirrors the object, including
            // key_deleted; an update can therefore set or clear the deleted flag.
            String STATEMENT_UPDATE = "UPDATE file_vault_2_computer_key SET " +
                    "file_vault_2_id=?, computer_id=?, file_vault_2_certificate_id=?, " +
                    "individual_key_encrypted=?, disk=?, individual_key_verified=?, " +
                    "institutional_key_present = ?, key_deleted=? " +
                    "WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            
            // idx follows the placeholders in SQL order; the id takes the ninth without
            // incrementing, since nothing follows it.
            int idx = 1;
            ps.setInt(idx++, key.getFileVault2Id());
            ps.setInt(idx++, key.getComputerId());
            ps.setInt(idx++, key.getFileVault2CertificateId());
            // The individual key is stored only in encrypted form; the ResultSet constructor
            // decrypts it again on read.
            ps.setString(idx++, PasswordService.encrypt( key.getIndividualKey() ) );
            ps.setString(idx++, key.getDisk());
            // A null status throws here, which is caught and turns into false; the no-argument
            // constructor starts every key as UNKNOWN.
            ps.setInt(idx++, key.getStatus().getId());
            ps.setInt(idx++, (key.isInstitutionalKeyPresent() ? 1 : 0));
            ps.setInt(idx++, (key.isKeyDeleted() ? 1 : 0));
            ps.setInt(idx  , key.getID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }
    
    @Override
    protected boolean delete(FileVault2ComputerKey object)
    {
        PreparedStatement ps = null;
        try
        {
            // The row stays in place and only the flag changes, so read(id) still returns it and
            // getDeletedFileVault2ComputerKeyIDs still lists it.
            String STATEMENT_DELETE = "UPDATE file_vault_2_computer_key SET key_deleted=? WHERE id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, 1);
            ps.setInt(2, object.getID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }
    
    public static boolean deleteByComputerID(int computerId)
    {
        PreparedStatement ps = null;
        try
        {
            // Marks all of one computer's keys as deleted in a single statement; zero matching
            // rows still yields true.
            String STATEMENT_DELETE = "UPDATE file_vault_2_computer_key SET key_deleted=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, 1);
            ps.setInt(2, computerId);

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Callers receive null here, not an empty list.
        return null; // Not implemented.
    }
}
