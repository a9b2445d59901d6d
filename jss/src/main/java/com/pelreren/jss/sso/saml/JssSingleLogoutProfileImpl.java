package com.pelreren.jss.sso.saml;

import org.opensaml.common.SAMLException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.websso.SingleLogoutProfileImpl;

/**
 * Skips the logout request processing when there are no credentials,
 * reporting the request as processed.
 */
public class JssSingleLogoutProfileImpl extends SingleLogoutProfileImpl {

    @Override
    public boolean processLogoutRequest(SAMLMessageContext context, SAMLCredential credential) throws SAMLException {
        // Without credentials there is no local SAML session to end, so the request is reported as
        // processed and the parent is not called.
        if (credential == null) {
            return true;
        }
        return super.processLogoutRequest(context, credential);
    }

}
