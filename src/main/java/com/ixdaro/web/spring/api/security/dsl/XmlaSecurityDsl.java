package com.ixdaro.web.spring.api.security.dsl;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;

/**
 * Base DSL class to configure an {@link org.springframework.security.config.annotation.web.builders.HttpSecurity
 * HttpSecurity} for XMLA access.
 */
public abstract class XmlaSecurityDsl extends AbstractHttpConfigurer<XmlaSecurityDsl, HttpSecurity> {
}
