/*
 * Read at runtime by DependencyProcessor; it lists the Dependency classes whose instances are
 * queued before the annotated class's.
 */
package com.pelreren.jss.dependency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependsOn
{
    public Class<? extends Dependency>[] value();
}
