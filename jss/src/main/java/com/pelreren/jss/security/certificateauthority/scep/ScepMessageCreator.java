/*
 * Builds the signed and encrypted SCEP certificate reply that carries a newly issued certificate
 * back to the requester. getMessage copies the request's transaction ID and nonce into the
 * per-instance attribute map, then create does the CMS work. It wraps the issued certificate in a
 * certificates-only signed structure, encrypts that for each supplied recipient certificate, and
 * signs the encrypted bytes with the SCEP attributes. The signer key and certificate come from the
 * issuer, or from its SCEP client's identity when the issuer is an ExternalCaCertificateIssuer.
 */
package com.pelreren.jss.security.certificateauthority.scep;

import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.certificateauthority.X509CertificateIssuer;
import com.pelreren.jss.security.certificateauthority.scep.client.ExternalCaCertificateIssuer;
import com.pelreren.jss.security.encryption.EncryptionAlgorithm;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.crmf.CRMFException;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import org.jscep.asn1.ScepObjectIdentifier;
import org.jscep.message.PkiMessage;
import org.jscep.transaction.MessageType;
import org.jscep.transaction.PkiStatus;

public class ScepMessageCreator {

	private static final Logger jamfLog = Logger.getLogger(ScepMessageCreator.class);

	/**
	 * Signed attributes for the reply, keyed by SCEP attribute. Message type and status are set
	 * once in the constructor, and the transaction ID and both nonces are overwritten by every
	 * getMessage call before create reads the map.
	 */
	private Map<ScepObjectIdentifier, DERSet> attributeMap = new HashMap<ScepObjectIdentifier, DERSet>();

	private SignatureAlgorithm signatureAlgorithm;
	private EncryptionAlgorithm encryptionAlgorithm;

	public ScepMessageCreator(SignatureAlgorithm signatureAlgorithm, EncryptionAlgorithm encryptionAlgorithm) {
		// These two entries never change afterwards, so every reply built by this instance
		// declares a certificate reply with a success status.
		attributeMap.put(ScepObjectIdentifier.MESSAGE_TYPE, new DERSet(new DERPrintableString(Integer.toString(MessageType.CERT_REP.getValue()))));
		attributeMap.put(ScepObjectIdentifier.PKI_STATUS, new DERSet(new DERPrintableString(Integer.toString(PkiStatus.SUCCESS.getValue()))));

		// A null argument falls back to the same defaults the no-argument constructor passes in.
		if (signatureAlgorithm != null) {
			this.signatureAlgorithm = signatureAlgorithm;
		} else {
			this.signatureAlgorithm = SignatureAlgorithm.MD5withRSA;
		}

		if (encryptionAlgorithm != null) {
			this.encryptionAlgorithm = encryptionAlgorithm;
		} else {
			this.encryptionAlgorithm = EncryptionAlgorithm.DES;
		}
	}

	public ScepMessageCreator() {
		this(SignatureAlgorithm.MD5withRSA, EncryptionAlgorithm.DES);
	}

	/**
	 * Must be called instead of create so the per-message attributes match this request. The sent
	 * certificates become the encryption recipients.
	 */
	public byte[] getMessage(X509Certificate issuedCert, PkiMessage<?> message, List<X509Certificate> certs, X509CertificateIssuer certificateIssuer) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertStoreException, CertificateAuthorityCreationException, CMSException, IOException, CertificateEncodingException, OperatorCreationException, CRMFException {

		attributeMap.put(ScepObjectIdentifier.TRANS_ID, new DERSet(new DERPrintableString(message.getTransactionId().toString())));
		attributeMap.put(ScepObjectIdentifier.SENDER_NONCE, new DERSet(new DEROctetString(message.getSenderNonce().getBytes())));
		// The recipient nonce is filled from the incoming message's sender nonce, so the reply
		// echoes the value the requester sent.
		attributeMap.put(ScepObjectIdentifier.RECIPIENT_NONCE, new DERSet(new DEROctetString(message.getSenderNonce().getBytes())));

		return create(issuedCert, certs, certificateIssuer);
	}

	private byte[] create(X509Certificate cert, List<X509Certificate> sentCerts, X509CertificateIssuer certificateIssuer) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertStoreException, CMSException, IOException, CertificateAuthorityCreationException, CertificateEncodingException, OperatorCreationException, CRMFException {
		// Create a store of our local certs
		List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
		// The store holds only the issued certificate, not the chain.
		certList.add(new X509CertificateHolder(cert.getEncoded()));
		CollectionStore certs = new CollectionStore(certList);

		// Generate signed content
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addCertificates(certs);
		// Absent content with no signer info added gives a certificates-only signed structure,
		// which serves purely as a carrier for the issued certificate.
		CMSSignedData signedContent = gen.generate(new CMSAbsentContent(new ASN1ObjectIdentifier(CMSSignedDataGenerator.DATA)), false);

		// Generate enveloped content
		CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();

        // One key-transport recipient is added per sent certificate, so any holder of a matching
        // private key can open the envelope.
        for(X509Certificate reciptCert: sentCerts) {
            JceKeyTransRecipientInfoGenerator recipientInfoGenerator = new JceKeyTransRecipientInfoGenerator(reciptCert);
            edGen.addRecipientInfoGenerator(recipientInfoGenerator);
        }

        // The content cipher comes from the configured encryption algorithm, which defaults to
        // DES.
        JceCMSContentEncryptorBuilder builder = new JceCMSContentEncryptorBuilder(encryptionAlgorithm.getIdentifier());

		CMSEnvelopedData ed = edGen.generate(new CMSProcessableByteArray(signedContent.getEncoded()), builder.build());

		// Generate attributes
		Hashtable<ASN1ObjectIdentifier, Attribute> attributesMap = new Hashtable<ASN1ObjectIdentifier, Attribute>();
		// Converts each SCEP identifier to an ASN.1 attribute. Entries with a null value are
		// skipped and never appear in the signed attributes.
		for (ScepObjectIdentifier objectID : attributeMap.keySet()) {
			DERSet value = attributeMap.get(objectID);
			if (value != null) {
				Attribute attribute = new Attribute(new ASN1ObjectIdentifier(objectID.id()), value);
				attributesMap.put(attribute.getAttrType(), attribute);
			}
		}
		AttributeTable attributesTable = new AttributeTable(attributesMap);

		// Generate signing
		CMSSignedDataGenerator signedGen = new CMSSignedDataGenerator();
		JcaDigestCalculatorProviderBuilder jcaDigestProvider = new JcaDigestCalculatorProviderBuilder();
		jcaDigestProvider.setProvider( SecurityUtils.getBouncyCastleProvider() );

		JcaSignerInfoGeneratorBuilder singerInfoGenerator = new JcaSignerInfoGeneratorBuilder( jcaDigestProvider.build() );
		// The table is passed to the default generator, so the SCEP attributes are signed along
		// with the standard content-type and digest attributes it adds.
		singerInfoGenerator.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributesTable));

		// The signer key and the certificate below must come from the same identity, or the signer
		// info will not verify. Both helpers branch the same way on the issuer type.
		ContentSigner cs = getContentSigner(certificateIssuer);
		X509Certificate cacert = getCaCert(certificateIssuer);

		signedGen.addSignerInfoGenerator( singerInfoGenerator.build(cs, cacert));
		// Passing true embeds the encrypted bytes in the signed data rather than leaving them
		// detached.
		CMSSignedData signedData = signedGen.generate(new CMSProcessableByteArray(ed.getEncoded()), true);

		return signedData.getEncoded();
	}

	/**
	 * Gives the issuer's own signer for internal issuers. For an ExternalCaCertificateIssuer it
	 * builds an RSA signer from the SCEP client's private key.
	 */
	private ContentSigner getContentSigner(X509CertificateIssuer certificateIssuer) {
		if (certificateIssuer instanceof ExternalCaCertificateIssuer) {

			// The external CA's private key is not available, so the message is
			// signed with the SCEP client's own identity key instead.

			try {

				// The signature algorithm's string form is looked up as a name, for example
				// MD5withRSA, and its digest identifier is derived from that result.
				AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm.toString());
				AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

				AsymmetricKeyParameter privateKeyParam = PrivateKeyFactory.createKey(((ExternalCaCertificateIssuer)certificateIssuer).getScepClient().getKeyPair().getPrivate().getEncoded());
				return new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(privateKeyParam);

			} catch (OperatorCreationException e) {
				jamfLog.error("Op Exception", e);
			} catch (IOException e) {
				jamfLog.error("IO Exception", e);
			}

			// Reached only after either exception has been logged, so the caller gets a null
			// signer.
			return null;
		}

		ContentSigner cs = certificateIssuer.getContentSigner(signatureAlgorithm);
        return cs;
    }

	/**
	 * Picks the certificate that names the signer, kept in step with getContentSigner: the
	 * issuer's CA certificate, or the SCEP client's identity certificate for an external issuer.
	 */
	private X509Certificate getCaCert(X509CertificateIssuer certificateIssuer) {
		if (certificateIssuer instanceof ExternalCaCertificateIssuer) {
			// The external CA's private key is not available, so the SCEP client's
			// identity cert is used as the signer of the SCEP message.
			return ((ExternalCaCertificateIssuer)certificateIssuer).getScepClient().getIdentityCert();
		}

		X509Certificate cacert = certificateIssuer.getCACertificate();
		return cacert;
	}
}
