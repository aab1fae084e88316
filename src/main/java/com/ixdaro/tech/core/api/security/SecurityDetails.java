package com.ixdaro.tech.core.api.security;

import java.util.Objects;
import java.util.Set;

/**
 * Immutable {@link ISecurityDetails}: a user name, its granted authorities and whether the user is
 * anonymous. Two details with the same values are equal.
 */
public class SecurityDetails implements ISecurityDetails {

	private static final long serialVersionUID = 60_000L;

	/** The name of the user. */
	protected final String userName;

	/** The authorities granted to the user. */
	protected final Set<String> grantedAuthorities;

	/** Whether the user is anonymous. */
	protected final boolean anonymous;

	/**
	 * Constructor.
	 *
	 * @param userName the name of the user
	 * @param grantedAuthorities the authorities granted to the user
	 * @param anonymous whether the user is anonymous
	 */
	public SecurityDetails(
			final String userName,
			final Set<String> grantedAuthorities,
			final boolean anonymous) {
		this.userName = userName;
		// Immutable copy, so later changes to the caller's set are not seen, and null becomes an
		// empty set. Set.copyOf throws NullPointerException on a null element.
		this.grantedAuthorities = grantedAuthorities == null ? Set.of() : Set.copyOf(grantedAuthorities);
		this.anonymous = anonymous;
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public boolean isAnonymous() {
		return this.anonymous;
	}

	@Override
	public Set<String> getGrantedAuthorities() {
		return this.grantedAuthorities;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.userName, this.grantedAuthorities, this.anonymous);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class match rather than instanceof, so a subclass instance never equals a
		// SecurityDetails and equality stays symmetric.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final SecurityDetails other = (SecurityDetails) obj;
		// grantedAuthorities is never null after construction, so it is compared directly.
		return this.anonymous == other.anonymous
				&& Objects.equals(this.userName, other.userName)
				&& this.grantedAuthorities.equals(other.grantedAuthorities);
	}

	@Override
	public String toString() {
		return "SecurityDetails [userName=" + this.userName
				+ ", grantedAuthorities=" + this.grantedAuthorities
				+ ", anonymous=" + this.anonymous + "]";
	}
}
