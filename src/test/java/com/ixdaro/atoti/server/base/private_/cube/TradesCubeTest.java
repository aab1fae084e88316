package com.ixdaro.atoti.server.base.private_.cube;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.core.impl.internal.structure.ActivePivotManagerStructureUtil;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.impl.IxdaRoDatabase;
import com.ixdaro.database.internal.refresh.CsvDataSource;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.mvcc.api.security.impl.BranchPermissionsManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The description of the cube of the server, bound to its database as the start binds it (the
 * schema transaction is opened below the license check, which no license passes here).
 */
class TradesCubeTest {

  @Test
  void theCubeHasItsHierarchiesAndItsCalculatedMeasures() {
    final CreationContext context =
        CreationContext.builder()
            .branchPermissionsManager(BranchPermissionsManager.withoutRestrictions())
            .build();
    final DatabaseSchema schema = new DatabaseSchema(new DatabaseId("trades"), List.of(TradesCube.TRADES));
    final IxdaRoDatabase database = new IxdaRoDatabase(schema, context, new CsvDataSource(Map.of()));
    // Holds the structure built inside the updater lambda, since a lambda cannot assign a local
    // variable.
    final IActivePivotManagerStructure[] structure = new IActivePivotManagerStructure[1];
    try (var transaction = database.schemaTransactionManager().startStructureUpdate(false)) {
      transaction.updateSchema(
          (IDatabaseSchemaUpdater updater) ->
              structure[0] =
                  ActivePivotManagerStructureUtil.synchronizeDatabaseAndManager(
                      updater, TradesCube.description(schema), context.getDictionaryProvider()));
      // The structure is read only after the schema update has been committed and the transaction
      // closed.
      transaction.commit();
    }

    // The first schema and its first instance hold the only cube of the server.
    final IActivePivotDescription cube =
        structure[0].toDescription().getSchemas().get(0)
            .getActivePivotSchemaDescription()
            .getActivePivotInstanceDescriptions().get(0)
            .getActivePivotDescription();
    // contains rather than containsExactly, so other measures of the cube do not fail the test.
    assertThat(cube.getMeasuresDescription().getValues())
        .map(m -> ((IMeasureMemberDescription) m).getName())
        .contains("contributors.COUNT", "Quantity.SUM", "Price.SUM", "Quantity.AVG", "Price.AVG");
    assertThat(cube.getAxisDimensions().getValues())
        .map(IAxisDimensionDescription::getName)
        .contains("Desk", "Currency");
    // The dimension is picked by name; the position of the axis dimensions is not relied on.
    final IAxisDimensionDescription desk =
        cube.getAxisDimensions().getValues().stream()
            .filter(d -> d.getName().equals("Desk"))
            .findFirst()
            .orElseThrow();
    // The order matters: Desk is the top level of the hierarchy and Book lies below it.
    assertThat(desk.getHierarchies().get(0).getLevels())
        .map(IAxisLevelDescription::getLevelName)
        .containsExactly("Desk", "Book");
  }
}
