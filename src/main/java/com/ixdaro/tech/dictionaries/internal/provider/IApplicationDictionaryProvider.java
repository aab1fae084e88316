package com.ixdaro.tech.dictionaries.internal.provider;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Provides {@link com.ixdaro.tech.dictionaries.api.IDictionary} to their bindings.
 *
 */
public interface IApplicationDictionaryProvider {

	/**
	 * Returns the name of domain string by joining the basic domain name and the component id.
	 *
	 * @param domainName  the name of the dictionary domain.
	 * @param componentId the name of the component.
	 * @return the generated name of the "specific" domain.
	 */
	static String createSpecificDomainName(
		final String domainName, final String componentId
	) {
		// With domain "fields" and component "store1" this yields "fields-store1"; a null argument
		// becomes the text "null" rather than failing.
		return String.join("-", domainName, componentId);
	}

	/**
	 * Retrieves the {@link IDomainDictionaryProvider}
	 * or creates it if the domain does not exist yet.
	 *
	 * @param domainName unique name of the domain of dictionaries.
	 * @return the loaded or newly created {@link IDomainDictionaryProvider}
	 */
	IDomainDictionaryProvider getOrCreateDictionaryDomain(String domainName);

	/**
	 * Retrieves an existing dictionary.
	 *
	 * @param key dictionary key.
	 * @return The requested dictionary.
	 */
	Optional<IWritableDictionary<?>> getDictionary(final GlobalDictionaryKey key);

	/**
	 * @return The ongoing transaction. If no transaction started yet it is the responsibility of this provider to create one.
	 * If a transaction is already running, returns it.
	 */
	IDictionaryProviderTransaction getOrCreateTransaction();

	/**
	 * An identifier to retrieve a dictionary by providing its domain and its local key in that domain.
	 */
	@RequiredArgsConstructor
	@Getter
	@EqualsAndHashCode
	final class GlobalDictionaryKey {

		/**
		 * Together with dictionaryKey this drives the Lombok equals and hashCode, so both key
		 * types need value equality for lookups in maps keyed by this class.
		 */
		private final IDomainKey domainKey;

		private final IDomainDictionaryKey dictionaryKey;

		@Override
		public String toString() {
			// Rendering only, not used for equality: different keys can print the same text, since
			// DomainKey prints just its name.
			return domainKey.toString() + "-" + dictionaryKey.toString();
		}

	}

	/**
	 * A domain-local key for dictionaries.
	 */
	interface IDomainDictionaryKey {
		// Marker interface
	}

}
