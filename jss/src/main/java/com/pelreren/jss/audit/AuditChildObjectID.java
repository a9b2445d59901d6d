package com.pelreren.jss.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for use on JSSObject and derived child conditions. Indicates that a field should be audited for changes / reviewed. Use @blockRecursion to block auditing of specific
 * fields in child objects, this is to block circular auditing, e.g. calling getParentObject()
 * <p/>
 */
@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AuditChildObjectID {
    // Same contract as Audit.blockRecursion: the listed classes are skipped to stop circular
    // auditing, and the empty default blocks nothing.
    public Class<?>[] blockRecursion() default {};
}
