/*
 * Copies the id and the seven fields shared by every binding (type, name, computer OU, domain,
 * priority, username, password) from a DirectoryBindingEntity into a new DirectoryBinding. A null
 * entity gives null. DirectoryBindingToDirectoryBindingEntityTransformer is the inverse.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.DirectoryBindingEntity;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class DirectoryBindingEntityToDirectoryBindingTransformer implements Function<DirectoryBindingEntity, DirectoryBinding> {
    @Nullable
    @Override
    public DirectoryBinding apply(@Nullable DirectoryBindingEntity input) {
        if (input == null) {
            return null;
        }

        DirectoryBinding output = new DirectoryBinding();

        // The id is copied only when it is non-null; otherwise the domain object keeps its default
        // ID.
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

        return output;
    }
}
