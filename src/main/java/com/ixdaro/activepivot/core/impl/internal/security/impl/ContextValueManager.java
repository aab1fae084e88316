package com.ixdaro.activepivot.core.impl.internal.security.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextSnapshot;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The {@link AContextValueManager} holding the global context values, those of each user and those
 * of each user on each cube. A user's values override the global ones (or are intersected with them
 * when they are intersectable), and a user's values on a cube override the user's values.
 */
public class ContextValueManager extends AContextValueManager {

  /** The global context values, by context interface. */
  protected final ConcurrentMap<Class<? extends IContextValue>, IContextValue> globalValues =
      new ConcurrentHashMap<>();

  /** The context values of each user, by context interface. */
  protected final ConcurrentMap<String, ConcurrentMap<Class<? extends IContextValue>, IContextValue>>
      userValues = new ConcurrentHashMap<>();

  /** The context values of each user on each cube: user, then cube, then context interface. */
  protected final ConcurrentMap<
          String, ConcurrentMap<String, ConcurrentMap<Class<? extends IContextValue>, IContextValue>>>
      userCubeValues = new ConcurrentHashMap<>();

  /** The security facade. */
  protected final ISecurityFacade securityFacade;

  /** Creates a manager with the security facade of the registry. */
  public ContextValueManager() {
    // The facade is looked up in the registry once, when the manager is built.
    this(Registry.create(ISecurityFacade.class));
  }

  /**
   * Creates a manager.
   *
   * @param securityFacade the security facade
   */
  public ContextValueManager(final ISecurityFacade securityFacade) {
    this.securityFacade = securityFacade;
  }

  @Override
  public <T extends IContextValue> T getContextValue(
      final String user, final Class<? extends T> valueClass) {
    // The cast is unchecked: values are stored under their context interface, so the value found
    // for valueClass is taken to be of that type. Map.get gives null when no layer holds one.
    @SuppressWarnings("unchecked")
    final T value = (T) userContext(user).get(valueClass);
    return value;
  }

  @Override
  public <T extends IContextValue> T getContextValue(
      final String user, final String cubeName, final Class<? extends T> valueClass) {
    @SuppressWarnings("unchecked")
    final T value = (T) userCubeContext(user, cubeName).get(valueClass);
    return value;
  }

  @Override
  public IContextSnapshot getContextValues(final String user) {
    // The snapshot is built from the merged global and user values, without the per-cube ones.
    return new ContextSnapshot(userContext(user));
  }

  @Override
  public void setContextValue(final String user, final IContextValue value) {
    // computeIfAbsent creates a user's map atomically, so concurrent first writes for one user
    // share one map. A value replaces any earlier one of the same context interface.
    this.userValues
        .computeIfAbsent(user, key -> new ConcurrentHashMap<>())
        .put(value.getContextInterface(), value);
  }

  @Override
  public <T extends IContextValue> void setContextValue(
      final String user, final String cubeName, final T value) {
    // Both levels are created on demand in the same way, user first, then cube.
    this.userCubeValues
        .computeIfAbsent(user, key -> new ConcurrentHashMap<>())
        .computeIfAbsent(cubeName, key -> new ConcurrentHashMap<>())
        .put(value.getContextInterface(), value);
  }

  @Override
  public void removeContextValue(
      final String user, final Class<? extends IContextValue> valueClass) {
    // An unknown user is a no-op; an emptied map stays until clearContextValue.
    final Map<Class<? extends IContextValue>, IContextValue> values = this.userValues.get(user);
    if (values != null) {
      values.remove(valueClass);
    }
  }

  @Override
  public void removeContextValue(
      final String user, final String cubeName, final Class<? extends IContextValue> valueClass) {
    final Map<String, ConcurrentMap<Class<? extends IContextValue>, IContextValue>> cubes =
        this.userCubeValues.get(user);
    final Map<Class<? extends IContextValue>, IContextValue> values =
        cubes == null ? null : cubes.get(cubeName);
    if (values != null) {
      values.remove(valueClass);
    }
  }

  @Override
  public void setGlobalContextValue(final IContextValue value) {
    this.globalValues.put(value.getContextInterface(), value);
  }

  @Override
  public void removeGlobalContextValue(final Class<? extends IContextValue> valueClass) {
    this.globalValues.remove(valueClass);
  }

  @Override
  public void clearContextValue(final String user) {
    // Removes the user's own values and all their per-cube values; global values stay.
    this.userValues.remove(user);
    this.userCubeValues.remove(user);
  }

  @Override
  public void clearGlobalContextValue() {
    this.globalValues.clear();
  }

  @Override
  public ISecurityFacade getSecurityFacade() {
    return this.securityFacade;
  }

  /**
   * @param user a user
   * @return the context values of the user over the global ones
   */
  protected Map<Class<? extends IContextValue>, IContextValue> userContext(final String user) {
    // An unknown user gets a fresh empty map that is never stored, so the result is the global
    // values alone.
    return ContextUtils.mergeIntersectable(
        this.globalValues, this.userValues.getOrDefault(user, new ConcurrentHashMap<>()));
  }

  /**
   * @param user a user
   * @param cubeName a cube
   * @return the context values of the user on the cube over the user's values
   */
  protected Map<Class<? extends IContextValue>, IContextValue> userCubeContext(
      final String user, final String cubeName) {
    final Map<String, ConcurrentMap<Class<? extends IContextValue>, IContextValue>> cubes =
        this.userCubeValues.get(user);
    final Map<Class<? extends IContextValue>, IContextValue> cubeValues =
        cubes == null ? null : cubes.get(cubeName);
    // Cube values are merged over the already merged user context, giving three layers: global,
    // user, then user on cube.
    return ContextUtils.mergeIntersectable(
        userContext(user), cubeValues == null ? Collections.emptyMap() : cubeValues);
  }
}
