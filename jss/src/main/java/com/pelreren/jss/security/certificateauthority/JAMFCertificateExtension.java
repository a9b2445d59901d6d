package com.pelreren.jss.security.certificateauthority;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * One X.509 extension that a certificate template asks the issuer to add: its OID, whether it is
 * critical, and its value.
 */
public class JAMFCertificateExtension
{
	private final ASN1ObjectIdentifier oid;
	private final boolean critical;
	private final ASN1Encodable value;

	/**
	 * Stores the three values as given; nothing checks that the value suits the OID or that any
	 * argument is non-null.
	 */
	public JAMFCertificateExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value)
	{
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	public ASN1ObjectIdentifier getOid()
	{
		return oid;
	}

	public boolean isCritical()
	{
		return critical;
	}

	public ASN1Encodable getValue()
	{
		return value;
	}
}
