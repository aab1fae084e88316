/*
 * Publishes copper measures and analysis hierarchies through the context in an order where each
 * element comes after the elements it depends on. The constructor builds a worklist of keys, with
 * hierarchies first and then measure names in alphabetical order. It maps each key to the first
 * object given for it, keeps any later objects with the same key as duplicates, and records which
 * keys must be published before others. publish then makes repeated passes over the worklist, and
 * it forces the first remaining element through when a pass makes no progress. Measures already
 * described in the cube, and hierarchies not passed in, are never waited for.
 */
package com.ixdaro.activepivot.copper.internal.impl;

import com.ixdaro.activepivot.copper.private_.measure.NamedMeasure;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.ICopperBucketingHierarchy;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.ICopperJoinHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Single-use: one instance is built and drained by the static publish entry point.
 */
final class SortedMeasurePublisher {

    private static final Logger LOGGER = Logger.getLogger(SortedMeasurePublisher.class.getName());

    private final IInternalCopperContext context;
    /**
     * Keys still waiting for publication, in the order of passes; entries are removed as they are
     * published.
     */
    private final LinkedList<ToPublish> unpublishedElements;

    /**
     * First object given for each key. A key's absence here is how the publish loop tells that it
     * has been published.
     */
    private final Map<ToPublish, Object> actualObjectsToPublish = new HashMap<>();
    /**
     * Further objects sharing a key with an earlier one; they are published right after that first
     * object. The HashSet collapses objects that are equal to each other.
     */
    private final Map<ToPublish, Collection<Object>> duplicates = new HashMap<>();

    /** When a particular element can only be published if other elements are already published. **/
    private final Map<ToPublish, Set<ToPublish>> allDependencies;

    private SortedMeasurePublisher(
            IInternalCopperContext context,
            Collection<? extends IInternalCopperMeasure> measuresToPublish,
            Collection<ICopperAnalysisHierarchy> hierarchiesToPublish) {
        this.context = context;
        // Hierarchies are placed before measures. Within each group the order is the comparator
        // order for hierarchies and the alphabetical name order for measures, which decides which
        // element is forced first when there is a cycle.
        this.unpublishedElements = Stream.concat(
                hierarchiesToPublish.stream()
                        .sorted(IInternalCopperHierarchy.COMPARATOR)
                        .map(IInternalCopperHierarchy::getIdentifier)
                        // the same hierarchy could be given several times with different signatures
                        // it only gets one entry here
                        .distinct()
                        .map(Hierarchy::new),
                measuresToPublish.stream()
                        .map(measure -> measure.getMetadata().getName())
                        // the same measure could be given several times with different signatures
                        // it only gets one entry here
                        .distinct()
                        .sorted()
                        .map(Measure::new)
        ).collect(Collectors.toCollection(LinkedList::new));

        // putIfAbsent keeps the first measure per name. For example, given m1 and m2 both named
        // "pnl", m1 is published in sequence and m2 is stored as its duplicate.
        measuresToPublish.forEach(measure -> {
            Measure measureName = new Measure(measure.getMetadata().getName());
            Object previousValueWithSameName =
                    this.actualObjectsToPublish.putIfAbsent(measureName, measure);
            if (previousValueWithSameName != null) {
                this.duplicates.computeIfAbsent(measureName, __ -> new HashSet<>()).add(measure);
            }
        });
        hierarchiesToPublish.forEach(hierarchy -> {
            Hierarchy hierarchyToPublish = new Hierarchy(hierarchy.getIdentifier());
            Object previousValueWithSameName =
                    this.actualObjectsToPublish.putIfAbsent(hierarchyToPublish, hierarchy);
            if (previousValueWithSameName != null) {
                this.duplicates.computeIfAbsent(hierarchyToPublish, __ -> new HashSet<>()).add(hierarchy);
            }
        });

        this.allDependencies = new HashMap<>();
        final Set<HierarchyIdentifier> copperHierarchies = hierarchiesToPublish.stream()
                .map(IInternalCopperHierarchy::getIdentifier)
                .collect(Collectors.toSet());
        // Only hierarchies in this batch can be waited on; a dependency on any other hierarchy is
        // dropped.
        final Predicate<HierarchyIdentifier> ignoreHierarchy = h -> !copperHierarchies.contains(h);
        // A measure name that the cube's measure publisher already describes counts as available,
        // so no dependency is recorded on it.
        final Predicate<String> ignoreMeasure = name ->
                context.getMeasurePublisher().getCubeMeasureDescription(name) != null;

        createDependenciesFromMeasures(
                allDependencies,
                measuresToPublish,
                ignoreMeasure,
                ignoreHierarchy
        );

        createDependenciesFromHierarchies(
                allDependencies,
                hierarchiesToPublish,
                ignoreMeasure,
                ignoreHierarchy
        );
    }

    /**
     * Entry point: builds the dependency graph for the given measures and hierarchies and
     * publishes everything in one call.
     */
    public static void publish(
            IInternalCopperContext context,
            Collection<? extends IInternalCopperMeasure> measures,
            Collection<ICopperAnalysisHierarchy> hierarchies) {
        new SortedMeasurePublisher(context, measures, hierarchies).publish();
    }

    private void publish() {
        // A key counts as published once it is no longer in actualObjectsToPublish. This also
        // holds for dependencies that were never part of this batch, so they are satisfied from
        // the first pass.
        final Predicate<ToPublish> isPublished = Predicate.not(this.actualObjectsToPublish::containsKey);
        boolean logged = false;
        // Each outer iteration is one pass. Publishing an element during a pass can unblock
        // elements later in the same pass. For example, with A depending on B and the list [A, B],
        // B is published in pass one and A in pass two.
        while (!this.unpublishedElements.isEmpty()) {
            Iterator<ToPublish> iterator = this.unpublishedElements.iterator();
            boolean hasPublished = false;
            while (iterator.hasNext()) {
                ToPublish toPublish = iterator.next();
                final Set<ToPublish> dependencies = this.allDependencies.get(toPublish);
                if (dependencies != null) {
                    // Drops satisfied dependencies from the stored set, so later passes only test
                    // what is still missing.
                    dependencies.removeIf(isPublished);
                }
                final boolean dependenciesAreAllPublished = dependencies == null || dependencies.isEmpty();
                if (dependenciesAreAllPublished) {
                    final Object actualObject = this.actualObjectsToPublish.remove(toPublish);
                    doPublish(actualObject);
                    tryPublishDuplicates(toPublish);
                    iterator.remove();
                    hasPublished = true;
                }
            }
            // No element was ready, so there is a cycle. For example, with A→B and B→A, A is
            // published first without waiting, and in the next pass B finds A gone from the map
            // and is published.
            if (!hasPublished) {
                iterator = this.unpublishedElements.iterator();
                // The worklist is non-empty here because the outer loop condition held and this
                // pass removed nothing.
                ToPublish toPublish = iterator.next();
                if (!logged) {
                    // Logged at most once per publish call, even if several cycles must be broken.
                    LOGGER.info(() -> "Forcing publication: " + unpublishedElements);
                    logged = true;
                }
                final Object actualObject = this.actualObjectsToPublish.remove(toPublish);
                doPublish(actualObject);
                tryPublishDuplicates(toPublish);
                iterator.remove();
            }
        }
    }

    /**
     * Dispatches on the runtime type; any other object, including null, fails with
     * UnsupportedOperationException.
     */
    private void doPublish(final Object o) {
        if (o instanceof IInternalCopperMeasure measure) {
            this.context.publish(measure);
        } else if (o instanceof ICopperAnalysisHierarchy hierarchy) {
            this.context.publish(hierarchy);
        } else {
            throw new UnsupportedOperationException("Trying to publish a CopperElement that has not yet fully "
                    + "implemented its publication process: " + o);
        }
    }

    /**
     * Called right after a key's first object, so objects with equal keys go out together.
     */
    private void tryPublishDuplicates(final ToPublish toPublish) {
        final Collection<Object> objectsToPublish = this.duplicates.get(toPublish);
        if (objectsToPublish != null) {
            objectsToPublish.forEach(this::doPublish);
        }
    }

    private void createDependenciesFromMeasures(
            Map<ToPublish, Set<ToPublish>> dependencies,
            Collection<? extends IInternalCopperMeasure> measures,
            Predicate<String> ignoreMeasure,
            Predicate<HierarchyIdentifier> ignoreHierarchy
    ) {
        for (IInternalCopperMeasure measure : measures) {
            // A top-level NamedMeasure records no dependencies of its own. A NamedMeasure found
            // inside another measure still becomes a dependency of that measure.
            if (measure instanceof NamedMeasure) {
                // named measures get no dependencies of their own
                continue;
            }
            // Measures are keyed by name, so all measures with this name share the dependencies
            // recorded here.
            final ToPublish dependant = new Measure(measure.getMetadata().getName());
            appendDependencies(dependant, measure, dependencies, ignoreMeasure, ignoreHierarchy);
        }
    }

    /**
     * Only bucketing and join hierarchies are supported; any other kind throws before publication
     * starts.
     */
    private static void createDependenciesFromHierarchies(
            Map<ToPublish, Set<ToPublish>> dependencies,
            Collection<ICopperAnalysisHierarchy> hierarchies,
            Predicate<String> ignoreMeasure,
            Predicate<HierarchyIdentifier> ignoreHierarchy) {
        for (ICopperAnalysisHierarchy hierarchy : hierarchies) {
            if (hierarchy instanceof ICopperBucketingHierarchy bucketingHierarchy) {
                appendDependencies(bucketingHierarchy, dependencies, ignoreMeasure, ignoreHierarchy);
            } else if (hierarchy instanceof ICopperJoinHierarchy joinHierarchy) {
                appendDependencies(joinHierarchy, dependencies, ignoreHierarchy);
            } else {
                throw new UnsupportedOperationException(hierarchy.toString());
            }
        }
    }

    /**
     * Walks a measure's dependency tree and adds, under dependant, every hierarchy in this batch
     * and every named measure that is not already in the cube. The recursion stops at named
     * measures and does not descend into what they reference.
     */
    private static void appendDependencies(
            ToPublish dependant,
            IInternalCopperMeasure measure,
            Map<ToPublish, Set<ToPublish>> dependencies,
            Predicate<String> ignoreMeasure,
            Predicate<HierarchyIdentifier> ignoreHierarchy) {
        if (measure instanceof NamedMeasure namedMeasure) {
            if (!ignoreMeasure.test(namedMeasure.getName())) {
                dependencies.computeIfAbsent(dependant, __ -> new HashSet<>())
                        .add(new Measure(namedMeasure.getName()));
            }
            // else: the measure is externally provided and already published
        } else {
            // Hierarchies that a non-named measure reads are recorded as dependencies, filtered to
            // those in this batch.
            for (HierarchyIdentifier dependency : measure.getHierarchyDependencies()) {
                if (!ignoreHierarchy.test(dependency)) {
                    dependencies.computeIfAbsent(dependant, __ -> new HashSet<>())
                            .add(new Hierarchy(dependency));
                }
            }
            // Recurses with the same dependant, so indirect requirements end up on the outermost
            // measure.
            for (IInternalCopperMeasure dependency : measure.getDependencies()) {
                appendDependencies(dependant, dependency, dependencies, ignoreMeasure, ignoreHierarchy);
            }
        }
    }

    private static void appendDependencies(
            final ICopperBucketingHierarchy hierarchy,
            Map<ToPublish, Set<ToPublish>> dependencies,
            final Predicate<String> ignoreMeasure,
            final Predicate<HierarchyIdentifier> ignoreHierarchy) {
        // a bucketing hierarchy can depend on
        // - the measures it exports
        // - the other copper hierarchies of the levels it depends on

        final ToPublish dependant = new Hierarchy(hierarchy.getIdentifier());
        // Each level dependency is reduced to its hierarchy. Levels of the hierarchy itself are
        // skipped, so it never waits on itself.
        for (IInternalCopperLevel dependency : hierarchy.getLevelDependencies()) {
            final HierarchyIdentifier dependencyHierarchy = dependency.getIdentifier().getHierarchy();
            final boolean dependOnItself = dependencyHierarchy.equals(hierarchy.getIdentifier());
            if (!dependOnItself && !ignoreHierarchy.test(dependencyHierarchy)) {
                dependencies
                        .computeIfAbsent(dependant, __ -> new HashSet<>())
                        .add(new Hierarchy(dependencyHierarchy));
            }
            // else: the level belongs to this hierarchy or to one not published here
        }
        // Measures exported by the bucketing hierarchy must be publishable first, so their
        // requirements are added to the hierarchy's key.
        for (IInternalCopperMeasure dependency : hierarchy.getMeasuresToExport()) {
            appendDependencies(dependant, dependency, dependencies, ignoreMeasure, ignoreHierarchy);
        }
    }

    /**
     * Reads the hierarchies of the levels in the join key mapping, keeping those in this batch and
     * excluding this hierarchy itself.
     */
    private static void appendDependencies(
            final ICopperJoinHierarchy hierarchy,
            Map<ToPublish, Set<ToPublish>> dependencies,
            final Predicate<HierarchyIdentifier> ignoreHierarchy) {
        // a join hierarchy can only depend on the other hierarchies used by its join key
        final ToPublish dependant = new Hierarchy(hierarchy.getIdentifier());
        final List<HierarchyIdentifier> hierarchyDependencies = hierarchy.getJoinKey()
                .getMapping()
                .stream()
                .map(LevelToField::getLevel)
                .map(LevelIdentifier::getHierarchy)
                .filter(h -> !ignoreHierarchy.test(h))
                .toList();
        for (HierarchyIdentifier dependency : hierarchyDependencies) {
            final boolean dependOnItself = dependency.equals(hierarchy.getIdentifier());
            if (!dependOnItself) {
                dependencies
                        .computeIfAbsent(dependant, __ -> new HashSet<>())
                        .add(new Hierarchy(dependency));
            }
        }
    }

    /**
     * Sealed key type; the record implementations give value equality and hashing, so keys built
     * separately for the same name or identifier match in the maps.
     */
    private sealed interface ToPublish permits Measure, Hierarchy {
    }

    /**
     * Key for a measure, compared by measure name only.
     */
    private record Measure(String measure) implements ToPublish {
    }

    /**
     * Key for a hierarchy, compared by its identifier.
     */
    private record Hierarchy(HierarchyIdentifier hierarchy) implements ToPublish {
    }
}
