/*
 * Builds a new OpenDirectoryEntity from an OpenDirectory domain object. It copies the shared
 * binding fields and the four OpenDirectory flags, renaming ou to computerOu. A null input gives
 * null. The pairings mirror OpenDirectoryEntityToOpenDirectoryTransformer and must change with it.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.OpenDirectoryEntity;
import com.pelreren.jss.objects.directorybinding.OpenDirectory;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class OpenDirectoryToOpenDirectoryEntityTransformer implements Function<OpenDirectory, OpenDirectoryEntity> {
    @Nullable
    @Override
    public OpenDirectoryEntity apply(@Nullable OpenDirectory input) {
        if (input == null) {
            return null;
        }

        OpenDirectoryEntity output = new OpenDirectoryEntity();

        // An ID of -1 becomes a null entity id; any other value, e.g. 9, is stored as 9.
        int directoryId = input.getID();
        output.setId(directoryId == -1 ? null : directoryId);

        output.setType(input.getType());
        output.setName(input.getName());
        output.setComputerOu(input.getOu());
        output.setDomain(input.getDomain());
        output.setPriority(input.getPriority());
        output.setUsername(input.getUsername());
        output.setPassword(input.getPassword());
        // encryptUsingSSL is stored as encryptUsingSsl; the other three flags keep the same names
        // on both classes.
        output.setEncryptUsingSsl(input.isEncryptUsingSSL());
        output.setPerformSecureBind(input.isPerformSecureBind());
        output.setUseForAuthentication(input.isUseForAuthentication());
        output.setUseForContacts(input.isUseForContacts());

        return output;
    }
}
