/*
 * Checks the hostname, port and ssl fields of an HTTP request and writes them to an LDAPServer.
 * The rest goes to an LpsRequestProcessor built from the same response, server and request.
 * processValidServerAddressRequest does no checking of its own. It records whether any address
 * field changed and passes that flag to the LPS processor.
 */
package com.pelreren.jss.objects.system.ldap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ServerAddressRequestProcessor {

    public static final int LDAP_DEFAULT_PORT = 389;
    public static final int LDAP_DEFAULT_SSL_PORT = 636;

    public static final Range<Long> VALID_PORT_NUMBER_RANGE = Range.between(1L, 65535L);

    private final LDAPServerHTMLResponse ldapServerHTMLResponse;
    private final LDAPServer ldapServer;
    private final HttpServletRequest httpServletRequest;
    protected LpsRequestProcessor lpsRequestProcessor;

    public ServerAddressRequestProcessor(LDAPServerHTMLResponse ldapServerHTMLResponse, LDAPServer ldapServer, HttpServletRequest httpServletRequest) {
        this.ldapServerHTMLResponse = ldapServerHTMLResponse;
        this.ldapServer = ldapServer;
        this.httpServletRequest = httpServletRequest;
        lpsRequestProcessor = new LpsRequestProcessor(ldapServerHTMLResponse, ldapServer, httpServletRequest);
    }

    public boolean validateServerAddressSettings() {
        boolean isValid = true;

        // Only the hostname is checked here; a missing or malformed port is not an error because
        // parseRequestedPort falls back to a default. A blank hostname also skips the LPS proxy
        // checks, so at most this one error is added.
        if (StringUtils.isBlank(getRequestedHostname())) {
            isValid = false;
            ldapServerHTMLResponse.addErrorToRequest("hostname", "");
        }

        if (isValid) {
            isValid = lpsRequestProcessor.validateLpsProxyServerSettings();
        }
        return isValid;
    }

    public void processValidServerAddressRequest() {
        boolean serverAddressChanged = false;
        // Each of the three fields is compared with the stored value and written only when
        // different; any difference sets serverAddressChanged for the LPS processor.
        if (!StringUtils.equals(getRequestedHostname(), ldapServer.getHostname())) {
            serverAddressChanged = true;
            ldapServer.setHostname(getRequestedHostname());
        }
        if (parseRequestedPort() != ldapServer.getPort()) {
            serverAddressChanged = true;
            ldapServer.setPort(parseRequestedPort());
        }
        if (isSslRequested() != ldapServer.isSsl()) {
            serverAddressChanged = true;
            ldapServer.setSsl(isSslRequested());
        }
        lpsRequestProcessor.processValidLpsRequest(serverAddressChanged);
    }

    protected boolean isRequestedPortValid() {
        // toLong gives -1 for a null or non-numeric value, which lies outside 1 to 65535, so a
        // missing port counts as invalid; "70000" and "abc" are both invalid.
        return VALID_PORT_NUMBER_RANGE.contains(NumberUtils.toLong(getRequestedPort(), -1));
    }

    protected int parseRequestedPort() {
        if (isRequestedPortValid()) {
            return  NumberUtils.toInt(getRequestedPort());
        } else {
            // Example: port "abc" with the ssl parameter present gives 636; without it, 389.
            return isSslRequested() ? LDAP_DEFAULT_SSL_PORT : LDAP_DEFAULT_PORT;
        }
    }

    protected boolean isSslRequested() {
        // Only the presence of the parameter matters, so any value, even an empty one, turns SSL
        // on.
        return httpServletRequest.getParameter("ssl") != null;
    }

    protected String getRequestedHostname() {
        return httpServletRequest.getParameter("hostname");
    }

    protected String getRequestedPort() {
        return httpServletRequest.getParameter("port");
    }
}
