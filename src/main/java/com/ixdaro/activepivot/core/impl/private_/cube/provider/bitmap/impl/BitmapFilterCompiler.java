/*
 * Supplies the fixed results for bitmap filter compilation: one shared false bitmap, null standing
 * for true, and caching suppliers that return these for any index.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.intf.internal.bitmap.IWritableBitmapIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.impl.QfsBitmap;

public class BitmapFilterCompiler extends AIndexedFilterCompiler<IWritableBitmapIndex> {

  /** The false bitmap. */
  public static final IBitmap FALSE_BITMAP = new QfsBitmap(3);

  /** The true bitmap. */
  public static final IBitmap TRUE_BITMAP = null;

  /** The true caching bitmap supplier. */
  public static final ICachingBitmapSupplier<IWritableBitmapIndex> ALWAYS_TRUE = index -> TRUE_BITMAP;

  /** The false caching bitmap supplier. */
  public static final ICachingBitmapSupplier<IWritableBitmapIndex> ALWAYS_FALSE = index -> FALSE_BITMAP;

  @Override
  protected IBitmap falseBitmap() {
    return FALSE_BITMAP;
  }

  /**
   * True is represented by null rather than by a bitmap, so callers must handle a null result.
   */
  @Override
  protected IBitmap trueBitmap() {
    return TRUE_BITMAP;
  }

  @Override
  public ICachingBitmapSupplier<IWritableBitmapIndex> alwaysFalse() {
    return ALWAYS_FALSE;
  }

  /**
   * The index argument is ignored; every call gets the same true result.
   */
  @Override
  public ICachingBitmapSupplier<IWritableBitmapIndex> alwaysTrue() {
    return ALWAYS_TRUE;
  }
}
