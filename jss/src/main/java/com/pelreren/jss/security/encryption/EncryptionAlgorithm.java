/*
 * Maps algorithm names and ASN.1 object identifiers onto a fixed set of constants, each carrying
 * its identifier. Name lookup falls back to None, while identifier lookup falls back to DES.
 */
package com.pelreren.jss.security.encryption;

import com.pelreren.jss.utils.SecurityUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.cms.CMSAlgorithm;

public enum EncryptionAlgorithm {
	AES256(CMSAlgorithm.AES256_CBC),
	AES192(CMSAlgorithm.AES192_CBC),
	AES128(CMSAlgorithm.AES128_CBC),
	TripleDES(SMIMECapability.dES_EDE3_CBC),
	DES(SMIMECapability.dES_CBC),
	CMSEnveloped(SecurityUtils.GENERIC_CMS),
	None(SecurityUtils.NO_ENCRYPTION_OID);

    private static Logger jamfLog = Logger.getLogger(EncryptionAlgorithm.class);

	private ASN1ObjectIdentifier oid;
	EncryptionAlgorithm(ASN1ObjectIdentifier oid) {
		this.oid = oid;
	}

	public ASN1ObjectIdentifier getIdentifier() {
		return oid;
	}

	/**
	 * Matches the constant name ignoring case, so "aes128" gives AES128. Blank or unknown text
	 * gives None.
	 */
	public static EncryptionAlgorithm fromString(String s) {
		if (StringUtils.isBlank(s)) return None;

		EncryptionAlgorithm output = None;

		for (EncryptionAlgorithm sig : EncryptionAlgorithm.values()) {
			if (sig.toString().equalsIgnoreCase(s)) {
				output = sig;
				break;
			}
		}
		return output;
	}

	/**
	 * Compares the parsed identifier's dotted string with each constant's in declaration order. A
	 * well-formed but unknown identifier keeps the DES default, and a malformed one is logged as a
	 * warning and also yields DES.
	 */
	public static EncryptionAlgorithm getAlgorithmForOID(String encryptionAlgOID) {
        EncryptionAlgorithm output = DES;
        try {
            ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(encryptionAlgOID);
            if (oid != null) {
                for (EncryptionAlgorithm alg : EncryptionAlgorithm.values()) {
                    if (oid.getId().equals(alg.getIdentifier().getId())) {
                        output = alg;
                        break;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            jamfLog.warn("Unknown algorithm " + encryptionAlgOID);
            jamfLog.debug("Exception", e);
        }
        return output;
    }

}
