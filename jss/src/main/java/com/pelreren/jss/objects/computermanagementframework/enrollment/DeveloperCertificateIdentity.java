/*
 * Holds one PKCS12 signing identity as raw keystore bytes, with its password and uploaded file
 * name, and derives its display name from the certificate inside. The result-set constructor fills
 * the fields from a database row and passes the stored password through PasswordService.decrypt.
 * The create, read, update and delete methods each hand the work to a new
 * DeveloperCertificateIdentityHelper. getName and getKeystoreName load the keystore from the bytes
 * on every call and return a certificate subject, so identityKeystore and keystorePassword must
 * both be set before a name can be read.
 */
package com.pelreren.jss.objects.computermanagementframework.enrollment;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.PasswordService;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DeveloperCertificateIdentity extends CRUDObject
{

    private static Logger jamfLog = Logger.getLogger(DeveloperCertificateIdentity.class);
    
    /**
     * -1 marks an identity that has no database row yet; the helper's create replaces it with the
     * generated key.
     */
    private int    id                = -1;
    private byte[] identityKeystore  = null;
    /**
     * Held here as passed to the setter; the helper encrypts it only when writing the row.
     */
    private String keystorePassword  = "";

    private String filename = "";

    public DeveloperCertificateIdentity(ResultSet rs) throws SQLException
    {
        // init runs first, so privilege inheritance and display names are in place even if a
        // column read below throws.
        init();

        setID(rs.getInt("developer_certificate_identity_id"));
        setIdentityKeystore(rs.getBytes("identity"));
        setFilename(rs.getString("certificate_filename"));
        setKeystorePassword(PasswordService.decrypt(rs.getString("keystore_password")));
    }

    public DeveloperCertificateIdentity()
    {
        init();
    }

    public String getKeystoreName()
    {
        // Same result as getName: an empty string when the keystore cannot be loaded or holds no
        // certificate entry.
        return getKeystoreAlias(getKeystoreFromBytes());
    }

    private String getKeystoreAlias(KeyStore ks)
    {
        try
        {
            // Get the aliases
            Enumeration<String> em = ks.aliases();

            // loop through the aliases
            while (em.hasMoreElements())
            {
                // Aliases with no certificate give null and are skipped, and the first alias that
                // has one decides the name, so a keystore with several certificates reports only
                // the one the enumeration yields first.
                X509Certificate cert = (X509Certificate) ks.getCertificate(em.nextElement());
                // If the cert is empty, move on.
                if (cert == null)
                {
                    continue;
                }

                return cert.getSubjectX500Principal().getName();
            }
            // Exhausted all the aliases
            return "";

        } catch (KeyStoreException e)
        {
            // aliases() throws this when the keystore was never loaded, for example after loading
            // failed in getKeystoreFromBytes.
            jamfLog.debug("Unable to get name for cert object", e);
            return "";
        }

    }

    private KeyStore getKeystoreFromBytes()
    {
        KeyStore ks = null;
        try
        {
            ks = KeyStore.getInstance("PKCS12");
            // A wrong password, null bytes or data that is not PKCS12 throws here; the error is
            // logged and the unloaded instance is still returned.
            ks.load(new ByteArrayInputStream(identityKeystore), keystorePassword.toCharArray());
        } catch (Exception e)
        {
            jamfLog.error("Error loading signing keystore");
            jamfLog.debug("Exception", e);
        }
        return ks;
    }

    public byte[] getIdentityKeystore()
    {
        return identityKeystore;
    }

    public void setIdentityKeystore(byte[] identity)
    {
        this.identityKeystore = identity;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String password)
    {
        this.keystorePassword = password;
    }


    protected void init()
    {
        // Access checks for this type follow those set for Enrollment objects.
        setInheritPrivilegesFromObject(new Enrollment());
        humanReadableName = "Developer Certificate Identity";
        humanReadableNamePlural = "Developer Certificate Identities";
    }

    public int getID()
    {
        return id;
    }

    public int getObjectID()
    {
        return ObjectConstants.TYPE_DEVELOPER_CERTIFICATE_IDENTITY;
    }

    public String getName()
    {
        return getKeystoreAlias(getKeystoreFromBytes());
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {

    }

    public boolean create(Account user)
    {
        // The helper writes the generated id back into this object before saving the other fields.
        return new DeveloperCertificateIdentityHelper().create(this, user);
    }

    public CRUDObject read(Account user)
    {
        // Only the id is passed, so unsaved field changes on this instance play no part in the
        // lookup.
        return new DeveloperCertificateIdentityHelper().read(getID(), user);
    }

    public boolean update(Account user)
    {
        return new DeveloperCertificateIdentityHelper().update(this, user);
    }

    public boolean delete(Account user)
    {
        return new DeveloperCertificateIdentityHelper().delete(this, user);
    }

    public String getObjectDescription(boolean html)
    {
        return null;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }
}
