/*
 * Creates a JssHttpMetadataProvider for a metadata URL; an invalid URL syntax throws
 * MetadataProviderException.
 */
package com.pelreren.jss.sso.saml.metadata;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;

public class HttpMetadataProviderFactory {
    public JssHttpMetadataProvider create(String url) throws MetadataProviderException {
        return new JssHttpMetadataProvider(url);
    }
}
