/*
 * Finishes the description of one named application inside a query cluster definition and hands it
 * to the parent cluster builder through addApplication, passing that call's return value back
 * unchanged. Field names produce a DistributedApplicationDefinition. Level identifiers, or no
 * distribution at all, produce a DistributedApplicationDefinitionV2.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.distributed;

import com.ixdaro.activepivot.core.impl.api.description.impl.QueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IClusterDefinitionBuilder;

import java.util.List;

final class ParentReferenceApplicationDescriptionBuilder implements IClusterDefinitionBuilder.IApplicationDescriptionBuilderWithId {

  protected final DelegatingQueryClusterDescriptionBuilder parent;

  protected final String applicationId;

  public ParentReferenceApplicationDescriptionBuilder(
      final DelegatingQueryClusterDescriptionBuilder parent,
      final String applicationId) {
    this.parent = parent;
    this.applicationId = applicationId;
  }

  @Override
  public IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder withDistributingFields(final String... fields) {
    // List.of throws NullPointerException for a null array or a null element. Passing no fields
    // gives an empty list, which differs from the null list that the without variants store.
    return this.parent.addApplication(
        new QueryClusterDefinition.DistributedApplicationDefinition(
            this.applicationId,
            List.of(
                fields
            )
        )
    );
  }

  @Override
  public IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder withoutDistributingFields() {
    // Routes to the level form, so "no distributing fields" and "no distributing levels" both
    // yield a V2 definition with a null level list.
    return this.withoutDistributingLevels();
  }

  @Override
  public IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder withDistributingLevels(final LevelIdentifier... levels) {
    return this.parent.addApplication(
        new QueryClusterDefinition.DistributedApplicationDefinitionV2(
            this.applicationId,
            List.of(
                levels
            )
        )
    );
  }

  @Override
  public IClusterDefinitionBuilder.IBuildableQueryClusterDescriptionBuilder withoutDistributingLevels() {
    return this.parent.addApplication(
        new QueryClusterDefinition.DistributedApplicationDefinitionV2(
            this.applicationId,
            null
        )
    );
  }
}
