/*
 * Holds a push-notification certificate and its private key as a PKCS12 keystore, persisted as raw
 * bytes plus a password that is decrypted when a row is loaded. A new certificate takes two steps
 * on the same instance: getCSR creates or reuses an RSA key pair, sets a fresh random keystore
 * password and returns a PEM CSR; a later "Certificate" upload checks that the certificate's
 * public key matches that pair, then packs key and certificate into a new PKCS12 keystore. A
 * "Keystore" upload instead accepts an existing .p12 as is. toKeyStore parses and caches the
 * bytes, and the topic, expiration date and description are all read from the first certificate in
 * that keystore. Create, read, update and delete are delegated to PushNotificationKeystoreHelper.
 */
package com.pelreren.jss.objects.pushnotification;

import com.pelreren.jss.audit.Audit;
import com.pelreren.jss.audit.Auditable;
import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

@Auditable(read = false)
public class PushNotificationKeystore extends CRUDObject
{

    private static final Logger jamfLog = Logger.getLogger(PushNotificationKeystore.class);

    /**
     * Stays -1 until setID or the result-set constructor assigns a value.
     */
    @Audit
    private int id = -1;
    @Audit
    private String name = "";
    /**
     * Used both to open the bytes in toKeyStore and to write them in uploadFile; getCSR overwrites
     * it with a random 64-character string, so a CSR-based keystore is protected by the password
     * from the latest getCSR call.
     */
    private String keystorePassword = "";
    /**
     * Encoded PKCS12 data; null until a row is loaded or a file is uploaded, and toKeyStore is
     * what turns it into a KeyStore.
     */
    private byte[] keystoreAsRawBytes = null;
    private boolean promptWithWarning = false;

    @Audit
    private int uploadMethod = -1;

    // nonPersistent
    private KeyStore keyStore;
    /**
     * Like keyStore above, this is memory-only: no constructor reads it, and only getCSR creates
     * it, so a certificate upload can only be matched on the instance that produced the CSR.
     */
    private KeyPair keyPair;

    /**
     * The result-set constructor replaces this default through fromValue, which gives null for a
     * code with no matching constant.
     */
    private PushNotificationKeystoreType type = PushNotificationKeystoreType.MDM;

    private DefaultData plist = null;

    /**
     * Written as a side effect of getPushNotificationTopic rather than read back from storage.
     */
    @Audit
    private String topic = "";

    @Override
    protected void init()
    {
        this.privilegeCreate = "Create Push Certificates";
        this.privilegeRead = "Read Push Certificates";
        this.privilegeUpdate = "Update Push Certificates";
        this.privilegeDelete = "Delete Push Certificates";

        this.humanReadableName = "Push Certificate";
        this.humanReadableNamePlural = "Push Certificates";

        // Clearing both cached objects here means every constructor starts with nothing parsed and
        // no key pair.
        this.keyStore = null;
        this.keyPair = null;
    }

    public PushNotificationKeystore()
    {
        init();
    }

    /**
     * Only id, type, password and keystore bytes come from the row; name, topic and upload method
     * keep their field defaults.
     */
    public PushNotificationKeystore(ResultSet rs) throws SQLException
    {
        init();
        this.id = rs.getInt("push_notification_keystores_id");
        this.type = PushNotificationKeystoreType.fromValue(rs.getInt("keystore_type"));
        // The column holds the password in encrypted form, and toKeyStore needs the plain text to
        // open the bytes.
        this.keystorePassword = PasswordService.decrypt(rs.getString("keystore_password_encrypted"));
        this.keystoreAsRawBytes = rs.getBytes("keystore");
    }

    @Override
    public int getID()
    {
        return this.id;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_PUSH_NOTIFICATION_KEYSTORE;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean create(Account user)
    {
        return new PushNotificationKeystoreHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new PushNotificationKeystoreHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new PushNotificationKeystoreHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new PushNotificationKeystoreHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        // The "Type" attribute shows the name field; subject and expiry are both derived from the
        // stored certificate, so building a description also refreshes the cached topic.
        description.addAttribute("Type", name, false);
        description.addAttribute("Subject", getPushNotificationTopic(), false);
        description.addAttribute("Expires", DateUtils.getDisplayDate(getExpirationDate(), null), false);
        return description.toString();
    }

// ************************************************* Getters and Setters ************************************************* //

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    public byte[] getKeystoreAsRawBytes()
    {
        return keystoreAsRawBytes;
    }

    public void setKeystoreAsRawBytes(byte[] keystore)
    {
        this.keystoreAsRawBytes = keystore;
    }

    public PushNotificationKeystoreType getType()
    {
        return this.type;
    }

    public synchronized boolean isPromptWithWarning()
    {
        return promptWithWarning;
    }

    public synchronized void setPromptWithWarning(boolean promptWithWarning)
    {
        this.promptWithWarning = promptWithWarning;
    }

    public synchronized int getUploadMethod()
    {
        return uploadMethod;
    }

    public synchronized void setUploadMethod(int uploadMethod)
    {
        this.uploadMethod = uploadMethod;
    }

    /**
     * Parses lazily and caches the result. On any failure, including null bytes reaching
     * ByteArrayInputStream, the cache is reset so a later call retries, and the cause is wrapped
     * in KeystoreDecryptionException.
     */
    public KeyStore toKeyStore() throws KeystoreDecryptionException
    {
        if (this.keyStore == null)
        {
            try
            {
                this.keyStore = KeyStore.getInstance("PKCS12", SecurityUtils.getBouncyCastleProvider());
                // The bytes and password must both be set before the first call; code that
                // replaces the bytes must also clear keyStore, as uploadFile does, or the stale
                // parse keeps being returned.
                this.keyStore.load(new ByteArrayInputStream(this.keystoreAsRawBytes), this.keystorePassword.toCharArray());
            } catch (Exception e)
            {
                this.keyStore = null;
                throw new KeystoreDecryptionException(e);
            }
        }
        return this.keyStore;
    }

    /**
     * Returns the value of the first UID entry in the certificate subject and stores it in topic;
     * for a subject such as "CN=x, UID=abc" the result is "abc". Gives null when there is no UID
     * entry or when anything throws, with the exception logged.
     */
    public String getPushNotificationTopic()
    {
        try
        {
            X509Certificate pushCert = getPushCertificate();
            X500Name x500name = new JcaX509CertificateHolder(pushCert).getSubject();
            if (x500name.getRDNs(BCStyle.UID).length > 0 && x500name.getRDNs(BCStyle.UID)[0] != null)
            {
                RDN uid = x500name.getRDNs(BCStyle.UID)[0];
                topic = IETFUtils.valueToString(uid.getFirst().getValue());
                return topic;
            }
        } catch (Exception e)
        {
            jamfLog.error("Unable to get APN Topic from push certificate", e);
            return null;
        }
        return null;
    }

    public Date getExpirationDate()
    {
        try
        {
            // If there is no certificate, the resulting NullPointerException is caught below, so
            // callers get null rather than an exception.
            return getPushCertificate().getNotAfter();
        } catch (Exception e)
        {
            jamfLog.error("Unable to get APN Topic from push certificate", e);
            return null;
        }
    }

    /**
     * Only the first alias the keystore enumerates is examined. A keystore built in uploadFile has
     * the single alias "PushCert"; an empty keystore yields null.
     */
    public X509Certificate getPushCertificate() throws KeystoreDecryptionException, KeyStoreException
    {
        KeyStore ks = toKeyStore();
        Enumeration<String> aliases = ks.aliases();
        if (aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            return cert;
        }
        return null;
    }

// ************************************************* FileUpload methods ************************************************* //

    /**
     * This method is called after a file has been uploaded.
     *
     * @param fileIdentifier        A string identifier
     * @param fileItem              The file object
     * @param fileUploadInformation Used to relay information to the client (text messages)
     * @param parameters            submitted form parameters
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {


        // Upload errors are reported through setErrorMessage instead of exceptions, and
        // identifiers other than the two checked here are ignored.
        if (fileIdentifier.equals("Keystore"))
        {
            jamfLog.debug("Received a Keystore upload");
            // Only the file name's suffix is checked here; the content is not parsed until
            // toKeyStore runs with the current password.
            if (!fileItem.getName().endsWith(".p12"))
            {
                fileUploadInformation.setErrorMessage("This file must have a .p12 file extension");
            } else
            {
                // Dropping the cached KeyStore forces the next toKeyStore call to parse the newly
                // uploaded bytes.
                keyStore = null;
                keystoreAsRawBytes = fileItem.get();
            }
        } else if (fileIdentifier.equals("Certificate"))
        {
            jamfLog.debug("Received a Certificate upload");

            if (!fileItem.getName().endsWith(".pem"))
            {
                fileUploadInformation.setErrorMessage("This file must have a .pem file extension");
                // Returning here matters because the steps below would otherwise try to parse a
                // file that was just rejected.
                return;
            }

            try
            {
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                ByteArrayInputStream bais = new ByteArrayInputStream(fileItem.get());
                Certificate pushCert = cf.generateCertificate(bais);
                // The key pair comes from getCSR on this same object; when getCSR has not run, the
                // resulting exception lands in the catch below and is shown as an upload error.
                if (pushCert.getPublicKey().equals(this.keyPair.getPublic()))
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    this.keyStore = KeyStore.getInstance("PKCS12", SecurityUtils.getBouncyCastleProvider());
                    // Loading with null input initializes an empty keystore, which is required
                    // before any entry can be added.
                    this.keyStore.load(null, null);
                    Certificate[] chain = new Certificate[1];
                    chain[0] = pushCert;
                    this.keyStore.setKeyEntry("PushCert", this.keyPair.getPrivate(), null, chain);
                    // Stored with the password set by getCSR, so the new bytes and the password
                    // field stay consistent when both are saved.
                    this.keyStore.store(baos, keystorePassword.toCharArray());
                    this.keystoreAsRawBytes = baos.toByteArray();
                } else
                {
                    jamfLog.error("The uploaded certificate does not match the previously downloaded CSR");
                    fileUploadInformation.setErrorMessage("Unable to upload push notification certificate. The certificate you uploaded does not match the CSR that was previously downloaded.");
                }
            } catch (Exception e)
            {
                jamfLog.error("Exception uploading push notification certificate: ", e);
                fileUploadInformation.setErrorMessage("Unable to upload push notification certificate. " + e.getLocalizedMessage());
            }
        }
    }


    /**
     * Numeric codes are what the keystore_type column holds. The lookup map is filled once in the
     * static block, so fromValue is a map lookup that returns null for any code other than 0 to 3.
     */
    public enum PushNotificationKeystoreType
    {

        NONE(0),
        MDM(1),
        APP(2),
        PROXY(3);

        private static final Map<Integer, PushNotificationKeystoreType> lookup = new HashMap<>();

        static
        {
            for (PushNotificationKeystoreType pnk : EnumSet.allOf(PushNotificationKeystoreType.class))
            {
                lookup.put(pnk.getValue(), pnk);
            }
        }

        private int value;

        PushNotificationKeystoreType(int typeValue)
        {
            this.value = typeValue;
        }

        public int getValue()
        {
            return value;
        }

        public static PushNotificationKeystoreType fromValue(int code)
        {
            return lookup.get(code);
        }
    }

    public synchronized DefaultData getPlist()
    {
        return plist;
    }

    public synchronized void setPlist(DefaultData plist)
    {
        this.plist = plist;
    }

    /**
     * Generates and returns CSR String
     *
     * @return PEM Format CSR
     */
    public String getCSR()
    {
        // An existing pair is reused, so downloading the CSR again keeps the same key and a
        // certificate issued for an earlier download still matches.
        if (this.keyPair == null)
        {
            try
            {
                jamfLog.debug("Generating new KeyPair");
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", SecurityUtils.getBouncyCastleProvider());
                keyGen.initialize(2048);
                this.keyPair = keyGen.generateKeyPair();
            } catch (NoSuchAlgorithmException e)
            {
                jamfLog.error("Error creating push notification keypair.", e);
            }
        } else
        {
            jamfLog.debug("KeyPair was already loaded.");
        }

        // The subject's CN is taken from the activation code's institution name.
        X500Name subject = new X500Name("CN=" + ActivationCodeHelper.getActivationCode().getX500SafeInstitutionName());
        // A new password is generated on every call, even when the key pair is reused; a keystore
        // built at upload time uses whichever password is current then.
        this.keystorePassword = SecurityUtils.generateRandomString(64);


        try
        {
            PKCS10CertificationRequest csr =
                    getCsr(subject, this.keyPair.getPublic(), this.keyPair.getPrivate(), keystorePassword.toCharArray());
            StringWriter sw = new StringWriter();
            // Wraps the DER-encoded request in a PEM block labelled "CERTIFICATE REQUEST",
            // producing Base64 text between BEGIN and END lines.
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
            PEMWriter pemWriter = new PEMWriter(sw);
            pemWriter.writeObject(pemObject);
            pemWriter.close();
            return sw.toString();
        } catch (GeneralSecurityException e)
        {
            jamfLog.error("GeneralSecurityException: ", e);
        } catch (IOException e)
        {
            jamfLog.error("IOException: ", e);
        }

        // Reached only after a logged security or I/O error, so callers get an empty string
        // instead of a CSR.
        return "";

    }

    /**
     * Creates a CSR to be used as apple push notification certificate
     */
    private PKCS10CertificationRequest getCsr(X500Name subject, PublicKey pubKey, PrivateKey priKey, char[] password)
            throws GeneralSecurityException, IOException
    {
        // Re-reads the encoded public key as the structure that PKCS10CertificationRequestBuilder
        // expects.
        SubjectPublicKeyInfo pkInfo = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());
        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA1withRSA");
        ContentSigner signer;
        try
        {
            signer = signerBuilder.build(priKey);
        } catch (OperatorCreationException e)
        {
            jamfLog.error("OperatorCreationException: ", e);
            // Wrapping the OperatorCreationException as the cause of an IOException lets it fit
            // this method's throws clause and reach getCSR's IOException handler.
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }
        // The request binds the subject to the public key and is signed with the matching private
        // key through the signer built above.
        PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(subject, pkInfo);
        jamfLog.debug("Returning CSR");
        return builder.build(signer);
    }

}
