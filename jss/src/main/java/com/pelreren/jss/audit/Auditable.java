package com.pelreren.jss.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for use on JSSObject classes. Marks a class whose fields annotated with @Audit are
 * written to the audit log; each CRUD operation is audited unless switched off here, e.g.
 * read = false to skip auditing reads.
 * <p/>
 * @see @com.pelreren.jss.audit.Audit
 * <p/>
 */
@Target(value = { ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Auditable {
    // Every flag defaults to true, so a class annotated without arguments audits all four
    // operations; set a flag to false to skip that operation.
    public boolean create() default true;

    public boolean read() default true;

    public boolean update() default true;

    public boolean delete() default true;
}
