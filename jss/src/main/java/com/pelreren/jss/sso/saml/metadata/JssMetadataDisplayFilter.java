/*
 * Replaces the parent filter's display step so that the local SAML entity's metadata is served as
 * a downloadable XML file. The SSO enabled flag is read on every request, so a change to the
 * settings takes effect without a restart. The catch covers both resolving the local entity and
 * writing the document, so any failure leads to the same error page.
 */
package com.pelreren.jss.sso.saml.metadata;

import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.metadata.MetadataDisplayFilter;

public class JssMetadataDisplayFilter extends MetadataDisplayFilter {
    private static final Logger jamfLog = Logger.getLogger(JssMetadataDisplayFilter.class);
    private static final String METADATA_ERROR_PAGE = "/WEB-INF/frontend/ssoMetadataUnavailableError.jsp";

    /**
     * Writes the local entity's metadata as a download when SSO is enabled, otherwise
     * (or on any error) includes the metadata unavailable page.
     */

    @Override
    protected void processMetadataDisplay(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            if (SSOSettingsHelper.getSsoSettings().isEnabledJss()) {
                // contextProvider comes from MetadataDisplayFilter. The local entity ID it
                // resolves picks the entity whose metadata displayMetadata writes.
                SAMLMessageContext messageContext = contextProvider.getLocalEntity(request, response);
                String entityId = messageContext.getLocalEntityId();

                // Headers are set before getWriter and displayMetadata so they come before any
                // body output; once the response is committed, header changes no longer reach the
                // client.
                response.setContentType("application/samlmetadata+xml");
                response.addHeader("Content-Disposition", "attachment; filename=\"jss_saml_metadata.xml\"");

                displayMetadata(entityId, response.getWriter());
            } else {
                request.getRequestDispatcher(METADATA_ERROR_PAGE).include(request, response);
            }
        } catch (Exception e) {
            // The exception is logged here because the caller only sees the error page, not the
            // cause.
            jamfLog.error("Error while generating metadata file", e);
            request.getRequestDispatcher(METADATA_ERROR_PAGE).include(request, response);
        }
    }
}
