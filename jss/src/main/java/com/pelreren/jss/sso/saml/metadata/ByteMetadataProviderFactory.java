/*
 * Wraps the given metadata bytes and file name in a new ByteMetadataProvider.
 */
package com.pelreren.jss.sso.saml.metadata;

public class ByteMetadataProviderFactory {
    public ByteMetadataProvider create(byte[] fileBytes, String fileName) {
        return new ByteMetadataProvider(fileBytes, fileName);
    }
}
