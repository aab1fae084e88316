package com.ixdaro.tech.core.internal.observability;

/**
 * Constants used to configure JFR, including names of custom events and categories for
 * organization.
 */
public class JfrConstants {

  private JfrConstants() {}

  /**
   * Event names form a dotted hierarchy under "atoti.server", so renaming a segment changes every
   * name derived from it.
   */
  public static class Names {
    // Do not allow instances of Names
    private Names() {}

    // atoti
    private static final String ATOTI = "atoti";
    // atoti.server
    private static final String SERVER = ATOTI + ".server";
    // DataModel
    // atoti.server.cube
    public static final String CUBE = SERVER + ".cube";
    // atoti.server.datastore
    public static final String DATASTORE = SERVER + ".datastore";
    // atoti.server.memory
    public static final String MEMORY = SERVER + ".memory";

    // pivot
    // atoti.pivot.cube.hierarchy.alternate
    public static final String ALTERNATE_MAPPING = "atoti.pivot.cube.hierarchy.alternate";
  }

  /**
   * Display categories for grouping events; unlike the names, these are single capitalized labels,
   * not dotted paths.
   */
  public static class Categories {
    private Categories() {}

    public static final String ATOTI = "Atoti";
    // Server
    public static final String SERVER = "Server";
    // DataModel
    public static final String CUBE = "Cube";
    public static final String DATASTORE = "Datastore";
  }
}
