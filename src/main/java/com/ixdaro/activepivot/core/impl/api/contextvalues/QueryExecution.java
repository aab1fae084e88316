package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryExecution;

import jakarta.annotation.Nullable;

import java.io.ObjectStreamException;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Implementation for {@link IQueryExecution}.
 *
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
@ToString
public final class QueryExecution extends AContextValue implements IQueryExecution {

	private static final long serialVersionUID = 60111L;

	/** {@code true} if range-sharing optimizations are enabled, {@code false} otherwise. */
	@Nullable
	private Boolean rangeSharingEnabled;

	/**
	 * {@code true} if non JIT optimization such as Deactivators, HierarchyRestrictedMeasures must be
	 * skipped. {@code false} otherwise.
	 */
	@Nullable
	private final Boolean bypassNonJitProviders;

	/**
	 * {@code true} if optimization to handle large MDX sets are enabled, {@code false} otherwise.
	 */
	@Nullable
	private final Boolean largeMdxSetOptimizationEnabled;

	/**
	 * Default constructor for {@link QueryExecution context value}.
	 *
	 * <p>All optimizations use the default value.
	 *
	 * @see #QueryExecution(Boolean)
	 */
	public QueryExecution() {
		// All three flags stay null, which means every optimization uses its default setting.
		this(null);
	}

	/**
	 * Creates a {@link QueryExecution query execution context value} with the given range-sharing
	 * parameter.
	 *
	 * @param rangeSharingEnabled {@code true} to enable, {@code false} to disable, {@code null} to
	 *     use default settings.
	 */
	@Deprecated(since = "6.1.12", forRemoval = true)
	public QueryExecution(@Nullable final Boolean rangeSharingEnabled) {
		// The two flags this constructor cannot set are left null, meaning default.
		this(rangeSharingEnabled, null, null);
	}

	@Override
	public Class<IQueryExecution> getContextInterface() {
		return IQueryExecution.class;
	}

	@Override
	public void enableRangeSharing(@Nullable final Boolean rangeSharingEnabled) {
		// This is the only field that can change after construction. A clone taken earlier keeps
		// its own reference and is not affected.
		this.rangeSharingEnabled = rangeSharingEnabled;
	}

	@Override
	@Nullable
	public Boolean isRangeSharingEnabled() {
		return rangeSharingEnabled;
	}

	@Override
	public boolean shouldBypassNonJitProviders() {
		// A null flag counts as false here. skipNonJitProviders keeps the three states apart.
		return Boolean.TRUE.equals(skipNonJitProviders());
	}

	@Override
	public Boolean skipNonJitProviders() {
		return bypassNonJitProviders;
	}

	@Override
	@Nullable
	public Boolean isLargeMdxSetOptimizationEnabled() {
		return this.largeMdxSetOptimizationEnabled;
	}

	@Override
	public QueryExecution clone() {
		// Copying the Boolean references is enough, since Boolean is immutable and no field holds
		// a mutable object.
		final QueryExecution clone = (QueryExecution) super.clone();
		return clone;
	}

	@Override
	public IQueryExecution intersect(final IQueryExecution toIntersect) {
		// Each flag is merged on its own into a new value, and neither input is changed.
		return QueryExecution.builder()
				.rangeSharingEnabled(
						QueryExecution.intersectNullableBooleans(
								rangeSharingEnabled, toIntersect.isRangeSharingEnabled()))
				.bypassNonJitProviders(
						QueryExecution.intersectNullableBooleans(
								bypassNonJitProviders, toIntersect.skipNonJitProviders()))
				.largeMdxSetOptimizationEnabled(
						QueryExecution.intersectNullableBooleans(
								largeMdxSetOptimizationEnabled,
								toIntersect.isLargeMdxSetOptimizationEnabled()))
				.build();
	}

	/**
	 * Intersects two nullable booleans.
	 *
	 * <p>When one of the parameter is null, the returned value is the other regardless of its
	 * value.
	 *
	 * @param b1 first boolean.
	 * @param b2 second boolean.
	 * @return intersection of the prior two nullable booleans.
	 */
	private static Boolean intersectNullableBooleans(
			@Nullable final Boolean b1, @Nullable final Boolean b2) {
		if (b1 == null) {
			return b2;
		} else {
			if (b2 == null) {
				return b1;
			} else {
				// With both sides set, the result is true only if both are true. For example, TRUE
				// and FALSE give FALSE.
				return b1 && b2;
			}
		}
	}

	/** @return a proxy that can be serialized instead of this object. */
	private Object writeReplace() throws ObjectStreamException {
		// Serialization writes the proxy instead of this object, and the proxy's readResolve
		// rebuilds a QueryExecution through the builder.
		return new QueryExecutionSerializationProxy(this);
	}

	private static final class QueryExecutionSerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		@Nullable private final Boolean rangeSharingEnabled;
		/** Serialized value of owner {@link QueryExecution#skipNonJitProviders()} field. */
		@Nullable private final Boolean skipNonJitProviders;
		/** Stored value of owner {@link QueryExecution#bypassNonJitProviders} field. */
		private final boolean bypassNonJitProviders;
		/**
		 * Flag used in {@link #readResolve()} to determine which value of {@link
		 * #skipNonJitProviders} or {@link #bypassNonJitProviders} must be used.
		 */
		private final boolean shouldUseSkip;

		@Nullable private final Boolean largeMdxSetOptimizationEnabled;

		QueryExecutionSerializationProxy(final QueryExecution src) {
			this.rangeSharingEnabled = src.rangeSharingEnabled;
			// The owner's bypassNonJitProviders value is stored under the name
			// skipNonJitProviders, so a null stays distinct from false.
			this.skipNonJitProviders = src.bypassNonJitProviders;
			this.largeMdxSetOptimizationEnabled = src.largeMdxSetOptimizationEnabled;

			// This constructor always sets the flag to true, so readResolve reads the nullable
			// field. The primitive copy below holds a null as false.
			this.shouldUseSkip = true;
			this.bypassNonJitProviders = Boolean.TRUE.equals(this.skipNonJitProviders);
		}

		private Object readResolve() throws ObjectStreamException {
			// The builder goes through the private all-args constructor, so the rebuilt value
			// carries exactly the three stored flags.
			return QueryExecution.builder()
					.rangeSharingEnabled(this.rangeSharingEnabled)
					.bypassNonJitProviders(
							this.shouldUseSkip
									? this.skipNonJitProviders
									: Boolean.valueOf(this.bypassNonJitProviders))
					.largeMdxSetOptimizationEnabled(this.largeMdxSetOptimizationEnabled)
					.build();
		}
	}
}
