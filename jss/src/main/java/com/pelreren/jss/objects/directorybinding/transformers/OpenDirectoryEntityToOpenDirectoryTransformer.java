/*
 * Turns an OpenDirectoryEntity into a new OpenDirectory domain object. It copies the shared
 * binding fields, then the four OpenDirectory flags for SSL, secure bind, authentication and
 * contacts. A null entity gives null. OpenDirectoryToOpenDirectoryEntityTransformer reverses it
 * with the same pairings.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.OpenDirectoryEntity;
import com.pelreren.jss.objects.directorybinding.OpenDirectory;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class OpenDirectoryEntityToOpenDirectoryTransformer implements Function<OpenDirectoryEntity, OpenDirectory> {
    @Nullable
    @Override
    public OpenDirectory apply(@Nullable OpenDirectoryEntity input) {
        if (input == null) {
            return null;
        }

        OpenDirectory output = new OpenDirectory();

        // The id is copied only when non-null, leaving the domain object's default ID otherwise;
        // the reverse transformer maps -1 to null.
        Integer directoryId = input.getId();
        if (directoryId != null) {
            output.setID(directoryId);
        }

        output.setType(input.getType());
        output.setName(input.getName());
        output.setOu(input.getComputerOu());
        output.setDomain(input.getDomain());
        output.setPriority(input.getPriority());
        output.setUsername(input.getUsername());
        output.setPassword(input.getPassword());
        // Only the casing differs: the entity's encryptUsingSsl becomes encryptUsingSSL.
        output.setEncryptUsingSSL(input.isEncryptUsingSsl());
        output.setPerformSecureBind(input.isPerformSecureBind());
        output.setUseForAuthentication(input.isUseForAuthentication());
        output.setUseForContacts(input.isUseForContacts());

        return output;
    }
}
