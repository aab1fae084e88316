/*
 * A versioned snapshot of an aggregate provider holder that pairs one fallback provider version
 * with one version per partial provider. The initial constructor reads the most recent versions
 * from the base and checks that each belongs to the given epoch; the protected constructor takes
 * versions already built, as rewrite does. Squashing, discarding, memory statistics and base
 * registration each pass through the fallback version and then every partial version. Coordinate
 * lookup tries the fallback before the partials. The inner ExecutionContext builds one context per
 * underlying provider from a shared root and filter.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialAggregateProvider;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl.PartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalAggregateProviderVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.EnvTest;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.StringStatisticAttribute;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

/**
 * Version of an {@link AggregateProviderHolderBase}.
 *
 * @see AggregateProviderHolderBase
 */
public class AggregateProviderHolderVersion
		extends ATransactionalVersion<
				AggregateProviderHolderVersion,
				AggregateProviderHolderBase,
				IAggregateProviderHolderTransaction>
		implements ISquashableAggregateProviderHolderVersion {

	/** Version of {@link AggregateProviderHolderBase#fallbackProvider}. */
	protected volatile ISquashableGlobalAggregateProviderVersion fallbackProvider;

	/**
	 * Versions of the delegates of {@link AggregateProviderHolderBase#partialProviders}. Kept in
	 * sync with {@link AggregateProviderHolderBase#partialProviders}.
	 */
	protected ConcurrentMap<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion>
			partialProviders;

	/**
	 * Constructor to create the initial version of the holder.
	 *
	 * @param epoch the epoch
	 * @param base the base
	 */
	public AggregateProviderHolderVersion(final IEpoch epoch, final AggregateProviderHolderBase base)
			throws IllegalArgumentException {
		super(epoch, base);

		// The fallback's most recent version is read only after super has bound this version to
		// its epoch and base.
		this.fallbackProvider = base.fallbackProvider.getMostRecentVersion();
		// The fallback must already be versioned at this epoch: if its most recent version belongs
		// to another epoch, construction fails with IllegalStateException and no holder version
		// exists.
		if (epoch.getId() != this.fallbackProvider.getEpochId()) {
			throw new IllegalStateException(
					"epoch=" + epoch + ", underlying epoch=" + this.fallbackProvider.getEpochId());
		}

		// Keys are the base's own PartialAggregateProvider instances, so later lookups by those
		// instances find their versions.
		this.partialProviders = new ConcurrentHashMap<>();

		// Each partial delegate gets the same epoch check as the fallback, and one mismatch aborts
		// the whole construction.
		for (PartialAggregateProvider partialProvider : base.partialProviders.values()) {
			final ISquashableGlobalAggregateProviderVersion delegate =
					partialProvider.getDelegate().getMostRecentVersion();
			if (epoch.getId() != delegate.getEpochId()) {
				throw new IllegalStateException(
						"epoch=" + epoch + ", underlying epoch=" + delegate.getEpochId());
			}
			this.partialProviders.put(partialProvider, delegate);
		}
	}

	/**
	 * Constructor to be used when creating a new version from the previous one.
	 *
	 * @param epoch the epoch
	 * @param base the base
	 * @param fallbackProvider the version of the fallback provider
	 * @param partialProviders the versions of the partial providers
	 */
	protected AggregateProviderHolderVersion(
			final IEpoch epoch,
			final AggregateProviderHolderBase base,
			final ISquashableGlobalAggregateProviderVersion fallbackProvider,
			final ConcurrentMap<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion>
					partialProviders)
			throws IllegalArgumentException {
		super(epoch, base);
		// The map is stored as given, not copied, so this version owns it from here on; rewrite
		// builds a new map for each call.
		this.fallbackProvider = fallbackProvider;
		this.partialProviders = partialProviders;
	}

	@Override
	public IPartialProviderSelector getPartialProviderSelector() {
		// The selector is read from the base, so every version of the same base returns the same
		// selector.
		return this.base.partialProviderSelector;
	}

	@Override
	public IGlobalAggregateProviderVersion getFallbackProvider() {
		return this.fallbackProvider;
	}

	@Override
	public Map<IPartialAggregateProvider, IPartialAggregateProviderVersion>
			getPartialProvidersMap() {
		// A new HashMap and new PartialAggregateProviderVersion wrappers are built on every call,
		// so changes to the result never reach this version's map.
		final Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> result =
				new HashMap<>(this.partialProviders.size());
		for (Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry :
				this.partialProviders.entrySet()) {
			final PartialAggregateProvider partial = entry.getKey();
			result.put(partial, new PartialAggregateProviderVersion(entry.getValue(), partial));
		}
		return result;
	}

	@Override
	public void squash(
			final @Nullable ISquashableAggregateProviderHolderVersion versionBefore,
			final @Nullable Set<ISquashableAggregateProviderHolderVersion> forcefullyDiscardedVersions) {
		// The previous version must be of this class or null, otherwise the cast throws
		// ClassCastException.
		final AggregateProviderHolderVersion multiAggBefore = (AggregateProviderHolderVersion) versionBefore;

		final ISquashableGlobalAggregateProviderVersion underlyingProviderBefore =
				(multiAggBefore == null) ? null : multiAggBefore.fallbackProvider;
		// The forcefully discarded set is never passed down; each underlying squash receives null
		// for it.
		this.fallbackProvider.squash(underlyingProviderBefore, null);

		for (final Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry :
				this.partialProviders.entrySet()) {
			final PartialAggregateProvider key = entry.getKey();
			// A partial provider missing from the previous version's map gets a null predecessor,
			// the same as when there is no previous version.
			final ISquashableGlobalAggregateProviderVersion valueBefore =
					(multiAggBefore == null) ? null : multiAggBefore.partialProviders.get(key);
			final ISquashableGlobalAggregateProviderVersion valueAfter = entry.getValue();
			valueAfter.squash(valueBefore, null);
		}
		// The holder's own chain is updated only after every underlying version has been squashed,
		// with a transition that points to this version.
		this.updateAfterSquash(multiAggBefore, new Transition<>(this));
	}

	@Override
	public AggregateProviderHolderVersion getNext() {
		final Transition<AggregateProviderHolderVersion> transition = this.getTransition();
		// Null means no transition has been recorded yet, so there is no next version.
		return null == transition ? null : transition.getVersion();
	}

	@Override
	public void squashAllAfter() {
		// The holder has nothing of its own to squash here, so the call goes to the fallback and
		// then to each partial version.
		this.fallbackProvider.squashAllAfter();
		for (final ISquashableGlobalAggregateProviderVersion partial : this.partialProviders.values()) {
			partial.squashAllAfter();
		}
	}

	@Override
	public void markAsDiscarded() {
		// Discarding the holder version discards the fallback version and then each partial
		// version.
		this.fallbackProvider.markAsDiscarded();
		for (final Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry :
				this.partialProviders.entrySet()) {
			entry.getValue().markAsDiscarded();
		}
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// Aggregate providers
		final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder =
				new DefaultMemoryStatistic.Builder()
						.withName("Provider")
						.withCreatorClasses(this.getClass())
						.withAttribute("type", "HOLDER")
						.withAttribute("providerId", 0);

		// The fallback provider's statistic is added as a child named FullProvider.
		builder.withChild(
				this.fallbackProvider.getMemoryStatistic(blockIdsCollector).setName("FullProvider"));

		// Iteration follows the base's partial providers, and the looked-up version is used
		// without a null check, so every partial of the base needs an entry in this version's map.
		for (final IPartialAggregateProvider provider :
				this.base.getPartialProviders().values()) {
			final ISquashableGlobalAggregateProviderVersion partialVersion =
					this.partialProviders.get(provider);
			final AMemoryStatistic partialStat =
					partialVersion.getMemoryStatistic(blockIdsCollector).setName("PartialProvider");
			partialStat
					.getAttributes()
					.put("name", new StringStatisticAttribute(String.valueOf(provider.getName())));
			builder.withChild(partialStat);
		}
		return builder.build();
	}


	@Override
	public IAggregateProviderVersion getAggregateProvider(final ProviderCoordinate coordinate) {
		// The fallback is compared first, so if a partial provider had the same coordinate, the
		// fallback would be returned.
		if (coordinate.equals(this.fallbackProvider.getBase().getProviderCoordinate())) {
			return this.fallbackProvider;
		} else {
			// Among partial providers, the first match in map iteration order is returned. If
			// neither the fallback nor any partial provider matches, an IxdaRoRuntimeException
			// is thrown.
			return this.partialProviders
					.values()
					.stream()
					.filter(provider -> provider.getBase().getProviderCoordinate().equals(coordinate))
					.findFirst()
					.orElseThrow(
							() -> new IxdaRoRuntimeException("No provider with coordinate " + coordinate));
		}
	}

	@Override
	public IInternalHierarchicalMapping getHierarchicalMapping() {
		return this.base.getHierarchicalMapping();
	}

	@Override
	public void setRangeSharingLimit(final int limit) {
		// The limit is stored on the base, so it applies to every version that shares that base.
		this.base.setRangeSharingLimit(limit);
	}

	@Override
	public int getRangeSharingLimit() {
		return this.base.getRangeSharingLimit();
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext(
			final IRootSubTask root,
			final ICubeFilter filter) {
		// Only allowed within tests; the ExecutionContext constructor repeats this guard.
		EnvTest.ensureCalledWithinTests();
		final ISubCubeProperties subCubeProperties;
		// Without a pivot context, subCubeProperties stays null and the execution context is built
		// with null.
		if (this.base.getPivotContext() != null) {
			subCubeProperties = ISubCubeProperties.getFromContext(this.base.getPivotContext());
		} else {
			subCubeProperties = null;
		}
		return new ExecutionContext(subCubeProperties, filter, root);
	}

	@Override
	public ISquashableAggregateProviderHolderVersion rewrite(
			final IEpoch newEpoch,
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		final AggregateProviderHolderBase newBase = rewriteContext.getRewrittenBase(this.base);

		// The fallback version is mapped through the rewrite context, not read afresh from the new
		// base.
		final ISquashableGlobalAggregateProviderVersion newFallbackProvider =
				getRewrittenProviderVersion(rewriteContext, this.fallbackProvider);

		final var newPartialProviders = new ConcurrentHashMap<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion>();
		// Keys of the result come from the new base's partial providers, not from this version's
		// map.
		for (IPartialAggregateProvider provider : newBase.getPartialProviders().values()) {
			// This resolves to the new base's partial provider that shares the same delegate
			// instance.
			final PartialAggregateProvider rewrittenProvider = getRewrittenProvider(newBase, (PartialAggregateProvider) provider);
			// Old entries are matched by name because this version's keys belong to the old base;
			// if several share a name, findAny may pick any of them.
			final Optional<ISquashableGlobalAggregateProviderVersion> newPartialProviderVersion = this.partialProviders.entrySet().stream()
					.filter(entry -> entry.getKey().getName().equals(provider.getName()))
					.map(Map.Entry::getValue)
					.findAny();
			// A partial that has an old version is rewritten through the context; a partial with
			// no old version takes its delegate's most recent version as is, without rewriting.
			if (newPartialProviderVersion.isPresent()) {
				newPartialProviders.put(rewrittenProvider, getRewrittenProviderVersion(rewriteContext, newPartialProviderVersion.get()));
			} else {
				newPartialProviders.put(rewrittenProvider, rewrittenProvider.getDelegate().getMostRecentVersion());
			}

		}

		// Unlike the initial constructor, this path checks no epochs.
		return new AggregateProviderHolderVersion(newEpoch, newBase, newFallbackProvider, newPartialProviders);
	}

	private static PartialAggregateProvider getRewrittenProvider(final AggregateProviderHolderBase newBase,
			final PartialAggregateProvider partialProvider) {
		// Delegates are compared by identity (==), and the first match in iteration order is
		// returned.
		for (PartialAggregateProvider aggregateProvider : newBase.partialProviders.values()) {
			if (aggregateProvider.getDelegate() == partialProvider.getDelegate()) {
				return aggregateProvider;
			}
		}
		// If no partial provider of the new base shares the delegate, the partial's name is used
		// as the exception message.
		throw new UnsupportedOperationException(partialProvider.getName());
	}

	private static ISquashableGlobalAggregateProviderVersion getRewrittenProviderVersion(
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext,
			final ISquashableGlobalAggregateProviderVersion providerVersion) {
		// Both casts are needed because the rewrite context works on
		// IInternalAggregateProviderVersion, so each provider version must implement that type.
		return (ISquashableGlobalAggregateProviderVersion) rewriteContext
				.getRewrittenVersion((IInternalAggregateProviderVersion) providerVersion);
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		// The holder's base is registered first, then the fallback's bases, then those of each
		// partial version.
		baseConsumer.accept(this.base);

		((IInternalAggregateProviderVersion) this.fallbackProvider).registerUnderlyingBases(baseConsumer);
		this.partialProviders
				.values()
				.stream()
				.map(IInternalAggregateProviderVersion.class::cast)
				.forEach(partial -> partial.registerUnderlyingBases(baseConsumer));
	}

	/** Holder execution context. */
	protected final class ExecutionContext implements IAggregateProviderExecutionContext {

		/** Context related to the tree. */
		protected final ISubCubeProperties subCubeProperties;

		/** Context related to the full provider. */
		protected final IAggregateProviderExecutionContext underlyingContext;

		/** Contexts related to partial providers. */
		protected final Map<PartialAggregateProvider, IAggregateProviderExecutionContext>
				partialContexts;

		/**
		 * Constructor.
		 *
		 * @param subCubeProperties the subcube properties
		 * @param filter the filter
		 * @param root the root
		 */
		public ExecutionContext(
				final ISubCubeProperties subCubeProperties,
				final ICubeFilter filter,
				final IRootSubTask root) {
			// The map is filled only inside this constructor, one entry per partial provider of
			// the holder version.
			this.partialContexts = new HashMap<>();
			EnvTest.ensureCalledWithinTests();
			this.subCubeProperties = subCubeProperties;

			// The pivot context may be null and is passed unchanged to every underlying
			// createExecutionContext.
			final IActivePivotContext pivotContext =
					AggregateProviderHolderVersion.this.base.getPivotContext();
			// Underlying
			this.underlyingContext =
					AggregateProviderHolderVersion.this.fallbackProvider.createExecutionContext(
							root, filter, pivotContext);
			// Partition contexts for the fallback are derived from its context right after that
			// context is created.
			IndexedPartitionedAggregateProviderVersion.IndexedPartitionedExecutionContext
					.createPartitionExecutionContexts(this.underlyingContext);

			// Partial providers
			for (Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry :
					AggregateProviderHolderVersion.this.partialProviders.entrySet()) {
				// Each partial context is keyed by the same PartialAggregateProvider instance that
				// keys the holder version's map.
				this.partialContexts.put(
						entry.getKey(), entry.getValue().createExecutionContext(root, filter, pivotContext));
			}
			// Partition contexts for the partials are created only once every partial context has
			// been built.
			this.partialContexts
					.values()
					.forEach(
							IndexedPartitionedAggregateProviderVersion.IndexedPartitionedExecutionContext
									::createPartitionExecutionContexts);
		}

		@Override
		public IActivePivotContext getPivotContext() {
			// The pivot context comes from the fallback's context; the subCubeProperties field
			// plays no part here.
			return this.underlyingContext.getPivotContext();
		}
	}
}
