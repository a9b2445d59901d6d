package com.pelreren.jss.sso.saml;

import org.opensaml.PaosBootstrap;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.access.BootstrapException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.security.saml.SAMLBootstrap;

/**
 * See: org.springframework.security.saml.SAMLBootstrap
 * <p>
 * Bootstraps PAOS and the metadata key info generator, and registers RSA-SHA256
 * as the RSA signature algorithm with SHA-256 as the reference digest method.
 */
public class JssSamlBootstrap extends SAMLBootstrap {

    private static final String ESAPI_CONFIGURATION = "org.owasp.esapi.SecurityConfiguration";

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        try {
            // OpenSAML's bootstrap keeps an ESAPI configuration that is already named and otherwise
            // puts in its own, which has no randomizer for the server's session tokens: ESAPI's
            // default is named unless the JVM names another.
            System.setProperty(ESAPI_CONFIGURATION, System.getProperty(ESAPI_CONFIGURATION, DefaultSecurityConfiguration.class.getName()));
            // PAOS is bootstrapped in place of the parent's full bootstrap, and the metadata key
            // info generator is set.
            PaosBootstrap.bootstrap();
            setMetadataKeyInfoGenerator();
            BasicSecurityConfiguration config = (BasicSecurityConfiguration) Configuration.getGlobalSecurityConfiguration();
            // Changing the global configuration affects every OpenSAML signature the process
            // creates, not just SSO ones.
            config.registerSignatureAlgorithmURI("RSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            config.setSignatureReferenceDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
        } catch (ConfigurationException e) {
            throw new BootstrapException("Error invoking OpenSAML bootstrap", e);
        }
    }
}
