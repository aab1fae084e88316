/*
 * Translates a database condition into a cube restriction by walking it recursively. AND, OR and
 * NOT are rebuilt from their converted sub-conditions through the optimizer, TRUE and FALSE map to
 * constant restrictions, and EQ and IN leaves become path restrictions on one hierarchy. A leaf's
 * field path is resolved first to the matching group-by field of the aggregated selection, then
 * through that field's alias to the first level of the mapping bound to it. A non-constant
 * condition, a comparison or pattern operator, or a field or alias that cannot be resolved throws.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.private_.context.filter.CubeRestrictionFactory;
import com.ixdaro.activepivot.core.intf.private_.context.filter.CubeRestrictionOptimizer;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.List;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes the selection and the mapping, in field order.
 */
@RequiredArgsConstructor
class DatabaseConditionToCubeRestriction {

    private final IAggregatedSelection selection;
    private final IHierarchicalMapping mapping;

    public ICubeRestriction convert(ICondition condition) {
        if (!(condition instanceof IConstantCondition cond)) {
            throw new IxdaRoRuntimeException(
                    "Only constant condition are supported : " + condition);
        }

        // Sub-conditions are converted before this node's operator is checked, so a failing
        // sub-condition throws first.
        final List<ICubeRestriction> subRestrictions =
                cond.getSubConditions().stream().map(this::convert).toList();

        final ImplementationCode operator = cond.getImplementationCode();
        switch (operator) {
            // Recursive leaves
            case AND:
                return CubeRestrictionOptimizer.and(subRestrictions);
            case OR:
                return CubeRestrictionOptimizer.or(subRestrictions);
            case NOT:
                // NOT must wrap exactly one sub-condition; the assert checks this only when
                // assertions are enabled.
                assert subRestrictions.size() == 1 : condition;
                return CubeRestrictionOptimizer.not(subRestrictions.get(0));
            case TRUE:
                return ICubeRestriction.trueRestriction();
            case FALSE:
                return ICubeRestriction.falseRestriction();
            // Terminal leaves

            case EQ:
                return toEqualCondition(cond);
            case IN:
                return toInCondition(cond);
            case G:
            case L:
            case GE:
            case LE:
            case LIKE:
            case CONTAINS_IGNORE_CASE:
                // Range and text-matching operators are rejected rather than translated.
                throw new IllegalStateException(
                        "Forbidden operator on a node condition " + cond.getImplementationCode());
            default:
                throw new IllegalStateException("Unexpected value: " + operator);
        }
    }

    private ICubeRestriction toInCondition(IConstantCondition condition) {
        @SuppressWarnings("unchecked")
        FieldPath fieldPath = condition.getFieldPaths().get(0);
        ILevelInfo currentLevel = this.resolveFirstLevelInfo(fieldPath);

        // Example: a level with ordinal 2 gives a path of length 3, with slots 0 and 1 left null
        // and the operand in slot 2.
        final Object[] path = new Object[currentLevel.getOrdinal() + 1];

        // Database coordinate is at the end of the path
        path[currentLevel.getOrdinal()] = condition.getOperand();

        var hierarchy = currentLevel.getHierarchyInfo().getIdentifier();
        // IN always goes through the optimizer's inOrEqualPath, whatever the path length, unlike
        // EQ.
        return CubeRestrictionOptimizer.inOrEqualPath(hierarchy, path);
    }

    private ICubeRestriction toEqualCondition(IConstantCondition condition) {
        FieldPath fieldPath = condition.getFieldPaths().get(0);
        ILevelInfo currentLevel = this.resolveFirstLevelInfo(fieldPath);

        final Object[] path = new Object[currentLevel.getOrdinal() + 1];

        // Database coordinate is at the end of the path
        path[currentLevel.getOrdinal()] = condition.getOperand();

        HierarchyIdentifier hierarchyIdentifier = currentLevel.getHierarchyInfo().getIdentifier();
        // Only a level at ordinal 0 gives a one-slot path, which uses the factory's equalPath;
        // deeper levels use the optimizer, as IN does.
        if (path.length > 1) {
            return CubeRestrictionOptimizer.inOrEqualPath(hierarchyIdentifier, path);
        } else {
            return CubeRestrictionFactory.equalPath(hierarchyIdentifier, path);
        }
    }

    private ILevelInfo resolveFirstLevelInfo(FieldPath fieldPath) {
        // Two-step lookup: field path to group-by alias, then alias to level.
        return this.resolveFirstLevelInfo(this.resolveAliasedField(fieldPath).getAlias(), this.mapping);
    }

    private ILevelInfo resolveFirstLevelInfo(
            String alias, IHierarchicalMapping hierarchicalMapping) {
        // Hierarchies are scanned from index 1, so levels of hierarchy 0 are never matched. Levels
        // without a selection field are ignored, and the first match in hierarchy-then-level order
        // wins.
        return IntStream.range(1, hierarchicalMapping.getHierarchyCount()) // skip the first hierarchy
                .mapToObj(hierarchicalMapping::getLevels)
                .flatMap(Collection::stream)
                .filter(l -> l.getSelectionField() != null && l.getSelectionField().equals(alias))
                .findFirst()
                .orElseThrow(
                        () ->
                                new IxdaRoRuntimeException(
                                        "Missing alias in selection : alias= "
                                                + alias
                                                + ", mapping= "
                                                + hierarchicalMapping));
    }

    private AliasedField resolveAliasedField(FieldPath fieldPath) {
        // The first group-by field whose field path equals the condition's wins; only the
        // selection's group-by fields are searched.
        return this.selection.getGroupByFields().stream()
                .filter(groupField -> fieldPath.equals(groupField.getFieldPath()))
                .findFirst()
                .orElseThrow(
                        () ->
                                new IxdaRoRuntimeException(
                                        "Missing field path in selection : fieldPath= "
                                                + fieldPath
                                                + ", selection= "
                                                + this.selection));
    }
}
