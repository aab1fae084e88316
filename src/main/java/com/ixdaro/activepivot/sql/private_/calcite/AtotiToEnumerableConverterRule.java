package com.ixdaro.activepivot.sql.private_.calcite;

import org.apache.calcite.adapter.enumerable.EnumerableConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;

/** Rule to convert a relational expression from {@link AtotiRel#CONVENTION} to the enumerable convention. */
public class AtotiToEnumerableConverterRule extends ConverterRule {

	/** Default configuration. */
	public static final Config DEFAULT =
			Config.INSTANCE
					.withConversion(
							RelNode.class,
							AtotiRel.CONVENTION,
							EnumerableConvention.INSTANCE,
							"AtotiToEnumerableConverterRule")
					.withRuleFactory(AtotiToEnumerableConverterRule::new);

	protected AtotiToEnumerableConverterRule(Config config) {
		super(config);
	}

	@Override
	public RelNode convert(RelNode rel) {
		// Only the convention trait is replaced, so other traits such as collation carry over, and
		// the original node becomes the converter's single input.
		return new AtotiToEnumerableConverter(rel.getCluster(), rel.getTraitSet().replace(getOutConvention()), rel);
	}
}
