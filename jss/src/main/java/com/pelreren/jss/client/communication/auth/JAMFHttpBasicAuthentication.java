/*
 * Resolves the user from a Basic Authorization header. It decodes the base64 text after the first
 * space and checks the name and password through AccountHelper, along with the caller's remote
 * address. Any failure yields null instead of an exception.
 */
package com.pelreren.jss.client.communication.auth;

import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.EncodingUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class JAMFHttpBasicAuthentication extends JAMFHttpAuthentication
{
    private static final Logger jamfLog = Logger.getLogger(JAMFHttpBasicAuthentication.class);

    public JAMFHttpBasicAuthentication(HttpServletRequest request)
    {
        super(request);
    }

    public Account getUser()
    {
        Account outputUser = null;

        try {
            String auth = request.getHeader("Authorization");
            int positionOfBreak = auth.indexOf(' ');

            // The check needs a non-empty scheme before the space; a header with no space leaves
            // the user null.
            if (positionOfBreak > 0) {
                String base64Content = auth.substring(positionOfBreak + 1);

                String usernameAndPassword = new String(EncodingUtils.base64Decode(base64Content), EncodingUtils.DEFAULT_CHARSET);
                // The limit of 2 splits only at the first colon, so a password may contain colons:
                // "ann:a:b" gives user "ann" and password "a:b". Text with no colon gives one
                // element, so no login is tried.
                String[] usernameAndPasswordArray = usernameAndPassword.split(":", 2);
                if (usernameAndPasswordArray.length == 2) {
                    String username = usernameAndPasswordArray[0];
                    String password = usernameAndPasswordArray[1];
                    outputUser = AccountHelper.authenticate(username, password, request.getRemoteAddr(), AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
                }
            }
        } catch (Exception e) {
            // Decoding errors and a null header both end here and are logged. The stack trace is
            // logged only at debug level.
            jamfLog.warn("Unable to parse username/password - " + e.getLocalizedMessage());
            jamfLog.debug("Exception", e);
            outputUser = null;
        }

        return outputUser;
    }
}
