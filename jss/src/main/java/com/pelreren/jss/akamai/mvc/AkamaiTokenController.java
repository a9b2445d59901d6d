/*
 * Handles GET /verify/{file} by rebuilding a signed token from the path and query parameters and
 * asking the injected token service to verify it for that file name. A blank parameter gives 400,
 * and an expiry that is not a long, an hmac that fails base64 decoding or decodes to no bytes, or
 * a token the service rejects gives 403. A verified token is answered with the cloud distribution
 * point's secondary auth status code, or 200 when no distribution point exists.
 */
package com.pelreren.jss.akamai.mvc;

import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.utils.EncodingUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Verifies signed file tokens.
 *
 */
@Controller
public class AkamaiTokenController
{
    private static final Logger jamfLog = Logger.getLogger(AkamaiTokenController.class);

    @Autowired
    private AkamaiTokenService tokenService; 

    /**
     * The ".*" pattern keeps dots in the file path variable, so a name such as "pkg.dmg" arrives
     * whole instead of losing its extension to suffix matching.
     */
    @RequestMapping(value = "/verify/{file:.*}", method = RequestMethod.GET)
    public ResponseEntity<String> verifyFile(@RequestParam(value = "token", required = true) String token,
                                             @PathVariable("file") String file,
                                             @RequestParam(value = "salt", required = true) String salt,
                                             @RequestParam(value = "expires", required = true) String expiresStr,
                                             @RequestParam(value = "hmac", required = true) String hmacStr)
    {
        jamfLog.debug("BEGIN /verify/");
        jamfLog.debug("token: " + token);
        jamfLog.debug("file: " + file);
        jamfLog.debug("expires: " + expiresStr);
        jamfLog.debug("salt: " + salt);
        jamfLog.debug("hmac: " + hmacStr);


        // The parameters are marked required, but whitespace-only values still arrive, so blank
        // values are rejected here.
        if(StringUtils.isBlank(token) ||
           StringUtils.isBlank(file)  ||
           StringUtils.isBlank(salt)  ||
           StringUtils.isBlank(expiresStr) ||
           StringUtils.isBlank(hmacStr))
        {
            return new ResponseEntity<String>(HttpStatus.BAD_REQUEST);
        }

        // Null marks a failed parse, so the single check below covers both conversion failures.
        byte[] hmac = null;
        Long expires = null;
        try {
            expires = Long.parseLong(expiresStr);
        }
        catch (NumberFormatException e) {
            jamfLog.debug("Failed to parse expiresStr");
        }
        try {
            hmac = EncodingUtils.base64Decode(hmacStr);
        }
        catch (Exception e) {
            jamfLog.debug("Failed to decode hmac.");
        }
        // Malformed expiry or hmac answers 403 rather than 400, the same as a token that fails
        // verification.
        if(expires == null || hmac == null || hmac.length <= 0) {
            jamfLog.debug("END /verify/ 403");
            return new ResponseEntity<String>(HttpStatus.FORBIDDEN);
        }

        // The token carries the path's file name, and the same name is passed again so the service
        // compares the signed name with the requested one.
        AkamaiToken tkn = new AkamaiToken();
        tkn.setToken(token);
        tkn.setFilename(file);
        tkn.setSalt(salt);
        tkn.setHmac(hmac);
        tkn.setExpires(expires);

        // Check to see if the token is valid.
        if(tokenService.verifyTokenForFile(tkn, tkn.getFilename())) {

            // Stays 200 when no cloud distribution point is configured.
            int statusCode = 200;
            CloudDistributionPoint cdp = CloudDistributionPointHelper.getCloudDistributionPointObject();
            if(cdp != null) {
                statusCode = cdp.getSecondaryAuthStatusCode();
            }
            jamfLog.debug("END /verify/ " + statusCode);
            // HttpStatus.valueOf throws IllegalArgumentException for a code it does not know.
            return new ResponseEntity<String>(HttpStatus.valueOf(statusCode));
        }

            // Reached only when the service rejects the token.
            jamfLog.debug("END /verify/ 403");
        return new ResponseEntity<String>(HttpStatus.FORBIDDEN); 
    }
}
