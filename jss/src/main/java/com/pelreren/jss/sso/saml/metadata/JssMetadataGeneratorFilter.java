package com.pelreren.jss.sso.saml.metadata;

import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.sso.saml.configurator.SamlConfigurator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;

public class JssMetadataGeneratorFilter extends MetadataGeneratorFilter {

    private SamlConfigurator configurator;

    /**
     * Instantiates the filter template
     *
     * @param metadataGenerator generator
     */
    @Autowired
    public JssMetadataGeneratorFilter(MetadataGenerator metadataGenerator, SamlConfigurator configurator) {
        super(metadataGenerator);
        if (configurator == null) {
            throw new IllegalArgumentException("SamlConfigurator cannot be null");
        }
        this.configurator = configurator;
    }

    /**
     * Sets the entity base URL from the request when none is set yet and then applies the SSO settings.
     *
     * @param request request
     */
    protected void processMetadataInitialization(HttpServletRequest request) throws ServletException {

        // Runs only until a base URL is set, so the base URL and the SSO settings are applied from
        // the first request and never again.
        if (generator.getEntityBaseURL() == null){
            String baseURL = getDefaultBaseURL(request);
            generator.setEntityBaseURL(baseURL);
            // The settings are applied after the base URL is set, so the configuration can rely on
            // it.
            configurator.applyConfiguration(SSOSettingsHelper.getSsoSettings());
        }
    }
}
