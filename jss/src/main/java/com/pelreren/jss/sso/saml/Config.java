/*
 * Declares the Spring beans for SAML single sign-on as a service provider: metadata generation,
 * metadata management, keys and consumption of SSO responses. Spring wires them by parameter type,
 * so the ExtendedMetadata bean reaches the MetadataGenerator, that generator reaches the metadata
 * generator filter together with the SamlConfigurator, and the MetadataManager reaches the Web SSO
 * profile consumer.
 */
package com.pelreren.jss.sso.saml;

import com.pelreren.jss.sso.saml.configurator.SamlConfigurator;
import com.pelreren.jss.sso.saml.metadata.IdpExtendedMetadataFactory;
import com.pelreren.jss.sso.saml.metadata.IdpExtendedMetadataFactoryImpl;
import com.pelreren.jss.sso.saml.metadata.JssMetadataGeneratorFilter;

import java.util.ArrayList;
import java.util.Arrays;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;

@Configuration
public class Config {

    /**
     * Generates the metadata of this service provider.
     */
    @Bean
    public MetadataGenerator metadataGenerator(ExtendedMetadata extendedMetadata) {
        MetadataGenerator metadataGenerator = new MetadataGenerator();
        metadataGenerator.setExtendedMetadata(extendedMetadata);
        // Single logout is advertised over both the POST and Redirect bindings, while single
        // sign-on on the next line accepts POST alone.
        metadataGenerator.setBindingsSLO(Arrays.asList("POST", "Redirect"));
        metadataGenerator.setBindingsSSO(Arrays.asList("POST"));
        return metadataGenerator;
    }

    /**
     * Create metadata manager.
     */
    @Bean
    public MetadataManager metadata() throws MetadataProviderException {
        // The provider list starts empty, so this manager knows no identity provider metadata
        // until providers are added to it.
        return new CachingMetadataManager(new ArrayList<>());
    }

    /**
     * Create a key manager
     */
    @Bean
    public KeyManagerDelegate keyManager() {
        // EmptyKeyManager holds no keys or certificates; other beans receive it through the
        // KeyManagerDelegate wrapper.
        EmptyKeyManager keyManager = new EmptyKeyManager();
        return new KeyManagerDelegate(keyManager);
    }

    /**
     * Creates a metadata generator filter.
     *
     * @return The filter
     */
    @Bean
    public MetadataGeneratorFilter metadataGeneratorFilter(MetadataGenerator metadataGenerator, SamlConfigurator samlConfigurator) {
        // The generic MetadataGenerator is wrapped in the JSS filter subclass, which also gets the
        // SamlConfigurator, yet the bean is still exposed as a MetadataGeneratorFilter.
        JssMetadataGeneratorFilter filter = new JssMetadataGeneratorFilter(metadataGenerator, samlConfigurator);
        return filter;
    }

    /**
     * Instantiate ExtendedMetadata which contains additional information about the current IDP
     * like: Is SSO Requests signed?
     */

    @Bean
    public ExtendedMetadata extendedMetadata() {
        // Library defaults only; this instance is what metadataGenerator above receives.
        ExtendedMetadata extendedMetadata = new ExtendedMetadata();
        return extendedMetadata;
    }

    /**
     * The bean for the extended metadata to use in our service provider selection service.
     *
     */
    @Bean
    public IdpExtendedMetadataFactory idpExtendedMetadataFactory() {
        return new IdpExtendedMetadataFactoryImpl();
    }

    /**
     * The Web SSO profile consumer.
     */
    @Bean
    public WebSSOProfileConsumer webSSOProfileConsumer(
            SAMLProcessor samlProcessor, MetadataManager metadataManager
    ) {
        // Consumes SSO responses using the context's SAMLProcessor and the caching metadata
        // manager declared above.
        return new WebSSOProfileConsumerImpl(samlProcessor, metadataManager);
    }
}
