package com.ixdaro.tech.core.api.security;

import java.util.Comparator;

/**
 * Comparator of two authorities.
 */
public interface IAuthorityComparator extends Comparator<String> {
	// no methods here
}
