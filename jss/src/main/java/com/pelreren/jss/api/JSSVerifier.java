package com.pelreren.jss.api;

import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.security.Role;
import org.restlet.security.Verifier;

/**
 * Provides authentication and authorization decisions for the API
 *
 */
public class JSSVerifier implements Verifier {
    private static final Logger jamfLog = Logger.getLogger(JSSVerifier.class);

    @Override
    public int verify(Request request, Response response) {
        int result = RESULT_INVALID;
        try {
            ClientInfo clientInfo = request.getClientInfo();
            ChallengeResponse cr = request.getChallengeResponse();
            String identifier = cr.getIdentifier();
            String secret = String.valueOf(cr.getSecret());
            if (StringUtils.isNotBlank(identifier)) {
                try {
                    // The username is URL-decoded and trimmed before authenticating; a decoding
                    // failure keeps the raw value. The password is used as sent.
                    identifier = URLDecoder.decode(identifier, "UTF-8").trim();
                } catch (UnsupportedEncodingException e) {
                }
            }
            Account user = AccountHelper.authenticate(identifier, secret, request.getClientInfo().getAddress(), AccountHelper.UserLoginType.API, false, false);
            if (user != null) {
                result = RESULT_VALID;
                Set<Privilege> privileges = null;
                // if this is a full access user, just grab their privileges
                if (Account.FULL_ACCESS == user.getAccessLevel()) {
                    privileges = new HashSet<>(user.getPrivileges());
                } // otherwise grab the privileges from the current site and add read sites
                else {
                    // A failure here, or a current site with no privileges, leaves the user no roles.
                    try {
                        // Reload the user object with sitePrivileges = true
                        // this will load their site specific privileges that they
                        // posess from the Site assignments.
                        user = AccountHelper.authenticate(identifier, secret, request.getClientInfo().getAddress(), AccountHelper.UserLoginType.API, false, true);

                        // load up the user's privileges for the current site
                        privileges = new HashSet<>((Collection) user.getPrivilegesBySiteID().get(Integer.valueOf(user.getCurrentSiteID())));

                        // add read site, so the user knows what site they are in
                        privileges.add(new Privilege("Read Sites"));

                    } catch (Exception e) {
                        privileges = new HashSet<>();
                    }
                }
                // add the user's roles
                List<Role> roles = new ArrayList<>();
                // Each non-blank privilege name becomes one Restlet role, so authorizers must
                // match privilege names exactly.
                for (Privilege next : privileges) {
                    String privilege = next.getPrivilege();
                    if (StringUtils.isNotBlank(privilege)) {
                        Role role = new Role();
                        role.setName(privilege);
                        roles.add(role);
                    }
                }
                clientInfo.setRoles(roles);
                // and set the user's account to be attached to the response attributes
                response.getAttributes().put("user", user);
            }
        } catch (Exception e) {
            // The first request arrives without credentials, so getChallengeResponse returns null
            // and this path is expected rather than an error.
            jamfLog.debug("First call NPE needed to issue ChallengeResponse: " + e);
        }
        return result;
    }
}
