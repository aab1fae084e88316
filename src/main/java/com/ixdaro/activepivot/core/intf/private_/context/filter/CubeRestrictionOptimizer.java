/*
 * Builds cube restrictions while folding in the constant true and false restrictions, so callers
 * get a smaller equivalent restriction and CubeRestrictionFactory is reached only for a real
 * compound or negation. and and or mirror each other. An empty list yields the neutral constant
 * and a dominating constant short-circuits the result. Neutral constants are dropped, and a single
 * remaining entry is returned unwrapped. not removes double negation, and inOrEqualPath chooses
 * between an in and an equal path restriction based on the path contents.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction;

import java.util.Collection;
import java.util.List;

import lombok.NonNull;

/**
 * Static factories of {@link ICubeRestriction}
 *
 */
@SuppressWarnings("unused")
public final class CubeRestrictionOptimizer {

	private CubeRestrictionOptimizer() {
		// Factory class
	}

	public static ICubeRestriction and(List<? extends ICubeRestriction> subRestrictions) {
		// The empty conjunction is true, so and([]) returns trueRestriction.
		if(subRestrictions.isEmpty()){
			return ICubeRestriction.trueRestriction();
		} else if(subRestrictions.contains(ICubeRestriction.falseRestriction())){
			return ICubeRestriction.falseRestriction();
		} else {
			final List<? extends ICubeRestriction> cleanedRestrictions;
			if(subRestrictions.contains(ICubeRestriction.trueRestriction())){
				// Drops true entries, which do not change a conjunction: and([true, A]) filters to
				// [A] and returns A itself.
				cleanedRestrictions = subRestrictions.stream().filter(c -> c != ICubeRestriction.trueRestriction()).toList();
			}
			else {
				cleanedRestrictions = subRestrictions;
			}
			final ICubeRestriction restriction;
			switch (cleanedRestrictions.size()){
				// Reached when every entry was true, for example and([true, true]).
				case 0 -> restriction = ICubeRestriction.trueRestriction();
				case 1 -> restriction = cleanedRestrictions.get(0);
				// Two or more entries remain, for example and([A, true, B]) builds the factory
				// conjunction of [A, B].
				default -> restriction = CubeRestrictionFactory.and(cleanedRestrictions);
			}
			return restriction;
		}

	}

	public static ICubeRestriction or(List<? extends ICubeRestriction> subRestrictions) {
		if(subRestrictions.isEmpty()){
			// The empty disjunction is false.
			return ICubeRestriction.falseRestriction();
		} else if(subRestrictions.contains(ICubeRestriction.trueRestriction())){
			return ICubeRestriction.trueRestriction();
		} else {
			final List<? extends ICubeRestriction> cleanedRestrictions;
			if(subRestrictions.contains(ICubeRestriction.falseRestriction())){
				// Drops false entries, which do not change a disjunction: or([false, A]) returns
				// A.
				cleanedRestrictions = subRestrictions.stream().filter(c -> c != ICubeRestriction.falseRestriction()).toList();
			}
			else {
				cleanedRestrictions = subRestrictions;
			}
			final ICubeRestriction restriction;
			switch (cleanedRestrictions.size()){
				case 0 -> restriction = ICubeRestriction.falseRestriction();
				case 1 -> restriction = cleanedRestrictions.get(0);
				default -> restriction = CubeRestrictionFactory.or(cleanedRestrictions);
			}
			return restriction;
		}
	}

	public static ICubeRestriction not(ICubeRestriction subRestriction) {
		if(subRestriction == ICubeRestriction.trueRestriction()){
			return ICubeRestriction.falseRestriction();
		} else if (subRestriction == ICubeRestriction.falseRestriction()){
			return ICubeRestriction.trueRestriction();
		} else if (subRestriction instanceof final NotCubeRestriction notRestriction){
			return notRestriction.getSubRestriction();
		}
		return CubeRestrictionFactory.not(subRestriction);
	}

	public static ICubeRestriction inOrEqualPath(@NonNull HierarchyIdentifier hierarchy, @NonNull Object... path){
		boolean hasCollection = false;
		for (Object o : path) {
			// A null element also selects the in restriction, the same as a Collection element.
			if (o == null || o instanceof Collection){
				hasCollection = true;
				break;
			}
		}
		// Example: the path {"EUR", null} gives inPath and {"EUR", "USD"} gives equalPath. An
		// empty path has no element that can trigger the in case, so it gives equalPath.
		if(hasCollection){
			return CubeRestrictionFactory.inPath(hierarchy, path);
		}
		else {
			return CubeRestrictionFactory.equalPath(hierarchy, path);
		}
	}
}
