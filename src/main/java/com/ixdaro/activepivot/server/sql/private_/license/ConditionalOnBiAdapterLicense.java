package com.ixdaro.activepivot.server.sql.private_.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Ensures that the license permits the BI Adapter.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(BiAdapterLicenseCondition.class)
public @interface ConditionalOnBiAdapterLicense {}
