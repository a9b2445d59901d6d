/*
 * Builds a new DirectoryBindingEntity from a DirectoryBinding by copying the id and the seven
 * shared binding fields. ou is renamed to computerOu. A null input gives null, and the pairings
 * mirror the entity-to-domain transformer.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.DirectoryBindingEntity;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class DirectoryBindingToDirectoryBindingEntityTransformer implements Function<DirectoryBinding, DirectoryBindingEntity> {
    @Nullable
    @Override
    public DirectoryBindingEntity apply(@Nullable DirectoryBinding input) {
        if (input == null) {
            return null;
        }

        DirectoryBindingEntity output = new DirectoryBindingEntity();

        // An ID of -1 is stored as a null id; any other value, e.g. 5, is stored unchanged.
        int directoryId = input.getID();
        output.setId(directoryId == -1 ? null : directoryId);

        output.setType(input.getType());
        output.setName(input.getName());
        output.setComputerOu(input.getOu());
        output.setDomain(input.getDomain());
        output.setPriority(input.getPriority());
        output.setUsername(input.getUsername());
        output.setPassword(input.getPassword());

        return output;
    }
}
