/*
 * Checks a parsed request signature against the payload bytes and reports which part failed, and
 * validates a public key string.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.security.RequestSignature;
import com.pelreren.jss.core.security.SignatureVerification;

public interface RequestSignatureService {

    SignatureVerification verifySignature(RequestSignature signature, byte[] payload);
    boolean isValidPublicKey(String publicKey);
}
