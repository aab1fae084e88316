package com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl;

import com.ixdaro.activepivot.core.impl.private_.structure.PivotVersionKeys;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import lombok.Generated;

/**
 * Version holding all versioned elements of a {@link MultiVersionAxisDimension}.
 *
 * @param <H> the type of the hierarchies
 */
public final class AxisDimensionVersion<H extends IAxisHierarchyVersion> extends ABasedVersion<
		AxisDimensionVersion<H>,
		AxisDimensionBase,
		AxisDimensionTransaction>
		implements IVersionTreeRewriting, IDimensionVersion<H> {

	/**
	 * Versions of the dimension's hierarchies.
	 */
	private final List<H> hierarchies;

	/**
	 * Constructor.
	 *
	 * @param epoch       The creation epoch of the version.
	 * @param base        The {@link AxisDimensionBase base} the version is linked to.
	 * @param hierarchies The versions of the hierarchies this version is aware of.
	 */
	public AxisDimensionVersion(IEpoch epoch, AxisDimensionBase base, List<H> hierarchies) {
		super(epoch, base);
		this.hierarchies = hierarchies;
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		baseConsumer.accept(this.base);
		this.hierarchies.forEach(h -> h.registerUnderlyingBases(baseConsumer));
	}

	@Override
	public AxisDimensionVersion<H> rewrite(
			IEpoch newEpoch,
			IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		final AxisDimensionBase newBase = rewriteContext.getRewrittenBase(this.base);
		final List<IMultiVersionAxisHierarchy> newMultiVersionHierarchies = newBase.getHierarchies();

		final List<H> newHierarchies = newMultiVersionHierarchies.stream()
				.map((IMultiVersionAxisHierarchy hierarchy) -> {
					final HierarchyIdentifier hierarchyIdentifier = hierarchy.getHierarchyInfo().getIdentifier();
					final PivotVersionKeys.HierarchyVersionKey subVersionKey =
							new PivotVersionKeys.HierarchyVersionKey(hierarchyIdentifier);
					// If the hierarchy's sub-version already exists in the rewrite context, use it.
					if (rewriteContext.hasSubVersion(this, subVersionKey)) {
						return (H) rewriteContext.<IAxisHierarchyVersion>getSubVersion(
								this,
								subVersionKey);
					}
					// Otherwise rewrite the hierarchy version held by this version
					else {
						return rewriteContext.getRewrittenVersion(getHierarchy(hierarchyIdentifier));
					}
				}).toList();
		return new AxisDimensionVersion<>(newEpoch, newBase, newHierarchies);
	}

	@Override
	public H getHierarchy(HierarchyIdentifier hierarchy) {
		return getHierarchies().stream()
				.filter(h -> h.getHierarchyInfo().getIdentifier().equals(hierarchy))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(
						String.format("No hierarchy found named %s", hierarchy.getHierarchyName())));
	}

	@Override
	public int getOrdinal() {
		return this.getDimensionInfo().getOrdinal();
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return this.base.getDimensionInfo();
	}

	@Override
	public H getDefaultHierarchy() {
		return this.getHierarchies().get(this.base.getDefaultHierarchyIndex());
	}

	@Override
	public String getName() {
		return this.getDimensionInfo().getName();
	}

	@Override
	public Properties getProperties() {
		return this.getDimensionInfo().getProperties();
	}

	@Override
	@Generated
	public List<H> getHierarchies() {
		return this.hierarchies;
	}
}
