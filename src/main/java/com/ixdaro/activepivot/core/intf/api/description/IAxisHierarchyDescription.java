package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Description of an analysis hierarchy.
 *
 */
public interface IAxisHierarchyDescription extends IHierarchyDescription {

  /** Whether missing members are automatically contributed and, in that case, how: */
  String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_PROPERTY = "AUTO_CONTRIBUTE_UNKNOWN_MEMBER";
  /** Auto-contribution mode: always */
  String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_ALWAYS = "always";
  /** Auto-contribution mode: only if there is no matching fact */
  String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_IF_EMPTY = "ifEmpty";
  /** Auto-contribution mode: never */
  String AUTO_CONTRIBUTE_UNKNOWN_MEMBER_NEVER = "never";

  /**
   * Whether this hierarchy or at least one of its representations supports factless members.
   * Default is {@code null} which means the factless support of this hierarchy is dependent on
   * {@link EngineProperties#AUTO_FACTLESS_HIERARCHIES}.
   *
   * <p>If false, the hierarchy will never support factless members
   *
   * @return the factless mode
   * @see EngineProperties#AUTO_FACTLESS_HIERARCHIES
   */
  Boolean isFactless();

  /**
   * Define whether this hierarchy or at least one of its representations supports factless members.
   *
   * <p>You can let this property to null as AP will choose the best mode for the factless property
   * according to the {@link EngineProperties#AUTO_FACTLESS_HIERARCHIES} level property
   *
   * @param factless the factless mode
   * @see IAxisHierarchyDescription#isFactless
   */
  void setFactless(Boolean factless);

  /**
   * Whether the hierarchy is virtual, i.e. has no stored leaf members. Default is {@code false}.
   *
   * @return the virtual mode
   */
  boolean isVirtual();

  /**
   * Set whether the hierarchy is virtual, i.e. has no stored leaf members.
   *
   * @param virtual the virtual mode
   */
  void setVirtual(boolean virtual);
}
