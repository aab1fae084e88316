/*
 * Helps native allocators choose the NUMA node to allocate on, and turns size settings such as 32m
 * into byte counts. parse builds a size-to-size map from a comma-separated list by running
 * parseMemorySetting on both sides of each pair.
 */
package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThread;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.internal.pool.PlacementPolicies;

import gnu.trove.map.TLongLongMap;
import gnu.trove.map.hash.TLongLongHashMap;

import java.util.logging.Logger;

/**
 * Utilities for native memory allocation: NUMA node lookup and parsing of memory settings.
 */
public final class NativeMemoryAllocatorUtil {

  private static final Logger LOGGER = TechLoggerConstants.CHUNKS_ALLOCATION_LOGGER;

  @SuppressWarnings("deprecation")
  private static final java.util.logging.Logger OLD_LOGGER =
      java.util.logging.Logger.getLogger(NativeMemoryAllocatorUtil.class.getName());

  /**
   * Whether NUMA is available on the platform and the selected placement policy is PLACED.
   */
  static final boolean NUMA_AWARE =
      IPlatform.CURRENT_PLATFORM.isNumaAvailable() && PlacementPolicies.SELECTED_POLICY == PlacementPolicies.PLACED;

  /**
   * @return the numa node the current thread is running on, or 0 if numa is not available
   */
  public static int getCurrentNumaNode() {
    // NUMA_AWARE is evaluated once at class initialization, so without it every caller gets node
    // 0.
    if (NUMA_AWARE) {
      final Thread thread = Thread.currentThread();
      // A node id stored on the thread takes precedence over asking the platform.
      if (thread instanceof AtotiThread) {
        return ((AtotiThread) thread).getNodeId();
      } else {
        LoggerSwitcher.fine(
            OLD_LOGGER,
            LOGGER,
            () ->
                "The current thread "
                    + thread
                    + " is not a "
                    + AtotiThread.class.getSimpleName()
                    + ". Direct memory allocation should only be done by a thread spawned by"
                    + " ActivePivot.");
        // Other threads are logged at fine level and get the node they are running on at this
        // moment.
        return IPlatform.CURRENT_PLATFORM.getCurrentNumaNode();
      }
    } else {
      return 0;
    }
  }

  public static TLongLongMap parse(final String parameter) {
    final String[] mappingToParse = parameter.split(",");
    TLongLongMap mapping = null;

    for (final String e : mappingToParse) {
      final String[] chunkSizeToMMapSize = e.split("=");
      // split never returns null, so only the length check matters: it rejects entries without
      // exactly one '=', such as "32m", "32m=" or "1=2=3".
      if (chunkSizeToMMapSize == null || chunkSizeToMMapSize.length != 2) {
        throw new IxdaRoRuntimeException(
            "Incorrect format " + "parameter for " + e);
      }

      // The map is created lazily, so input that yields no entries, such as ",", returns null.
      if (mapping == null) {
        mapping = new TLongLongHashMap();
      }

      // A repeated key keeps its last value; "32m=32g,10=56k" gives {33554432=34359738368,
      // 10=57344}.
      mapping.put(
          parseMemorySetting(chunkSizeToMMapSize[0]),
          parseMemorySetting(chunkSizeToMMapSize[1]));
    }

    return mapping;
  }

  public static long parseMemorySetting(final String setting) {
    // An empty setting throws StringIndexOutOfBoundsException here.
    String unit = setting.substring(setting.length() - 1, setting.length());
    int v;
    // A trailing character that is not a digit is a unit, e.g. 32g or 45K.
    try {
      Integer.valueOf(unit);
      v = Integer.valueOf(setting);
    } catch (final NumberFormatException e) {
      // The number before the unit must fit in an int, and a non-numeric prefix throws
      // NumberFormatException.
      v = Integer.valueOf(setting.substring(0, setting.length() - 1));
      unit = unit.toLowerCase();
    }

    long factor = 1;
    // Supported units are K,k,m,M,g,G,t,T
    // treating kilo,mega, giga and tera
    switch (unit) {
      case "k":
        factor = 1024;
        break;
      case "m":
        factor = 1024 * 1024;
        break;
      case "g":
        // 1024 cubed still fits in an int, but tera needs the long literal to avoid overflow.
        factor = 1024 * 1024 * 1024;
        break;
      case "t":
        factor = 1024L * 1024 * 1024 * 1024;
        break;
      // An unrecognized trailing letter gives factor 1, so "32x" yields 32.
      default:
        break;
    }
    // The multiplication is done in long because factor is long; "32G" gives 32 * 1073741824 =
    // 34359738368.
    return factor * v;
  }

  /**
   * Prints sample conversions of each unit and one parsed mapping.
   */
  public static void main(final String[] args) {

    printSize(parseMemorySetting("32"));
    printSize(parseMemorySetting("32k"));
    printSize(parseMemorySetting("32m"));
    printSize(parseMemorySetting("32M"));
    printSize(parseMemorySetting("32G"));

    System.out.println(parse("32m=32g,10=56k"));
  }

  private static void printSize(final long byteCount) {
    System.out.println(MessageUtil.printDataSize(byteCount));
  }
}
