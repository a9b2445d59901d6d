/*
 * Outcome of checking a request signature: valid, or whether the key, the signature or the
 * algorithm failed.
 */
package com.pelreren.jss.core.security;

public enum SignatureVerification {
    VALID,
    INVALID_KEY,
    INVALID_SIGNATURE,
    INVALID_ALGORITHM
}
