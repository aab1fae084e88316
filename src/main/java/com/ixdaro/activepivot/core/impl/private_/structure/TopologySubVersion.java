package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Sub version recorded for the aggregate providers.
 * It represents the list of new metadata (e.g. {@link IHierarchyVersion}) created for a given transaction.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class TopologySubVersion<V extends IVersion> implements IVersion {
	
	/** Transaction epoch.*/
    private final IEpoch epoch;
    
    /** Fresh sub versions.*/
    @Getter
    private final List<V> subVersion;
    
	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}
	

	/**
	 * Merges the given lists of hierarchies into a new list sorted by ordinal.<br>
	 * The ordinals of the result must be consecutive and the hierarchy identifiers unique.
	 * 
	 * @return The merged hierarchies.
	 */
	public static <V extends IHierarchyVersion> List<V> mergeAll(
			final Collection<? extends V> list1,
			final Collection<? extends V> list2) {
		// Sorting by ordinal makes the check below independent of the order of the two inputs.
		final List<V> result = Stream
				.concat(list1.stream(), list2.stream())
				.sorted(Comparator.comparingInt(IHierarchy::getOrdinal))
				.toList();
		sanityCheck(result);
		return result;
	}

	/**
	 * Does a sanity check on the given {@link IHierarchy} {@link List}.
	 *
	 * @param hierarchies The hierarchies to check.
	 */
	private static void sanityCheck(final List<? extends IHierarchy> hierarchies) {
		// Ordinals must run consecutively from the first one; for example [3, 4, 5] passes but [3,
		// 5] or [3, 3] fails.
		final int[] ordinals = hierarchies.stream().mapToInt(IHierarchy::getOrdinal).toArray();
		// An empty list makes get(0) throw IndexOutOfBoundsException, so at least one hierarchy is
		// required.
		final int start = hierarchies.get(0).getOrdinal();
		if (!Arrays.equals(ordinals, IntStream.range(start, start + ordinals.length).toArray())) {
			throw new IllegalArgumentException(
					"Invalid ordinals : " + Arrays.toString(ordinals) + " " + hierarchies);
		}
		final Set<HierarchyIdentifier> ids = hierarchies
				.stream()
				.map(IHierarchy::getHierarchyInfo)
				.map(IHierarchyInfo::getIdentifier)
				.collect(Collectors.toSet());
		// A duplicated identifier makes the set smaller than the list, which is rejected.
		if (ids.size() != ordinals.length) {
			throw new IllegalArgumentException(
					String.format("Invalid %s : %s", HierarchyIdentifier.class.getSimpleName(), hierarchies));
		}
	}
	
}
