package com.ixdaro.web.spring.api.security.dsl;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;

/**
 * Base DSL class to configure an {@link org.springframework.security.config.annotation.web.builders.HttpSecurity
 * HttpSecurity} for human-to-machine interactions.
 */
public abstract class HumanToMachineSecurityDsl extends AbstractHttpConfigurer<HumanToMachineSecurityDsl, HttpSecurity> {

	/**
	 * Indicates that a user will be presented with an interactive HTML page requesting credentials
	 * when they need to authenticate.
	 *
	 * @param url The url to the multi-use login page. The provided url is not absolute, it is relative
	 *            to the servlet context of the web application. <code>/login</code> is a commonly used
	 *            convention.
	 * @return This DSL for chaining
	 */
	public abstract HumanToMachineSecurityDsl requestLogin(String url);

	/**
	 * Unlike requestLogin, this returns AtotiServerHumanDsl rather than this base type, so calls
	 * chained after it use that DSL's methods.
	 */
	public abstract AtotiServerHumanDsl forceHttps(final boolean enable);
}
