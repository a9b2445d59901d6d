/*
 * Validates the proxy-server fields of an LDAP server form and applies them to the server's LPS
 * connection. Callers run validateLpsProxyServerSettings first and, once the form is valid,
 * processValidLpsRequest. The requested state comes from FIELD_USE_PROXY_SERVER,
 * FIELD_PROXY_SERVER and FIELD_PROXY_PORT. The current state comes from ldapServer's LPS
 * connection settings id. Settings records are added, replaced or removed through
 * LpsServerSettingsHelper, and ldapServer's id is updated to match.
 */
package com.pelreren.jss.objects.system.ldap;

import com.google.common.base.Preconditions;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.lpsserversettings.LpsConnectionSettings;
import com.pelreren.jss.objects.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.spring.SpringBridge;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class LpsRequestProcessor {

    /**
     * Sentinel of -1 returned when a numeric field is missing or not a number. It is used for both
     * the port and the JSAM id.
     */
    private final int BIND_PORT_UNSPECIFIED = -1;

    private final LDAPServerHTMLResponse ldapServerHTMLResponse;
    private final LDAPServer ldapServer;
    private final HttpServletRequest httpServletRequest;

    public LpsRequestProcessor(LDAPServerHTMLResponse ldapServerHTMLResponse, LDAPServer ldapServer, HttpServletRequest httpServletRequest) {
        this.ldapServerHTMLResponse = ldapServerHTMLResponse;
        this.ldapServer = ldapServer;
        this.httpServletRequest = httpServletRequest;
    }

    /**
     * Checks run only when the proxy checkbox is present. Both checks run, so both errors can be
     * recorded in one pass. For example, FIELD_PROXY_SERVER "abc" parses to -1 and is flagged.
     */
    public boolean validateLpsProxyServerSettings() {
        boolean isValid = true;
        if (this.httpServletRequest.getParameter("FIELD_USE_PROXY_SERVER") != null) {

            if (parseRequestedProxyServerId(httpServletRequest.getParameter("FIELD_PROXY_SERVER")) == BIND_PORT_UNSPECIFIED) {
                ldapServerHTMLResponse.addErrorToRequest("FIELD_PROXY_SERVER", "");
                isValid &= false;
            }

            if (parseRequestedLpsBindPort() == BIND_PORT_UNSPECIFIED) {
                ldapServerHTMLResponse.addErrorToRequest("FIELD_PROXY_BINDING_ADDRESS", "");
                isValid &= false;
            }
        }

        return isValid;
    }

    /**
     * Proxy requested but not currently set up: add. Proxy requested and already set up: replace
     * when the JSAM, the bind port or the LDAP address changed. Proxy not requested but currently
     * set up: remove. In every other case, nothing changes.
     */
    public void processValidLpsRequest(boolean ldapServerAddressChanged) {

        if (isRequestedUseProxyServer()) {
            if (useProxyServerChanged()) {
                addLpsConnection();

            } else if (jsamChanged() || lpsBindPortChanged() || ldapServerAddressChanged) {
                replaceLpsConnection();
            }

        } else if (useProxyServerChanged()) {
            removeLpsConnection();
        }
    }

    /**
     * Returns false when there are no current settings or the requested port is unparsable. For
     * example, a stored 8389 against a requested 8390 returns true.
     */
    protected boolean lpsBindPortChanged() {
        LpsConnectionSettings currentConnectionSettings = null;
        Integer currentLpsConnectionSettingsId = this.ldapServer.getLpsConnectionSettingsId();
        if (currentLpsConnectionSettingsId != null) {
            currentConnectionSettings = getLpsServerSettingsHelper().findLpsConnectionSettings(currentLpsConnectionSettingsId);
        }

        if (currentConnectionSettings != null && parseRequestedLpsBindPort() != BIND_PORT_UNSPECIFIED){
            return ObjectUtils.notEqual(currentConnectionSettings.getLpsBindPort(), parseRequestedLpsBindPort());
        } else {
            return false;
        }
    }

    /**
     * Removal runs first and resets the id to unassigned; addLpsConnection then stores the new id.
     */
    protected void replaceLpsConnection() {
        removeLpsConnection();
        addLpsConnection();
    }

    protected void removeLpsConnection() {
        getLpsServerSettingsHelper().removeLpsConnectionSettings(this.ldapServer.getLpsConnectionSettingsId());
        this.ldapServer.setLpsConnectionSettingsId(LDAPServer.LPS_UNASSIGNED_ID);
    }

    /**
     * Throws IllegalStateException when the requested JSAM does not exist. The new settings copy
     * the LDAP server's host, port and SSL flag, so a change to those needs a replacement.
     */
    protected void addLpsConnection() {
        Jsam jsam = getJsamHelper().getJsamById(getRequestedJsamId());
        Preconditions.checkState(jsam != null, "No JSAM found for id [%s]", getRequestedJsamId());

        int newLpsConnectionSettingsId = getLpsServerSettingsHelper().addLpsConnectionSettings(getRequestedJsamId(), jsam.getHostname(), parseRequestedLpsBindPort(), this.ldapServer.getHostname(), this.ldapServer.getPort(), this.ldapServer.isSsl());
        this.ldapServer.setLpsConnectionSettingsId(newLpsConnectionSettingsId);
    }


    /**
     * Falls back to -1 when FIELD_PROXY_SERVER is missing or not numeric.
     */
    protected Integer getRequestedJsamId() {
        return NumberUtils.toInt(httpServletRequest.getParameter("FIELD_PROXY_SERVER"), BIND_PORT_UNSPECIFIED);
    }

    protected Integer getCurrentJsamId() {
        return getLpsServerSettingsHelper().lookupJsamIdForLpsConnectionSettingsId(this.ldapServer.getLpsConnectionSettingsId());
    }

    /**
     * True only when the checkbox state differs from whether a connection is currently assigned.
     */
    protected boolean useProxyServerChanged() {
        return (this.isCurrentUseProxyServer() != this.isRequestedUseProxyServer());
    }

    protected int parseRequestedProxyServerId(String requestedProxyServerId) {
        return NumberUtils.toInt(requestedProxyServerId, BIND_PORT_UNSPECIFIED);
    }

    protected boolean isCurrentUseProxyServer() {
        return this.ldapServer.getLpsConnectionSettingsId() != LDAPServer.LPS_UNASSIGNED_ID;
    }

    protected boolean isRequestedUseProxyServer() {
        return this.httpServletRequest.getParameter("FIELD_USE_PROXY_SERVER") != null;
    }

    protected int parseRequestedLpsBindPort() {
        return NumberUtils.toInt(this.httpServletRequest.getParameter("FIELD_PROXY_PORT"), BIND_PORT_UNSPECIFIED);
    }

    /**
     * Null-safe comparison: a current id that cannot be looked up (null) counts as changed against
     * any requested id.
     */
    protected boolean jsamChanged() {
        return ObjectUtils.notEqual(getCurrentJsamId(), getRequestedJsamId());
    }

    protected LpsServerSettingsHelper getLpsServerSettingsHelper() {
        return SpringBridge.beans().getLpsServerSettingsHelper();
    }

    protected JsamHelper getJsamHelper() {
        return SpringBridge.beans().getJsamHelper();
    }

}
