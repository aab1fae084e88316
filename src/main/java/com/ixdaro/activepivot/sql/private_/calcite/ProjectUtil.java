package com.ixdaro.activepivot.sql.private_.calcite;

import lombok.experimental.UtilityClass;

import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.hint.RelHint;

@UtilityClass
public class ProjectUtil {
  /**
   * Hint name matched by wasProjectCreatedFromProjectSplit; the builder below uses the same
   * constant.
   */
  public static final String PROJECT_ALREADY_SPLIT = "project_already_split";

  /**
   * Hint marking a {@link Project} created by a project split, so that it is not split again.
   */
  public static final RelHint PROJECT_ALREADY_SPLIT_HINT = RelHint.builder(PROJECT_ALREADY_SPLIT).build();

  public static boolean wasProjectCreatedFromProjectSplit(final Project project) {
    // Match is on hint name only; hint options are ignored.
    return project.getHints().stream()
        .anyMatch(relHint -> relHint.hintName.equals(PROJECT_ALREADY_SPLIT));
  }
}
