package com.ixdaro.activepivot.core.impl.internal.cube.formatter.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

/** Implementation of {@link ICubeFormatter} that does not perform any actual formatting. */
public final class IdentityCubeFormatter implements ICubeFormatter {

  /**
   * The locale is read once, when the formatter is built, so a later change to the JVM default
   * locale does not reach this instance.
   */
  @Getter private final Locale locale = Locale.getDefault();

  private final String cubeName;

  /**
   * Constructor.
   *
   * @param cubeName Cube name
   */
  public IdentityCubeFormatter(final String cubeName) {
    super();
    this.cubeName = cubeName;
  }

  /**
   * @return An empty map
   */
  @Override
  public Map<String, IFormatter> getFormatters() {
    return Collections.emptyMap();
  }

  /**
   * @return {@code null}
   */
  @Override
  public IFormatter getLevelFormatter(final LevelIdentifier level) {
    // Returning null tells callers that no level formatter applies, so a caption search falls back
    // to matching raw member names.
    return null;
  }

  /**
   * @return {@code null}
   */
  @Override
  public IFormatter getMeasureFormatter(final String measureName) {
    // Null means no formatter is set for any measure, whatever name is asked for.
    return null;
  }

  /**
   * @return {@code name}.
   */
  @Override
  public String getMeasureCaption(final String name) {
    // Captions are returned unchanged here, so every caption equals the name it was asked for.
    return name;
  }

  /**
   * @return {@link DimensionIdentifier#getName()}
   */
  @Override
  public String getDimensionCaption(final DimensionIdentifier dimensionIdentifier) {
    return dimensionIdentifier.getName();
  }

  /**
   * @return {@link HierarchyIdentifier#getHierarchyName()}
   */
  @Override
  public String getHierarchyCaption(final HierarchyIdentifier hierarchy) {
    return hierarchy.getHierarchyName();
  }

  /**
   * @return {@code name}.
   */
  @Override
  public String getMeasureGroupCaption(final String name) {
    return name;
  }

  /**
   * @return the cube name
   */
  @Override
  public String getCubeCaption() {
    // This is the name passed to the constructor, and it may be null if the caller passed null.
    return this.cubeName;
  }

  /**
   * @return {@code name}.
   */
  @Override
  public String getDrillthroughCaption(final String name) {
    return name;
  }

  /**
   * @return {@code folder}.
   */
  @Override
  public String getFolderCaption(final String folder) {
    return folder;
  }

  /**
   * @return {@link LevelIdentifier#getLevelName()}
   */
  @Override
  public String getLevelCaption(final LevelIdentifier levelIdentifier) {
    return levelIdentifier.getLevelName();
  }

  /**
   * @return {@code caption}.
   */
  @Override
  public String getKpiCaption(final String caption) {
    return caption;
  }

  /**
   * @return {@code name}.
   */
  @Override
  public String getCalculatedMemberCaption(final LevelIdentifier level, final String name) {
    return name;
  }

  /**
   * @return {@code description}.
   */
  @Override
  public String getDescription(final String description) {
    return description;
  }

  /**
   * @return {@code name}.
   */
  @Override
  public String getSetCaption(final String name) {
    return name;
  }
}
