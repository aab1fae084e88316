package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

/**
 * Builder of {@link ISubCubeProperties}.
 *
 * @param <ParentBuilderT> Parent builder
 */
public interface ICanStartBuildingSubCubeProperties<ParentBuilderT> {

	/**
	 * Starts building a {@link ISubCubeProperties}.
	 *
	 * @return The builder of a {@link ISubCubeProperties} defining sub-cube properties.
	 */
	ICanStartBuildingSubCubeProperties.IEmptyBuilder<ParentBuilderT> withSubCubeProperties();

	/* *********************INTERFACES********************** */

	interface ISubCubePropertiesBuilder<ParentBuilderT>
			extends ICanStartBuildingSubCubeProperties.IEmptyBuilder<ParentBuilderT>,
					ICanStartBuildingSubCubeProperties.IAccessDeniedSubCubePropertiesBuilder<ParentBuilderT>,
					ICanStartBuildingSubCubeProperties.IGrantedAccessSubCubePropertiesBuilder<
							ParentBuilderT> {
	}

	/**
	 * Starting point of a sub-cube definition: grant a measure, grant members, or deny all access
	 * before building.
	 */
	interface IEmptyBuilder<ParentBuilderT>
			extends ICanStartBuildingSubCubeProperties.ICanGrantMeasure<ParentBuilderT>,
					ICanStartBuildingSubCubeProperties.ICanGrantMembers<ParentBuilderT> {

		/**
		 * Starts building the definition of an access being denied.
		 *
		 * @return Access being denied until you grant access permissions.
		 */
		ICanStartBuildingSubCubeProperties.IAccessDeniedSubCubePropertiesBuilder<ParentBuilderT> accessDenied();
	}

	/**
	 * Granting a measure moves to a state where more grants may follow or the definition may be
	 * built.
	 */
	interface ICanGrantMeasure<ParentBuilderT> {

		/**
		 * Starts building granted measures.
		 *
		 * @param measureName Name of granted measure.
		 * @return Grant access to this measure until you decide to end definition.
		 */
		ICanStartBuildingSubCubeProperties.IGrantedAccessSubCubePropertiesBuilder<ParentBuilderT> grantMeasure(
				String measureName);
	}

	/**
	 * Granting members needs a dimension, then a hierarchy, then at least one member path before
	 * building is offered again.
	 */
	interface ICanGrantMembers<ParentBuilderT> {

		/**
		 * Starts building granted members.
		 *
		 * @return Grant member access.
		 */
		ICanStartBuildingSubCubeProperties.IGrantingMembers<ParentBuilderT> grantMembers();
	}

	/**
	 * Chooses the dimension whose hierarchy members are granted.
	 */
	interface IGrantingMembers<ParentBuilderT> {

		/**
		 * Starts building members of a given dimension.
		 *
		 * @param dimensionName Name of the dimension.
		 * @return Grant access until you define to which members you grant access in the hierarchies
		 * of this dimension.
		 */
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnDimension<ParentBuilderT> onDimension(
				String dimensionName);

		/**
		 * Starts building members of a given hierarchy.
		 *
		 * @param dimensionName Name of the dimension
		 * @param hierarchyName Name of the hierarchy in this dimension
		 * @return Grant member access in this dimension hierarchy until you define to which members you
		 * grant access.
		 */
		default ICanStartBuildingSubCubeProperties.IGrantingMembersOnHierarchy<ParentBuilderT> onHierarchy(
				final String dimensionName,
				final String hierarchyName) {
			// Shorthand that goes through the dimension step first, so it gives the same result as
			// the two separate calls.
			return this.onDimension(dimensionName).onHierarchy(hierarchyName);
		}

		/**
		 * Starts building members of a given hierarchy.
		 *
		 * @param hierarchy Identifier of the hierarchy in which access is to be granted.
		 * @return Grant member access in this dimension hierarchy until you define to which members you
		 * grant access.
		 */
		default ICanStartBuildingSubCubeProperties.IGrantingMembersOnHierarchy<ParentBuilderT> onHierarchy(
				final HierarchyIdentifier hierarchy) {
			// Splits the identifier into its dimension and hierarchy names and takes the same
			// route as the string overload.
			return this.onDimension(hierarchy.getDimensionName()).onHierarchy(hierarchy.getHierarchyName());
		}
	}

	/**
	 * Only a hierarchy can be chosen here; building is not offered until a member path is given.
	 */
	interface IGrantingMembersOnDimension<ParentBuilderT> {

		/**
		 * Starts building members of a given hierarchy.
		 *
		 * @param hierarchyName Name of the hierarchy in this dimension
		 * @return Grant member access in this dimension hierarchy until you define to which members you
		 * grant access.
		 */
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnHierarchy<ParentBuilderT> onHierarchy(
				final String hierarchyName);
	}

	/**
	 * Needs one member path before the definition can continue or be built.
	 */
	interface IGrantingMembersOnHierarchy<ParentBuilderT> {

		/**
		 * Starts building members of a given member path.
		 *
		 * @param memberPath Path of the member in the hierarchy.
		 * @return Grant access to this member until you decide to add a new member path or end
		 * definition.
		 */
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnPath<ParentBuilderT> memberPath(
				final Object memberPath);
	}

	/**
	 * After a path, more paths, more grants or the build are all allowed.
	 */
	interface IGrantingMembersOnPath<ParentBuilderT>
			extends ICanStartBuildingSubCubeProperties.ICanGrantMeasure<ParentBuilderT>,
					ICanStartBuildingSubCubeProperties.ICanGrantMembers<ParentBuilderT>,
					ICanStartBuildingSubCubeProperties.ICanBuild<ParentBuilderT> {

		/**
		 * Starts building another member path.
		 *
		 * @param memberPath Path of the member in the hierarchy.
		 * @return Grant access to this new member until you decide to add a new member path or end
		 * definition.
		 */
		ICanStartBuildingSubCubeProperties.IGrantingMembersOnPath<ParentBuilderT> memberPath(
				Object memberPath);
	}

	/**
	 * Narrows the shared build method to return sub-cube properties.
	 */
	interface ICanBuild<ParentBuilderT> extends IContextValueBuilder.ICanBuild {

		/**
		 * @return Builder having defined the context value
		 */
		ParentBuilderT end();

		/**
		 * Builds the context value currently being defined.
		 *
		 * @return the built instance
		 */
		@Override
		ISubCubeProperties build();
	}

	/**
	 * Denied access offers only the build steps, so no grant can follow a denial.
	 */
	interface IAccessDeniedSubCubePropertiesBuilder<ParentBuilderT>
			extends ICanBuild<ParentBuilderT> {}

	/**
	 * Allows grants to keep chaining after the first one, or the build to finish them.
	 */
	interface IGrantedAccessSubCubePropertiesBuilder<ParentBuilderT>
			extends ICanStartBuildingSubCubeProperties.ICanGrantMeasure<ParentBuilderT>,
					ICanStartBuildingSubCubeProperties.ICanGrantMembers<ParentBuilderT>,
					ICanBuild<ParentBuilderT> {}

}
