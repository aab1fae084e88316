package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.property.IProperty;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Information about a level.
 *
 */
public interface ILevelInfo extends IOlapElement, Serializable {

	/**
	 * Classification of a level.
	 */
	public enum ClassificationType {

		/**
		 * Regular classification.
		 *
		 */
		STANDARD(true, true, false),

		/**
		 * Classification of the All level.
		 *
		 */
		ALL(false, false, false),

		/**
		 * Level without classification.
		 *
		 */
		NO_CLASSIFICATION(false, false, true),

		/**
		 * Factless level on an isolated store.
		 *
		 */
		FACTLESS_ON_ISOLATED_STORE(true, false, true);

		private final boolean contributionAware;
		private final boolean inProvider;
		private final boolean expand;

		/**
		 * The three flags fix what each constant reports; for example, FACTLESS_ON_ISOLATED_STORE
		 * is contributed to and analysis but never in a provider.
		 */
		ClassificationType(final boolean contributionAware, final boolean inProvider, final boolean expand) {
			this.contributionAware = contributionAware;
			this.inProvider = inProvider;
			this.expand = expand;
		}

		/**
		 * Returns whether levels with this classification type should be contributed to.
		 *
		 * @return <code>true</code> if levels with this classification type should be contributed to.
		 */
		public boolean shouldBeContributedTo() {
			// ALL and NO_CLASSIFICATION are the classifications that are not contributed to.
			return this.contributionAware;
		}

		/**
		 * Returns whether a level bearing this classification type can be included in an aggregate provider.
		 *
		 * @return <code>true</code> if this classification type can be included in a provider.
		 */
		public boolean canBeInProvider() {
			// Only STANDARD has this flag set, so every other classification stays out of
			// aggregate providers.
			return this.inProvider;
		}

		/**
		 * Returns whether the classification type is applied on an analysis level.
		 *
		 * @return <code>true</code> if the classification type is applied on an analysis level, <code>false</code> otherwise.
		 */
		public boolean isAnalysis() {
			// The "analysis" query reads the expand flag, which is set only for NO_CLASSIFICATION
			// and FACTLESS_ON_ISOLATED_STORE.
			return this.expand;
		}
	}

	/**
	 * Known types for levels.
	 *
	 */
	@RequiredArgsConstructor
	@Getter
	public enum LevelType {
		/** Type of a regular level. */
		REGULAR(0),

		/**
		 * Type of level used to add the "All" member to the hierarchy.
		 */
		ALL(1),
		/** Date regroup. */
		TIME((1 << 2)),
		/** Time levels: year. */
		TIME_YEARS((1 << 2) + (1 << 4)),
		/** Time levels: half year. */
		TIME_HALF_YEAR((1 << 2) + (1 << 5)),
		/** Time levels: quarter. */
		TIME_QUARTERS((1 << 2) + (1 << 6)),
		/** Time levels: month. */
		TIME_MONTHS((1 << 2) + (1 << 7)),
		/** Time levels: week. */
		TIME_WEEKS((1 << 2) + (1 << 8)),
		/** Time levels: day. */
		TIME_DAYS((1 << 2) + (1 << 9)),
		/** Time levels: hour. */
		TIME_HOURS((1 << 2) + (1 << 9) + (1 << 8)),
		/** Time levels: minute. */
		TIME_MINUTES((1 << 2) + (1 << 10)),
		/** Time levels: seconds. */
		TIME_SECONDS((1 << 2) + (1 << 11)),
		/** Time levels: undetermined. */
		TIME_UNDEFINED((1 << 2) + (1 << 12)),
		/** Geographical: continent. */
		GEO_CONTINENT((1 << 13) + 1),
		/** Geographical: region. */
		GEO_REGION((1 << 13) + 2),
		/** Geographical: country. */
		GEO_COUNTRY((1 << 13) + 3),
		/** Geographical: state or province. */
		GEO_STATE_OR_PROVINCE((1 << 13) + 4),
		/** Geographical: county. */
		GEO_COUNTY((1 << 13) + 5),
		/** Geographical: city. */
		GEO_CITY((1 << 13) + 6),
		/** Geographical: postal code. */
		GEO_POSTALCODE((1 << 13) + 7),
		/** Geographical: point. */
		GEO_POINT((1 << 13) + 8),
		/** Organization unit. */
		ORG_UNIT((1 << 12) + (1 << 4) + 1),
		/** Bill of Material. */
		BOM_RESOURCE((1 << 12) + (1 << 4) + 2),
		/** Quantitative generic levels. */
		QUANTITATIVE((1 << 12) + (1 << 4) + 3),
		/** Accounts. */
		ACCOUNT((1 << 12) + (1 << 4) + 4),
		/** Customer. */
		CUSTOMER((1 << 12) + (1 << 5) + 1),
		/** Customer groups. */
		CUSTOMER_GROUP((1 << 12) + (1 << 5) + 2),
		/** Customer household. */
		CUSTOMER_HOUSEHOLD((1 << 12) + (1 << 5) + 3),
		/** Product. */
		PRODUCT((1 << 12) + (1 << 5) + (1 << 4) + 1),
		/** Product group. */
		PRODUCT_GROUP((1 << 12) + (1 << 5) + (1 << 4) + 2),
		/** Scenario. */
		SCENARIO((1 << 12) + (1 << 4) + 5),
		/** Utility. */
		UTILITY((1 << 12) + (1 << 4) + 6),
		/** Person. */
		PERSON((1 << 12) + (1 << 6) + 1),
		/** Company. */
		COMPANY((1 << 12) + (1 << 6) + 2),
		/** Source of currency. */
		CURRENCY_SOURCE((1 << 12) + (1 << 6) + (1 << 4) + 1),
		/** Destination of currency. */
		CURRENCY_DESTINATION((1 << 12) + (1 << 6) + (1 << 4) + 2),
		/** Sales Channel. */
		CHANNEL((1 << 12) + (1 << 6) + (1 << 5) + 1),
		/** Representative. */
		REPRESENTATIVE((1 << 12) + (1 << 6) + (1 << 5) + 2),
		/** Promotion. */
		PROMOTION((1 << 12) + (1 << 6) + (1 << 5) + (1 << 4) + 1),;

		/** Code assigned to this level type. */
		private final int code;
	}

	/* BASIC INFO */

	/**
	 * Returns the ordinal of this level in the hierarchy info.
	 *
	 * @return level ordinal the ordinal of this level in the hierarchy info
	 */
	int getOrdinal();

	/**
	 * Returns the comparator used to order members of this level.
	 *
	 * @return comparator the comparator used to order members of this level
	 */
	IComparator<Object> getComparator();

	/**
	 * Returns the classification type of this level.
	 *
	 * @return the classification type of this level
	 */
	ClassificationType getClassificationType();

	/**
	 * Returns the special type of this level.
	 *
	 * @return the special type of this level
	 */
	LevelType getLevelType();

	/**
	 * Returns the member properties of this level.
	 *
	 * @return the member properties of this level
	 */
	Map<String, IProperty> getMemberProperties();

	/**
	 * Returns the hierarchy info that contains this level info.
	 *
	 * @return the hierarchy info that contains this level info
	 */
	IHierarchyInfo getHierarchyInfo();

	/**
	 * Returns the identifier of this level.
	 *
	 * @return the identifier of this level
	 */
	LevelIdentifier getIdentifier();

	/* FIELD INFO */

	/**
	 * Returns the discriminator used to identify the unknown member of this level.
	 *
	 * @return the discriminator of the unknown member
	 */
	Object getUnknownMemberDiscriminator();

	/**
	 * Returns the selection field of this level.
	 *
	 * @return the selection field
	 */
	String getSelectionField();

	/**
	 * Returns the data type of this level.
	 *
	 * @return the data type
	 */
	IFieldType getDataType();

	/**
	 * Returns a converter that can convert the level member names to the discriminator values used by this level.
	 *
	 * @return a converter to get the discriminator from a member.
	 *
	 */
	Function<String, Object> getNameToDiscriminatorConverter();

	/**
	 * Returns the default formatter of this level.
	 *
	 * @return the default formatter of this level
	 */
	String getDefaultFormatter();

	/**
	 * Returns a short one-line detailed representation of this level.
	 *
	 * @return a short detailed representation of this level
	 */
	default String getDetails() {
		// Dimension and hierarchy names come from the parent hierarchy info, so it and its
		// dimension info must be non-null. For level "City" at ordinal 2 in hierarchy "Geo" of
		// dimension "Location" at ordinal 5, this gives `City`[2] in hierarchy `Location/Geo`[5].
		return String.format(
				"`%s`[%d] in hierarchy `%s/%s`[%d]",
				this.getName(),
				this.getOrdinal(),
				this.getHierarchyInfo().getDimensionInfo().getName(),
				this.getHierarchyInfo().getName(),
				this.getHierarchyInfo().getOrdinal());
	}
}
