package com.ixdaro.activepivot.core.impl.internal.context.subcube.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.RandomAccess;
import java.util.Set;

import lombok.Getter;

/**
 *
 * {@link SubCubeTree} default implementation. The goal of this {@link ISubCubeTree} is to define a hierarchy-system in which a {@link List} of
 * {@link IAxisMember} members can be interrogated in order to retrieve all the authorized {@link IAxisMember}s on a {@link IAxisHierarchy}.
 *
 */
public class SubCubeTree implements ISubCubeTree {

    private static final long serialVersionUID = 60100L;

    /** List of root SubCubeNode nodes */
    protected final List<SubCubeNode> intersectedNodes;

    /**
     * default ctor
     */
    public SubCubeTree() {
        // A single empty root node, so every member and location is allowed until conditions are
        // added.
        this.intersectedNodes = Collections.singletonList(new SubCubeNode());
    }

    /**
     * Constructor over the given root nodes
     * @param nodes list of SubCubeNodes implementing {@link RandomAccess}
     */
    protected SubCubeTree(final List<SubCubeNode> nodes) {
        // Random access is required because the roots are read by index, as in
        // getRestrictionDepth.
        if (!(nodes instanceof RandomAccess)) {
            throw new IllegalArgumentException("Expected random access nodes list: " + nodes.getClass());
        }
        this.intersectedNodes = Collections.unmodifiableList(nodes);
    }

    /**
     * Adds conditions to the first root {@link SubCubeNode}. Each element of the path is either
     * an {@code ICondition}, a {@link String} or null.
     *
     * @param memberPath
     *            member restriction to be added to the first {@link SubCubeNode}
     */
    public void addConditions(final List<?> memberPath) {
        // Only the first root receives new conditions; the other roots keep the restrictions they
        // were built with.
        this.intersectedNodes.get(0).addConditions(0, memberPath);
    }

    /**
     * Returns the root nodes of the tree.
     *
     * @return the root {@link SubCubeNode}s of the tree
     */
    public List<SubCubeNode> getNodes() {
        return this.intersectedNodes;
    }


    @Override
    public int getRestrictionDepth() {
        int restrictionMaximumDepth = 0;
        for (int i = 0, numNodes = this.intersectedNodes.size(); i < numNodes; i++) {
            final SubCubeNode node = this.intersectedNodes.get(i);
            // The restriction depth is the largest recorded by any root, since each root has its
            // own shared counter.
            if (restrictionMaximumDepth < node.restrictionMaximumDepth[0]) {
                restrictionMaximumDepth = node.restrictionMaximumDepth[0];
            }
        }
        return restrictionMaximumDepth;
    }

    @Override
    public Set<IAxisMember> retrieveAxisMembers(final Object[] objectPath,
            final IAxisHierarchy hierarchy) {
        final IAxisMember rootMember = retrieveRootMember(hierarchy);

        Set<IAxisMember> foundMembers = null;
        for (final SubCubeNode node : this.intersectedNodes) {
            // Each root is queried separately and the results intersected, so a member must be
            // allowed by every root. With no roots the result is null.
            if (foundMembers == null) {
                foundMembers = new HashSet<IAxisMember>();
                node.retrieveAxisMembers(hierarchy, objectPath, rootMember, foundMembers);
            } else {
                final Set<IAxisMember> membersToIntersect = new HashSet<IAxisMember>();
                node.retrieveAxisMembers(hierarchy, objectPath, rootMember, membersToIntersect);
                foundMembers.retainAll(membersToIntersect);
            }
        }
        return foundMembers;
    }

    @Override
    public Set<IAxisMember> retrieveAxisMembers(final String[] memberPath, final IAxisHierarchy hierarchy) {
        final IAxisMember rootMember = retrieveRootMember(hierarchy);

        Set<IAxisMember> foundMembers = null;
        for (final SubCubeNode node : this.intersectedNodes) {
            if (foundMembers == null) {
                foundMembers = new HashSet<IAxisMember>(); // THREAD UNSAFE
                node.retrieveAxisMembers(hierarchy, memberPath, rootMember, foundMembers);
            } else {
                final Set<IAxisMember> membersToIntersect = new HashSet<IAxisMember>(); // THREAD UNSAFE
                node.retrieveAxisMembers(hierarchy, memberPath, rootMember, membersToIntersect);
                foundMembers.retainAll(membersToIntersect);
            }
        }
        return foundMembers;
    }

	@Override
	public Set<IAxisMember> retrieveAxisMembers(final int maxDepth, final IAxisHierarchy hierarchy) {
		final IAxisMember rootMember = retrieveRootMember(hierarchy);
		final SubCubeNode.SubCubeNodeIntersection intersection =
				new SubCubeNode.SubCubeNodeIntersection(hierarchy, maxDepth, this.intersectedNodes, rootMember);
		// The intersection of all roots is computed in a single pass in the constructor.
		return intersection.getLeaves();
	}

    @Override
	public boolean canAccessMember(final List<IAxisMember> memberPath) {
        // Every root must allow the member; the first refusal stops the loop. With no roots, false
        // is returned.
        boolean result = false;
        for (final SubCubeNode node : this.intersectedNodes) {
            result = node.canAccessMember(0, memberPath);
            if (!result) {
                break;
            }
        }
        return result;
    }

    @Override
    public boolean canAccessMember(final IAxisMember member) {
        boolean result = false;
        for (final SubCubeNode node : this.intersectedNodes) {
            result = node.canAccessMember(member);
            if (!result) {
                break;
            }
        }
        return result;
    }

    public LocationState canAccessLocation(final List<Object> memberPath) {
        SubCubeTree.LocationState result = LocationState.FULL_ACCESS;
        for (final SubCubeNode node : this.intersectedNodes) {
            LocationState cur = node.canAccessLocation(0, memberPath);
            // The most restrictive state among the roots wins, since a higher value means more
            // restriction.
            if(cur.value > result.value){
                result = cur;
            }
        }
        return result;
    }

    @Override
    public boolean canAccessMemberPath(final List<Object> memberPath) {
        for (final SubCubeNode node : this.intersectedNodes) {
            LocationState cur = node.canAccessLocation(0, memberPath);
            // Only an outright refusal denies the path; CHILDREN_LIMITED_ACCESS still counts as
            // accessible.
            if (cur == LocationState.NO_ACCESS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves the root member
     *
     * @param hierarchy the targeted hierarchy
     * @return A root member corresponding to the targeted hierarchy
     */
    protected IAxisMember retrieveRootMember(final IAxisHierarchy hierarchy) {
        if (hierarchy == null) {
            throw new NullPointerException("The hierarchy is null");
        }
        // A new root is built on each call, with depth -1 so that the first path entry applies at
        // depth 0.
        return new RootMember(hierarchy.getHierarchyInfo());
    }

    /**
     * A root {@link IAxisMember} of hierarchy, its depth is always -1
     *
     */

    protected static class RootMember implements IAxisMember {

		private static final long serialVersionUID = -4608115393947309445L;

		@Getter
        private final IHierarchyInfo hierarchyInfo;

        @Override
        public int getDepth() {
            return -1;
        }

        @Override
        public ILevelInfo getLevelInfo() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Properties getProperties() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getDiscriminator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IAxisMember getParent() {
            return null;
        }

        @Override
        public Object[] getObjectPath() {
            return new Object[0];
        }

        @Override
        public IAxisMember clone() {
            throw new UnsupportedOperationException();
        }

        protected RootMember(final IHierarchyInfo hierarchyInfo) {
            super();
            this.hierarchyInfo = hierarchyInfo;
        }
    }

    @Override
	public String toString() {
		return "SubCubeTree [intersectedNodes=" + this.intersectedNodes + "]";
	}

	/**
	 * Access checking state depending on restrictions <br/>
	 * The states are sorted by increasing restriction, as given by their {@link #value}.
	 */
	public static enum LocationState {

		/** No restriction at all, even on a possible child of the Virtual Aggregated Member */
		FULL_ACCESS(0),

		/**
		 * No conditional restriction on the location itself but some restricted
		 * access in the children
		 */
		CHILDREN_LIMITED_ACCESS(1),

		/** no access at all */
		NO_ACCESS(2);

		/* Value of current state */
		final int value;

		/**
		 * Ctor
		 * @param value the numeric value of the state
		 */
	    private LocationState(final int value) {
	        this.value = value;
	    }

	    /**
	     * State predicate based solely on {@link #value}
	     * @param state1 the first state to compare
	     * @param state2 the second state to compare
	     * @return returns the state which brings less restriction.
	     */
	    public static SubCubeTree.LocationState leastRestricting(final LocationState state1, final LocationState state2) {
	    	// On ties the first argument is returned; both are the same constant, so the choice
	    	// does not matter.
	    	return state1.value <= state2.value ? state1 : state2;
	    }
	}

}
