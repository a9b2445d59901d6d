/*
 * Holds SSO keystore settings: the raw keystore bytes and file name, the store and key passwords,
 * the alias fields, and the keystore and setup types. It is built empty, from a database row
 * (passing both passwords through PasswordService.decrypt), or as a copy of another instance.
 * Every setter takes this instance's ReentrantLock, and the copy constructor takes the source's
 * lock while reading it, so a copy is never made while a setter on the source is mid-write. The
 * keystore bytes are copied on the way in and on the way out.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.utils.PasswordService;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SSOKeystore
{
    /**
     * SSOKeystoreHelper uses storePass to open the keystore; pass, together with the defaultKey
     * alias, is used to recover the key entry.
     */
    private String storePass;
    private String defaultKey;
    private String key;
    private String pass;
    private SSOKeystoreType type;
    private SSOKeystoreSetupType keystoreSetupType;
    private byte[] keystoreFile;
    private String keystoreFileName;
    /**
     * Taken by every setter, and on the source object by the copy constructor.
     */
    private final Lock lock;

    public SSOKeystore()
    {
        lock = new ReentrantLock();
        // Defaults are empty strings, NONE types and an empty array rather than null, so
        // SSOKeystoreHelper sees an unset keystore as invalid (zero-length bytes) instead of
        // failing.
        storePass = "";
        defaultKey = "";
        key = "";
        pass = "";
        type = SSOKeystoreType.NONE;
        keystoreSetupType = SSOKeystoreSetupType.NONE;
        keystoreFile = new byte[0];
        keystoreFileName = "";
    }

    public SSOKeystore(ResultSet rs) throws SQLException
    {
        lock = new ReentrantLock();
        Blob keystoreFileBlob = rs.getBlob("keystore_file");
        // Blob positions start at 1, so this reads the whole blob from its first byte.
        keystoreFile = keystoreFileBlob.getBytes(1, (int) keystoreFileBlob.length());
        keystoreFileName = rs.getString("keystore_fileName");
        // Both password columns go through PasswordService.decrypt, and the results are what the
        // getters return.
        storePass = PasswordService.decrypt(rs.getString("keystore_storePass"));
        defaultKey = rs.getString("keystore_defaultKey");
        key = rs.getString("keystore_key");
        pass = PasswordService.decrypt(rs.getString("keystore_pass"));
        // Null or unknown type names in the row fall back to NONE through forName.
        keystoreSetupType = SSOKeystoreSetupType.forName(rs.getString("keystore_setupType"));
        type = SSOKeystoreType.forName(rs.getString("keystore_type"));
    }

    public SSOKeystore(SSOKeystore keystore)
    {
        try
        {
            // The new lock is created first, then the source's lock is held for all reads and
            // released in finally.
            lock = new ReentrantLock();
            keystore.lock.lock();
            // getKeystoreFile returns a copy, so the two instances never share a byte array.
            this.keystoreFile = keystore.getKeystoreFile();
            this.storePass = keystore.getStorePass();
            this.defaultKey = keystore.getDefaultKey();
            this.key = keystore.getKey();
            this.pass = keystore.getPass();
            this.keystoreSetupType = keystore.getKeystoreSetupType();
            this.keystoreFileName = keystore.getKeystoreFileName();
            this.type = keystore.getType();
        }
        finally
        {
            keystore.lock.unlock();
        }
    }

    public String getStorePass()
    {
        return storePass;
    }

    public String getDefaultKey()
    {
        return defaultKey;
    }

    public String getKey()
    {
        return key;
    }

    public String getPass()
    {
        return pass;
    }

    public void setStorePass(String storePass)
    {
        try
        {
            lock.lock();
            this.storePass = storePass;
        }
        finally
        {
            lock.unlock();
        }
    }

    public void setDefaultKey(String defaultKey)
    {
        try
        {
            lock.lock();
            this.defaultKey = defaultKey;
        }
        finally
        {
            lock.unlock();
        }
    }

    public void setKey(String key)
    {
        try
        {
            lock.lock();
            this.key = key;
        }
        finally
        {
            lock.unlock();
        }
    }

    public void setPass(String pass)
    {
        try
        {
            lock.lock();
            this.pass = pass;
        }
        finally
        {
            lock.unlock();
        }
    }

    public void setType(SSOKeystoreType type)
    {
        try
        {
            lock.lock();
            this.type = type;
        }
        finally
        {
            lock.unlock();
        }
    }

    public SSOKeystoreType getType()
    {
        return type;
    }

    public byte[] getKeystoreFile()
    {
        // Returns a fresh copy on each call, so editing it does not change this keystore.
        return Arrays.copyOf(keystoreFile, keystoreFile.length);
    }

    public void setKeystoreFile(byte[] keystoreFile)
    {
        try
        {
            lock.lock();
            // Copies the argument so later changes by the caller do not reach this object; a null
            // argument throws NullPointerException on keystoreFile.length.
            this.keystoreFile = Arrays.copyOf(keystoreFile, keystoreFile.length);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void setKeystoreFileName(String keystoreFileName)
    {
        try
        {
            lock.lock();
            this.keystoreFileName = keystoreFileName;
        }
        finally
        {
            lock.unlock();
        }
    }

    public SSOKeystoreSetupType getKeystoreSetupType()
    {
        return keystoreSetupType;
    }

    public void setKeystoreSetupType(SSOKeystoreSetupType keystoreSetupType)
    {
        try
        {
            lock.lock();
            this.keystoreSetupType = keystoreSetupType;
        }
        finally
        {
            lock.unlock();
        }
    }

    public String getKeystoreFileName()
    {
        return keystoreFileName;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares every field except the lock, with the byte arrays compared by content. hashCode
        // uses the same fields, so equal keystores hash alike.
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        SSOKeystore that = (SSOKeystore) o;

        if ( storePass != null ? !storePass.equals(that.storePass) : that.storePass != null ) return false;
        if ( defaultKey != null ? !defaultKey.equals(that.defaultKey) : that.defaultKey != null ) return false;
        if ( key != null ? !key.equals(that.key) : that.key != null ) return false;
        if ( pass != null ? !pass.equals(that.pass) : that.pass != null ) return false;
        if ( type != that.type ) return false;
        if ( keystoreSetupType != that.keystoreSetupType ) return false;
        if ( !Arrays.equals(keystoreFile, that.keystoreFile) ) return false;
        return keystoreFileName != null ? keystoreFileName.equals(that.keystoreFileName) : that.keystoreFileName == null;

    }

    @Override
    public int hashCode()
    {
        // 31-multiplier combination in the same field order as equals; null fields contribute 0.
        int result = storePass != null ? storePass.hashCode() : 0;
        result = 31 * result + (defaultKey != null ? defaultKey.hashCode() : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (pass != null ? pass.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (keystoreSetupType != null ? keystoreSetupType.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(keystoreFile);
        result = 31 * result + (keystoreFileName != null ? keystoreFileName.hashCode() : 0);
        return result;
    }
}
