/*
 * Names the supported signature kinds, each tied to an ASN.1 object identifier, and maps external
 * text or OID strings onto them. The RSA constants carry the digest OIDs from CMSAlgorithm, so an
 * OID lookup here resolves a digest OID to its RSA variant. CMS and None take their identifiers
 * from SecurityUtils.
 */
package com.pelreren.jss.security;

import com.pelreren.jss.utils.SecurityUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;

public enum SignatureAlgorithm
{
    SHA512withRSA(CMSAlgorithm.SHA512),
    SHA256withRSA(CMSAlgorithm.SHA256),
    SHA1withRSA(CMSAlgorithm.SHA1),
    MD5withRSA(CMSAlgorithm.MD5),
    CMS(SecurityUtils.GENERIC_CMS),
    None(SecurityUtils.NO_SIGNATURE_OID);

    private static Logger jamfLog = Logger.getLogger(SignatureAlgorithm.class);

    private ASN1ObjectIdentifier oid;

    SignatureAlgorithm(ASN1ObjectIdentifier oid)
    {
        this.oid = oid;
    }

    /**
     * Matches the constant name case-insensitively, so "sha256withrsa" gives SHA256withRSA. Blank
     * or unmatched input gives None rather than null.
     */
    public static SignatureAlgorithm fromString(String s)
    {
        if (StringUtils.isBlank(s))
        {
            return None;
        }
        SignatureAlgorithm output = None;
        for (SignatureAlgorithm sig : SignatureAlgorithm.values())
        {
            if (sig.toString().equalsIgnoreCase(s))
            {
                output = sig;
                break;
            }
        }
        return output;
    }

    public ASN1ObjectIdentifier getIdentifier()
    {
        return oid;
    }

    /**
     * Defaults to MD5withRSA both when no constant's identifier matches and when the string is not
     * a valid OID. In the second case the ASN1ObjectIdentifier constructor throws
     * IllegalArgumentException, which is logged here and not rethrown.
     */
    public static SignatureAlgorithm getAlgorithmForOID(String digestAlgOID)
    {
        SignatureAlgorithm output = SignatureAlgorithm.MD5withRSA;
        try
        {
            ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(digestAlgOID);
            if (oid != null)
            {
                for (SignatureAlgorithm alg : SignatureAlgorithm.values())
                {
                    // Compares dotted-decimal strings in declaration order, and the first match
                    // wins.
                    if (oid.getId().equals(alg.getIdentifier().getId()))
                    {
                        output = alg;
                        break;
                    }
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            jamfLog.warn("Unknown algorithm " + digestAlgOID);
            jamfLog.debug("Exception", e);
        }
        return output;
    }
}
