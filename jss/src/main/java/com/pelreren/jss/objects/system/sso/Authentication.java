/*
 * Starts an SSO login by saving in the HTTP session where the user should land after
 * authenticating, then redirecting the browser to the SAML login path. getRequiredEndpoint picks
 * the landing path from the request URI, and getParamsForRedirect rebuilds a query string from the
 * request parameters. Their concatenation is stored under RELAY_STATE_SESSION_NAME before the
 * redirect is sent.
 */
package com.pelreren.jss.objects.system.sso;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Authentication implements SsoAction
{
    /**
     * The first three constants are landing paths stored as relay state. UAPI_ENTRYPOINT is
     * instead the substring that, when found in the request URI, selects UAPI_ENDPOINT as the
     * landing path.
     */
    protected static final String ENROLLMENT_ENDPOINT = "/enroll/";
    protected static final String OSX_SELF_SERVICE_ENDPOINT = "/selfservice2/";
    protected static final String UAPI_ENDPOINT = "/uapisamlsuccess.jsp";
    protected static final String SSO_ENDPOINT = "/saml/login";
    public static final String RELAY_STATE_SESSION_NAME = "relayState";
    public static final String UAPI_ENTRYPOINT = "/uapisamllogin";

    private final HttpServletResponse response;
    private final HttpServletRequest request;

    public Authentication(HttpServletRequest request, HttpServletResponse response)
    {
        this.response = response;
        this.request = request;
    }

    @Override
    public void execute() throws IOException
    {
        // Runs before the redirect, so the relay state is already in the session when the SAML
        // flow starts.
        addRelayStateToSession(request);
        response.sendRedirect(SSO_ENDPOINT);
    }

    private void addRelayStateToSession(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
        String redirectTo = getRequiredEndpoint(request) + getParamsForRedirect(request);
        session.setAttribute(RELAY_STATE_SESSION_NAME, redirectTo);
    }

    protected String getRequiredEndpoint(final HttpServletRequest request)
    {
        // Matching uses the lower-cased URI, but the fallback branch returns the URI in its
        // original case. For example, "/SelfService2/index.html" contains "/selfservice2/" once
        // lower-cased, so the landing path becomes just "/selfservice2/" and "index.html" is
        // dropped.
        final String requestedEndpoint = request.getRequestURI().toLowerCase();
        String ssoEndpoint = "";
        if (SsoFilter.isEnrollmentRequest(requestedEndpoint))
        {
            ssoEndpoint = ENROLLMENT_ENDPOINT;
        }
        else if (isOsxSelfServiceRequest(requestedEndpoint))
        {
            ssoEndpoint = OSX_SELF_SERVICE_ENDPOINT;
        }
        else if (isUapiRequest(requestedEndpoint))
        {
            ssoEndpoint = UAPI_ENDPOINT;
        }
        else
        {
            ssoEndpoint = request.getRequestURI();
        }
        return ssoEndpoint;
    }

    private String getParamsForRedirect(HttpServletRequest request)
    {
        String queryUrl = "";
        // Builds "?a=1&b=2" in enumeration order, keeping only the first value of each parameter
        // because getParameter is used. With no parameters it returns an empty string.
        final Enumeration params = request.getParameterNames();
        if (params.hasMoreElements())
        {
            final String firstParamName = (String) params.nextElement();
            queryUrl = "?" + firstParamName + "=" + request.getParameter(firstParamName);
            while (params.hasMoreElements())
            {
                final String paramName = (String) params.nextElement();
                queryUrl += "&" + paramName + "=" + request.getParameter(paramName);
            }
        }
        return queryUrl;
    }

    private boolean isOsxSelfServiceRequest(String requestedEndpoint)
    {
        return requestedEndpoint.contains(OSX_SELF_SERVICE_ENDPOINT);
    }

    private boolean isUapiRequest(String requestedEndpoint)
    {
        return requestedEndpoint.contains(UAPI_ENTRYPOINT);
    }
}
