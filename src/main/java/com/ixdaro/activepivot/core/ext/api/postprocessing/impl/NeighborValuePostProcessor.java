package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Returns the value of an input measure at a {@link IAxisHierarchy incremented (or decremented)
 * axis hierarchy member}, starting from the {@link ILocation} that is being evaluated.
 */
public class NeighborValuePostProcessor extends AAdvancedPostProcessor {

    /** The selected {@link IAxisHierarchy hierarchy}. */
    protected IAxisHierarchy timeHierarchy;
    /** Index of the time {@link IAxisHierarchy hierarchy}. */
    protected int timeHierarchyIdx;
    /** Name of the input measure to use. */
    protected String streamMeasureName;
    /** Direction of the read: goes to previous if true, to next otherwise. */
    protected boolean isPrevious;

    /**
     * Plugin key, corresponding to the type of {@link IAdvancedPostProcessor} generated with this
     * kind of factory and visible to administrators.
     */
    public static final String PLUGIN_KEY = "NeighborValue";
    /** Property to define the {@link IHierarchy hierarchy} to focus on. */
    public static final String TIME_HIERARCHY_PROPERTY = "timeHierarchyName";
    /** Property to define the way to shift on the {@link #timeHierarchy}. */
    public static final String DIRECTION_PROPERTY = "direction";

    /**
     * Constructor.
     *
     * @param name              Name of the post-processor.
     * @param creationContext Context required to create a post-processor with any configuration.
     */
    public NeighborValuePostProcessor(String name, IPostProcessorCreationContext creationContext) {
        super(name, creationContext);
    }

    @Override
    public void init(Properties properties) throws IxdaRoException {
        if (properties.getProperty(OUTPUT_TYPE) == null) {
            properties.setProperty(OUTPUT_TYPE, Object.class.getSimpleName());
        }
        // Only one underlying measure name is used, read raw from the property, so a
        // comma-separated list would be taken as one name.
        if (!properties.containsKey(UNDERLYING_MEASURES)) {
            throw new PostProcessorInitializationException("Post processor " + getName() + " is missing the mandatory property underlyingMeasures");
        }
        this.streamMeasureName = properties.getProperty(UNDERLYING_MEASURES);
        if (!properties.containsKey(DIRECTION_PROPERTY)) {
            throw new PostProcessorInitializationException("Post processor " + getName() + " is missing the mandatory property direction");
        }
        // Only the exact strings "previous" and "next" are accepted; case and surrounding spaces
        // matter.
        if (properties.getProperty(DIRECTION_PROPERTY).equals("previous")) {
            isPrevious = true;
        } else if (properties.getProperty(DIRECTION_PROPERTY).equals("next")) {
            isPrevious = false;
        } else {
            throw new PostProcessorInitializationException("Post processor " + getName() + " property direction should be previous or next");
        }


        // super.init runs after the measure name and direction are set because the prefetcher
        // built during it reads streamMeasureName.
        super.init(properties);

        if (!properties.containsKey(TIME_HIERARCHY_PROPERTY)) {
            throw new PostProcessorInitializationException("Post processor " + getName() + " is missing the mandatory property " + TIME_HIERARCHY_PROPERTY);
        }
        IHierarchy hier = this.getHierarchyAssociatedWithProperty(TIME_HIERARCHY_PROPERTY);
        int timeHierarchyOrdinal = hier.getOrdinal();
        timeHierarchy = (IAxisHierarchy) getActivePivot().getHierarchies().get(timeHierarchyOrdinal);
        // Hierarchy ordinals count the measures hierarchy at 0, so location indices are ordinal
        // minus one; for example ordinal 2 gives index 1.
        this.timeHierarchyIdx = timeHierarchy.getOrdinal() - 1;

    }

    @Override
    protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) throws PostProcessorInitializationException {
        return ArrayUtil.mutableList(new NeighborValuePrefetcher(PLUGIN_KEY, this));
    }

    @Override
    public void compute(ILocation location, IAdvancedAggregatesRetriever aggregatesRetriever)
            throws IxdaRoException {
        Collection<? extends IPrefetchRequest<ILocation>> prefetchRequests = aggregatesRetriever.getPrefechRequests(PLUGIN_KEY);
        for (IPrefetchRequest<ILocation> prefetchRequest : prefetchRequests) {
            IAggregatesRetrievalResult result = aggregatesRetriever.retrieveAggregates(prefetchRequest);
            final PointLocationBuilder builder = new PointLocationBuilder(
                result.getHierarchicalMapping(),
                prefetchRequest.getContext());
            final int underlyingMeasureId = result.getMeasureId(streamMeasureName);
            // Each fetched point is written back at the location stored as the request context,
            // that is the evaluated location rather than the neighbor it was read from.
            result.forEachPoint(new int[] { underlyingMeasureId }, (pointLocation, rowNum, vectorReader) -> {
                Object value = vectorReader.read(0);
                builder.setCoordinatesFrom(pointLocation);
                aggregatesRetriever.write(aggregatesRetriever.addPoint(builder.build()), value);

                // Keep going
                return true;
            });
        }
    }

    /**
     * Adjust the targeted location according to the parameter.
     *
     * @param location The location to shift.
     * @return The shifted location.
     */
    protected final ILocation computeNeighborLocation(final ILocation location) {
        // Returns null when the member is absent or has no neighbor, and the prefetcher then skips
        // that location.
        IAxisMember neighbor = retrieveNeighbor(location, this.isPrevious);
        // Some location may not be found in the current data set.
        if (neighbor != null) {
            return LocationUtil.createModifiedLocation(location, this.timeHierarchyIdx, neighbor.getObjectPath());
        } else {
            return null;
        }
    }

    /**
     * Find the neighbor of the current point in the location that it identifies.
     *
     * @param location The starting point from which to seek the neighbor.
     * @param isPrevious Boolean Indicating whether you're looking for the previous one, or the next one.
     * @return The results.
     */
    public IAxisMember retrieveNeighbor(final ILocation location, final boolean isPrevious) {
        // The object path is built from the coordinates down to the location's depth on the time
        // hierarchy, so the neighbor is searched at that same depth.
        int locDepth = location.getLevelDepth(timeHierarchyIdx);
        Object[] objectPath = new Object[locDepth];
        for (int i = 0; i < locDepth; ++i) {
            objectPath[i] = location.getCoordinate(timeHierarchyIdx, i);
        }
        final List<? extends IAxisMember> hierMembers = timeHierarchy.retrieveMembers(objectPath);
        assert hierMembers.size() <= 1 : hierMembers;
        if (hierMembers.isEmpty()) {
            return null;
        }
        final IAxisMember member = hierMembers.get(0);
        return isPrevious ? findPrevious(member) : findNext(member);
    }

    protected IAxisMember searchAmongPrevious(
            final IAxisMember member,
            final List<? extends IAxisMember> candidates) {
        IAxisMember previous = null;
        for (IAxisMember m : candidates) {
            // Members are compared by identity, so candidates must be the same instances held by
            // the hierarchy.
            if (m == member) {
                return previous;
            }
            previous = m;
        }
        return null;
    }

    protected IAxisMember searchAmongPrevious(
            final IAxisMember member,
            final Iterator<? extends IAxisMember> it) {
        IAxisMember previous = null;
        IAxisMember current = null;
        while (it.hasNext()) {
            if ((current = it.next()) == member) {
                return previous;
            }
            previous = current;
        }
        return null;
    }

    protected IAxisMember searchAmongNext(
            final IAxisMember member,
            final Iterator<? extends IAxisMember> it) {
        while (it.hasNext()) {
            // When the member is the last element, the loop goes on to the end and returns null.
            if (it.next() == member && it.hasNext()) {
                return it.next();
            }
        }
        return null;
    }

    protected IAxisMember searchAmongNext(
            final IAxisMember member,
            final List<? extends IAxisMember> candidates) {
        for (int i = 0; i < candidates.size(); i++) {
            if (candidates.get(i) == member && i < candidates.size() - 1) {
                return candidates.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Searches the subtree right to left for the last member at targetDepth, skipping branches
     * that stop short of it.
     */
    protected IAxisMember tryGoDownToLevelAndFindLast(
            final IAxisMember parent,
            final int targetDepth) {
        final List<? extends IAxisMember> candidates = timeHierarchy.getChildren(parent);
        if (candidates.isEmpty()) {
            // Hit the leaf without finding a candidate
            return null;
        }
        if (parent.getDepth() + 1 == targetDepth) {
            // One of the children is the result
            return candidates.get(candidates.size() - 1);
        }

        // Dig deeper
        IAxisMember result = null;
        for (int i = candidates.size() - 1; i >= 0; i--) {
            result = tryGoDownToLevelAndFindLast(candidates.get(i), targetDepth);
            if (result != null) {
                return result;
            }
        }

        // No matching candidate found
        return null;
    }

    /**
     * Mirror of tryGoDownToLevelAndFindLast, searching left to right for the first member at
     * targetDepth.
     */
    protected IAxisMember tryGoDownToLevelAndFindFirst(
            final IAxisMember parent,
            final int targetDepth) {
        final Iterator<? extends IAxisMember> candidates = timeHierarchy.getChildrenIterator(parent);
        if (!candidates.hasNext()) {
            return null;
        }
        if (parent.getDepth() + 1 == targetDepth) {
            // One of the children is the result
            return candidates.next();
        }

        // Dig deeper
        IAxisMember result = null;
        while (candidates.hasNext()) {
            result = tryGoDownToLevelAndFindFirst(candidates.next(), targetDepth);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Finds the member located just before the current one in the tree.
     *
     * @param target The origin point from which the previous member is being sought.
     * @return The previous member.
     */
    protected IAxisMember findPrevious(IAxisMember target) {
        // A member without a parent is compared against every member at its depth.
        if (target.getParent() == null) {
            final List<? extends IAxisMember> candidates = timeHierarchy.retrieveMembers(
                    target.getDepth());
            return searchAmongPrevious(target, candidates);
        }
        IAxisMember parent = target.getParent();
        final Iterator<? extends IAxisMember> siblings = timeHierarchy.getChildrenIterator(parent);
        IAxisMember candidate = searchAmongPrevious(target, siblings);
        if (candidate != null) {
            return candidate;
        }
        // When the target is the first child, the search moves to the previous sibling of the
        // parent and descends to the target depth, climbing higher when that fails; it ends with
        // null once a parentless ancestor has no previous member.
        do {
            final IAxisMember parentPrevious = findPrevious(parent);
            if (parentPrevious == null) {
                if (parent.getParent() == null) {
                    return null;
                } else {
                    parent = parent.getParent();
                    continue;
                }
            }
            candidate = tryGoDownToLevelAndFindLast(parentPrevious, target.getDepth());
            if (candidate != null) {
                return candidate;
            }
            parent = parentPrevious;
        } while (true);
    }

    /**
     * Finds the member located just after the current one in the tree.
     *
     * @param member The origin point from which the next member is being sought.
     * @return The following member.
     */
    protected IAxisMember findNext(IAxisMember member) {
        if (member.getParent() == null) {
            final List<? extends IAxisMember> candidates = timeHierarchy.retrieveMembers(
                    member.getDepth());
            return searchAmongNext(member, candidates);
        }
        IAxisMember parent = member.getParent();
        final Iterator<? extends IAxisMember> siblings = timeHierarchy.getChildrenIterator(parent);
        IAxisMember candidate = searchAmongNext(member, siblings);
        if (candidate != null) {
            return candidate;
        }
        // Search for the next in the siblings
        do {
            final IAxisMember parentNext = findNext(parent);
            if (parentNext == null) {
                // Need to move one level up
                if (parent.getParent() == null) {
                    return null;
                } else {
                    parent = parent.getParent();
                    continue;
                }
            }
            candidate = tryGoDownToLevelAndFindFirst(parentNext, member.getDepth());
            if (candidate != null) {
                return candidate;
            }
            parent = parentNext;
        } while (true);
    }

    @Override
    public String getType() {
        return PLUGIN_KEY;
    }

    /**
     * Expands the location over every level of the time hierarchy so that each point gets its own
     * neighbor.
     */
    protected Iterator<ILocation> hardExpandLocation(final ILocation location) {
        final List<ILevelInfo> timeHierarchyLevels = getActivePivot()
                .getHierarchies()
                .get(timeHierarchyIdx + 1)
                .getLevels();
        return LocationUtil.partialExpand(location, timeHierarchyLevels, getActivePivot().getHierarchies());
    }

    public static class NeighborValuePrefetcher implements IPrefetcher<ILocation> {

        /** Post processor for which the prefetcher computes the prefetches. */
        protected final NeighborValuePostProcessor neighborValuePP;

        /** The output measure. */
        protected final IMeasureMember measure;

        /** Name of the prefetcher. */
        protected final String name;

        public NeighborValuePrefetcher(
                final String name,
                final NeighborValuePostProcessor neighborValuePP) {
            this.name = name;
            this.neighborValuePP = neighborValuePP;
            measure = Objects.requireNonNull(
                    neighborValuePP.getMeasuresProvider().getMeasure(neighborValuePP.streamMeasureName),
                    () -> "No underlying measure to consider for shifting. Asked " + neighborValuePP.streamMeasureName
            );
        }

        @Override
        public Collection<? extends IPrefetchRequest<ILocation>> computePrefetches(ILocation location, ICubeFilter queryFilter) {
            Collection<IPrefetchRequest<ILocation>> retrievals = new ArrayList<>();
            // Split the location down to one point per value
            neighborValuePP.hardExpandLocation(location).forEachRemaining(loc -> {
                ILocation neighbor = neighborValuePP.computeNeighborLocation(loc);
                if (neighbor != null) {
                    retrievals.add(new PrefetchRequest<ILocation>(neighbor, queryFilter, measure, loc));
                }
            });
            return retrievals;
        }

        @Override
        public String getName() {
            return name;
        }

    }

    @Override
    public void setPartitioningLevels(ILocation location, Collection<ILevelInfo> partitioningLevels) {
        // No level of the time hierarchy may be used for partitioning
        partitioningLevels.removeIf(levelInfo -> levelInfo.getHierarchyInfo().getOrdinal() - 1 == this.timeHierarchyIdx);
    }
}
