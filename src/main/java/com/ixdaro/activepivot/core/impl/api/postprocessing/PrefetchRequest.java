package com.ixdaro.activepivot.core.impl.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A request, made by a post-processor before it computes, for the aggregates of some measures at
 * a location under a cube filter; with a context that the post-processor attaches to the request
 * to read its result back.
 *
 * @param <CONTEXT> the type of the attached context
 */
public class PrefetchRequest<CONTEXT> implements IPrefetchRequest<CONTEXT> {

	/** The location of the requested aggregates. */
	protected final ILocation location;

	/** The filter the aggregates are computed under. */
	protected final ICubeFilter filter;

	/** The requested measures; a post-processor may add measures to a request it built. */
	protected final Collection<IMeasureMember> measures;

	/** The context attached by the post-processor, may be null. */
	protected final CONTEXT context;

	/**
	 * A request without context.
	 *
	 * @param location the location of the requested aggregates
	 * @param filter the filter the aggregates are computed under
	 * @param measures the requested measures
	 */
	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final Collection<? extends IMeasureMember> measures) {
		// Delegates with a null context; two requests without context are equal when their other
		// parts are.
		this(location, filter, measures, null);
	}

	/**
	 * @param location the location of the requested aggregates
	 * @param filter the filter the aggregates are computed under
	 * @param measures the requested measures
	 * @param context the context attached to the request
	 */
	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final Collection<? extends IMeasureMember> measures,
			final CONTEXT context) {
		this.location = location;
		this.filter = filter;
		// The collection is kept as given so that measures added to it are requested too; it is
		// only read or added to as a collection of measure members.
		@SuppressWarnings("unchecked")
		final Collection<IMeasureMember> requested = (Collection<IMeasureMember>) measures;
		this.measures = requested;
		this.context = context;
	}

	/**
	 * A request of one measure, without context.
	 *
	 * @param location the location of the requested aggregates
	 * @param filter the filter the aggregates are computed under
	 * @param measure the requested measure
	 */
	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final IMeasureMember measure) {
		this(location, filter, measure, null);
	}

	/**
	 * A request of one measure.
	 *
	 * @param location the location of the requested aggregates
	 * @param filter the filter the aggregates are computed under
	 * @param measure the requested measure
	 * @param context the context attached to the request
	 */
	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final IMeasureMember measure,
			final CONTEXT context) {
		// The measure is copied into a mutable list so that measures can be added later; List.of
		// throws NullPointerException for a null measure, so a null measure fails here.
		this(location, filter, new ArrayList<>(List.of(measure)), context);
	}

	@Override
	public ILocation getLocation() {
		return this.location;
	}

	@Override
	public ICubeFilter getFilter() {
		return this.filter;
	}

	@Override
	public Collection<IMeasureMember> getMeasures() {
		return this.measures;
	}

	@Override
	public CONTEXT getContext() {
		return this.context;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// The type test accepts any PrefetchRequest, whatever its context type, and equality then
		// rests only on the four fields.
		if (!(o instanceof PrefetchRequest<?> that)) {
			return false;
		}
		// The measures collection is compared by its own equals, so the same measures held in
		// different collection types may differ; a List never equals a Set, for example.
		return Objects.equals(this.location, that.location)
				&& Objects.equals(this.filter, that.filter)
				&& Objects.equals(this.measures, that.measures)
				&& Objects.equals(this.context, that.context);
	}

	@Override
	public int hashCode() {
		// The hash includes the live measures collection, so adding a measure changes it; a
		// request must not gain measures while it is a key in a hash-based collection.
		return Objects.hash(this.location, this.filter, this.measures, this.context);
	}

	@Override
	public String toString() {
		return "PrefetchRequest [location=" + this.location
				+ ", filter=" + this.filter
				+ ", measures=" + this.measures
				+ ", context=" + this.context + "]";
	}
}
