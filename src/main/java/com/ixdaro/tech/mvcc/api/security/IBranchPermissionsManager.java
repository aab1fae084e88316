package com.ixdaro.tech.mvcc.api.security;

import java.util.Collections;
import java.util.Set;

/**
 * Manages the {@link IBranchPermissions permissions} of branches.
 */
public interface IBranchPermissionsManager {

  /**
   * @param userNameAndRoles The user name and any additional roles the user is granted permissions
   * @return <code>true</code> if the user can create branches and (implicitly) own them,
   *      <code>false</code> otherwise.
   */
  boolean canCreateBranch(Set<String> userNameAndRoles);

  /**
   * @param userNameAndRoles The user name and any additional roles the user is granted permissions
   * @param branchName The branch the user wants to edit
   * @return <code>true</code> if the user can edit the branch, <code>false</code> otherwise.
   */
  default boolean canEditBranch(Set<String> userNameAndRoles, String branchName) {
    // Editing rights come only from the owners set; readers never grant edit access, so
    // canDeleteBranch inherits the same rule.
    final Set<String> owners = getBranchPermissions(branchName).getOwners();
    return hasAccess(userNameAndRoles, owners);
  }

  /**
   * @param userNameAndRoles The user name and any additional roles the user is granted permissions
   * @param branchName The branch the user wants to read
   * @return <code>true</code> if the user can read the branch, <code>false</code> otherwise.
   */
  default boolean canReadBranch(Set<String> userNameAndRoles, String branchName) {
    // Owners can always read, so a user matching either set is enough. With no explicit entry for
    // the branch, the manager's default permissions decide.
    final IBranchPermissions branchPermissions = getBranchPermissions(branchName);
    return hasAccess(userNameAndRoles, branchPermissions.getOwners())
        || hasAccess(userNameAndRoles, branchPermissions.getReaders());
  }

  /**
   * Checks if a specified user belongs to the given set of permitted users.
   *
   * @param userNameAndRoles The user name and any additional roles the user is granted permissions.
   * @param permittedUsers The set of users allowed to access the branch.
   * @return <code>true</code> if the user can access the branch, <code>false</code> otherwise.
   */
  static boolean hasAccess(Set<String> userNameAndRoles, Set<String> permittedUsers) {
    // ALL_USERS_ALLOWED is matched by identity, not by content. Any other empty set grants
    // nothing, so an empty copy of it would lock everyone out. Without the sentinel, a null user
    // set is always denied and access needs at least one shared name or role; for example {alice,
    // analyst} against {analyst} passes.
    return IBranchPermissions.ALL_USERS_ALLOWED == permittedUsers
        || null != userNameAndRoles && !Collections.disjoint(userNameAndRoles, permittedUsers);
  }

  /**
   * @param userNameAndRoles The user name and any additional roles the user is granted permissions
   * @param branchName The branch the user wants to delete
   * @return <code>true</code> if the user can delete the branch, <code>false</code> otherwise.
   */
  default boolean canDeleteBranch(Set<String> userNameAndRoles, String branchName) {
    // If the user can edit the branch, they can delete it
    return canEditBranch(userNameAndRoles, branchName);
  }

  /**
   * Unregister the given branch's permissions.
   *
   * @param branchName The branch of the permission to remove
   */
  void removeBranchPermissions(String branchName);

  /**
   * Return the permissions associated to the branch.
   *
   * @param branchName The branch
   *
   * @return the {@link IBranchPermissions permissions} of the given branch.
   */
  IBranchPermissions getBranchPermissions(String branchName);

  /**
   * Return the branches the user is owner of.
   *
   * @param userRoles The name and roles of the user
   * @return The branches the user is owner of
   */
  Set<String> getOwnedBranches(Set<String> userRoles);

  /**
   * @param userRoles The user name and any additional roles the user is granted permissions
   * @return the readable branches.
   */
  Set<String> getReadableBranches(Set<String> userRoles);

  /**
   * Sets the permissions of a branch.
   *
   * @param branchName The branch
   * @param permissions The {@link IBranchPermissions permissions} to associate to the branch
   */
  void setBranchPermissions(String branchName, IBranchPermissions permissions);

  /**
   * Register the given listener to the permission manager's branch permissions.
   *
   * @param branchPermissionsListener The listener to register
   */
  void registerBranchPermissionsListener(IBranchPermissionsListener branchPermissionsListener);

  /**
   * Unregister the given listener from the currently-registered listeners.
   *
   * @param branchPermissionsListener The listener to unregister
   */
  void unregisterBranchPermissionsListener(IBranchPermissionsListener branchPermissionsListener);
}
