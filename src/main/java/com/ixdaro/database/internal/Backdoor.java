package com.ixdaro.database.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of an {@link com.ixdaro.database.api.IDatabase} implementation that gives back
 * its internal database: an instance method without parameters that returns an
 * {@link com.ixdaro.database.internal.schema.IInternalDatabase}. {@link BackdoorGetter} finds it at
 * run time by reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Backdoor {}
