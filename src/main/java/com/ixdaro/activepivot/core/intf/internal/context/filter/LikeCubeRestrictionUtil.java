/*
 * Exposes the compiled Like patterns of a LikeHierarchyRestriction through one shared accessor
 * that is built when this class is initialized.
 */
package com.ixdaro.activepivot.core.intf.internal.context.filter;

import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction;

import java.util.List;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LikeCubeRestrictionUtil {

  /**
   * Shared because each accessor construction generates and defines a new hidden class.
   */
  private static final LikeHierarchyRestriction_Accessor_11 accessor =
      new LikeHierarchyRestriction_Accessor_11();

  public static List<Pattern> getPath(final LikeHierarchyRestriction that) {
    return accessor.access(that);
  }
}
