/*
 * Validates the metadata supplied by an identity provider's MetadataProvider and requires it to
 * reduce to exactly one entity descriptor. validate fetches the root XML object and branches on
 * its type. A single EntityDescriptor goes straight to an EntityDescriptorMetadataValidator. An
 * EntitiesDescriptor is flattened by getAllEntityDescriptors and accepted only if exactly one
 * descriptor is found. Any other type, a null root or a thrown exception becomes a single error.
 * Each error uses the fieldId given at construction, and the delegate's errors are copied into
 * this result.
 */
package com.pelreren.jss.objects.system.sso.validator.metadata;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;

public class IdentityProviderMetadataValidator implements MetadataValidator<MetadataProvider>
{
    private static final Logger jamfLog = Logger.getLogger(IdentityProviderMetadataValidator.class);

    private final String fieldId;
    private final EntityDescriptorMetadataValidator entityDescriptorValidator;

    public IdentityProviderMetadataValidator(String fieldId)
    {
        this(fieldId, new EntityDescriptorMetadataValidator(fieldId));
    }

    /**
     * Package-private; the public constructor calls it with a new
     * EntityDescriptorMetadataValidator that shares the same fieldId.
     */
    IdentityProviderMetadataValidator(String fieldId, EntityDescriptorMetadataValidator entityDescriptorValidator)
    {
        // Constructor args cannot be null
        if (StringUtils.isEmpty(fieldId) || entityDescriptorValidator == null)
        {
            throw new IllegalArgumentException(String.format("Constructor arguments cannot be null: fieldId=%s, entityDescriptorValidator=%s",
                    fieldId, entityDescriptorValidator));
        }

        this.fieldId = fieldId;
        this.entityDescriptorValidator = entityDescriptorValidator;
    }

    @Override
    public ValidationResult validate(MetadataProvider provider, HttpServletRequest request, SSOSettings settings)
    {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        try
        {
            XMLObject metadata = getMetadataFromProvider(provider);
            // A null provider also ends here, because getMetadataFromProvider returns null for it
            // instead of calling the provider.
            if (metadata == null)
            {
                resultBuilder.addError(fieldId, SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_ERROR", request));
            }
            else if (metadata instanceof EntityDescriptor)
            {
                validateEntityDescriptor(resultBuilder, (EntityDescriptor)metadata, request, settings);
            }
            else if (metadata instanceof EntitiesDescriptor)
            {
                validateEntitiesDescriptor(resultBuilder, (EntitiesDescriptor)metadata, request, settings);
            }
            else
            {
                // Any other XMLObject type at the root counts as having no valid entity
                // descriptor.
                resultBuilder.addError(fieldId, SSOSettings.localizedStringTitle(
                        "FIELD_INVALID_METADATA_NO_VALID_ENTITY_DESCRIPTOR", request));
            }
        }
        catch (Exception e)
        {
            // Failures while fetching metadata or inside the delegate validators are logged and
            // reported with the same generic metadata error used for a missing provider.
            jamfLog.error("Error during metadata validation", e);
            resultBuilder.addError(fieldId, SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_ERROR", request));
        }

        return resultBuilder.build();
    }

    private XMLObject getMetadataFromProvider(MetadataProvider provider) throws MetadataProviderException
    {
        return provider != null ? provider.getMetadata() : null;
    }

    private void validateEntityDescriptor(ValidationResult.Builder resultBuilder, EntityDescriptor entityDescriptor,
                                          HttpServletRequest request, SSOSettings settings)
    {
        ValidationResult entityDescriptorValidationResult = entityDescriptorValidator.validate(entityDescriptor, request, settings);
        resultBuilder.addErrors(entityDescriptorValidationResult.getValidationErrors());
    }

    private void validateEntitiesDescriptor(ValidationResult.Builder resultBuilder, EntitiesDescriptor entitiesDescriptor,
                                            HttpServletRequest request, SSOSettings settings)
    {
        List<EntityDescriptor> entityDescriptors = getAllEntityDescriptors(entitiesDescriptor);

        // Example: a root holding one nested EntitiesDescriptor with two EntityDescriptors, plus
        // one direct EntityDescriptor, flattens to three, so only the too-many error is added and
        // none of the three is validated.
        if (entityDescriptors.size() > 1)
        {
            resultBuilder.addError(fieldId, SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_TOO_MANY_ENTITY_DESCRIPTORS", request));
        }
        else if (entityDescriptors.isEmpty())
        {
            // Reached when no EntityDescriptor exists at any depth, or when every entry found is
            // null.
            resultBuilder.addError(fieldId, SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_NO_VALID_ENTITY_DESCRIPTOR", request));
        }
        else
        {
            // Exactly one descriptor was found, wherever it sat in the tree, so it is validated as
            // if it were the root.
            validateEntityDescriptor(resultBuilder, entityDescriptors.get(0), request, settings);
        }

    }

    /**
     * Walks the tree depth-first, collecting descriptors from nested EntitiesDescriptors before
     * the ones directly inside this one. Null lists are skipped and null EntityDescriptor entries
     * are dropped, so the size check above counts only real descriptors.
     */
    private List<EntityDescriptor> getAllEntityDescriptors(EntitiesDescriptor entitiesDescriptor)
    {
        List<EntityDescriptor> entityDescriptorsFound = new ArrayList<EntityDescriptor>();

        List<EntitiesDescriptor> embeddedEntitiesDescriptors = entitiesDescriptor.getEntitiesDescriptors();
        if (embeddedEntitiesDescriptors != null)
        {
            for (EntitiesDescriptor currentEntitiesDescriptor : embeddedEntitiesDescriptors)
            {
                // Each nested EntitiesDescriptor gets its own recursive call, so any nesting depth
                // is covered.
                entityDescriptorsFound.addAll(getAllEntityDescriptors(currentEntitiesDescriptor));
            }
        }

        List<EntityDescriptor> embeddedEntityDescriptors = entitiesDescriptor.getEntityDescriptors();
        if (embeddedEntityDescriptors != null)
        {
            for (EntityDescriptor currentEntityDescriptor : embeddedEntityDescriptors)
            {
                if (currentEntityDescriptor != null)
                {
                    entityDescriptorsFound.add(currentEntityDescriptor);
                }
            }
        }

        return entityDescriptorsFound;
    }
}
