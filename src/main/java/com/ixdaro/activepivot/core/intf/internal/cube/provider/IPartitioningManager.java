package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.map.TIntIntMap;

import java.util.Collection;

/**
 * Manager for creating {@link IPartitioning partitionings} and snapshots needed to share the
 * data of target split partitioned indexed providers.
 */
public interface IPartitioningManager {

  /**
   * Creates a {@link IPartitioning partitioning} based on fields of a given {@link
   * ProviderCoordinate}.
   *
   * <p>The partitioning is built using a description of how you want the partition to be done.
   *
   * @param partitioningDescription description on how to build a partitioning
   * @param partitioningCoordinate the coordinate of the provider requiring the partitioning
   * @param providerEnvironment the environment that is needed to create the {@code IPartitioning}
   * @return the partitioning containing data for this provider.
   * @see IPartitioning#getFields()
   */
  IPartitioning createPartitioning(
      IPartitioningDescription partitioningDescription,
      ProviderCoordinate partitioningCoordinate,
      AggregateProviderCreationContext providerEnvironment);

  /**
   * Creates a translated {@link IPartitioning} where the fields of the given partitioning were
   * translated with the fields they are represented by in another partitioning.
   *
   * <p>If you plan to use that partitioning, in a strict way, the {@code toUsedPartitioning}
   * translated partitioning should contain all the fields in its method {@link
   * IPartitioning#getFields() getFields()}.
   *
   * <p>If not then any field which is missing will be put in partition
   * {@value AbstractPartitioningWithDomain#DEFAULT_PARTITION_ID}.
   *
   * @param toUsedPartitioning the partitioning to use
   * @param fieldsTranslatorToPartitioning Translator mapping fields indexes from the current
   *     partitioning fields to fields of the target partitioning (The fields of the target
   *     partitioning may contain the translated fields)
   * @param strict if the translation should be strict. Even though the partitioning will always
   *     take into account all the fields of the {@code toUsedPartitioning} parameter and will
   *     affect {@value AbstractPartitioningWithDomain#DEFAULT_PARTITION_ID} if it is not the case,
   *     this parameter tells the system that it must warn the user if it is not the case.
   * @return the translated partitioning
   */
  IPartitioning createTranslatedPartitioning(
      IPartitioning toUsedPartitioning,
      TIntIntMap fieldsTranslatorToPartitioning,
      boolean strict
  );

  /**
   * Adapts the partitioning of a snapshot to the given fields.
   *
   * @param snapshot the snapshot to adapt
   * @param fieldsIndexes the indexes of the fields
   * @param strict if the adaptation should be strict
   * @return the adapted snapshot
   */
  IPartitioningSnapshot adaptPartitioningToFields(
      IPartitioningSnapshot snapshot,
      int[] fieldsIndexes,
      boolean strict
  );

  /**
   * Computes the most relevant partitioning from a set of {@link IPartitioningSnapshot snapshots}
   * and a new set of fields to build it.
   *
   * <p>"The most relevant" does not mean that it is the best partitioning but only that it fits the
   * conditions of "enough" partitions (it has datacube's default number of partitions or the same
   * number since it does not need to be realigned).
   *
   * <p>This method is also used to choose the partitioning that will be used for the merged
   * providers. In that case it is set to be not realignable because we need a reference partition
   * for the id translations. So even if it does not have the default number of partitions it will
   * be taken.
   *
   * @param snapshots the snapshots of corresponding partitioning, may be empty
   * @param newPartitioningFields the fields of the new partitioning
   * @return the most relevant partitioning taken among snapshots, potentially adapted with a new
   *     set of fields
   */
  IPartitioningSnapshot computeGreatestPartitioning(
      final Collection<? extends IPartitioningSnapshot> snapshots,
      int[] newPartitioningFields);
}
