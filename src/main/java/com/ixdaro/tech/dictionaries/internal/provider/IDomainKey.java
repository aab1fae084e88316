package com.ixdaro.tech.dictionaries.internal.provider;

/**
 * Identifies a domain.
 */
public interface IDomainKey {
	// Marker interface
}
