package com.pelreren.jss.akamai.mvc;

import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;

import java.util.Arrays;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeUtils;
import org.springframework.stereotype.Service;

@Service
public class AkamaiTokenServiceImpl implements AkamaiTokenService
{
    private static final Logger jamfLog = Logger.getLogger(AkamaiTokenServiceImpl.class);

    /**
     * Create a token object.
     *
     *
     * @param filename
     * @param expires
     * @return
     */
    @Override
    public AkamaiToken createAkamiToken(String filename, long expires)
    {
        AkamaiToken token = new AkamaiToken();

        token.setFilename(filename);
        token.setExpires(expires);

        // Generate a random string of numbers and letters to use as the token.
        String tokenStr = UUID.randomUUID().toString();
        // Removing the dashes leaves 32 hex characters.
        tokenStr = tokenStr.replaceAll("-", "");
        token.setToken(tokenStr);

        // Generate some extra data to include with the HMAC string.
        String salt = SecurityUtils.generateRandomString(64);
        token.setSalt(salt);
        // The salt is the HMAC-SHA256 key. Verification recomputes the same message, so
        // createAkamiToken and verifyTokenForFile must keep using generateMessage.
        byte[] digest = PasswordService.hmacSha256(generateMessage(token), salt);
        token.setHmac(digest);

        return token;
    }

    /**
     * Verify a token.
     * The file is irrelevant.
     *
     * @param token
     * @return
     */
    @Override
    public boolean verifyToken(AkamaiToken token)
    {
        return verifyTokenForFile(token, null);
    }

    /**
     * Verify a token for a specific file.
     *
     * @param token
     * @param filename
     * @return
     */
    @Override
    public boolean verifyTokenForFile(AkamaiToken token, String filename)
    {
        // Verify the token.
        byte[] digest = PasswordService.hmacSha256(generateMessage(token), token.getSalt());
        // Changing the token string, file name, expiry or salt changes the message, so the check
        // fails here.
        if(!Arrays.equals(token.getHmac(), digest)) {
            jamfLog.debug("HMAC validation failed for token: " + token.getToken());
            return false;
        }
        // Verify the token has not expired.
        if(token.getExpires() <= DateTimeUtils.currentTimeMillis()) {
            // A token whose expiry equals the current millisecond already counts as expired.
            jamfLog.debug("Token expired for token: " + token.getToken());
            return false;
        }
        // Verify the filename matches the token.
        if((filename != null) && (!filename.equalsIgnoreCase(token.getFilename()))) {
            // The comparison ignores case; a null filename skips it, as verifyToken does.
            jamfLog.debug("Filename mismatch. filename: " + filename + ", filename2: " + token.getFilename());
            return false;
        }
        return true;
    }

    /**
     * Generate a simple message for use in the HMAC.
     * 
     * @param token 
     * @return
     */
    private static String generateMessage(AkamaiToken token)
    {
        // Fields are joined without separators, e.g. token "abc", filename "f.pkg", expires 1000
        // and salt "s" give "abcf.pkg1000s".
        String message = token.getToken() + token.getFilename() + Long.toString(token.getExpires()) + token.getSalt();
        return message;
    }
}
