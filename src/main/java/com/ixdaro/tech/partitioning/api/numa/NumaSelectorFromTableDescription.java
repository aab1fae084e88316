package com.ixdaro.tech.partitioning.api.numa;

import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Spreads the partitions of a table over the NUMA nodes from the values of some of its
 * partitioning fields.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class NumaSelectorFromTableDescription implements INumaSelectorDescription {

	/** The fields whose values choose the NUMA node. */
	private final List<String> fields;

	/**
	 * Private so that every instance goes through the copy made in onFields.
	 */
	private NumaSelectorFromTableDescription(final List<String> fields) {
		this.fields = fields;
	}

	/**
	 * @param fields the fields whose values choose the NUMA node
	 * @return the description
	 */
	public static NumaSelectorFromTableDescription onFields(final Collection<String> fields) {
		// The copy is unmodifiable, follows the collection's iteration order, and rejects null
		// elements. Later changes to the caller's collection do not show here.
		return new NumaSelectorFromTableDescription(List.copyOf(fields));
	}

}
