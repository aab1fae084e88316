package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.impl.ASubCubeHierarchy;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.tech.core.internal.util.AFilteringIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Subcube {@link ASubCubeHierarchy} implementation for {@link IMeasureHierarchy measures hierarchy}.
 *
 */
public class SubCubeMeasureHierarchy extends ASubCubeHierarchy<IMeasureHierarchy> implements IMeasureHierarchy {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 3346780548861064878L;

	/**
	 * Plugin type identifier
	 */
	public static final String PLUGIN_TYPE = "SubCube-Measures";

	/**
	 * Creates a new {@link SubCubeMeasureHierarchy}
	 *
	 * @param context
	 *            The {@link IContext} to apply
	 * @param measureHierarchy
	 *            The base measure hierarchy
	 */
	public SubCubeMeasureHierarchy(IContext context, IMeasureHierarchy measureHierarchy) {
		// The context is read again on every retrieval, so filters are evaluated per call rather
		// than once here.
		super(context, measureHierarchy);
	}

	@Override
	public final IMeasureHierarchy getBaseHierarchy() {
		return this.element;
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return filterMeasureMembers(this.element.retrieveMembers());
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(int depth) {
		return filterMeasureMembers(this.element.retrieveMembers(depth));
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(String[] stringPath) {
		return filterMeasureMembers(this.element.retrieveMembers(stringPath));
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(Object[] objectPath) {
		return filterMeasureMembers(this.element.retrieveMembers(objectPath));
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(int depth) {
		return filterMeasureMembers(this.element.membersIterator(depth));
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(String[] stringPath) {
		return filterMeasureMembers(this.element.membersIterator(stringPath));
	}

	@Override
	public Iterator<? extends IMeasureMember> membersIterator(Object[] objectPath) {
		return filterMeasureMembers(this.element.membersIterator(objectPath));
	}

	/**
	 * Filters a list of measure members
	 *
	 * @param members
	 *            Measure members to filter
	 * @return Filtered measure members
	 */
	protected List<? extends IMeasureMember> filterMeasureMembers(final List<? extends IMeasureMember> members) {
		final AllFilters allFilters = CubeFilterUtil.getAll(this.context);
		// Runs before the other checks, so an OR filter on the measures hierarchy is rejected even
		// when access would otherwise be denied.
		allFilters.ensureNoOrOn(IMeasureHierarchy.IDENTIFIER);

		if (allFilters.deniesAll()) {
			return Collections.emptyList();
		}

		final ICubeFilter cubeFilter = allFilters.getSecurityAndFilter();
		// With no restriction on this hierarchy, the underlying list is returned as is, not
		// copied.
		if (!cubeFilter.isHierarchyRestricted(this.element.getHierarchyInfo().getIdentifier())) {
			return members;
		}

		// Slow path: building an actual list
		final List<IMeasureMember> filteredMembers = new ArrayList<>();
		// The filtered list keeps the order of the input members.
		for (final IMeasureMember member : members) {
			if (cubeFilter.isMeasureGranted(member.getName())) {
				filteredMembers.add(member);
			}
		}
		return filteredMembers;

	}

	/**
	 * Filters an iterator of measure members.
	 *
	 * @param iterator
	 *            Iterator of measure members
	 * @return Filtered measure members
	 */
	protected Iterator<? extends IMeasureMember> filterMeasureMembers(
			final Iterator<? extends IMeasureMember> iterator) {
		final AllFilters allFilters = CubeFilterUtil.getAll(this.context);
		allFilters.ensureNoOrOn(IMeasureHierarchy.IDENTIFIER);

		if (allFilters.deniesAll()) {
			return Collections.emptyIterator();
		}

		final ICubeFilter cubeFilter = allFilters.getSecurityAndFilter();
		// The underlying iterator is returned directly when nothing restricts this hierarchy.
		if (!cubeFilter.isHierarchyRestricted(this.element.getHierarchyInfo().getIdentifier())) {
			return iterator;
		}

		// Slow path: building an actual filtering iterator
		return new SubCubeFilterIterator(iterator, cubeFilter);
	}

	/**
	 * A filtering iterator for a sub-cube hierarchy. Elements that are denied w.r.t. the hierarchy restriction
	 * embedded in context are skipped.
	 *
	 */
	protected static class SubCubeFilterIterator extends AFilteringIterator<IMeasureMember> {

		/** The {@link ICubeFilter} to use */
		protected final ICubeFilter cubeFilter;

		public SubCubeFilterIterator(Iterator<? extends IMeasureMember> underlying, ICubeFilter cubeFilter) {
			super(underlying);
			this.cubeFilter = cubeFilter;
			// The first matching element is looked up ahead at construction time, so hasNext() is
			// correct on the first call.
			doComputeNext();
		}

		@Override
		protected boolean match(IMeasureMember elem) {
			return this.cubeFilter.isMeasureGranted(elem.getName());
		}

	}

	@Override
	public IMeasureHierarchy cloneWithMembers(final List<? extends IMember> members) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		return MeasureHierarchy.isEmpty(this);
	}
}
