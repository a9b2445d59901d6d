/*
 * Runtime-visible annotation placed on types to give a change action its target version, priority,
 * evaluation stage, whether to halt startup, and how often it runs; every element except version
 * has a default.
 */
package com.pelreren.jss.database.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface VersionChange
{
    public String version();

    public int priority() default Integer.MAX_VALUE;

    /*
     * When this change action should be evaluated
     */
    public VersionActionOrder order() default VersionActionOrder.AFTER_CHANGE_ACTIONS;

    public boolean haltStartup() default false;

    public VersionActionFrequency frequency() default VersionActionFrequency.RUN_ONCE;

}
