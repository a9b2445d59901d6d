/*
 * Static helpers that build CMS signing material and SCEP settings from the signing entry chosen
 * per PKIActionType. The DeviceType overloads map the device type to an action type and delegate.
 * getContentSigner and getSigningCertificate both read the same entry from
 * PublicKeyInfrastructureHelper, and getSignerInfoGenerator combines the two. The CA helpers
 * expose the rest of that entry's CA list. Keystore, database and encoding failures are wrapped in
 * PKIException. The class also supplies the SCEP URL, one-off challenge passwords and revocation
 * checks against the local certificate authority.
 */
package com.pelreren.jss.utils;

import com.google.common.collect.Lists;
import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURL;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.scep.SCEPChallenge;
import com.pelreren.jss.objects.scep.SCEPChallengeHelper;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class PKIUtils
    {
    private static final Logger jamfLog = Logger.getLogger(PKIUtils.class);

    /**
     * Builds an RSA signer from the signing entry's private key. The signature algorithm is fixed
     * by SignatureAlgorithm.SHA1withRSA, and the digest algorithm is derived from it. The key's
     * encoded bytes are reparsed into a Bouncy Castle key parameter. Each failure is logged and
     * wrapped in PKIException.
     */
    private static ContentSigner getContentSigner(PKIActionType type) throws PKIException
        {
        try
            {
            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(SignatureAlgorithm.SHA1withRSA.toString());
            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
            AsymmetricKeyParameter privateKeyParam = PrivateKeyFactory.createKey(PublicKeyInfrastructureHelper.getSigningCertificateForType(type).getPrivateKey().getEncoded());

            return new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(privateKeyParam);
            }
        catch (OperatorCreationException e)
            {
            jamfLog.error("Error creating content signer", e);
            throw new PKIException(e);
            }
        catch (IOException e)
            {
            jamfLog.error("Error creating content signer", e);
            throw new PKIException(e);
            }
        catch (UnrecoverableKeyException e)
            {
            jamfLog.error("Error creating content signer", e);
            throw new PKIException(e);
            }
        catch (KeystoreDecryptionException e)
            {
            jamfLog.error("Error creating content signer", e);
            throw new PKIException(e);
            }
        catch (KeyStoreException e)
            {
            jamfLog.error("Error creating content signer", e);
            throw new PKIException(e);
            }
        catch (NoSuchAlgorithmException e)
            {
            jamfLog.error("Error creating content signer", e);
            throw new PKIException(e);
            }
        catch (SQLException e)
            {
            jamfLog.error("Error creating content signer", e);
            throw new PKIException(e);
            }
        catch (NullPointerException e)
            {
            jamfLog.error("Error creating content signer", e);
            throw new PKIException(e);
            }
        }

    public static X509Certificate getSigningCertificate(DeviceType type) throws PKIException
        {
        return getSigningCertificate(PKIActionType.getActionForDeviceType(type));
        }

    /**
     * Returns the first certificate of the entry's chain. It returns null rather than throwing
     * when there is no entry, no chain or an empty chain.
     */
    public static X509Certificate getSigningCertificate(PKIActionType type) throws PKIException
        {
        try
            {
            if (PublicKeyInfrastructureHelper.getSigningCertificateForType(type) == null || PublicKeyInfrastructureHelper.getSigningCertificateForType(type).getCertificateChain() == null)
                return null;

            return PublicKeyInfrastructureHelper.getSigningCertificateForType(type).getCertificateChain().size() > 0
                    ? PublicKeyInfrastructureHelper.getSigningCertificateForType(type).getCertificateChain().get(0)
                    : null;
            }
        catch (KeystoreDecryptionException e)
            {
            jamfLog.error("Error getting signing certificate", e);
            throw new PKIException(e);
            }
        catch (KeyStoreException e)
            {
            jamfLog.error("Error getting signing certificate", e);
            throw new PKIException(e);
            }
        catch (SQLException e)
            {
            jamfLog.error("Error getting signing certificate", e);
            throw new PKIException(e);
            }
        }

    public static SignerInfoGenerator getSignerInfoGenerator(DeviceType type) throws PKIException
        {
        return getSignerInfoGenerator(PKIActionType.getActionForDeviceType(type));
        }

    /**
     * The digest provider is pinned to the Bouncy Castle provider from SecurityUtils. The content
     * signer and the certificate come from the same type, so the private key is paired with its
     * own entry's certificate. Encoding and operator failures are wrapped without being logged.
     */
    public static SignerInfoGenerator getSignerInfoGenerator(PKIActionType type) throws PKIException
        {
        try
            {
            JcaDigestCalculatorProviderBuilder jcaDigestProvider = new JcaDigestCalculatorProviderBuilder();
            jcaDigestProvider.setProvider(SecurityUtils.getBouncyCastleProvider());

            JcaSignerInfoGeneratorBuilder singerInfoGenerator = new JcaSignerInfoGeneratorBuilder(jcaDigestProvider.build());
            return singerInfoGenerator.build(getContentSigner(type), getSigningCertificate(type));
            }
        catch (CertificateEncodingException e)
            {
            throw new PKIException(e);
            }
        catch (OperatorCreationException e)
            {
            throw new PKIException(e);
            }
        }

    public static List<Certificate> getCACertificates(DeviceType type) throws PKIException
        {
        return getCACertificates(PKIActionType.getActionForDeviceType(type));
        }

    /**
     * Get the Credentials object for the CA certificates for the given device type
     *
     * @param deviceType the type of device
     * @return           a list of credentials
     * @throws PKIException
     * @throws CertificateEncodingException if we fail to encode one of the CA certificates
     */
    public static List<Credentials> getCACertificatesCredentials(DeviceType deviceType) throws PKIException, CertificateEncodingException
        {
        // Each CA certificate becomes a root-type Credentials payload. Its file name and display
        // name are both the subject DN, and its content is the Base64 of the DER encoding.
        List<Credentials> credentialsList = Lists.newArrayList();
        for (Certificate c : getCACertificates(deviceType))
            {
            // A certificate that is not X.509 would fail this cast with ClassCastException.
            X509Certificate xCert = (X509Certificate) c;
            Credentials credentials = new Credentials();
            credentials.setPayloadType(Credentials.PayloadRootType);
            credentials.setPayloadCertificateFileName(xCert.getSubjectDN().getName());
            credentials.setPayloadContent(EncodingUtils.base64Encode(xCert.getEncoded()));
            credentials.setPayloadDescription("A Root CA Certificate");
            credentials.setPayloadDisplayName(xCert.getSubjectDN().getName());

            credentialsList.add(credentials);
            }
        return credentialsList;
        }

    /**
     * Skips index 0 of getAllCACertificates and returns the rest in order, so [A, B, C] yields [B,
     * C]. A missing entry or list yields an empty list, never null.
     */
    public static List<Certificate> getCACertificates(PKIActionType type) throws PKIException
        {
        List<Certificate> certList = new ArrayList<Certificate>();
        try
            {
            if (PublicKeyInfrastructureHelper.getSigningCertificateForType(type) != null && PublicKeyInfrastructureHelper.getSigningCertificateForType(type).getAllCACertificates() != null)
                {
                List<X509Certificate> certs = PublicKeyInfrastructureHelper.getSigningCertificateForType(type).getAllCACertificates();
                for (int i = 1; i < certs.size(); i++)
                    certList.add(certs.get(i));
                }
            return certList;
            }
        catch (KeystoreDecryptionException e)
            {
            jamfLog.error("Error getting ca certificates", e);
            throw new PKIException(e);
            }
        catch (KeyStoreException e)
            {
            jamfLog.error("Error getting ca certificates", e);
            throw new PKIException(e);
            }
        catch (SQLException e)
            {
            jamfLog.error("Error getting ca certificates", e);
            throw new PKIException(e);
            }
        }

    /**
     * Reparses the DER encoding of each certificate from getCACertificates into a Bouncy Castle
     * holder. Parse errors reach the caller as IOException, while encoding errors become
     * PKIException.
     */
    public static Collection<X509CertificateHolder> getCACertificateHolders(PKIActionType type) throws PKIException, IOException
        {
        try
            {
            Collection<X509CertificateHolder> output = new ArrayList<>();
            for (Certificate cert : getCACertificates(type))
                {
                output.add(new X509CertificateHolder(cert.getEncoded()));
                }
            return (output);
            }
        catch (CertificateEncodingException e)
            {
            throw (new PKIException(e));
            }
        }

    /**
     * Unlike getCACertificates, this keeps every certificate of the signing chain, the first
     * included, in chain order. It is empty when there is no entry or chain.
     */
    public static Collection<X509CertificateHolder> getCertificateChain(PKIActionType type) throws PKIException
        {
        Collection<X509CertificateHolder> output = new ArrayList<>();
        try
            {
            if (PublicKeyInfrastructureHelper.getSigningCertificateForType(type) != null && PublicKeyInfrastructureHelper.getSigningCertificateForType(type).getCertificateChain() != null)
                {
                for (X509Certificate cert : PublicKeyInfrastructureHelper.getSigningCertificateForType(type).getCertificateChain())
                    {
                    output.add(new X509CertificateHolder(cert.getEncoded()));
                    }
                }
            return (output);
            }
        catch (KeystoreDecryptionException e)
            {
            jamfLog.error("Error getting certificate chain", e);
            throw new PKIException(e);
            }
        catch (KeyStoreException e)
            {
            jamfLog.error("Error getting certificate chain", e);
            throw new PKIException(e);
            }
        catch (SQLException e)
            {
            jamfLog.error("Error getting certificate chain", e);
            throw new PKIException(e);
            }
        catch (CertificateEncodingException e)
            {
            jamfLog.error("Error getting certificate chain", e);
            throw new PKIException(e);
            }
        catch (IOException e)
            {
            jamfLog.error("Error getting certificate chain", e);
            throw new PKIException(e);
            }
        }

    /**
     * Uses the plain HTTP base URL when one is configured and falls back to the HTTPS one
     * otherwise, appending the same /CA/SCEP path in both cases.
     */
    public static String getSCEPURL()
        {
        JSSServerURL jssServerURL = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL();
        if (org.apache.commons.lang.StringUtils.isNotBlank(jssServerURL.getHttp()))
            {
            return jssServerURL.getHttp() + "/CA/SCEP";
            }
        return jssServerURL.getHttps() + "/CA/SCEP";
        }

    /**
     * With a profile, the profile's invitation serves as the challenge and nothing is stored.
     * Otherwise a 64-character random password is saved as a single-use challenge. A null return
     * means saving failed, and that failure is logged.
     */
    public static String getSCEPChallenge(EnrollmentProfile profile)
        {
        if (profile != null)
            {
            return profile.getInvitation();
            }

        SCEPChallenge challenge = new SCEPChallenge();
        challenge.setChallengePassword(SecurityUtils.generateRandomString(64));
        // Expiry is an epoch in milliseconds: now plus 5 × 60,000 = 300,000 ms.
        challenge.setExpirationDateEpoch(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
        challenge.setMultipleUsesAllowed(false);

        if (SCEPChallengeHelper.createChallenge(challenge))
            {
            return challenge.getChallengePassword();
            }

        jamfLog.error("Unable to create SCEP challenge for device");
        return null;
        }

    /**
     * Device certificates get 2048-bit keys and all other requests 1024.
     */
    public static int getSCEPKeysize(boolean deviceCertificate)
        {
        if (deviceCertificate)
            {
            return 2048;
            }
        return 1024;
        }

    public static int getSCEPKeyUsage()
        {
        return 5;
        }

    public static String getSCEPSubject()
        {
        return "";
        }

    /**
     * Revocation is checked only for certificates whose issuer principal equals the local CA
     * certificate's subject. Certificates from any other issuer are reported as not revoked, as
     * are all certificates when the authority cannot be created.
     */
    public static boolean isCertificateRevoked(X509Certificate x509Cert)
        {
        JAMFCertificateAuthority ca;
        try
            {
            ca = JAMFCertificateAuthority.getInstance();
            }
        catch (CertificateAuthorityCreationException e)
            {
            return false;
            }

        if (ca != null && ca.getCACertificate().getSubjectX500Principal().equals(x509Cert.getIssuerX500Principal()))
            {
            return (ca.isCertificateRevoked(x509Cert));
            }
        return false;

        }
    }
