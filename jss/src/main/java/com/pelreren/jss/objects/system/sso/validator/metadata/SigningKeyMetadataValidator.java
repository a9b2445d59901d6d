package com.pelreren.jss.objects.system.sso.validator.metadata;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.xml.security.credential.UsageType;

/**
 * Validator for SAML metadata signing certs
 */
public class SigningKeyMetadataValidator implements MetadataValidator<List<KeyDescriptor>> {

    private final String fieldId;

    public SigningKeyMetadataValidator(String fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Validates the supplied list of {@link KeyDescriptor}s.
     *
     * @param keyDescriptors list of {@link KeyDescriptor}s to be validated
     * @param request        the current http request, if any
     * @return {@link ValidationResult} containing validation errors
     */
    @Override
    public ValidationResult validate(List<KeyDescriptor> keyDescriptors, HttpServletRequest request,
            SSOSettings settings) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        // A null list is an error. An empty list is too, since it holds no signing key.
        if (keyDescriptors == null) {
            resultBuilder.addError(fieldId,
                    SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_NO_SIGNING_CERTIFICATE", request));
        } else {
            KeyDescriptor signingKeyDescriptor = getSigningKeyDescriptor(keyDescriptors);
            // A signing descriptor without KeyInfo counts the same as having no signing
            // certificate.
            if (signingKeyDescriptor == null || signingKeyDescriptor.getKeyInfo() == null) {
                resultBuilder.addError(fieldId,
                        SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_NO_SIGNING_CERTIFICATE", request));
            }
        }

        return resultBuilder.build();
    }

    /**
     * Returns the first non-null descriptor whose use is SIGNING or unspecified. Descriptors with
     * any other use are skipped.
     */
    private KeyDescriptor getSigningKeyDescriptor(List<KeyDescriptor> keyDescriptors) {
        for (KeyDescriptor keyDescriptor : keyDescriptors) {
            if (keyDescriptor != null && (keyDescriptor.getUse() == null
                    || keyDescriptor.getUse() == UsageType.SIGNING
                    || keyDescriptor.getUse() == UsageType.UNSPECIFIED)) {
                return keyDescriptor;
            }
        }
        return null;
    }

}
