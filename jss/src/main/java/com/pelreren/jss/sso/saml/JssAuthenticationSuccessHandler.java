package com.pelreren.jss.sso.saml;

import com.pelreren.jss.core.service.AccountService;
import com.pelreren.jss.core.service.SamlTokenService;
import com.pelreren.jss.objects.system.sso.AccessDenied;
import com.pelreren.jss.objects.system.sso.SessionConflict;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.LocalizationUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.EncoderConstants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.SAMLRelayStateSuccessHandler;

/**
 * Reimplementation of Spring's SAMLRelayStateSuccessHandler that matches the SAML user with a JSS
 * account, denies disabled, unprivileged or conflicting users, and otherwise stores the user in the
 * session and redirects to the RelayState with a SAMLRequest token where one is needed.
 */
public class JssAuthenticationSuccessHandler extends SAMLRelayStateSuccessHandler {

    /*
        Session key under which a SAML user is stored when logging in to Self Service.
    */
    private static final String SELF_SERVICE_USER_SESSION_KEY = "selfServiceUser";
    /**
     * Key for the regular JSS user in the session, also checked when looking for a conflicting
     * sign-in.
     */
    private static final String USER_SESSION_KEY = "user";

    // Placeholder ID for SAML users who can authenticate against the JSS because they match groups.
    private static final int GROUP_MATCHED_USER_ID = -1;

    @Autowired
    private SamlTokenService tokenService;
    @Autowired
    private AccountService accountService;


    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Authentication authentication) throws ServletException, IOException {
        // Order matters: disabled accounts are rejected before privilege checks, and a session
        // conflict is checked only for otherwise valid users, so each case logs its own login
        // status.
        Account user = getAuthenticatedUser(authentication, request);
        if (user.getAccountStatus() == Account.AccountStatus.Disabled) {
            AccountHelper.createLoginEvent(user.getName(), AccountHelper.LoginStatus.LOCKED_OUT, request.getRemoteAddr(), AccountHelper.UserLoginType.SSO);
            new AccessDenied(request, response).execute();
        } else if (user.getPrivileges().isEmpty() && user.getPrivilegeStringsBySiteID().isEmpty()) {
            AccountHelper.createLoginEvent(user.getName(), AccountHelper.LoginStatus.NOT_AUTHORIZED, request.getRemoteAddr(), AccountHelper.UserLoginType.SSO);
            new AccessDenied(request, response).execute();
        } else if (isDifferentUserAlreadySignedIn(request, user)) {
            AccountHelper.createLoginEvent(user.getName(), AccountHelper.LoginStatus.NOT_AUTHORIZED, request.getRemoteAddr(), AccountHelper.UserLoginType.SSO);
            new SessionConflict(request, response).execute();
        } else {
            AccountHelper.createLoginEvent(user.getName(), AccountHelper.LoginStatus.SUCCESSFUL, request.getRemoteAddr(), AccountHelper.UserLoginType.SSO);
            // The session is written only on success, so a denied or conflicting login never
            // replaces the user already stored.
            addSamlUserToJssSession(request, getSessionKey(authentication), user);
            redirectWithToken(request, response, authentication, user);
        }
    }

    /**
     * Redirects with the RelayState and a SAMLRequest token, if present.
     * This method is essentially the same as SAMLRelayStateSuccessHandler.onAuthenticationSuccess, but
     * adds the SAMLRequest token.
     */
    private void redirectWithToken(HttpServletRequest request,
                                   HttpServletResponse response,
                                   Authentication authentication,
                                   Account user)
            throws IOException, ServletException {
        Object credentials = authentication.getCredentials();
        if (credentials instanceof SAMLCredential) {
            SAMLCredential samlCredential = (SAMLCredential) credentials;
            // The RelayState is passed through getTargetURL, which replaces non-local targets, so
            // it cannot send the user to another host.
            String relayStateURL = getTargetURL(request, response, samlCredential.getRelayState(), user);
            if (relayStateURL != null) {
                log.debug("Redirecting to RelayState Url: " + samlCredential.getRelayState());
                getRedirectStrategy().sendRedirect(request, response, relayStateURL);
                return;
            }
        }

        // Reached when the credentials are not SAML ones or no target URL was resolved; the parent
        // handler then picks the redirect.
        super.onAuthenticationSuccess(request, response, authentication);
    }

    /**
     * Resolves the target URL from the RelayState, falling back to determineTargetUrl, and then adds a
     * token for services that need one.
     */
    private String getTargetURL(HttpServletRequest request,
                                HttpServletResponse response,
                                String relayState,
                                Account user) {
        // A missing or off-server RelayState falls back to the default target URL.
        if (relayState == null || !isLocalTarget(request, relayState)) {
            relayState = determineTargetUrl(request, response);
        }

        // Self Service and enrollment targets are returned without a SAMLRequest token.
        if (relayState != null && (relayState.contains("/selfservice2/") || relayState.contains("/enroll/"))) {
            return relayState;
        }

        try {
            // A null relayState reaching here makes URIBuilder throw; a malformed one is rethrown
            // unchecked.
            return new URIBuilder(relayState)
                    .addParameter("SAMLRequest", tokenService.createToken(accountService.getAccount(user)))
                    .build()
                    .toString();
        } catch (URISyntaxException syntaxException) {
            throw new RuntimeException(syntaxException);
        }
    }

    /**
     * Checks that the URL is either a relative path or points to this server, either by the
     * host of the request or by the configured JSS server URL.
     */
    private boolean isLocalTarget(HttpServletRequest request, String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            // Relative paths only: a protocol-relative "//host/x" has no parsed host here but
            // would still leave the server, so it is refused.
            return uri.getScheme() == null && uri.getRawAuthority() == null && !url.startsWith("//");
        }
        // Any scheme but http or https, such as javascript:, is never treated as local.
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        if (host.equalsIgnoreCase(request.getServerName())) {
            return true;
        }
        // Only the host of the configured HTTPS server URL is compared; scheme and port are
        // ignored.
        String jssServerUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        if (StringUtils.isNotBlank(jssServerUrl)) {
            try {
                return host.equalsIgnoreCase(new URI(jssServerUrl).getHost());
            } catch (URISyntaxException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * If the user is logged in, and it's not the same SAML user who is trying to login,
     * we use this function to tell the user that they can't do that.
     *
     * @return If there was a session conflict
     */
    private boolean isDifferentUserAlreadySignedIn(HttpServletRequest request, Account samlUser) {
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute(USER_SESSION_KEY) != null) {
            Account userFromSession = (Account) session.getAttribute(USER_SESSION_KEY);
            // Group-matched users all share the placeholder ID, so they are told apart by name
            // instead.
            if (userFromSession.getID() == GROUP_MATCHED_USER_ID) {
                return !StringUtils.equals(userFromSession.getName(), samlUser.getName());
            }
            // Accounts matched by name ID are compared by their JSS account ID.
            return userFromSession.getID() != samlUser.getID();
        }
        return false;
    }

    /**
     * Place the user in the JSS session, so other parts of the JSS can access it
     */
    private void addSamlUserToJssSession(HttpServletRequest request, String sessionKey, Account user) {
        // Creates a session if none exists yet.
        request.getSession().setAttribute(sessionKey, user);
    }

    /**
     * Take the authentication JSS found and set some things on the user so they can be used
     */
    private Account getAuthenticatedUser(Authentication authentication, HttpServletRequest request) {
        SamlUser samlUser = SamlHelper.getSamlUser(authentication);
        Account user = SamlHelper.matchSamlUserWithJSS(samlUser);
        user.setLocale(LocalizationUtils.getLocale(request));
        // A fresh token is issued on every SSO login, so a previous session token is never reused.
        user.setSessionToken(generateCsrfProtectionToken());
        return user;
    }


    /**
     * Generates a 32 character random alpha-numeric String
     */
    private String generateCsrfProtectionToken() {
        return ESAPI.randomizer().getRandomString(32, EncoderConstants.CHAR_ALPHANUMERICS);
    }

    /**
     * Chooses the session key from the RelayState: a Self Service URL uses the Self Service
     * session key, anything else uses the JSS user session key.
     */
    private String getSessionKey(Authentication authentication) {
        // Assumes SAML credentials; other credential types throw ClassCastException here.
        SAMLCredential samlCredential = (SAMLCredential) authentication.getCredentials();
        String relayState = samlCredential.getRelayState();
        if (relayState != null && relayState.contains("/selfservice2/")) {
            return SELF_SERVICE_USER_SESSION_KEY;
        }
        return USER_SESSION_KEY;
    }
}
