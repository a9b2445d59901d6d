/*
 * Declares creating a token for a file name and expiry time, and verifying a token with or without
 * a file name.
 */
package com.pelreren.jss.akamai.mvc;

public interface AkamaiTokenService
{
    AkamaiToken createAkamiToken(String filename, long expires);
    boolean verifyToken(AkamaiToken token);
    boolean verifyTokenForFile(AkamaiToken token, String filename);
}
