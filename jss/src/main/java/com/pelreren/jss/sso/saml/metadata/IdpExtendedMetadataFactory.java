/*
 * Holds the logout signing requirements and creates ExtendedMetadata objects that carry them.
 */
package com.pelreren.jss.sso.saml.metadata;

import org.springframework.security.saml.metadata.ExtendedMetadata;

public interface IdpExtendedMetadataFactory {
    ExtendedMetadata create();

    void setRequireLogoutResponseSigned(boolean isRequired);

    void setRequireLogoutRequestSigned(boolean isRequired);
}
