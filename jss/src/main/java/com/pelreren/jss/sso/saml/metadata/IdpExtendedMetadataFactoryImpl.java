/*
 * Keeps two logout signing flags, both false until their setters are called, and copies them into
 * each new ExtendedMetadata that create builds. The values are copied when create runs, so a
 * setter called later changes only objects created after it, not ones already returned.
 */
package com.pelreren.jss.sso.saml.metadata;

import org.springframework.security.saml.metadata.ExtendedMetadata;

public class IdpExtendedMetadataFactoryImpl implements IdpExtendedMetadataFactory {
    private boolean requireLogoutRequestSigned;

    private boolean requireLogoutResponseSigned;

    @Override
    public ExtendedMetadata create() {
        ExtendedMetadata extendedMetadata = new ExtendedMetadata();

        extendedMetadata.setRequireLogoutRequestSigned(this.requireLogoutRequestSigned);
        extendedMetadata.setRequireLogoutResponseSigned(this.requireLogoutResponseSigned);

        return extendedMetadata;
    }

    @Override
    public void setRequireLogoutResponseSigned(boolean isRequired) {
        this.requireLogoutResponseSigned = isRequired;
    }

    @Override
    public void setRequireLogoutRequestSigned(boolean isRequired) {
        this.requireLogoutRequestSigned = isRequired;
    }
}
