package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A measure member of the measure hierarchy.
 * <p>
 * An {@link IMeasureMember} is composed of a combination of level information, optional pre- and post-processor
 * injectors, optional formatter and property information. You may clone an existing measure in order to create a new one instance of
 * an existing measure with different i.e. formatters.
 */
public interface IMeasureMember extends IMember {

  /**
   * Keys of the continuous query handlers used by this measure.
   */
  List<String> getContinuousQueryHandlerKeys();

  /**
   * Retrieve the keys of the context values expected by the processor (pre or post) of this
   * measure.
   *
   * @return measure's processor context values keys. Never null.
   */
  Set<Class<? extends IContextValue>> getContextDependencies();

  /**
   * The display folder containing this measure. The empty String if this measure does not belong to any folder.
   */
  String getFolder();

  /**
   * The measure group this measure belongs to. Defaults to the field name if none is set.
   * 
   * @return the group this measure belongs to
   */
  String getGroup();

  /**
   * The clone is typed as a measure member. This is the route the class comment gives for deriving
   * a variant, such as one with a different formatter.
   */
  @Override
  IMeasureMember clone();

  /**
   * The setters below change the member in place, so use them on a clone rather than on a member
   * that is shared.
   */
  void setLevelInfo(ILevelInfo levelInfo);

  void setProperties(Properties properties);

  boolean isVisible();

  /**
   * The data type is returned as an int code.
   */
  int getDataType();

  String getDefaultFormatter();
}
