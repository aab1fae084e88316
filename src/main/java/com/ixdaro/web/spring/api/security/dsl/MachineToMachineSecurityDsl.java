package com.ixdaro.web.spring.api.security.dsl;

import java.util.Set;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;

/**
 * Base DSL class to configure an {@link HttpSecurity} for machine-to-machine interactions
 * through REST.
 */
public abstract class MachineToMachineSecurityDsl
        extends AbstractHttpConfigurer<MachineToMachineSecurityDsl, HttpSecurity> {

    /**
     * Scopes come as a set, so each one counts at most once.
     */
    public abstract MachineToMachineSecurityDsl setScope(final Set<Scope> scopes);

    /**
     * The only scopes setScope can receive.
     */
    public enum Scope {
        OBSERVABILITY, SECURITY, CONTEXT
    }
}
