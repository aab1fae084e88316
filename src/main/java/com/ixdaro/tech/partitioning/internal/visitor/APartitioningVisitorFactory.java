/*
 * Turns a first partitioning into a helper visitor fitted to its concrete type, so that a second
 * visit can dispatch on the type of another partitioning. The abstract base rejects any
 * partitioning type without a dedicated visit method. Each of the four nested factories overrides
 * the six visit methods (constant, single, Cartesian product, hierarchical, multiple-fields
 * modulo, adaptive). Each one builds the matching helper from the visited partitioning plus the
 * parameters the factory was constructed with. Those parameters are a field mapping, a partition
 * id, or a field set, and they are passed on unchanged to every helper the factory creates.
 */
package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

public abstract class APartitioningVisitorFactory<T> implements IPartitioningVisitor<T>{

	@Override
	public T visitOthers(IPartitioning partitioning) {
		// Only partitioning types that a subclass has no visit override for reach this method, so
		// a new partitioning kind fails loudly here rather than getting a default helper. The
		// message names both the factory class and the partitioning class to show which pair is
		// missing.
		throw new UnsupportedOperationException("This method of the partitioning visitor "
				+ getClass().getName()
				+ " is not implemented yet for this type of partitioning "
				+ partitioning.getClass().getName()
				+ ". Please extend the class " + getClass().getName()
				+ " and implement this method to take into account your custom partitioning.");
	}

	/**
	 * Produces implication checkers. The checker's impliedPartitioning is the partitioning visited
	 * here, and the visited partitioning of the checker's own later visit is the one tested as
	 * implying it.
	 */
	public static class PartitioningImplicationCheckerFactory
			extends APartitioningVisitorFactory<APartitioningImplicationChecker<?>> {
		/**
		 * Maps field ids of the implied partitioning to field ids of the partitioning it is
		 * checked against. The same reference is handed to every checker this factory creates.
		 */
		protected final TIntIntMap fieldMapping;

		public PartitioningImplicationCheckerFactory(TIntIntMap fieldMapping) {
			this.fieldMapping = fieldMapping;
		}

		@Override
		public APartitioningImplicationChecker<ConstantPartitioning> visit(
				final ConstantPartitioning partitioning) {
			return new ConstantPartitioning.ConstantPartitioningImplicationChecker(partitioning, fieldMapping);
		}

		@Override
		public APartitioningImplicationChecker<SinglePartitioning> visit(
				final SinglePartitioning partitioning) {
			return new SinglePartitioning.SinglePartitioningImplicationChecker(partitioning, fieldMapping);
		}

		@Override
		public APartitioningImplicationChecker<CartesianProductPartitioning> visit(
				final CartesianProductPartitioning partitioning) {
			return new CartesianProductPartitioning.CartesianProductPartitioningImplicationChecker(partitioning, fieldMapping);
		}

		@Override
		public APartitioningImplicationChecker<HierarchicalPartitioning> visit(
				final HierarchicalPartitioning partitioning) {
			return new HierarchicalPartitioning.HierarchicalPartitioningImplicationChecker(partitioning, fieldMapping);
		}

		@Override
		public APartitioningImplicationChecker<MultipleFieldsModuloPartitioning> visit(
				final MultipleFieldsModuloPartitioning partitioning) {
			return new MultipleFieldsModuloPartitioning.MultipleFieldsModuloPartitioningImplicationChecker(partitioning, fieldMapping);
		}

		@Override
		public APartitioningImplicationChecker<?> visit(final AdaptivePartitioning partitioning) {
			return new AdaptivePartitioning.AdaptivePartitioningImplicationChecker(partitioning, fieldMapping);
		}
	}

	/**
	 * Produces retrievers that find, in the visited partitioning, the partition implied by a given
	 * partition id of another partitioning. Both constructor values are fixed per factory, so one
	 * factory serves one implying partition.
	 */
	public static class ImpliedPartitionRetrieverFactory
			extends APartitioningVisitorFactory<AImpliedPartitionRetriever<?>> {
		protected final TIntIntMap fieldMapping;

		/**
		 * Id of the partition in the implying partitioning, passed to every retriever as its
		 * implyingPartitionId.
		 */
		protected final int implyingPartitionId;

		public ImpliedPartitionRetrieverFactory(TIntIntMap fieldMapping, int implyingPartitionId) {
			this.fieldMapping = fieldMapping;
			this.implyingPartitionId = implyingPartitionId;
		}

		@Override
		public AImpliedPartitionRetriever<ConstantPartitioning> visit(
				final ConstantPartitioning partitioning) {
			return new ConstantPartitioning.ConstantPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public AImpliedPartitionRetriever<SinglePartitioning> visit(
				final SinglePartitioning partitioning) {
			return new SinglePartitioning.SinglePartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public AImpliedPartitionRetriever<CartesianProductPartitioning> visit(
				final CartesianProductPartitioning partitioning) {
			return new CartesianProductPartitioning.CartesianProductPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public AImpliedPartitionRetriever<HierarchicalPartitioning> visit(
				final HierarchicalPartitioning partitioning) {
			return new HierarchicalPartitioning.HierarchicalPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public AImpliedPartitionRetriever<MultipleFieldsModuloPartitioning> visit(
				final MultipleFieldsModuloPartitioning partitioning) {
			return new MultipleFieldsModuloPartitioning.MultipleFieldsModuloPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public AImpliedPartitionRetriever<?> visit(AdaptivePartitioning partitioning) {
			return new AdaptivePartitioning.AdaptiveModuloPartitioningImpliedPartitionRetriever(partitioning, fieldMapping, implyingPartitionId);
		}
	}

	/**
	 * Produces retrievers that map one reduced partition id back to the partitions of the visited
	 * partitioning, which acts as the original, unreduced one. The base retriever throws for every
	 * reduced type, so a helper only answers for the reduced types it overrides.
	 */
	public static class OriginalPartitionRetrieverFactory
			extends APartitioningVisitorFactory<AOriginalPartitionRetriever<?>> {
		/**
		 * Id of the reduced partition whose original partitions are looked up; it becomes
		 * reducedPartitionId of each retriever.
		 */
		protected final int reducedPartitionId;

		public OriginalPartitionRetrieverFactory(int reducedPartitionId) {
			this.reducedPartitionId = reducedPartitionId;
		}

		@Override
		public AOriginalPartitionRetriever<ConstantPartitioning> visit(
				final ConstantPartitioning partitioning) {
			return new ConstantPartitioning.ConstantPartitioningOriginalPartitionRetriever(partitioning, reducedPartitionId);
		}

		@Override
		public AOriginalPartitionRetriever<SinglePartitioning> visit(
				final SinglePartitioning partitioning) {
			return new SinglePartitioning.SinglePartitioningOriginalPartitionSeeker(partitioning, reducedPartitionId);
		}

		@Override
		public AOriginalPartitionRetriever<CartesianProductPartitioning> visit(
				final CartesianProductPartitioning partitioning) {
			return new CartesianProductPartitioning.CartesianProductPartitioningOriginalPartitionRetriever(partitioning, reducedPartitionId);
		}

		@Override
		public AOriginalPartitionRetriever<HierarchicalPartitioning> visit(
				final HierarchicalPartitioning partitioning) {
			return new HierarchicalPartitioning.HierarchicalPartitioningOriginalPartitionRetriever(partitioning, reducedPartitionId);
		}

		@Override
		public AOriginalPartitionRetriever<MultipleFieldsModuloPartitioning> visit(
				final MultipleFieldsModuloPartitioning partitioning) {
			return new MultipleFieldsModuloPartitioning.MultipleFieldsModuloPartitioningOriginalPartitionSeeker(partitioning, reducedPartitionId);
		}

		@Override
		public AOriginalPartitionRetriever<?> visit(AdaptivePartitioning partitioning) {
			return new AdaptivePartitioning.AdaptivePartitioningOriginalPartitionRetriever(partitioning, reducedPartitionId);
		}
	}

	/**
	 * Produces greatest-common-partitioning calculators pivoted on the visited partitioning.
	 * Visiting a second partitioning with the result yields their common partitioning, which falls
	 * back to ConstantPartitioning.INSTANCE when nothing can be shared.
	 */
	public static class GreatestCommonPartitioningCalculatorFactory
			extends APartitioningVisitorFactory<AGreatestCommonPartitioningCalculator<?>> {
		/**
		 * Becomes targetFields of every calculator. intersectFields keeps only fields in this set,
		 * and combining a single partitioning with a Cartesian, hierarchical or multiple-fields
		 * partitioning returns the constant partitioning when its field is absent. For example,
		 * with fields {1, 2}, Cartesian fields [1, 3] and [1, 2, 3] intersect to [1].
		 */
		protected final TIntSet fields;

		public GreatestCommonPartitioningCalculatorFactory(final TIntSet fields) {
			this.fields = fields;
		}

		@Override
		public AGreatestCommonPartitioningCalculator<ConstantPartitioning> visit(
				final ConstantPartitioning partitioning) {
			return new ConstantPartitioning.GcpCalculator(partitioning, fields);
		}

		@Override
		public AGreatestCommonPartitioningCalculator<SinglePartitioning> visit(
				final SinglePartitioning partitioning) {
			return new SinglePartitioning.GcpCalculator(partitioning, fields);
		}

		@Override
		public AGreatestCommonPartitioningCalculator<CartesianProductPartitioning> visit(
				final CartesianProductPartitioning partitioning) {
			return new CartesianProductPartitioning.GcpCalculator(partitioning, fields);
		}

		@Override
		public AGreatestCommonPartitioningCalculator<HierarchicalPartitioning> visit(
				final HierarchicalPartitioning partitioning) {
			return new HierarchicalPartitioning.GcpCalculator(partitioning, fields);
		}

		@Override
		public AGreatestCommonPartitioningCalculator<MultipleFieldsModuloPartitioning> visit(
				final MultipleFieldsModuloPartitioning partitioning) {
			return new MultipleFieldsModuloPartitioning.GcpCalculator(partitioning, fields);
		}

		@Override
		public AGreatestCommonPartitioningCalculator<?> visit(AdaptivePartitioning partitioning) {
			return new AdaptivePartitioning.GcpCalculator(partitioning, fields);
		}
	}
}
