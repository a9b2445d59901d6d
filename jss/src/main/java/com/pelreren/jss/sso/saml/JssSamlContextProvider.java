/*
 * Makes Spring SAML build its message context from the configured JSS server URL instead of the
 * incoming request. populateGenericContext gives the parent a wrapper around the request; the
 * wrapper reads the HTTPS JSS server URL when it is created and, if it parses, answers scheme,
 * host, port and context path from it. getRequestURL reads the setting again on each call and
 * rebuilds the URL from it plus servlet path and path info. With a blank setting each override
 * falls back to the wrapped request.
 */
package com.pelreren.jss.sso.saml;

import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURL;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.context.SAMLMessageContext;

/**
 * Adds JSS Specific stuff to the SAMLContextProviderImpl class that is used for the SAMLRequest.
 * This allows the SAMLRequest to use the URL that is specified in the JSSServerURL settings,
 * instead of the scheme, host, port and path of the incoming request.
 */
public class JssSamlContextProvider extends SAMLContextProviderImpl {

    private static final Logger jamfLog = Logger.getLogger(JssSamlContextProvider.class);

    @Override
    protected void populateGenericContext(HttpServletRequest request, HttpServletResponse response, SAMLMessageContext context) throws MetadataProviderException {
        super.populateGenericContext(new JssSamlRequestWrapper(request), response, context);
    }

    class JssSamlRequestWrapper extends HttpServletRequestWrapper {

        /**
         * Stays null when the setting is blank or not a valid URL, which sends the scheme, host,
         * port and context path getters to the wrapped request.
         */
        private URL jssUrl;

        JssSamlRequestWrapper(HttpServletRequest request) {
            super(request);
            JSSServerURL jssServerUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL();
            if (StringUtils.isNotBlank(jssServerUrl.getHttps())) {
                try {
                    jssUrl = new URL(jssServerUrl.getHttps());
                } catch (MalformedURLException e) {
                    jamfLog.warn("Unable to convert JSSServerURL to URL");
                }
            }
        }

        @Override
        public String getContextPath() {
            return jssUrl != null ? jssUrl.getPath() : super.getContextPath();
        }

        @Override
        public String getScheme() {
            return jssUrl != null ? jssUrl.getProtocol() : super.getScheme();
        }

        @Override
        public String getServerName() {
            return jssUrl != null ? jssUrl.getHost() : super.getServerName();
        }

        @Override
        public int getServerPort() {
            if (jssUrl != null) {
                return jssUrl.getPort() == -1 ? 443 : jssUrl.getPort();
            } else {
                return super.getServerPort();
            }
        }

        @Override
        public String getRequestURI() {
            StringBuilder sb = new StringBuilder(getContextPath());
            sb.append(getServletPath());
            return sb.toString();
        }

        @Override
        public StringBuffer getRequestURL() {
            StringBuffer sb = new StringBuffer();
            JSSServerURL jssServerURL = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL();
            if (StringUtils.isNotBlank(jssServerURL.getHttps())) {

                String stringJssServerUrl = jssServerURL.getHttps();

                if (StringUtils.isNotBlank(getPathInfo()) || StringUtils.isNotBlank(getServletPath())) {
                    stringJssServerUrl = removeSlashIfNecessary(stringJssServerUrl);
                }

                sb.append(stringJssServerUrl);
                sb.append(getServletPath());

                // Path info is added after the servlet path only when the request has one.
                if (getPathInfo() != null) {
                    sb.append(getPathInfo());
                }

                return sb;
            }
            return super.getRequestURL();
        }

        private String removeSlashIfNecessary(String url) {
            if (url.endsWith("/")) {
                return url.substring(0, url.length() - 1);
            } else {
                return url;
            }
        }
    }
}
