package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.mdx.MdxContext;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedMemberDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.KpiDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.NamedSetDescription;
import com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatterFactory;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;
import com.ixdaro.activepivot.core.intf.api.description.INamedSetDescription;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.format.IPatternFormatter;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.FormatterUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for {@link IMdxContext}.
 *
 */
public class MdxContextUtil {

	private static final Logger logger = MessagesCore.getLogger(MdxContextUtil.class);

	private MdxContextUtil() {
		super();
	}

	/**
	 * Parses a locale expression from an MDX query context.
	 *
	 * @param expr String encoding of a locale
	 * @return a Locale built from the string expression
	 *
	 */
	public static Locale parseLocale(String expr) {
		return Locale.forLanguageTag(expr);
	}

	/**
	 * Creates a cube formatter for the given context and cube.
	 *
	 * @param activePivot active pivot
	 * @param currentContext input mdx context
	 * @return configured cube formatter for the given context
	 */
	public static ICubeFormatter createCubeFormatter(
			IActivePivot activePivot, final IMdxContext currentContext) {
		// The cube context carries the default formatters of measures and levels. A null query
		// context uses it alone; otherwise the query values are intersected with it.
		final IMdxContext cubeContext = getCubeFormatters(activePivot);
		// Merges the query context with the cube context
		final IMdxContext ctx = (currentContext == null) ? cubeContext : currentContext.intersect(cubeContext);

		// When neither context names a cube formatter, the "MDX_CONTEXT" plugin key is used.
		final String pluginKey = get(ctx.getCubeFormatter(), "MDX_CONTEXT");
		final ICubeFormatterFactory factory = Registry.getPlugin(ICubeFormatterFactory.class)
				.valueOf(pluginKey);
		// An unknown plugin key does not fail the query. It logs the available keys and falls back
		// to the "MDX_CONTEXT" factory.
		if (factory == null) {
			MdxContextUtil.logger.warning("No " + ICubeFormatterFactory.class.getName() + " with key "
					+ pluginKey + ". Available: "
					+ Registry.getPlugin(ICubeFormatterFactory.class).values()
					+ ". MDX_CONTEXT is used instead.");
			return Registry.getPluginValue(ICubeFormatterFactory.class, "MDX_CONTEXT")
					.create(activePivot.getId(), ctx);
		} else {
			return factory.create(activePivot.getId(), ctx);
		}
	}

	/**
	 * Returns the formatter given the format and the locale.
	 *
	 * @param format String formatter
	 * @param locale The current locale
	 * @return Formatter
	 */
	public static IFormatter createFormatter(final String format, final Locale locale) {
		// Any RuntimeException from parsing the format is logged and turned into a null return, so
		// callers must handle a null formatter.
		try {
			return FormatterUtil.createFormatter(format, locale);
		} catch (final RuntimeException e) {
			MdxContextUtil.logger.log(Level.WARNING, e,
					() -> "Exception while creating the formatter " + format);
			return null;
		}
	}

	/**
	 * Returns a String representation of a formatter
	 *
	 * @param formatter an {@link IFormatter}
	 * @return a String representation of this formatter
	 */
	public static String formatterToString(IFormatter formatter) {
		// The result is the formatter type, followed by "[pattern]" only for pattern formatters
		// with a non-null pattern. For example, type "DOUBLE" with pattern "#.##" gives
		// "DOUBLE[#.##]".
		final String plugin = formatter.getType();
		if (formatter instanceof IPatternFormatter) {
			final IPatternFormatter patternFormatter = (IPatternFormatter) formatter;
			final String pattern = patternFormatter.getPattern();
			if (pattern != null) {
				return plugin + "[" + pattern + "]";
			} else {
				return plugin;
			}
		} else {
			return plugin;
		}
	}

	/**
	 * Returns true if the formula must be aggressively evaluated (ie evaluate the formulas even without
	 * results on measures)
	 *
	 * @param ctx the source {@link IMdxContext}
	 * @return if the formulas must be aggressively evaluated
	 */
	public static boolean getAggressiveFormulaEvaluation(IMdxContext ctx) {
		// Defaults to true when the context leaves this value unset.
		return get(ctx.getAggressiveFormulaEvaluation(), Boolean.TRUE);
	}

	/**
	 * Gets the max number of positions to display on each MDX query axis.
	 *
	 * @param ctx The MDX context of the query
	 * @return The max number of positions to display on each MDX query axis, -1 for no limit
	 */
	public static int getAxisPositionLimit(IMdxContext ctx) {
		// An unset limit means -1, which is no limit.
		return get(ctx.getAxisPositionLimit(), Integer.valueOf(-1));
	}

	/**
	 * Returns true if the axis position limit must be strictly evaluated (ie axis position limit is
	 * tested before empty positions elimination).
	 *
	 * @param ctx the source {@link IMdxContext}
	 * @return if the axis position limit must be strictly evaluated
	 */
	public static boolean getAggressiveAxisPositionLimitCheck(IMdxContext ctx) {
		// Defaults to true when unset, so the limit is checked before empty positions are removed.
		return get(ctx.getAggressiveAxisPositionLimitCheck(), Boolean.TRUE);
	}

	/**
	 * Gets whether the MDX context is case-sensitive during MDX query parsing (identifiers such as
	 * members, properties, isMdx, functions).
	 *
	 * @param ctx The MDX context of the query
	 * @return Whether the MDX context is case-sensitive
	 */
	public static boolean getCaseSensitive(IMdxContext ctx) {
		return get(ctx.getCaseSensitive(), Boolean.TRUE);
	}

	/**
	 * Gets whether sub-cube context contains the epoch dimension
	 *
	 * @param ctx The MDX context of the query
	 * @return true if the epoch dimension is not in the subcube
	 */
	public static boolean getDisableEpochDimension(IMdxContext ctx) {
		// Defaults to false, so the epoch dimension stays in the subcube unless this is set.
		return get(ctx.getDisableEpochDimension(), Boolean.FALSE);
	}

	/**
	 * Gets whether the MDX parser automatically discards invalid members
	 *
	 * Ex duplicate members on set axis
	 *
	 * @param ctx The MDX context of the query
	 * @return Whether the MDX parser automatically discards invalid members
	 */
	public static boolean getIgnoreInvalidMembers(IMdxContext ctx) {
		return get(ctx.getIgnoreInvalidMembers(), Boolean.TRUE);
	}

	/**
	 * Gets whether the MDX parser discards querys with invalid members on measure axis
	 *
	 * @param ctx The MDX context of the query
	 * @return Whether the MDX parser automatically discards querys with invalid members on measure
	 *         axis
	 */
	public static boolean getIgnoreInvalidMeasures(IMdxContext ctx) {
		// Unlike invalid members, invalid measures are not ignored by default.
		return get(ctx.getIgnoreInvalidMeasures(), Boolean.FALSE);
	}

	/**
	 * Gets whether an optimization called light cross join is used to reduce the query execution time
	 *
	 * @param ctx The MDX context of the query
	 * @return Whether the light cross join is used
	 */
	public static boolean getLightCrossJoinEnabled(IMdxContext ctx) {
		return get(ctx.getLightCrossJoinEnabled(), Boolean.TRUE);
	}

	/**
	 * Gets whether the member name path style is enabled.
	 *
	 * @param ctx The MDX context of the query
	 * @return Whether the member name path style is enabled, true by default
	 */
	public static boolean getMemberNamePathStyleEnabled(final IMdxContext ctx) {
		return get(ctx.getMemberNamePathStyleEnabled(), Boolean.TRUE);
	}

	/**
	 * Gets whether the MDX compilation is disabled.
	 *
	 * @param ctx The MDX context of the query
	 * @return Whether the MDX compilation is disabled, false by default
	 */
	public static boolean getDisableMdxCompilation(final IMdxContext ctx) {
		return get(ctx.getDisableMdxCompilation(), Boolean.FALSE);
	}

	/**
	 * Gets the value of an additional property.
	 *
	 * @param ctx The MDX context of the query
	 * @param additionalPropertyName property to get
	 * @param defaultValue Return value if the property doesn't exists in the context
	 *
	 * @return Property value. <i>defaultValue</i> otherwise
	 */
	public static String getAdditionalProperty(
			IMdxContext ctx,
			String additionalPropertyName,
			String defaultValue) {
		// A missing property yields defaultValue. The additional properties map itself must be
		// non-null.
		return get(ctx.getAdditionalProperties().get(additionalPropertyName), defaultValue);
	}

	/**
	 * Gets the result limit of the query.
	 *
	 * @param ctx The MDX context of the query.
	 * @return The result limit, -1 for no limit
	 */
	public static int getResultLimit(IMdxContext ctx) {
		return get(ctx.getResultLimit(), Integer.valueOf(-1));
	}

	/**
	 * Adds a calculated member in the MDX query context.
	 *
	 * @param ctx The MDX query context.
	 * @param desc {@link ICalculatedMemberDescription} to add
	 *
	 */
	public static void addCalculatedMember(IMdxContext ctx, ICalculatedMemberDescription desc) {
		// Validate the description and write the parameters in the context
		desc.validate();
		// Dots are stripped from the unique name because '.' separates key segments. getContextKey
		// takes the root key up to the next dot after the prefix, so a dotted name would be cut
		// short. For example, "[Measures].[X]" becomes "[Measures][X]".
		final Map<String, String> values = CalculatedMemberDescription.asMap(desc);
		final StringBuilder key = new StringBuilder();
		key.append(desc.getUniqueName().replace(".", ""));
		final Map<String, String> member = new HashMap<>(values.size());
		// Entries are written to a fresh map under the "member" prefix and then merged, so they
		// land as "member.<key>.*" next to the existing context entries.
		final StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("member", member);
		adapter.putInRepository(key.toString(), values);
		ctx.putAll(member);
	}

	/**
	 * Removes a calculated member from the MDX query context.
	 *
	 * @param ctx The MDX query context.
	 * @param uniqueName Unique name of the calculated member to remove
	 * @return whether a calculated member was removed from the MDX query context
	 */
	public static boolean removeCalculatedMember(IMdxContext ctx, String uniqueName) {
		return removeElement(ctx, "member", uniqueName);
	}

	/**
	 * Adds a named set in the MDX query context.
	 *
	 * @param ctx The MDX query context.
	 * @param desc {@link INamedSetDescription} to add
	 *
	 */
	public static void addNamedSet(IMdxContext ctx, INamedSetDescription desc) {
		// Validate the description and write the parameters in the context
		desc.validate();
		final Map<String, String> values = NamedSetDescription.asMap(desc);
		final StringBuilder key = new StringBuilder();
		key.append(desc.getUniqueName().replace(".", ""));
		final Map<String, String> member = new HashMap<>(values.size());
		// Same layout as calculated members, under the "set" prefix.
		final StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("set", member);
		adapter.putInRepository(key.toString(), values);
		ctx.putAll(member);
	}

	/**
	 * Removes a named set from the MDX query context.
	 *
	 * @param ctx The MDX query context.
	 * @param uniqueName Unique name of the named set to remove
	 * @return whether a named set was removed from the MDX query context
	 */
	public static boolean removeNamedSet(IMdxContext ctx, String uniqueName) {
		return removeElement(ctx, "set", uniqueName);
	}

	/**
	 * Adds a KPI in the MDX query context.
	 *
	 * @param ctx The MDX query context.
	 * @param kpi {@link IKpiDescription} to add
	 *
	 */
	public static void addKpi(IMdxContext ctx, IKpiDescription kpi) {
		// Validate the description and write the parameters in the context
		kpi.validate();
		final Map<String, String> values = KpiDescription.asContext(kpi);
		// Same layout as calculated members, under the "kpi" prefix. The stored values come from
		// asContext rather than asMap.
		final String key = kpi.getUniqueName().replace(".", "");
		final Map<String, String> member = new HashMap<>(values.size());
		final StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("kpi", member);
		adapter.putInRepository(key, values);
		ctx.putAll(member);
	}

	/**
	 * Removes a KPI from the MDX query context.
	 *
	 * @param ctx The MDX query context.
	 * @param name Unique name of the kpi to remove
	 * @return whether a kpi was removed from the MDX query context
	 */
	public static boolean removeKpi(IMdxContext ctx, String name) {
		return removeElement(ctx, "kpi", name);
	}

	/**
	 * Finds the root key by the element's stored name, then removes every entry beneath it.
	 * Returns false when no element has that name.
	 */
	private static boolean removeElement(IMdxContext ctx, String prefix, String name) {
		final String toRemove = getContextKey(ctx, prefix, name);
		if (null == toRemove) {
			return false;
		}

		final StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(null, ctx);
		return adapter.removeMap(toRemove);
	}

	/**
	 * Gets the root key in the MDX context of an MDX element (e.g. member, set or KPI).
	 *
	 * @param ctx The MDX query context.
	 * @param prefix The prefix used to store the element within the context.
	 * @param uniqueName The unique name of the element to get the root key for.
	 * @return The root key. <code>null</code> if the element does not exist in the context.
	 */
	public static String getContextKey(IMdxContext ctx, String prefix, String uniqueName) {
		final String start = prefix + ".";
		final String end = ".name";
		// Searches for the corresponding name
		for (final Map.Entry<String, String> entry : ctx.entrySet()) {
			final String key = entry.getKey();
			// The match uses the stored ".name" value, not the key, because keys have their dots
			// stripped. The first matching entry in the context's iteration order wins.
			if (key.endsWith(end) && uniqueName.equals(entry.getValue()) && key.startsWith(start)) {
				final int index = key.indexOf('.', start.length());
				// A key such as "member.name" has no segment between prefix and suffix, so it is
				// skipped.
				if (index < 0) {
					continue;
				}
				// For example, "member.[Measures][X].name" gives "member.[Measures][X]".
				return key.substring(0, index);
			}
		}
		return null;
	}

	/**
	 * Gets a nullable object value.
	 *
	 * @param b initial object value
	 * @param defaultValue default object value
	 * @param <T> type of object
	 * @return <i>b</i> if not null, <i>defaultValue</i> otherwise
	 */
	private static <T> T get(T b, T defaultValue) {
		// Shared null-to-default rule behind every getter above.
		return b == null ? defaultValue : b;
	}

	/**
	 * Gets the format of all measures and levels having a default one.
	 *
	 * @return The context containing the default format of all measures and levels having one
	 */
	private static IMdxContext getCubeFormatters(IActivePivot pivot) {
		final Map<String, String> formatters = new HashMap<>();
		pivot.getHierarchies().forEach(h -> {

			// The members of the measure hierarchy at depth 0 are measures and are keyed by
			// measure unique name. The other hierarchies are keyed by level unique name.
			if (HierarchiesUtil.isMeasureHierarchy(h)) {
				h.retrieveMembers(0).forEach(m -> {
					final String formatter = ((IMeasureMember) m).getDefaultFormatter();
					if (formatter != null) {
						formatters.put(MdxNamingUtil.measureUniqueName(m.getName()), formatter);
					}
				});
			} else {
				for (final ILevelInfo levelInfo : h.getLevels()) {
					final String key = levelInfo.getDefaultFormatter();
					if (key != null) {
						formatters.put(MdxNamingUtil.levelUniqueName(levelInfo), key);
					}
				}
			}

		});
		// add epoch and branch

		final String epochlevelFormatter =
				pivot.getDescription().getEpochDimensionDescription().getEpochLevelFormatter();
		final String branchLeveLFormatter =
				pivot.getDescription().getEpochDimensionDescription().getBranchLevelFormatter();
		// Epoch and branch levels get their formatters from the epoch dimension description, since
		// the loop above does not read their level info.
		if (epochlevelFormatter != null) {
			formatters.put(
					MdxNamingUtil.quote(
							IDimension.EPOCH_DIMENSION_NAME,
							IHierarchy.EPOCH_HIERARCHY_NAME,
							"Epoch"),
					epochlevelFormatter);
		}
		if (branchLeveLFormatter != null) {
			formatters.put(
					MdxNamingUtil.quote(
							IDimension.EPOCH_DIMENSION_NAME,
							IHierarchy.EPOCH_HIERARCHY_NAME,
							"Branch"),
					branchLeveLFormatter);
		}

		final MdxContext mdxContext = new MdxContext();
		mdxContext.setFormatters(formatters);
		return mdxContext;
	}
}
