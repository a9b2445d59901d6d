/*
 * Authenticates API callers from their challenge credentials. On success it grants one fixed role
 * and attaches the account to the response, while any exception during the check leaves the result
 * invalid.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.security.Role;
import org.restlet.security.Verifier;

public class JSSUserVerifier implements Verifier {

    @Override
    public int verify(Request request, Response response) {
        // Stays invalid unless authentication returns an account, so failures and exceptions deny
        // access.
        int result = RESULT_INVALID;
        try {
            ClientInfo clientInfo = request.getClientInfo();

            ChallengeResponse cr = request.getChallengeResponse();
            String identifier = cr.getIdentifier();
            String secret = String.valueOf(cr.getSecret());
            // Identifier and secret are passed as sent, together with the client address and the
            // API login type.
            Account user = AccountHelper.authenticate(identifier, secret, request.getClientInfo().getAddress(), AccountHelper.UserLoginType.API, false, false);
            if (user != null) {
                result = RESULT_VALID;
                List<Role> roles = new ArrayList<>();
                Role role = new Role();
                role.setName("Read Accounts");
                roles.add(role);
                // Every authenticated user gets only this role, whatever privileges the account
                // holds.
                clientInfo.setRoles(roles);
                response.getAttributes().put("user", user);
            }
        } catch (Exception e) {
        }
        return result;
    }
}
