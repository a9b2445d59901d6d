/*
 * Holds the single PKI settings record: the external SCEP certificate authority options that are
 * loaded from a result row and saved through PKIHelper, plus a short-lived workspace for building
 * a signing identity from an uploaded keystore. The expected order of calls is uploadFile with the
 * "Keystore" identifier, setKeystorePassword, then makeKeystore to parse the bytes into the
 * keystore field. The listing methods then offer its certificates keyed by decimal serial number.
 * A chosen serial feeds setSigningCertificateChainWithSerial and, for the CA chain,
 * createCaCertificateChain or a separate CA upload. saveExternal finally packs the key, its chain
 * and the CA certificates into a new in-memory keystore and registers it as the signing
 * certificate.
 */
package com.pelreren.jss.objects.pki;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.MicrosoftSCEPChallengeConfiguration;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.security.signing.SigningCertificateHelper;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PKI extends CRUDObject
{
    private static final Logger jamfLog = Logger.getLogger(PKI.class);

    public static final String SUBJECT_ALTERNATIVE_NAME_NONE = "None";
    public static final String SUBJECT_ALTERNATIVE_NAME_RFC_822_NAME = "RFC 822 Name";
    public static final String SUBJECT_ALTERNATIVE_NAME_DNS_NAME = "DNS Name";
    public static final String SUBJECT_ALTERNATIVE_NAME_UNIFORM_RESOURCE_IDENTIFIER = "Uniform Resource Identifier";
    public static final String SCEP_CHALLENGE_TYPE_STATIC = "Static";
    public static final String SCEP_CHALLENGE_TYPE_DYNAMIC = "Dynamic";
    public static final String SCEP_CHALLENGE_TYPE_DYNAMIC_MS = "Dynamic-Microsoft CA";
    public static final String SCEP_CHALLENGE_DYNAMIC_VALUE = "$SCEPCHALLENGE";
    public static final String SCEP_CHALLENGE_DYNAMIC_MS_VALUE = "$MSSCEPCHALLENGE";

    /**
     * Alias under which uploaded CA files are recognised in uploadFile; saveExternal also uses it
     * as the prefix for numbered CA entries (CACert0, CACert1, ...).
     */
    public static final String cACertAlias = "CACert";
    public static final String signingCertAlias = "JSSSigningCertificate";

    //external CA info
    private boolean externalCAEnabled = false;
    /**
     * Defaults below apply only to the no-argument constructor; the ResultSet constructor
     * overwrites every one of them.
     */
    private String scepURL = "";
    private String scepName = "";
    private String scepSubject = "";
    private String scepAlternativeSubjectNameType = SUBJECT_ALTERNATIVE_NAME_NONE;
    private String scepChallengeType = SCEP_CHALLENGE_TYPE_STATIC;
    private String scepChallenge = "";
    private int scepKeySize = 1024;
    private boolean scepUseAsDigitalSignature = true;
    private boolean scepUseForKeyEncipherment = true;
    private String scepFingerprint = "";
    private boolean externalCaLegacyMode = true;

    /**
     * Never loaded from the result row here; it only holds what the setter supplies.
     */
    private MicrosoftSCEPChallengeConfiguration microsoftSCEPChallengeConfiguration = new MicrosoftSCEPChallengeConfiguration();

    //only used temporarily for upload
    private byte[] keystoreAsRawBytes = null;
    /**
     * The file name decides the keystore format in makeKeystore, so the extension matters.
     */
    private String keystoreName = "";
    private String keystorePassword = "";
    private String keystoreType = "";

    /**
     * Set only when makeKeystore succeeds; every lookup method returns empty results while it is
     * null.
     */
    private KeyStore keystore = null;
    /**
     * Alias-to-certificate view of the parsed keystore, cleared and refilled on each makeKeystore
     * call.
     */
    Map<String, X509Certificate> keystoreCertificates = new HashMap<String, X509Certificate>();

    /**
     * Chain and key below are set together by setSigningCertificateChainWithSerial and consumed by
     * saveExternal.
     */
    private Certificate[] signingCertificateChain = null;
    private Key signingKey = null;

    /**
     * Either parsed from an uploaded CA file or built from keystore certificates chosen by serial.
     */
    private Collection<? extends Certificate> caCertificateChain = null;

    private boolean caCertUploaded = false;

    @Override
    protected void init()
    {
        this.privilegeCreate = "";
        this.privilegeRead = "Read PKI";
        this.privilegeUpdate = "Update PKI";
        this.privilegeDelete = "";

        this.humanReadableName = "PKI";
        this.humanReadableNamePlural = "PKI";
    }

    /**
     * Integer columns are turned into booleans by comparing with 1, so any other value, including
     * 0 or 2, reads as false; the challenge is stored encrypted and decrypted here.
     */
    public PKI(ResultSet rs) throws SQLException
    {
        init();

        externalCAEnabled = rs.getInt("enabled") == 1;
        scepURL = rs.getString("scep_url");
        scepName = rs.getString("scep_name");
        scepSubject = rs.getString("scep_subject");
        scepAlternativeSubjectNameType = rs.getString("scep_alternative_subject_name_type");
        scepChallengeType = rs.getString("scep_challenge_type");
        scepChallenge = PasswordService.decrypt(rs.getString("scep_challenge_encrypted"));
        scepKeySize = rs.getInt("scep_key_size");
        scepUseAsDigitalSignature = rs.getInt("scep_use_as_digital_signature") == 1;
        scepUseForKeyEncipherment = rs.getInt("scep_use_for_encipherment") == 1;
        scepFingerprint = rs.getString("scep_fingerprint");
        externalCaLegacyMode = rs.getInt("legacy_mode") == 1;
    }

    public PKI()
    {
        init();
    }

    @Override
    public int getID()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public void setName(String name)
    {
    }

    public boolean isExternalCAEnabled()
    {
        return externalCAEnabled;
    }

    public void setExternalCAEnabled(boolean externalCAEnabled)
    {
        this.externalCAEnabled = externalCAEnabled;
    }

    public String getScepURL()
    {
        return scepURL;
    }

    public void setScepURL(String scepURL)
    {
        this.scepURL = scepURL;
    }

    public String getScepName()
    {
        return scepName;
    }

    public void setScepName(String scepName)
    {
        this.scepName = scepName;
    }

    public String getScepChallengeType()
    {
        return scepChallengeType;
    }

    public void setScepChallengeType(String scepChallengeType)
    {
        this.scepChallengeType = scepChallengeType;
    }

    public String getScepSubject()
    {
        return scepSubject;
    }

    public void setScepSubject(String scepSubject)
    {
        this.scepSubject = scepSubject;
    }

    public String getScepAlternativeSubjectNameType()
    {
        return scepAlternativeSubjectNameType;
    }

    public void setScepAlternativeSubjectNameType(String scepAlternativeSubjectNameType)
    {
        this.scepAlternativeSubjectNameType = scepAlternativeSubjectNameType;
    }

    /**
     * With type "Dynamic" the caller gets "$SCEPCHALLENGE" and with "Dynamic-Microsoft CA"
     * "$MSSCEPCHALLENGE", whatever challenge is stored; the stored value is returned only for
     * other types such as "Static".
     */
    public String getScepChallenge()
    {
        //dynamic challenge types return a placeholder variable instead of the stored challenge
        if (scepChallengeType.equals(SCEP_CHALLENGE_TYPE_DYNAMIC))
        {
            return SCEP_CHALLENGE_DYNAMIC_VALUE;
        }
        else if (scepChallengeType.equals(SCEP_CHALLENGE_TYPE_DYNAMIC_MS))
        {
            return SCEP_CHALLENGE_DYNAMIC_MS_VALUE;
        }
        return scepChallenge;
    }

    public void setScepChallenge(String scepChallenge)
    {
        this.scepChallenge = scepChallenge;
    }

    public int getScepKeySize()
    {
        return scepKeySize;
    }

    public void setScepKeySize(int scepKeySize)
    {
        this.scepKeySize = scepKeySize;
    }

    public boolean isScepUseAsDigitalSignature()
    {
        return scepUseAsDigitalSignature;
    }

    public void setScepUseAsDigitalSignature(boolean scepUseAsDigitalSignature)
    {
        this.scepUseAsDigitalSignature = scepUseAsDigitalSignature;
    }

    public boolean isScepUseForKeyEncipherment()
    {
        return scepUseForKeyEncipherment;
    }

    public void setScepUseForKeyEncipherment(boolean scepUseForKeyEncipherment)
    {
        this.scepUseForKeyEncipherment = scepUseForKeyEncipherment;
    }

    /**
     * Combines the two checkboxes into one number: encipherment alone gives 4, digital signature
     * alone gives 1, and both give 5, the sum of the two single values.
     */
    public int getScepKeyUsage()
    {
        if (scepUseForKeyEncipherment && scepUseAsDigitalSignature)
        {
            return 5;
        }
        else if (scepUseForKeyEncipherment)
        {
            return 4;
        }
        else if (scepUseAsDigitalSignature)
        {
            return 1;
        }
        else
        {
            return 0;//no key usage selected
        }
    }

    public String getScepFingerprint()
    {
        return scepFingerprint;
    }

    public void setScepFingerprint(String scepFingerprint)
    {
        this.scepFingerprint = scepFingerprint;
    }

    public MicrosoftSCEPChallengeConfiguration getMicrosoftSCEPChallengeConfiguration()
    {
        return microsoftSCEPChallengeConfiguration;
    }

    public void setMicrosoftSCEPChallengeConfiguration(MicrosoftSCEPChallengeConfiguration microsoftSCEPChallengeConfiguration)
    {
        this.microsoftSCEPChallengeConfiguration = microsoftSCEPChallengeConfiguration;
    }

    public byte[] getKeystoreAsRawBytes()
    {
        return keystoreAsRawBytes;
    }

    public String getKeystoreName()
    {
        return keystoreName;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String password)
    {
        keystorePassword = password;
    }

    public String getKeystoreType()
    {
        return keystoreType;
    }

    @Override
    public boolean create(Account user)
    {
        return false;
    }

    /**
     * Returns a freshly loaded record rather than refreshing this instance.
     */
    @Override
    public CRUDObject read(Account user)
    {
        return new PKIHelper().read(0, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new PKIHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return false;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_PKI;
    }

    /**
     * SCEP details are only written when the external CA is enabled, which also means the legacy
     * certificate database query runs only in that case.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("External CA enabled", externalCAEnabled);

        if (externalCAEnabled)
        {
            description.addAttribute("SCEP URL", scepURL, true);
            description.addAttribute("SCEP Name", scepName, true);
            description.addAttribute("SCEP Subject", scepSubject, true);
            description.addAttribute("SCEP Subject Alt Name Type", scepAlternativeSubjectNameType, true);
            description.addAttribute("SCEP Challenge Type", scepChallengeType, true);
            // The challenge value is masked in the description.
            description.addAttribute("SCEP Challenge", StringUtils.isEmpty(scepChallenge) ? "" : "********", true);
            description.addAttribute("SCEP Key Size", scepKeySize);
            description.addAttribute("SCEP Use As Digital Signature", scepUseAsDigitalSignature);
            description.addAttribute("SCEP Use For Encipherment", scepUseForKeyEncipherment);
            description.addAttribute("SCEP Fingerprint", scepFingerprint, true);
            description.addAttribute("Legacy Certificates Present", getHasLegacyCerts());
        }

        return description.toString();
    }

    /**
     * True when at least one device's latest report (the highest report_id per mobile_device_id,
     * among reports with total_seconds above zero) lists an installed certificate with common name
     * "PK_MDM_Credential_Cert". Any failure is logged and reported as false.
     */
    private boolean getHasLegacyCerts()
    {
        boolean result = false;
        String sql = "SELECT ic.common_name FROM ("
                + "SELECT common_name, report_id FROM mobile_device_installed_certificates WHERE common_name = ?"
                + ") ic INNER JOIN ("
                + "SELECT MAX(report_id) AS rid FROM reports WHERE total_seconds > 0 GROUP BY mobile_device_id"
                + ") r ON ic.report_id=r.rid";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, "PK_MDM_Credential_Cert");

            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                result = true;
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error checking for legacy certs", t);
        }
        finally
        {
            // Closes both the result set and the statement whether or not the query succeeded.
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        if (fileIdentifier.equals("Keystore"))
        {
            keystoreAsRawBytes = fileItem.get();
            keystoreName = fileItem.getName();
        }
        else if (fileIdentifier.equals(cACertAlias))
        {
            // The flag is set before parsing, so it stays true even when the uploaded bytes yield
            // a null chain.
            caCertUploaded = true;
            createCaCertificateChain(fileItem.get());
        }
    }


    public boolean isCaCertUploaded()
    {
        return caCertUploaded;
    }

    /**
     * Replaces any earlier chain; the result is null when CertificateUtils could not parse the
     * bytes, which the boolean return reports.
     */
    private boolean createCaCertificateChain(byte[] bytes)
    {
        caCertificateChain = CertificateUtils.createCertificates(bytes);
        return (caCertificateChain != null) ? true : false;
    }

    /**
     * Builds the CA chain from keystore certificates whose decimal serial equals the argument, in
     * alias order; with no match or no keystore the chain ends up an empty list and the method
     * still returns true. Only an exception while reading the keystore gives false.
     */
    public boolean createCaCertificateChain(String serial)
    {
        boolean success = true;
        caCertificateChain = new ArrayList<Certificate>();
        List<Certificate> list = new ArrayList<Certificate>();
        try
        {
            if (this.keystore != null)
            {
                Enumeration<String> aliases = this.keystore.aliases();
                while (aliases.hasMoreElements())
                {
                    String alias = aliases.nextElement();
                    // Aliases without a certificate are skipped, so aliases holding only other
                    // entries do not break the loop.
                    if (this.keystore.getCertificate(alias) != null)
                    {
                        X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                        if (cert.getSerialNumber().toString().equals(serial))
                        {
                            list.add(cert);
                            caCertificateChain = list;
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            jamfLog.debug("getPossibleCACertificates", e);
            success = false;
        }
        return success;
    }


    /**
     * Parses the uploaded bytes with keystorePassword. For example "Company.PFX" lowercases to
     * "company.pfx" and is read as PKCS12, while "store.jks" or a name without extension is read
     * as JKS. Any of the four exception types is logged and reported as false.
     */
    public boolean makeKeystore()
    {
        keystoreType = "JKS";
        // Cleared before parsing, so a failed parse leaves the map empty while the keystore field
        // keeps its previous value.
        keystoreCertificates.clear();

        if (keystoreName.toLowerCase().endsWith(".p12") ||
                keystoreName.toLowerCase().endsWith(".pfx"))
            //pfx files are PKCS12 files as well
            keystoreType = "PKCS12";

        try
        {
            KeyStore ks = KeyStore.getInstance(keystoreType);
            ks.load(new ByteArrayInputStream(keystoreAsRawBytes), keystorePassword.toCharArray());

            //grab all the certificates
            if (ks != null)
            {
                Enumeration<String> aliases = ks.aliases();

                while (aliases.hasMoreElements())
                {
                    String alias = aliases.nextElement();
                    X509Certificate c = (X509Certificate) ks.getCertificate(alias);
                    keystoreCertificates.put(alias, c);
                    jamfLog.debug("Found alias: " + alias);
                    jamfLog.debug("For cert: " + c.getSubjectDN());
                }
                // Assigned only after every alias has been read, so a partly read keystore is
                // never published.
                keystore = ks;
            }

            return true;
        }
        catch (KeyStoreException e)
        {
            jamfLog.error("KeyStoreException :", e);
            return false;
        }
        catch (NoSuchAlgorithmException e)
        {
            jamfLog.error("NoSuchAlgorithmException :", e);
            return false;
        }
        catch (CertificateException e)
        {
            jamfLog.error("CertificateException :", e);
            return false;
        }
        catch (IOException e)
        {
            jamfLog.error("IOException :", e);
            return false;
        }
    }

    //Returns a list of Strings that show the chain in human readable format.
    public List<String> getChain(String serialNumber)
    {
        List<String> result = new ArrayList<String>();

        for (X509Certificate cert : getChainForCert(serialNumber))
        {
            result.add(cert.getSubjectX500Principal().getName());
        }
        return result;
    }


    /**
     * A blank serial returns an empty list at once. Otherwise each alias whose certificate has the
     * given decimal serial adds its full stored chain; certificates stored without a chain
     * contribute nothing. An exception is logged at debug level and whatever was gathered so far
     * is returned.
     */
    public List<X509Certificate> getChainForCert(String serial)
    {
        List<X509Certificate> output = new ArrayList<X509Certificate>();
        if (StringUtils.isBlank(serial))
            return output;

        try
        {
            if (this.keystore != null)
            {
                Enumeration<String> aliases = this.keystore.aliases();
                while (aliases.hasMoreElements())
                {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                    if (cert.getSerialNumber().toString().equals(serial))
                    {
                        Certificate[] chain = keystore.getCertificateChain(alias);
                        if (chain != null)
                        {
                            for (Certificate chainCert : chain)
                            {
                                output.add((X509Certificate) chainCert);

                            }
                        }

                    }
                }

            }
        }
        catch (Exception e)
        {
            jamfLog.debug("getChainForCert", e);
        }
        return output;
    }

    /**
     * Option values are decimal serial numbers (serial 255 becomes "255"), the same form that
     * getChain, createCaCertificateChain and setSigningCertificateChainWithSerial compare against;
     * labels are subject names.
     */
    public InputField.SelectOptions getCertificateAliases()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        for (X509Certificate cert : getPossibleSigningCertificates())
        {
            options.addOption(cert.getSerialNumber().toString(), cert.getSubjectX500Principal().getName());
        }

        return options;
    }

    //returns all the certificates where we have both the certificate and the associated private key.  Those are the ones we can create signing certs from.
    public List<X509Certificate> getPossibleSigningCertificates()
    {
        // getKey is called with the keystore password for every alias, so an exception on one
        // alias stops the loop and the caller gets only the certificates collected before it.
        List<X509Certificate> output = new ArrayList<X509Certificate>();

        //we need to check to make sure there is a private key before we make a signing cert from it.
        try
        {
            if (this.keystore != null)
            {
                Enumeration<String> aliases = this.keystore.aliases();
                while (aliases.hasMoreElements())
                {
                    String alias = aliases.nextElement();
                    if (this.keystore.getKey(alias, this.keystorePassword.toCharArray()) != null)
                        output.add((X509Certificate) keystore.getCertificate(alias));
                }

            }
        }
        catch (Exception e)
        {
            jamfLog.debug("getPossibleSigningCertificates", e);
        }

        return output;
    }

    /**
     * Lists every alias that holds a certificate, with or without a private key, as a candidate
     * CA; it uses the same serial-to-subject-name option format as getCertificateAliases.
     */
    public InputField.SelectOptions getPossibleCACertificatesOptions()
    {

        InputField.SelectOptions options = new InputField.SelectOptions();

        try
        {
            if (this.keystore != null)
            {
                Enumeration<String> aliases = this.keystore.aliases();
                while (aliases.hasMoreElements())
                {
                    String alias = aliases.nextElement();
                    if (this.keystore.getCertificate(alias) != null)
                    {
                        X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                        options.addOption(cert.getSerialNumber().toString(), cert.getSubjectX500Principal().getName());
                    }
                }

            }
        }
        catch (Exception e)
        {
            jamfLog.debug("getPossibleCACertificates", e);
        }
        return options;
    }


    /**
     * Subject name of the first certificate in the chain of the signing certificate for IOSMDM;
     * any exception, such as no certificate being configured, yields an empty string.
     */
    public String getSigningCaCertDescription()
    {
        try
        {
            return PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.IOSMDM).getCertificateChain().get(0).getSubjectX500Principal().getName();
        }
        catch (Exception t)
        {
            return "";
        }
    }

    // the label depends on whether a signing certificate is already configured.
    public String getSigningCaCertLink()
    {
        if (this.getSigningCaCertDescription().isEmpty())
            return "Signing and CA Certificate Assistant";
        else
            return "Change Signing and CA Certificates";
    }

    /**
     * For every alias with the given decimal serial and a stored chain, takes that chain and its
     * private key using the keystore password; a later matching alias overwrites an earlier one.
     * The result reports whether signingKey is set afterwards.
     */
    public boolean setSigningCertificateChainWithSerial(String serial)
    {
        if (serial == null || serial.isEmpty())
            return false;

        try
        {
            if (this.keystore != null)
            {
                Enumeration<String> aliases = this.keystore.aliases();
                while (aliases.hasMoreElements())
                {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                    if (cert.getSerialNumber().toString().equals(serial))
                        if (keystore.getCertificateChain(alias) != null)
                        {
                            signingCertificateChain = keystore.getCertificateChain(alias);
                            this.signingKey = keystore.getKey(alias, this.keystorePassword.toCharArray());
                        }
                }

            }
        }
        catch (Exception e)
        {
            jamfLog.debug("setSigningCertificateChainWithSerial", e);
        }
        return signingKey != null;
    }

    /**
     * Expects setSigningCertificateChainWithSerial to have found a chain first; element 0 is the
     * certificate the key belongs to.
     */
    public X509Certificate getSigningCertificate()
    {
        return (X509Certificate) signingCertificateChain[0];
    }

    public Collection<? extends Certificate> getCaCertificateChain()
    {
        return caCertificateChain;
    }

    /**
     * The id of the signing certificate that the type uses, or -1 when none is set.
     */
    public int getSigningCertificateIDForType(PKIActionType type) throws SQLException
    {
        return PublicKeyInfrastructureHelper.getSigningCertificateID(type);
    }

    /**
     * Needs a keystore password, a signing chain and key, and a CA chain before doing anything; if
     * one is null it logs and returns false without touching stored settings.
     */
    public boolean saveExternal()
    {
        boolean success = true;
        //something is null
        if (keystorePassword == null || signingCertificateChain == null || signingKey == null || caCertificateChain == null)
        {
            jamfLog.error("something is null");
            success = false;
        }
        else
        {
            //everything is OK.
            try
            {
                // The new keystore gets its own random 128-character password, separate from the
                // password of the uploaded file, and that password is handed to
                // SigningCertificateHelper along with the keystore.
                String keyStorePassword = SecurityUtils.generateRandomString(128);
                String signingCertificateKeystoreType = "JKS";
                KeyStore ks = KeyStore.getInstance(signingCertificateKeystoreType);
                // Loading with null creates an empty keystore; entries can only be added to a
                // loaded keystore.
                ks.load(null, null);
                ks.setKeyEntry(signingCertAlias, signingKey, keyStorePassword.toCharArray(), signingCertificateChain);
                int i = 0;
                // Each CA certificate gets a numbered alias, for a two-certificate chain CACert0
                // and CACert1, so no entry overwrites another.
                for (Certificate c : caCertificateChain)
                {
                    ks.setCertificateEntry(cACertAlias + i, c);
                    i++;
                }

                //build the signing certificate from the freshly assembled keystore
                SigningCertificate sc = SigningCertificateHelper.createFromKeystore(ks, keyStorePassword);

                if (sc != null)
                {
                    // The IOSMDM action always receives the new certificate; OSXMDM gets the same
                    // one only when isProxyExternalScep is true. update then saves this object's
                    // SCEP settings through PKIHelper.
                    PublicKeyInfrastructureHelper.setSigningCertificateForType(PKIActionType.IOSMDM, sc);
                    if (isProxyExternalScep())
                        PublicKeyInfrastructureHelper.setSigningCertificateForType(PKIActionType.OSXMDM, sc);
                    this.update(null);
                }
                else
                    success = false;
            }
            catch (Exception e)
            {
                jamfLog.error(e, e);
                success = false;
            }
        }
        return success;
    }

    public boolean isExternalCaLegacyMode()
    {
        return externalCaLegacyMode;
    }

    public void setExternalCaLegacyMode(boolean externalCaLegacyMode)
    {
        this.externalCaLegacyMode = externalCaLegacyMode;
    }

    /**
     * True only when the external CA is enabled and legacy mode is off; saveExternal uses this to
     * decide whether OSXMDM also gets the signing certificate.
     */
    public boolean isProxyExternalScep()
    {
        return isExternalCAEnabled() && !isExternalCaLegacyMode();
    }
}
