/*
 * Builds a new LikewiseEntity from a Likewise domain object, copying the id and the shared binding
 * fields. ou is renamed to computerOu. A null input gives null. It mirrors
 * LikewiseEntityToLikewiseTransformer.
 */
package com.pelreren.jss.objects.directorybinding.transformers;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.LikewiseEntity;
import com.pelreren.jss.objects.directorybinding.Likewise;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class LikewiseToLikewiseEntityTransformer implements Function<Likewise, LikewiseEntity> {
    @Nullable
    @Override
    public LikewiseEntity apply(@Nullable Likewise input) {
        if (input == null) {
            return null;
        }

        LikewiseEntity output = new LikewiseEntity();

        // An ID of -1 is stored as a null entity id; every other value is kept.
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
