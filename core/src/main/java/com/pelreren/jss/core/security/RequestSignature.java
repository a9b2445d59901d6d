/*
 * Parses and holds the three parts of a signature header: a key id, an algorithm name and the
 * signature text. fromHeader is the parsing path. The constructor and getters only carry the
 * values, which cannot change after construction.
 */
package com.pelreren.jss.core.security;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RequestSignature {

    /**
     * Needs the three quoted fields in exactly this order, separated by a comma and one space. The
     * reluctant groups stop each value at its first closing quote.
     */
    private static final Pattern headerPattern = Pattern.compile("keyId=\"(.*?)\", algorithm=\"(.*?)\", signature=\"(.*?)\"");
    private final String keyId;
    private final String algorithm;
    private final String signature;

    public RequestSignature(String keyId, String algorithm, String signature) {
        this.keyId = keyId;
        this.algorithm = algorithm;
        this.signature = signature;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "RequestSignature [keyId=" + keyId + ", algorithm=" + algorithm + ", signature=" + signature + "]";
    }

    /**
     * Returns null for a null header or for any text that does not match the whole pattern, such
     * as reordered fields, so callers must check for null. Example: keyId="k1", algorithm="a",
     * signature="s" gives k1, a and s.
     */
    public static RequestSignature fromHeader(String signatureHeader) {
        if (signatureHeader == null) return null;
        Matcher matcher = headerPattern.matcher(signatureHeader);
        if (matcher.matches() && matcher.groupCount() == 3) {
            String keyId = matcher.group(1);
            String algorithm = matcher.group(2);
            String signature = matcher.group(3);
            return new RequestSignature(keyId, algorithm, signature);
        } else {
            return null;
        }
    }
}
