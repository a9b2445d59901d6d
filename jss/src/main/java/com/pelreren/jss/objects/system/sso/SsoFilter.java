/*
 * Servlet filter that decides, per request, whether SSO handling replaces normal processing.
 * doFilter first asks isSsoRequiredForRequest, which needs the matching SSO flag from the cached
 * SSOSettingsHelper settings and rules out failover access, anonymous invitations, anonymous Self
 * Service and policy resource requests. If SSO applies, dispatchSsoAction picks one action in a
 * fixed order: local logout, denial of a rejected failover attempt, authentication when no user is
 * in the session, or denial when the session user has no privileges. A chosen action is executed
 * and the chain stops; otherwise the request passes on unchanged.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SsoFilter implements Filter
{
    /**
     * All three paths are lowercase because they are matched against lowercased URIs. The plain
     * Self Service path is also a substring of the auth path, which is why
     * isAnonymousSelfServiceAccess tests the auth path first.
     */
    protected static final String OSX_SELF_SERVICE_ENDPOINT = "/selfservice2/";
    protected static final String OSX_SELF_SERVICE_AUTH_ENDPOINT = "/selfservice2/ssoauth";
    protected static final String SELF_SERVICE_POLICY_ENDPOINT = "/selfservice2/ssresource";

    public void init(FilterConfig filterConfig) throws ServletException
    {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        if(isSsoRequiredForRequest(req))
        {
            SsoAction action = dispatchSsoAction(req, res);
            if(action != null)
            {
                // Returning here keeps the chain from running, so the action alone produces the
                // response.
                action.execute();
                return;
            }
        }

        chain.doFilter(request, response);
    }

    public void destroy()
    {

    }

    /**
     * Matches anywhere in the string, so "/app/enroll/x" counts. isSsoEnabled passes an already
     * lowercased URI.
     */
    public static boolean isEnrollmentRequest(String requestedEndpoint)
    {
        for (JSSEnrollmentEndpoint endpoint : JSSEnrollmentEndpoint.values())
        {
            if(requestedEndpoint.contains(endpoint.getValue()))
                return true;
        }

        return false;
    }

    enum JSSEnrollmentEndpoint
    {
        ENROLL("/enroll/"),
        ENROL("/enrol/"),
        REGISTER("/register/");

        private final String value;

        private JSSEnrollmentEndpoint(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * All five conditions must hold. Because && short-circuits, the settings flags are checked
     * first, and the invitation lookups run only when SSO is on and the request is not failover
     * access.
     */
    protected boolean isSsoRequiredForRequest(HttpServletRequest request)
    {
        return isSsoEnabled(request) && !isFailoverAccessRequest(request) && !isAnonymousEnrollInvitation(request) &&
                !isAnonymousSelfServiceAccess(request) && !isSelfServicePolicyRequest(request);
    }

    /**
     * Only the presence of the failover parameter matters, not its value. Failover with neither
     * credential skips SSO. With both credentials the user's privilege decides. With only one
     * credential, or without failover, the result is false, and dispatchSsoAction then denies any
     * request still carrying failover.
     */
    protected boolean isFailoverAccessRequest(HttpServletRequest request)
    {
        String userName = request.getParameter("username");
        String password = request.getParameter("password");
        String isFailoverRequest = request.getParameter("failover");

        if (isFailoverRequest != null && userName == null && password == null)
        {
            return true;
        }
        else if (isFailoverRequest != null && userName != null && password != null)
        {
            // with credentials, only users holding the settings update privilege bypass SSO
            return isUserEligibleForFailoverAuth(userName);
        }
        return false;
    }

    /**
     * Only the account found by name is checked, and the password is never compared here. The
     * account qualifies when its privileges contain a Privilege built from the settings' update
     * privilege.
     */
    protected boolean isUserEligibleForFailoverAuth(String userName)
    {
        Account user = AccountHelper.getUserByName(userName, true);
        return user != null && user.getPrivileges().contains(new Privilege(SSOSettingsHelper.getSsoSettings().getPrivilegeUpdate()));
    }

    /**
     * The mobile device invitation is looked up first, so a string that matches one never reaches
     * the computer invitation lookup. An unknown invitation string yields false.
     */
    protected boolean isAnonymousEnrollInvitation(HttpServletRequest request)
    {
        String invitation = request.getParameter("invitation");
        if(invitation == null)
            return false;
        MobileDeviceInvitation mobileDeviceInvitation = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString(invitation);
        if(mobileDeviceInvitation != null)
            return !mobileDeviceInvitation.isLoginRequired();

        ComputerInvitation computerInvitation = ComputerInvitationHelper.getByInvitation(invitation);
        if(computerInvitation != null)
            return !computerInvitation.isLoginRequired();

        return false;
    }

    protected boolean isSelfServicePolicyRequest(HttpServletRequest request)
    {
        // The context path is stripped before matching. For example, context "/app" and URI
        // "/app/selfservice2/ssresource/x" give "/selfservice2/ssresource/x", which starts with
        // the policy path and returns true.
        String requestedEndpoint = request.getRequestURI().substring(request.getContextPath().length()).toLowerCase();

        if(requestedEndpoint.startsWith(SELF_SERVICE_POLICY_ENDPOINT))
        {
            return true;
        }

        return false;
    }

    /**
     * The auth path is rejected first because it also contains the plain Self Service path. Under
     * the Self Service path, login levels 0 and 1 both count as anonymous access; any other level,
     * or any other path, returns false.
     */
    protected boolean isAnonymousSelfServiceAccess(HttpServletRequest request)
    {
        String requestedEndpoint = request.getRequestURI().toLowerCase();

        if(requestedEndpoint.contains(OSX_SELF_SERVICE_AUTH_ENDPOINT))
        {
            return false;
        }

        if(requestedEndpoint.contains(OSX_SELF_SERVICE_ENDPOINT))
        {
            if(SelfServiceHelper.getSelfService().getUserLoginLevel() == 0)
            {
                return true;
            }
            else if(SelfServiceHelper.getSelfService().getUserLoginLevel() == 1)
            {
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Order matters. Logout wins even when a failover parameter is present. A failover parameter
     * that reaches this point was already rejected by isFailoverAccessRequest and is denied. Next,
     * a request with no session user must authenticate, and finally a session user without
     * privileges is denied. A null result lets the chain proceed.
     */
    protected SsoAction dispatchSsoAction(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        SsoAction action = null;
        if (isLocalLogoutRequest(request)) {
            action = new LocalLogout(request, response);
        } else if(isInvalidFailoverRequest(request)) {
            action = new AccessDenied(request, response);
        } else if (isAuthenticationRequired(request)) {
            action = new Authentication(request, response);
        } else if (isSsoUserNotMatched(request)) {
            action = new AccessDenied(request, response);
        }
        return action;
    }

    private boolean isInvalidFailoverRequest(HttpServletRequest request) {
        return request.getParameter("failover") != null;
    }

    /**
     * Uses the last path segment. For example, "/app/logout.html" gives "logout.html" and matches,
     * while a URI ending in "/" gives an empty string and does not.
     */
    protected boolean isLocalLogoutRequest(HttpServletRequest request)
    {
        String requestedPageName = request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1);
        return (requestedPageName.equals("logout.html") || requestedPageName.equals("logout"));
    }

    /**
     * The "user" attribute is preferred, with "selfServiceUser" as the fallback, and a missing
     * user counts as not matched. A user is rejected only when both the global privileges and the
     * per-site privilege strings are empty.
     */
    protected boolean isSsoUserNotMatched(HttpServletRequest request)
    {
        Account user = (Account) request.getSession().getAttribute("user");
        if (user == null)
        {
            user = (Account) request.getSession().getAttribute("selfServiceUser");
            if (user == null)
                return true;
        }
        return user.getPrivileges().isEmpty() && user.getPrivilegeStringsBySiteID().isEmpty();
    }

    /**
     * The JSS flag gates everything. Self Service paths then follow the OSX flag, enrollment paths
     * follow the enrollment flag, and any other path is exempt when bypass is on. For example,
     * with JSS on, OSX off and URI "/selfservice2/x", the result is false and the filter passes
     * the request through.
     */
    private boolean isSsoEnabled(HttpServletRequest request)
    {
        if (!SSOSettingsHelper.isSsoEnabledForJss())
        {
            return false;
        }
        else if (request.getRequestURI().toLowerCase().contains(OSX_SELF_SERVICE_ENDPOINT.toLowerCase()))
        {
            return SSOSettingsHelper.isSsoEnabledForOSX();
        }
        else if (isEnrollmentRequest(request.getRequestURI().toLowerCase()))
        {
            return SSOSettingsHelper.isSsoEnabledForEnrollment();
        }
        else
        {
            if(SSOSettingsHelper.isSsoBypassEnabled())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Either session attribute is enough to count as logged in; only a session with neither
     * requires authentication.
     */
    protected boolean isAuthenticationRequired(HttpServletRequest request)
    {
        Account jssUser = (Account) request.getSession().getAttribute("user");
        if (jssUser != null)
            return false;

        Account selfServiceUser = (Account) request.getSession().getAttribute("selfServiceUser");
        if (selfServiceUser != null)
            return false;

        return true;
    }
}
