/*
 * Collects the cryptographic helpers, all built around one shared BouncyCastle provider whose
 * lazily created singletons (provider, SecureRandom, certificate and PEM converters, RSA
 * KeyFactory) are reached through static getters. Incoming CMS signatures go from the byte-array
 * validateCMSSignature into the CMSSignedData variant, which pairs each embedded certificate with
 * each signer and grades every verified pair through issuer, revocation, validity and device
 * checks. Outgoing data is either wrapped as Triple-DES enveloped data for a device certificate or
 * signed with a chain and signer chosen per PKI action. The other helpers read algorithms out of
 * CMS structures, order certificate chains, and load private keys and the JVM trust store. Many of
 * them report failures through logging and null, false or empty results rather than by throwing.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.exceptions.security.CryptographicException;
import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.encryption.CMSCipher;
import com.pelreren.jss.security.encryption.EncryptionAlgorithm;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.utils.security.CertificateIssuerVerifier;
import com.pelreren.jss.utils.security.CertificateIssuerVerifierFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.CollectionStore;

public class SecurityUtils {

    /**
     * Lazily initialised holder for the shared BouncyCastle provider.
     */
    private static class BouncyCastleProviderHolder {

        /**
         * Holder-class idiom: the JVM creates INSTANCE only when the holder is first touched, and
         * class initialisation makes that creation thread-safe without locking in the getters.
         */
        private static final Provider INSTANCE = new BouncyCastleProvider();
    }

    private static class SecureRandomHolder {
        private static final SecureRandom INSTANCE = new SecureRandom();
    }

    private static class CertificateConverterHolder {
        /**
         * Building this converter calls getBouncyCastleProvider during class initialisation, so
         * the first use of the converter also makes sure the provider is registered.
         */
        private static final JcaX509CertificateConverter INSTANCE =
            new JcaX509CertificateConverter().setProvider(getBouncyCastleProvider());
    }

    private static class PemKeyConverterHolder {
        private static final JcaPEMKeyConverter INSTANCE =
            new JcaPEMKeyConverter().setProvider(getBouncyCastleProvider());
    }

    private static class KeyFactoryHolder {
        private static final KeyFactory INSTANCE;

        static {
            try {
                // If RSA is unavailable, the RuntimeException escapes the static initialiser, so
                // the first call to getKeyFactory fails with an ExceptionInInitializerError and
                // later calls fail with NoClassDefFoundError.
                INSTANCE = KeyFactory.getInstance("RSA", getBouncyCastleProvider());
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Could not initialize RSA KeyFactory", e);
            }
        }
    }

    private static final Logger jamfLog = Logger.getLogger(SecurityUtils.class);

    public static final ASN1ObjectIdentifier NO_SIGNATURE_OID = new ASN1ObjectIdentifier("1.2.840.113549.0.0");
    public static final ASN1ObjectIdentifier NO_ENCRYPTION_OID = new ASN1ObjectIdentifier("1.2.840.113549.0.1");
    public static final ASN1ObjectIdentifier GENERIC_CMS = new ASN1ObjectIdentifier("1.2.840.113549.0.2");

    /**
     * We always want to use the BouncyCastleProvider so ensure Java is
     * accessing it, registering it again if it is missing.
     */
    public static synchronized Provider getBouncyCastleProvider() {
        // The shared instance is added back whenever it is absent from java.security.Security, so
        // code elsewhere that looks the provider up by name (such as the chain comparator's verify
        // calls) still resolves it. The synchronisation keeps concurrent callers from adding it
        // twice.
        if (Security.getProvider(BouncyCastleProviderHolder.INSTANCE.getName()) == null) {
            Security.removeProvider(BouncyCastleProviderHolder.INSTANCE.getName());
            Security.addProvider(BouncyCastleProviderHolder.INSTANCE);
        }

        return BouncyCastleProviderHolder.INSTANCE;
    }

    /**
     * Returns the shared SecureRandom instance.
     */
    public static SecureRandom getSecureRandom() {
        return SecureRandomHolder.INSTANCE;
    }
    
    /**
     * Returns the shared X509 certificate converter using the BouncyCastle provider.
     */
    public static JcaX509CertificateConverter getCertificateConverter() {
        return CertificateConverterHolder.INSTANCE;
    }
    
    /**
     * Returns the shared PEM key converter using the BouncyCastle provider.
     */
    public static JcaPEMKeyConverter getPemKeyConverter() {
        return PemKeyConverterHolder.INSTANCE;
    }

    /**
     * Returns the shared RSA KeyFactory using the BouncyCastle provider.
     */
    public static KeyFactory getKeyFactory() {
        return KeyFactoryHolder.INSTANCE;
    }

    /**
     * Returns a PasswordFinder that supplies no password.
     */
    public static PasswordFinder getPasswordFinderNull() {
        // A finder whose getPassword returns null, for PEM reads of content that has no password.
        PasswordFinder finder = new PasswordFinder() {

            @Override
            public char[] getPassword() {
                return null;
            }
        };
        return finder;
    }

    public static String generateRandomString(int bits) {
        // BigInteger(bits, rnd) is uniform over 0 to 2^bits - 1 and is printed in decimal, so the
        // length varies: bits = 8 yields "0" to "255". A negative bits value throws
        // IllegalArgumentException.
        return new BigInteger(bits, getSecureRandom()).toString();
    }

    
    /**
     * Searches CMS data to verify a signed message as well as derive the
     * signing certificates, checking each signing certificate against its
     * issuer chain, revocation, validity period and the device certificate.
     * 
     * @param cmsSignedData
     * @param deviceCertificate
     * @param deviceType
     * @return
     */
    public static CMSVerificationResultSet validateCMSSignature(CMSSignedData cmsSignedData, X509Certificate deviceCertificate, DeviceType deviceType) {

        //The return set
        CMSVerificationResultSet resultSet = new CMSVerificationResultSet();
        
        //Without a device type and signed data nothing can be verified
        if (deviceType == null || cmsSignedData == null) {
            // The result set stays empty, and the callers must read an empty set as "nothing
            // verified".
            return resultSet;
        }

        try {

            //Begin processing data
            SignerInformationStore signers = cmsSignedData.getSignerInfos();
            // The certificate store is assumed to be a CollectionStore; the cast fails for any
            // other Store implementation.
            CollectionStore certStore = (CollectionStore) cmsSignedData.getCertificates();
            // AnyCertificateSelector matches everything, so this returns every certificate carried
            // in the message, whether or not it signed anything.
            Collection<X509CertificateHolder> chainHolder = (Collection<X509CertificateHolder>) certStore.getMatches(new AnyCertificateSelector());
            
            //Iterate over all certs found in the message
            for (X509CertificateHolder holder : chainHolder) {

                try {
                    //Convert X509Certificate holder (BouncyCastle) to X509Certificate (Java)
                    X509Certificate x509Cert = convertCertificate(holder);
                    // The verifier is built from this certificate's public key, so
                    // signerInfo.verify succeeds only for a signer whose signature this particular
                    // certificate produced.
                    SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(SecurityUtils.getBouncyCastleProvider()).build(holder);
                    
                    //Iterate over signers and verify
                    for (Iterator it = signers.getSigners().iterator(); it.hasNext();) {
                        
                        SignerInformation signerInfo = (SignerInformation) it.next();
                                                
                        try {                            
                            // A false result adds nothing to the set, so certificates that merely
                            // appear in the chain leave no trace in the results.
                            if (signerInfo.verify(verifier)) {
                                //Confirm the certificate was issued by a valid issuer
                                if (!isIssuerValid(x509Cert, chainHolder, deviceType)) {
                                    resultSet.add(new CMSVerificationResult(CMSVerificationResult.VerificationStatus.FAILED_CA_CHECK, x509Cert));
                                }
                                //Since we're revocation aware check that our cert is not revoked
                                else if (PKIUtils.isCertificateRevoked(x509Cert)) {
                                    resultSet.add(new CMSVerificationResult(CMSVerificationResult.VerificationStatus.FAILED_REVOKED, x509Cert));
                                }
                                //Usual NotAfter check
                                else if (isExpired(x509Cert)) {
                                    resultSet.add(new CMSVerificationResult(CMSVerificationResult.VerificationStatus.FAILED_NOT_AFTER, x509Cert));
                                }
                                //As well as NotBefore
                                else if (isNotYetValid(x509Cert)) {
                                    resultSet.add(new CMSVerificationResult(CMSVerificationResult.VerificationStatus.FAILED_NOT_BEFORE, x509Cert));
                                }
                                //If our device Cert does not match we also fail
                                else if (deviceCertificate == null || !x509Cert.equals(deviceCertificate)) {                                    
                                    resultSet.add(new CMSVerificationResult(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK, x509Cert));
                                }
                                //If we've gotten this far we're good.
                                else {                                    
                                    resultSet.add(new CMSVerificationResult(CMSVerificationResult.VerificationStatus.SUCCESS, x509Cert));
                                }
                            }
                        } catch (Exception e) {
                            // Any verification error for this pair is logged at debug level only,
                            // and no result is added.
                            jamfLog.debug("Exception verifying cert:\n" + x509Cert, e);
                        }
                    }
                } catch (CertificateException ex) {
                    // A certificate that cannot be converted is skipped entirely, and the loop
                    // goes on to the next one.
                    jamfLog.debug("Unable to parse certificate for verification:\n" + holder, ex);
                }
            }
        } catch (OperatorCreationException ex) {
            // Building the verifier failed, so processing stops and whatever results were already
            // gathered are returned.
            jamfLog.error("Unable to verify signature");
            jamfLog.debug("Exception", ex);
        }

        return resultSet;
    }
    
    public static CMSVerificationResultSet validateCMSSignature(byte[] signature, byte[] messageBytes, X509Certificate deviceCertificate, DeviceType deviceType) {
        
        CMSVerificationResultSet resultSet = new CMSVerificationResultSet();
        
        //If we don't have all three params we know we've failed
        if (deviceType == null || (signature == null || messageBytes == null)) {
            return resultSet;
        }

        CMSSignedData cmsSignedData = null;
        try {

            CMSProcessableByteArray messageContent = new CMSProcessableByteArray(messageBytes);
            // The signature is treated as detached: the signed content comes from messageBytes
            // instead of from inside the signature bytes.
            cmsSignedData = new CMSSignedData(messageContent, signature);
            resultSet = validateCMSSignature(cmsSignedData, deviceCertificate, deviceType);
            
        } catch (CMSException e) {
            jamfLog.error("Unable to verify signature");
            jamfLog.debug("Exception", e);

        }
        
        jamfLog.debug("CMS Verification Results: " + resultSet);

        return resultSet;
    }

    private static boolean isIssuerValid(X509Certificate deviceCert, Collection<X509CertificateHolder> chain, DeviceType deviceType) {
        
        try {
            
            
            // The factory picks the verifier from the certificate, the message's chain and the
            // device type; when it returns null the issuer counts as invalid.
            CertificateIssuerVerifier verifier = CertificateIssuerVerifierFactory.getVerifier(deviceCert, chain, deviceType);
            
            //Verify it's valid
            return (verifier != null && verifier.isIssuerValid(deviceCert));
            
        } catch (PKIException ex) {
            jamfLog.debug("isIssuerValid", ex);
            return false;
        }
    }
    
    /**
     * Simple isExpired check.
     *
     * @param x509Cert
     * @return
     */
    private static boolean isExpired(X509Certificate x509Cert) {

        boolean isExpired = false;

        try {
            // checkValidity compares against the current clock, and only the expired case is
            // reported here.
            x509Cert.checkValidity();
        } catch (CertificateExpiredException e) {
            isExpired = true;
        } catch (CertificateNotYetValidException e) {
            //Don't care
        }

        return isExpired;
    }

    /**
     * Simple isNotBefore validity check,
     *
     * @param x509Cert
     * @return
     */
    private static boolean isNotYetValid(X509Certificate x509Cert) {

        boolean isNotYetValid = false;

        try {
            // The same clock check, but only the not-yet-valid case is reported.
            x509Cert.checkValidity();
        } catch (CertificateExpiredException e) {
            //Don't care
        } catch (CertificateNotYetValidException e) {
            isNotYetValid = true;
        }

        return isNotYetValid;
    }

    public static boolean validateSignature(byte[] signatureBytes, byte[] messageBytes, PublicKey pk, SignatureAlgorithm alg) {
        try {            
            // The enum's toString is passed as the JCA algorithm name, so it must match a name the
            // BouncyCastle provider knows.
            Signature signature = Signature.getInstance(alg.toString(), SecurityUtils.getBouncyCastleProvider());              
            signature.initVerify(pk);            
            signature.update(messageBytes);
            
            return signature.verify(signatureBytes);
        
        } catch (InvalidKeyException ex) {
            jamfLog.error("Unable to verify signature");
            jamfLog.debug("Exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            jamfLog.error("Unable to verify signature");
            jamfLog.debug("Exception", ex);
        } catch (SignatureException ex) {
            jamfLog.error("Unable to verify signature");
            jamfLog.debug("Exception", ex);
        }        
        
        // Key, algorithm and signature errors all end here, so a false result cannot be told apart
        // from a signature that simply does not match.
        return false;
    }

    /**
     * Encrypt a chunk of data and return the results. This version returns an encrypted byte array
     *
     * @param byteContent
     * @param deviceCertificate
     * @return
     * @throws CryptographicException
     * @throws IOException
     */
    public static byte[] encrypt(byte[] byteContent, X509Certificate deviceCertificate) throws CryptographicException, IOException {
        //Build a CMSCipher
        CMSCipher cipher = new CMSCipher(deviceCertificate);

        // Collects the enveloped output in memory so it can be returned as a byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //Actually encrypt the data with OID for 3DES-CBC
        OutputStream os = cipher.encrypt(baos, CMSAlgorithm.DES_EDE3_CBC);

        os.write(byteContent);
        // The enveloped data is only complete once the stream is closed, so reading baos before
        // close would give truncated output.
        os.close();

        return baos.toByteArray();
    }

    //This is the "write-to-a-stream" variant. It writes the EnvelopedData directly to the given OutputStream
    //instead of returning the resulting data
    public static void encrypt(byte[] byteContent, X509Certificate deviceCertificate, OutputStream outputStream) throws CryptographicException, IOException {

        //Build a CMSCipher
        CMSCipher cipher = new CMSCipher(deviceCertificate);

        //Actually encrypt the data with OID for 3DES-CBC
        OutputStream os = cipher.encrypt(outputStream, CMSAlgorithm.DES_EDE3_CBC);

        // The whole payload is written through the encrypting stream, which passes the enveloped
        // form on to outputStream.
        os.write(byteContent);
        // The close is needed to finish the enveloped structure; until then outputStream holds
        // incomplete data.
        os.close();
    }
    
    
    public static byte[] signConfigurationProfileResponse(byte[] outputBytes, DeviceType deviceType) throws IOException, CMSException, PKIException {
        // Converts the device type into its PKI action, so both overloads sign with the same chain
        // and signer.
        return signConfigurationProfileResponse(outputBytes, PKIActionType.getActionForDeviceType(deviceType));
    }    
    
    
    public static byte[] signConfigurationProfileResponse(byte[] outputBytes, PKIActionType deviceType) throws IOException, CMSException, PKIException  {
        
        // The chain added below travels inside the output so that receivers can build the signer's
        // path from the message alone.
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        
        //Add Certificates
        generator.addCertificates( new CollectionStore(PKIUtils.getCertificateChain(deviceType)));
        
        //Add signers
        generator.addSignerInfoGenerator(PKIUtils.getSignerInfoGenerator(deviceType));
                   
        // Passing true encapsulates outputBytes inside the SignedData, giving a single blob that
        // holds both content and signature.
        return generator.generate(new CMSProcessableByteArray(outputBytes), true).getEncoded();
    }
    
    

    public static List<X509Certificate> getSigningCertificate(CMSSignedData data) throws CertificateException {

        //Get certs
        CollectionStore store = (CollectionStore) data.getCertificates();
        // As in validateCMSSignature, every certificate in the store is taken, including ones that
        // did not sign.
        Collection<X509CertificateHolder> certificates = (Collection<X509CertificateHolder>) store.getMatches(new AnyCertificateSelector());
        
        //Our output
        List<X509Certificate> output = new ArrayList<X509Certificate>();
        
        //Iterate over certs
        for (X509CertificateHolder certHolder : certificates) {
            output.add(convertCertificate(certHolder));
        }
        
        //Sort
        Collections.sort(output, CERTIFICATE_CHAIN_COMPARATOR);
        
        return output;
    }

    public static X509Certificate convertCertificate(X509CertificateHolder certHolder) throws CertificateException {
        // Uses the shared converter, so the resulting X509Certificate comes from the BouncyCastle
        // provider.
        X509Certificate x509Cert = SecurityUtils.getCertificateConverter().getCertificate(certHolder);
        return x509Cert;
    }

    public static Map<SignerId, SignatureAlgorithm> getSignatureAlgorithmFromData(CMSSignedData data) {
        Map<SignerId, SignatureAlgorithm> output = new HashMap<SignerId, SignatureAlgorithm>();
        SignerInformationStore signerInforamtionStore = data.getSignerInfos();

        Collection<SignerInformation> signerInfoCollection = signerInforamtionStore.getSigners();

        for (SignerInformation signerInfo : signerInfoCollection) {
            SignerId signerId = signerInfo.getSID();
            // The lookup goes by the signer's digest algorithm OID, not by a signature algorithm
            // OID; signers whose OID maps to nothing are left out.
            SignatureAlgorithm alg = SignatureAlgorithm.getAlgorithmForOID(signerInfo.getDigestAlgOID());
            //only add non-null values to the map
            if (signerId != null && alg != null) {
                // The map is keyed by SignerId, so a repeated signer id keeps only the last
                // algorithm found.
                output.put(signerId, alg);
            }
        }

        return output;
    }

    public static EncryptionAlgorithm getEncryptionAlgorithmFromData(CMSSignedData data) {

        EncryptionAlgorithm output = null;

        try {
            //Read envelope to identify OID of algorithm used
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The signed content is copied out and parsed as EnvelopedData in the next step, so it
            // must itself be an encrypted CMS structure.
            data.getSignedContent().write(baos);

            CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(baos.toByteArray());
            // The content-encryption algorithm OID is turned into its dotted string form for the
            // enum lookup.
            output = EncryptionAlgorithm.getAlgorithmForOID(ep.getContentEncryptionAlgorithm().getAlgorithm().toString());
        } catch (IOException ex) {
            jamfLog.debug("Unable to parse CMS request for encryption algorithm. Using default...");
        } catch (CMSException ex) {
            jamfLog.debug("Unable to parse CMS request for encryption algorithm. Using default...");
        }

        //Always default to DES
        if (output == null) {
            // An unknown OID and a parse failure both end up as DES, so callers always get a
            // non-null algorithm.
            output = EncryptionAlgorithm.DES;
        }

        return output;
    }

    public static class AnyCertificateSelector implements org.bouncycastle.util.Selector {

        @Override
        public AnyCertificateSelector clone() {
            return new AnyCertificateSelector();
        }

        public boolean match(Object obj) {
            // Accepts every object, so CollectionStore.getMatches returns the whole store.
            return true;
        }
    }

    /**
     * Orders certificates so that an issuer comes before the certificates it
     * issued, falling back to the notBefore date.
     */
    public static final Comparator<X509Certificate> CERTIFICATE_CHAIN_COMPARATOR = new Comparator<X509Certificate>() {

        @Override
        public int compare(X509Certificate o1, X509Certificate o2) {

            // Nulls are ordered ahead of real certificates, and two nulls count as equal.
            if (o1 == null && o2 == null) {
                return 0;
            }

            if (o1 == null) {
                return -1;
            }

            if (o2 == null) {
                return 1;
            }

            boolean o1Issuedo2 = false;
            boolean o2Issuedo1 = false;

            try {
                // If o2's signature verifies with o1's public key, then o1 issued o2; a failure
                // just leaves the flag false.
                o2.verify(o1.getPublicKey(), SecurityUtils.getBouncyCastleProvider().getName());
                o1Issuedo2 = true;
            } catch (Exception e) {
                jamfLog.trace(e, e);
            }

            try {
                o1.verify(o2.getPublicKey(), SecurityUtils.getBouncyCastleProvider().getName());
                o2Issuedo1 = true;
            } catch (Exception e) {
                jamfLog.trace(e, e);
            }

            //Most validate condition
            if (o1Issuedo2) {
                // Returning 1 puts the issuer o1 after o2, so a sorted list runs from the leaf up
                // toward the root.
                return 1;
            }

            //Second most
            if (o2Issuedo1) {
                // Mirror case: o2 issued o1, so o2 sorts after o1.
                return -1;
            }

            //Do our best to roughly order based on notBefore
            return o2.getNotBefore().compareTo(o1.getNotBefore());

        }
    };

    /**
     * Attempt to parse 'data' as CMSSignedData. If an exception is caught, then
     * false is returned
     *
     * @param data
     * @return true if data is already CMSSignedData
     */
    public static boolean isCMSSignedData(byte[] data) {
        
        boolean output = false;

        try {
            // The parse result is discarded; only whether the constructor throws matters, and any
            // exception, null input included, yields false.
            new CMSSignedData(data);
            output = true;
        } catch (Exception e) {
            // Intentional - isCMSSignedData is searching for an exception here if 'data' cannot be parsed as CMSSignedData
        }

        return output;
    }


    /**
     * Load a PrivateKey from a PEM file...
     * Does NOT support ENC blobs
     *
     * @param in - InputStream that contains PEM bytes
     */
    public static PrivateKey loadPemPrivateKey(InputStream in) {

        InputStreamReader reader = null;
        PEMParser parser = null;
        PrivateKey key = null;

        try {

            reader = new InputStreamReader(in);
            parser = new PEMParser(reader);

            JcaPEMKeyConverter converter = SecurityUtils.getPemKeyConverter();
            // The first PEM object is cast to PEMKeyPair, so the input must start with an
            // unencrypted key-pair block; the public half is dropped.
            KeyPair keyPair = converter.getKeyPair((PEMKeyPair) parser.readObject());
            key = keyPair.getPrivate();

        } catch (PEMException ex) {
            jamfLog.error("Failed to load PEM private key", ex);
        } catch (IOException ex) {
            jamfLog.error("Failed to read PEM private key", ex);
        } finally {
            try {
                // Both the reader and the parser are closed, even if parsing failed. Any PEM or
                // I/O failure leaves key null.
                if (reader != null) {
                    reader.close();
                }
                if (parser != null) {
                    parser.close();
                }
            } catch (IOException ex) {
                jamfLog.error("Failed to close private key upload resource", ex);
            }
        }

        return key;
    }

    /**
     * Load an RSA PrivateKey from PKCS#8 encoded bytes
     *
     * @param bytes - Encoded key bytes. If null or empty, null is returned
     */
    public static PrivateKey loadPrivateKey(byte[] bytes) {
        PrivateKey key = null;

        // Null or empty input returns null straight away, before a key spec is built.
        if (bytes == null || bytes.length == 0) {
            return key;
        }

        KeySpec keySpec = new PKCS8EncodedKeySpec(bytes);

        try {
            // The factory is RSA-only, so PKCS#8 bytes for any other key type fail here, are
            // logged, and give null.
            key = SecurityUtils.getKeyFactory().generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            jamfLog.error("Couldn't load private key", e);
        }

        return key;
    }
    
    public static KeyStore loadJavaCacertsKeystore() {

        String storeFileName = null;
        File storeFile = null;
        FileInputStream fis = null;
        String sep = File.separator;
        KeyStore ks = null;
        
        // Follows the JSSE default lookup: an explicit javax.net.ssl.trustStore path, otherwise
        // jssecacerts, otherwise cacerts under java.home/lib/security.
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        String javaHome = System.getProperty("java.home");
        String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
        String trustStorePassws = System.getProperty("javax.net.ssl.trustStorePassword", "");

       // "NONE" skips every file, leaving fis null; a null stream makes KeyStore.load set up an
       // empty keystore.
       if (!"NONE".equals(trustStore)) {
            if (trustStore != null) {
                storeFile = new File(trustStore);
                fis = getFileInputStream(storeFile);
            } else {
                storeFile = new File(javaHome + sep + "lib" + sep + "security" + sep + "jssecacerts");
                fis = getFileInputStream(storeFile);
                if (fis == null) {
                    storeFile = new File(javaHome + sep + "lib" + sep + "security" + sep + "cacerts");
                    fis = getFileInputStream(storeFile);
                }
            }

            // If no candidate file exists or can be opened, null is returned instead of an empty
            // keystore.
            if (fis == null) {
                return null;
            }
        }

        try {
        	ks = KeyStore.getInstance(trustStoreType);
            // The provider property is optional; when it is empty, the default provider for the
            // store type is used.
            if (trustStoreType.length() != 0) {
                if (trustStoreProvider.length() == 0)
                    ks = KeyStore.getInstance(trustStoreType);
                else
                    ks = KeyStore.getInstance(trustStoreType, trustStoreProvider);

                char[] passwd = null;
                if (trustStorePassws.length() != 0)
                    passwd = trustStorePassws.toCharArray();

                // An empty password property becomes a null password, which lets the store load
                // without a password.
                ks.load(fis, passwd);

                // The password characters are zeroed once loading is done, so the plaintext does
                // not stay in this array.
                if (passwd != null) {
                    for (int i = 0; i < passwd.length; i++) {
                        passwd[i] = 0;
                    }
                }
                
            }
            
            if (fis != null) {
                fis.close();
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException
                | IOException | NoSuchProviderException ex) {
            // Any load or provider failure is logged and reported as null.
            jamfLog.error(ex.getMessage(), ex);
            return null;
        }

        return ks;
    }
    
    /**
     * Returns null if the file is missing or cannot be opened; otherwise the caller owns the open
     * stream and must close it.
     */
    private static FileInputStream getFileInputStream(File file) {
    	try {
    	    if (!file.exists()) {
    		    return null;
    	    }

    	    @SuppressWarnings("resource")
    		FileInputStream fis = new FileInputStream(file);
            return fis;
    	} catch (Exception e) {
    	}
    	
    	return null;
    }
}
