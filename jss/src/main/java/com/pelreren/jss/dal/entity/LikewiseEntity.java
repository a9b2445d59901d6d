package com.pelreren.jss.dal.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A Likewise directory binding; it has only the fields every binding has.
 */
@Entity
@DiscriminatorValue("5")
public class LikewiseEntity extends DirectoryBindingEntity {

    /**
     * Fixed serialization id; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 6922190346366658315L;

}
