/*
 * Exposes one static method per restriction kind, and each method delegates to a creator object
 * held in a static field, so restrictions are built through run-time generated code rather than
 * direct constructor calls. Static fields are initialized in declaration order when the class is
 * first used, so all creators are constructed together at that point. A creator that throws during
 * construction makes class initialization fail. Lombok's @NonNull adds checks that throw
 * NullPointerException before any delegation happens.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.AndCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.EqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterOrEqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.InHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessOrEqualHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.OrCubeRestriction;

import java.util.List;

import lombok.NonNull;

/**
 * Static factories of {@link ICubeRestriction}
 *
 */
@SuppressWarnings({"unused", "java:S3776", "java:S1192", "java:S1124"})
public final class CubeRestrictionFactory {

	private CubeRestrictionFactory() {
		// Factory class
	}

	// Built during class initialization; as its constructor shows, this compiles and defines a
	// hidden class once, and every equalPath call reuses it.
	private static final EqualHierarchyRestriction_Creator_1 factory_1 = new EqualHierarchyRestriction_Creator_1();

	public static EqualHierarchyRestriction equalPath(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
		// The array reference reaches the EqualHierarchyRestriction constructor unchanged through
		// the generated create method.
		return factory_1.create(hierarchy, path);
	}

	private static final GreaterHierarchyRestriction_Creator_2 factory_2 = new GreaterHierarchyRestriction_Creator_2();

	public static GreaterHierarchyRestriction greaterPath(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
		return factory_2.create(hierarchy, path);
	}

	private static final GreaterOrEqualHierarchyRestriction_Creator_3 factory_3 = new GreaterOrEqualHierarchyRestriction_Creator_3();

	public static GreaterOrEqualHierarchyRestriction greaterOrEqualPath(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
		return factory_3.create(hierarchy, path);
	}

	private static final InHierarchyRestriction_Creator_4 factory_4 = new InHierarchyRestriction_Creator_4();

	// CubeRestrictionOptimizer.inOrEqualPath routes here instead of equalPath when a path element
	// is null or a Collection.
	public static InHierarchyRestriction inPath(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
		return factory_4.create(hierarchy, path);
	}

	private static final LessHierarchyRestriction_Creator_5 factory_5 = new LessHierarchyRestriction_Creator_5();

	public static LessHierarchyRestriction lessPath(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
		return factory_5.create(hierarchy, path);
	}

	private static final LessOrEqualHierarchyRestriction_Creator_6 factory_6 = new LessOrEqualHierarchyRestriction_Creator_6();

	public static LessOrEqualHierarchyRestriction lessOrEqualPath(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
		return factory_6.create(hierarchy, path);
	}

	private static final LikeHierarchyRestriction_Creator_7 factory_7 = new LikeHierarchyRestriction_Creator_7();

	// Unlike the other path factories, this one takes String[] rather than Object[].
	public static LikeHierarchyRestriction likePath(@NonNull HierarchyIdentifier hierarchy, @NonNull String[] path) {
		return factory_7.create(hierarchy, path);
	}

	private static final NotCubeRestriction_Creator_8 factory_8 = new NotCubeRestriction_Creator_8();

	// Wraps the argument without simplifying it; CubeRestrictionOptimizer.not folds away constants
	// and double negation before calling this.
	public static NotCubeRestriction not(@NonNull ICubeRestriction subRestriction) {
		return factory_8.create(subRestriction);
	}

	// Constructed during class initialization, which generates its hidden class once; every call
	// to and reuses the stored handle.
	private static final AndCubeRestriction_Creator_9 factory_9 = new AndCubeRestriction_Creator_9();

	// Builds a conjunction for whatever list it receives, including empty or single-element lists;
	// CubeRestrictionOptimizer.and calls it only with two or more entries.
	public static AndCubeRestriction and(@NonNull List<? extends ICubeRestriction> subRestrictions) {
		return factory_9.create(subRestrictions);
	}

	private static final OrCubeRestriction_Creator_10 factory_10 = new OrCubeRestriction_Creator_10();

	public static OrCubeRestriction or(@NonNull List<? extends ICubeRestriction> subRestrictions) {
		// As with and, no simplification is done here; CubeRestrictionOptimizer.or calls this only
		// with two or more non-false entries.
		return factory_10.create(subRestrictions);
	}
}
