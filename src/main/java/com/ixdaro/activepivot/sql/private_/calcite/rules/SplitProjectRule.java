package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;
import com.ixdaro.activepivot.sql.private_.calcite.CalciteNodeUtil;
import com.ixdaro.activepivot.sql.private_.calcite.ProjectUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.SneakyThrows;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * This rule transforms a {@link LogicalProject} into two consecutive {@link LogicalProject}. The
 * first project (called "Atoti Project" from now on) is responsible for retrieving the data from
 * the Atoti cube and the second project applies the remaining expressions (such as casts) on the
 * fields retrieved from the Atoti cube. Expressions combining more than one input field are
 * rejected.
 */
public class SplitProjectRule extends RelRule<RelRule.Config> {

	public static final Config DEFAULT =
			new ConfigImpl()
					.withOperandSupplier(b -> b.operand(LogicalProject.class).anyInputs());

	protected SplitProjectRule(Config config) {
		super(config);
	}

	@Override
	@SneakyThrows
	public void onMatch(RelOptRuleCall call) {
		try {
			LogicalProject initialProject = call.rel(0);
			/* We must not create two Atoti projects which do the same thing. */
			if (ProjectUtil.wasProjectCreatedFromProjectSplit(initialProject)) {
				return;
			}
			/* This rule was made to be applied on nodes that retrieve data from Atoti. At the same
			 * time, if the query contains explicit casts, then there might be a SELECT such as
			 * SELECT CAST(col1 as INT). However, this would be translated into the project
			 * (projects=[CAST($)]). Only such casts, CASE, IS NULL and IS NOT NULL expressions over
			 * input fields and literals are accepted; anything else cannot be translated to an
			 * atoti query */
			if (!areAllProjectionsCastOrInputRef(initialProject)) {
				throw new UnsupportedSqlPartException(
						ErrorCode.FEATURE_NOT_SUPPORTED,
						"""
						To prevent misleading results, SQL post-processing operators cannot be applied to
						Atoti-retrieved data. Consequently, all queried fields (levels and measures) must be
						already defined in the Atoti cube.
						""");
			}

			RelNode input = CalciteNodeUtil.toActualInput(initialProject.getInput());
			RelOptCluster cluster = initialProject.getCluster();
			ProjectInfo initialProjectInfo = new ProjectInfo(initialProject);
			List<RexNode> projects = initialProject.getProjects();
			if (areSimpleProjects(projects)) {
				return;
			}

			/* Convert the initial project into two projects by outputting all the fields needed in the
			 * initial project.
			 *
			 * This project will be an "Atoti" project - it only retrieves the needed fields; the
			 * calculations happen after the data have been retrieved. */
			LogicalProject atotiProject =
					buildAtotiProject(input, initialProjectInfo.fieldIndices(), cluster);

			/* Instantiate the second projection, whose input will be the first project.*/
			LogicalProject enumerableProject =
					buildEnumerableProject(initialProjectInfo, atotiProject, cluster.getRexBuilder());

			/* Replace the matched rel. */
			call.transformTo(enumerableProject);
		} catch (UnsupportedSqlPartException e) {
			throw e;
		}
	}

	private static boolean areSimpleProjects(List<RexNode> projects) {
		return projects.stream().allMatch(RexInputRef.class::isInstance);
	}

	/**
	 * Creates the "intermediate" project that retrieves the raw data from Atoti. To construct this
	 * project, we need to know exactly which fields it will return. This method does this.
	 */
	private static LogicalProject buildAtotiProject(
			RelNode pushPoint, List<Integer> fieldIndices, RelOptCluster cluster) {
		List<RexNode> atotiProjectExprs =
				fieldIndices.stream()
						.map(i -> cluster.getRexBuilder().makeInputRef(pushPoint, i))
						.collect(Collectors.toList());
		List<String> atotiProjectNames =
				fieldIndices.stream().map(i -> "atotiField" + i).collect(Collectors.toList());
		RelDataType atotiProjectType =
				RexUtil.createStructType(cluster.getTypeFactory(), atotiProjectExprs, atotiProjectNames, null);
		return LogicalProject.create(
				pushPoint,
				List.of(ProjectUtil.PROJECT_ALREADY_SPLIT_HINT),
				atotiProjectExprs,
				atotiProjectType.getFieldNames(),
				Set.of());
	}

	private static LogicalProject buildEnumerableProject(
			ProjectInfo initialProjectInfo, LogicalProject atotiProject, RexBuilder rexBuilder) {
		List<RexNode> enumerableProjectExprs =
				initialProjectInfo.projects().stream()
						.map(
								expr ->
										expr.accept(
												new RexShuttle() {
													@Override
													public RexNode visitInputRef(RexInputRef inputRef) {
														int newIndex =
																initialProjectInfo.fieldIndices().indexOf(inputRef.getIndex());
														return rexBuilder.makeInputRef(atotiProject, newIndex);
													}
												}))
						.collect(Collectors.toList());
		return LogicalProject.create(
				atotiProject,
				List.of(ProjectUtil.PROJECT_ALREADY_SPLIT_HINT),
				enumerableProjectExprs,
				initialProjectInfo.fieldNames(),
				Set.of());
	}

	public static List<Integer> extractFieldIndices(List<RexNode> projects) {
		Set<Integer> fieldIndicesSet = new java.util.HashSet<>();
		for (RexNode project : projects) {
			fieldIndicesSet.addAll(RelOptUtil.InputFinder.bits(project).asList());
		}
		return new ArrayList<>(fieldIndicesSet);
	}

	/**
	 * This record represents the information that is necessary from the initial {@link
	 * LogicalProject} in order to construct the new ones.
	 */
	private record ProjectInfo(List<RexNode> projects, List<String> fieldNames, List<Integer> fieldIndices) {

		/**
		 * The constructor must only be used for retrieving information from the initial project
		 * because it throws if an expression combines multiple input fields.
		 */
		public ProjectInfo(LogicalProject project) throws UnsupportedSqlPartException {
			this(
					project.getProjects(),
					project.getRowType().getFieldNames(),
					extractFieldIndices(project.getProjects()));
			checkNoCalculatedFieldOnMultipleAtotiFields();
		}

		private void checkNoCalculatedFieldOnMultipleAtotiFields() throws UnsupportedSqlPartException {
			for (RexNode project : projects) {
				/* If the expression is a simple RexInputRef, then this is certainly legit.*/
				if (project instanceof RexCall) {
					Set<Integer> inputRefs = new HashSet<>();
					project.accept(new RexVisitorImpl<Void>(true) {
						@Override
						public Void visitInputRef(RexInputRef inputRef) {
							inputRefs.add(inputRef.getIndex());
							return null;
						}
					});
					if (inputRefs.size() > 1) {
						throw new UnsupportedSqlPartException(
								ErrorCode.FEATURE_NOT_SUPPORTED,
								"Expression combining multiple input refs are not supported. Such an expression was found: "
										+ project);
					}
				}
			}
		}
	}

	/**
	 * This method checks if the input project only contains CAST, CASE, IS NULL and IS NOT NULL
	 * operations, literals or field references. It rejects otherwise.
	 */
	private static boolean areAllProjectionsCastOrInputRef(LogicalProject project) {
		OnlyCastOrInputRefVisitor visitor = new OnlyCastOrInputRefVisitor();
		return project.getProjects().stream().allMatch(rexNode -> rexNode.accept(visitor));
	}

	/** Configuration for our rule. */
	public interface Config extends RelRule.Config {

		@Override
		default SplitProjectRule toRule() {
			return new SplitProjectRule(this);
		}
	}

	private static class OnlyCastOrInputRefVisitor extends RexVisitorImpl<Boolean> {
		private static final Set<SqlKind> ALLOWED_OPERATORS =
				Set.of(
						SqlKind.CAST,
						SqlKind.CASE,
						SqlKind.IS_NULL,
						SqlKind.IS_NOT_NULL);

		protected OnlyCastOrInputRefVisitor() {
			super(true);
		}

		@Override
		public Boolean visitCall(RexCall call) {
			if (!ALLOWED_OPERATORS.contains(call.getOperator().getKind())) {
				return false;
			}
			for (RexNode operand : call.getOperands()) {
				if (Boolean.FALSE.equals(operand.accept(this))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public Boolean visitInputRef(RexInputRef inputRef) {
			return true;
		}

		@Override
		public Boolean visitLiteral(RexLiteral literal) {
			return true;
		}
	}

	public static class ConfigImpl implements SplitProjectRule.Config {
		private RelRule.OperandTransform operandSupplier = SplitProjectRule.Config.super.operandSupplier();
		private String description = "SplitProjectRule";
		private RelBuilderFactory relBuilderFactory = RelFactories.LOGICAL_BUILDER;

		@Override
		public SplitProjectRule.Config withOperandSupplier(RelRule.OperandTransform transform) {
			operandSupplier = transform;
			return this;
		}

		@Override
		public SplitProjectRule.Config withDescription(String description) {
			this.description = description;
			return this;
		}

		@Override
		public SplitProjectRule.Config withRelBuilderFactory(RelBuilderFactory factory) {
			relBuilderFactory = factory;
			return this;
		}

		@Override
		@Generated
		public RelRule.OperandTransform operandSupplier() {
			return operandSupplier;
		}

		@Override
		@Generated
		public String description() {
			return description;
		}

		@Override
		@Generated
		public RelBuilderFactory relBuilderFactory() {
			return relBuilderFactory;
		}
	}

}
