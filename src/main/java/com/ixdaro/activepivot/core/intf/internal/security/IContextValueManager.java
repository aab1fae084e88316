package com.ixdaro.activepivot.core.intf.internal.security;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

/** {@link IContextValue Context-value} manager used to set and retrieve context-values. */
public interface IContextValueManager {

    /**
     * Looks for the matching {@link IContextValue}.
     *
     * @param user the user to look up the {@link IContextValue} for.
     * @param valueClass the class of the {@link IContextValue}
     * @param <T> the type of the {@link IContextValue}
     * @return the wanted {@code IContextValue}
     * @see #getContextValue(String, String, Class)
     */
    <T extends IContextValue> T getContextValue(String user, final Class<? extends T> valueClass);

    /**
     * Looks for the matching {@link IContextValue}.
     *
     * @param user the user to look up the {@link IContextValue} for.
     * @param cubeName the cube to look up the {@link IContextValue} for.
     * @param valueClass the class of the {@link IContextValue}
     * @param <T> the type of the {@link IContextValue}
     * @return the wanted {@link IContextValue}
     */
    <T extends IContextValue> T getContextValue(
            String user, String cubeName, final Class<? extends T> valueClass);

    /**
     * Returns the current collection of context-values for the specified user.
     *
     * @param user the user for which the context-values must be retrieved.
     * @return the context value snapshot
     */
    IContextSnapshot getContextValues(String user);

    /**
     * Sets the provided {@link IContextValue} for the given user.
     *
     * @param user the user to set the {@link IContextValue} for.
     * @param value the {@link IContextValue} to set
     * @see #setContextValue(String, String, IContextValue)
     */
    void setContextValue(String user, IContextValue value);

    /**
     * Sets the provided {@link IContextValue} for the provided username and target cube.
     *
     * @param user the user to set the {@link IContextValue} for.
     * @param cubeName the cube to set the {@link IContextValue} for.
     * @param value the {@link IContextValue} to set
     * @param <T> the type of the {@link IContextValue}
     */
    <T extends IContextValue> void setContextValue(String user, String cubeName, T value);

    /**
     * Removes the matching {@link IContextValue} from the current context values for the specified
     * user.
     *
     * @param user the user of which to remove the {@link IContextValue}.
     * @param valueClass the {@link IContextValue} to remove
     * @see #removeContextValue(String, String, Class)
     */
    void removeContextValue(String user, Class<? extends IContextValue> valueClass);

    /**
     * Removes the matching {@link IContextValue} from the current context values for the specified
     * user on the specified cube.
     *
     * @param user the user of which to remove the {@link IContextValue}.
     * @param cubeName the cube to remove the {@link IContextValue} from.
     * @param valueClass the class of the {@link IContextValue} to remove
     */
    void removeContextValue(
            String user, String cubeName, Class<? extends IContextValue> valueClass);

    /**
     * Sets the provided {@link IContextValue} globally.
     *
     * @param value the {@link IContextValue} to set
     */
    void setGlobalContextValue(IContextValue value);

    /**
     * Removes the matching global {@link IContextValue}.
     *
     * @param valueClass the {@link IContextValue} to remove
     */
    void removeGlobalContextValue(Class<? extends IContextValue> valueClass);

    /**
     * Clears all {@link IContextValue} set for this specific user.
     *
     * @param user the user to remove the context values for.
     */
    void clearContextValue(String user);

    /**
     * Clears all global {@link IContextValue}.
     */
    void clearGlobalContextValue();

    /**
     * Returns the security facade.
     *
     * @return the security facade
     */
    ISecurityFacade getSecurityFacade();

    /**
     * Returns the session context values associated to a user for the given version.
     *
     * @param user user
     * @param lastSessionContextValueId Identifier of the last seen session created for the specified user.
     * @param versionId version identifier
     * @return the snapshot of context values from the session of the specified user for the
     *     provided version id
     */
    IContextSnapshot getSessionContextValues(String user, String lastSessionContextValueId, long versionId);

    /**
     * Sets an {@link IContextValue} containing session information.
     *
     * @param oldSessionContextValueId  Identifier of the old stored session.
     * @param newSessionContextValueId  Identifier set for later requests on the current session.
     * @param contextValue context value
     */
    void setSessionContextValues(String oldSessionContextValueId, String newSessionContextValueId, IContextValue contextValue);

    /**
     * Drops session information linked to a user.
     *
     * @param userName                     Name of the user.
     * @param lastSessionContextValueId    Identifier of the last stored session of the specified user.
     * @param sessionName                  Name of the session.
     * @param currentSessionContextValueId Identifier of the current session.
     */
    void dropElement(String userName,String lastSessionContextValueId, String sessionName, String currentSessionContextValueId);
}
