package com.ixdaro.activepivot.core.ext.api.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AMultiVersionAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.List;
import java.util.function.ObjLongConsumer;

/**
 * Default implementation of an analysis hierarchy. Extend this class for any special use cases.
 */
public abstract class AAnalysisHierarchy extends AMultiVersionAnalysisHierarchy {

  private static final long serialVersionUID = 60100;

  /**
   * Constructor.
   * 
   * @param hierarchyInfo The hierarchy information.
   * @param levelInfos The level meta data of the hierarchy.
   * @param dictionaries The dictionaries associated to each level.
   */
  protected AAnalysisHierarchy(final IAnalysisHierarchyInfo hierarchyInfo,
      final List<ILevelInfo> levelInfos,
      final IDictionary<Object>[] dictionaries) {
    // The cast assumes every dictionary passed in is writable; any other kind fails here with a
    // ClassCastException.
    super(hierarchyInfo, levelInfos, (IWritableDictionary[]) dictionaries);
  }

  @Override
  protected boolean getNeedRebuild(final IDatabaseVersion version) {
    // Never asks for a rebuild, whatever the database version.
    return false;
  }

  /**
   * Both branches throw: a subclass that enables introspection must override this method.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void processIntrospectedMember(final Object[] member, final long version,
      final ObjLongConsumer<Object[]> consumer) {
    // The hierarchy is either not configured to use introspection and cannot therefore receive
    // introspected members, or is configured to use introspection but does not override this
    // method, and therefore cannot receive introspected members.
    if (this.getHierarchyInfo().useIntrospection()) {
      // Separate message so a misconfigured subclass can be told apart from a stray call.
      throw new IllegalStateException(
          "The hierarchy is configured with introspection but does not override this method");
    }
    throw new IllegalStateException("Should never receive introspected members");
  }

  @SuppressWarnings("deprecation")
  @InternalApi(since = "6.1.9")
  @Deprecated(since = "6.1.9", forRemoval = true)
  @Override
  public IMultiVersionAxisHierarchy.MembersDelta computeDeltaBetweenVersion(final long fromVersion,
      final long upToVersion) {
    // Overridden only to carry the deprecation and internal API markers; behaviour is the
    // parent's.
    return super.computeDeltaBetweenVersion(fromVersion, upToVersion);
  }

}
