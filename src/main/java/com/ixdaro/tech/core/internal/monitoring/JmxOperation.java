/*
 * Method annotation kept at runtime for a JMX operation, with a required description and parameter
 * names; the operation name defaults to an empty sentinel.
 */
package com.ixdaro.tech.core.internal.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JmxOperation {

	String USE_JAVA_METHOD_NAME = "";

	String name() default USE_JAVA_METHOD_NAME;

	String desc();

	String[] params();
}
