/*
 * Method annotation kept at runtime so reflection can find it, marking a JMX attribute with an
 * optional description that defaults to empty.
 */
package com.ixdaro.tech.core.internal.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JmxAttribute {

	String desc() default "";
}
