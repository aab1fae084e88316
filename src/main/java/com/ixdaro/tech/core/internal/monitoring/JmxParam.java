/*
 * Parameter annotation kept at runtime so reflection can read it, carrying a required description
 * for one method parameter.
 */
package com.ixdaro.tech.core.internal.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface JmxParam {

	String desc();
}
