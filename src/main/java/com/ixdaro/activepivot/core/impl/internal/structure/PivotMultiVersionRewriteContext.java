/*
 * Carries everything a structural rewrite of a pivot needs: the new instance description, the new
 * hierarchies, the aggregate provider context, dictionaries, the base and version rewrite
 * contexts, and the database transaction result. Base rewriting is delegated to
 * baseRewriteContext, which receives this context so the rewritten base can reach the other
 * members. Version lookups go to versionRewriteContext. Fields are final and marked @NonNull, so
 * Lombok's constructor rejects null arguments. cast recovers this concrete type from the
 * interface.
 */
package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.impl.private_.transaction.PivotBaseRewriteContext;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * Holds the context in which multi version rewriting takes place. It is used to rewrite commonly
 * multi version objects.
 */
@AllArgsConstructor
@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class PivotMultiVersionRewriteContext implements IPivotMultiVersionRewriteContext {

  /** The new description for the created version. */
  @NonNull IActivePivotInstanceDescription newDescription;

  /**
   * Exposed both by the generated getter and by getNewHierarchies.
   */
  @NonNull List<IMultiVersionHierarchy> hierarchies;

  /**
   * Also the source of the new selection session returned by getNewSelectionSession.
   */
  @NonNull AggregateProviderCreationContext aggregateProviderContext;

  @NonNull IDomainDictionaryProvider dictionaryProvider;

  /**
   * Performs the actual base rewriting and maps previous bases to their rewritten ones.
   */
  @NonNull PivotBaseRewriteContext baseRewriteContext;
  /**
   * Maps previous versions to their rewritten versions.
   */
  @NonNull VersionRewriteContext versionRewriteContext;

  /**
   * Result of the database structural transaction this rewrite goes with.
   */
  @NonNull StructuralTransactionResult databaseTransactionResult;

  @Override
  public final <B extends IPivotBaseTreeRewriting<B>> B rewriteBase(final B previousBase) {
    // Passes this context along so the rewriting code can reach the other members.
    return this.baseRewriteContext.rewriteBase(previousBase, this);
  }

  @Override
  public <B> B getRewrittenBase(B previousBase) {
    // Only asks the base context for the base it already paired with previousBase. Unlike
    // rewriteBase, it starts no rewriting.
    return this.baseRewriteContext.getNextBase(previousBase);
  }

  @Override
  public final <V extends IVersionTreeRewriting> V getRewrittenVersion(final V previousVersion) {
    // Pure delegation to the version rewrite context.
    return this.versionRewriteContext.getRewrittenVersion(previousVersion);
  }

  @Override
  public IActivePivotDescription getNewActivePivotDescription() {
    // Unwraps the pivot description from the new instance description.
    return newDescription.getActivePivotDescription();
  }

  /**
   * @return the new {@link IPivotSelectionSession}.
   */
  public final IPivotSelectionSession getNewSelectionSession() {
    // The session is not stored here; it is read from the aggregate provider context each time.
    return this.aggregateProviderContext.getSelectionSession();
  }

  /**
   * @return the new {@link IMultiVersionHierarchy}s.
   */
  public final List<IMultiVersionHierarchy> getNewHierarchies() {
    // Same list as getHierarchies returns, not a copy.
    return this.hierarchies;
  }

  /**
   * Casts the given IPivotMultiVersionRewriteContext to its subtype.
   *
   * @param rwContext the given rewrite context.
   * @throws IllegalArgumentException in case the given context is not an instance of the expected subtype.
   * @return the casted context.
   */
  public static PivotMultiVersionRewriteContext cast(IPivotMultiVersionRewriteContext rwContext) {
    // Subclasses also pass, since the check is instanceof.
    if (rwContext instanceof PivotMultiVersionRewriteContext) {
      return (PivotMultiVersionRewriteContext) rwContext;
    }
    // Any other implementation of the interface is rejected with an IllegalArgumentException
    // naming both types.
    throw new IllegalArgumentException(
        "Some rewrite operations require a special instance %s of the interface %s to be used".formatted(
            PivotMultiVersionRewriteContext.class.getSimpleName(),
            IPivotMultiVersionRewriteContext.class.getSimpleName()));
  }
}
