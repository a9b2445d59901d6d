/*
 * Copies a LikewiseEntity into a new Likewise domain object. Only the shared binding fields are
 * copied, with computerOu renamed to ou. A null entity gives null.
 * LikewiseToLikewiseEntityTransformer maps the other way.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.LikewiseEntity;
import com.pelreren.jss.objects.directorybinding.Likewise;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class LikewiseEntityToLikewiseTransformer implements Function<LikewiseEntity, Likewise> {
    @Nullable
    @Override
    public Likewise apply(@Nullable LikewiseEntity input) {
        if (input == null) {
            return null;
        }

        Likewise output = new Likewise();

        // A null id is skipped, so the domain object keeps its default ID.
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
