package com.ixdaro.activepivot.core.impl.internal.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.ComparatorDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ComparatorOrderDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorOrderDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanHaveComparator;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

import java.util.Arrays;

/**
 * Builder for {@link IComparatorDescription} taking all method overloads.
 */
public final class AllAlternativesComparatorBuilder
		implements ICanHaveComparator<AllAlternativesComparatorBuilder> {

	/**
	 * Non-<code>null</code> if a full comparator is provided (all comparator parameters taken
	 * into account).
	 */
	protected final IComparatorDescription fullDescription;

	/**
	 * Non-<code>null</code> if {@link #withComparator(String)} has already been called
	 */
	protected final String pluginKey;

	/**
	 * The children orders
	 */
	protected final ImmutableList<IComparatorOrderDescription> orders;

	/**
	 * Main constructor.
	 */
	public AllAlternativesComparatorBuilder() {
		this(null, null, Empty.list());
	}

	/**
	 * Constructor
	 *
	 * @param fullDescription the full description if already provided, or <code>null</code>.
	 * @param pluginKey the plugin key, or <code>null</code>
	 * @param orders the already defined orders
	 */
	public AllAlternativesComparatorBuilder(
			final IComparatorDescription fullDescription,
			final String pluginKey,
			final ImmutableList<IComparatorOrderDescription> orders) {
		this.fullDescription = fullDescription;
		this.pluginKey = pluginKey;
		this.orders = orders;
	}

	/**
	 * Returns null when no comparator is set. A full description takes priority over the plugin
	 * key, and its orders are ignored.
	 */
	public IComparatorDescription toDescription() {
		if (this.fullDescription == null && this.pluginKey == null) {
			return null;
		} else if (this.fullDescription != null) {
			return this.fullDescription;
		}

		assert this.pluginKey != null;
		final IComparatorDescription result = new ComparatorDescription(this.pluginKey);
		// Orders are set only when there are some, so a plain plugin key yields a description with
		// no orders.
		if (this.orders.isNotEmpty()) {
			result.setOrders(this.orders.toList());
		}
		return result;
	}

	@Override
	public AllAlternativesComparatorBuilder withComparator(final String newPluginKey) {
		// Drops any full description but keeps orders added so far.
		return new AllAlternativesComparatorBuilder(null, newPluginKey, this.orders);
	}

	@Override
	public AllAlternativesComparatorBuilder withComparator(final IComparatorDescription comparator) {
		// Drops the plugin key, so orders added later are rejected until a key is set again.
		return new AllAlternativesComparatorBuilder(comparator, null, this.orders);
	}

	private AllAlternativesComparatorBuilder withComparatorOrder(final String name, final Object... values) {
		// Orders only apply to a comparator named by plugin key, so a key must come first.
		if (this.pluginKey == null) {
			throw new IllegalArgumentException("You need to define a comparator plugin key before defining its "
					+ "children orders. Call #withComparator(String) first.");
		}
		return new AllAlternativesComparatorBuilder(
				null,
				this.pluginKey,
				this.orders.add(new ComparatorOrderDescription(name, Arrays.asList(values))));
	}

	/**
	 * If no plugin key has been defined yet, returns a new builder using the custom comparator.
	 *
	 * <p>Otherwise, returns {@code this} object.</p>
	 *
	 * @return the previous object, or a new object if {@link #pluginKey} is null.
	 */
	protected AllAlternativesComparatorBuilder useCustomComparatorIfNoComparatorDefinedYet() {
		if (this.pluginKey != null) {
			return this;
		} else {
			// Any existing full description is passed on, but the next order call sets it to null,
			// so the "Custom" key wins.
			return new AllAlternativesComparatorBuilder(this.fullDescription, "Custom", this.orders);
		}
	}

	@Override
	public AllAlternativesComparatorBuilder withFirstObjects(final Object... newFirstObjects) {
		// Each call appends a new order, so calling it twice gives two firstObjects orders.
		return useCustomComparatorIfNoComparatorDefinedYet().withComparatorOrder("firstObjects", newFirstObjects);
	}

	@Override
	public AllAlternativesComparatorBuilder withLastObjects(final Object... newLastObjects) {
		return useCustomComparatorIfNoComparatorDefinedYet().withComparatorOrder("lastObjects", newLastObjects);
	}

}
