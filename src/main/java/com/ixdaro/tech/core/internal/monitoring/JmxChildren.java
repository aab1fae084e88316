/*
 * Method marker annotation with no values, kept at runtime so reflection can detect it on methods.
 */
package com.ixdaro.tech.core.internal.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JmxChildren {

}
