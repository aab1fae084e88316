package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPropertiesDefinition;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ClassUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Properties;

/**
 * Utility class for the "description" phase of applications.
 */
public class DescriptionUtil {

	/** The name of the property that specifies the aggregator to use for a measure. */
	public static final String MEASURE_AGGREGATOR = "MEASURE_AGGREGATOR";

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private DescriptionUtil() {
		// utility class
	}

	/**
	 * Retrieves the non-empty default members in a schema.
	 *
	 * @param dimensions The dimensions to browse
	 * @return Map of the hierarchies having non-empty default members
	 */
	public static Map<String, List<String>> getDefaultMembers(final List<IAxisDimensionDescription> dimensions) {
		// LinkedHashMap keeps hierarchies in declaration order of dimensions then hierarchies.
		final Map<String, List<String>> defaultMembers = new LinkedHashMap<>();

		// A null dimension list yields an empty map rather than null, so callers can iterate
		// without checking.
		if (dimensions == null) {
			return defaultMembers;
		}

		for (final IAxisDimensionDescription dimension : dimensions) {
			for (final IHierarchyDescription hierarchy : dimension.getHierarchies()) {
				// Hierarchies without default members are left out entirely, so the map never
				// holds empty lists.
				if (hierarchy.getDefaultMembers().length > 0) {
					// Keys are the quoted dimension and hierarchy names, so two hierarchies with
					// the same name in different dimensions stay distinct.
					final String hierarchyUniqueName =
							MdxNamingUtil.quote(dimension.getName(), hierarchy.getName());
					// Arrays.asList is a fixed-size view backed by the array returned by
					// getDefaultMembers.
					final List<String> defaultValues = Arrays.asList(hierarchy.getDefaultMembers());
					defaultMembers.put(hierarchyUniqueName, defaultValues);
				}
			}
		}

		return defaultMembers;
	}

	/**
	 * Find the {@link IMdxContext MDX context} in a list of contexts, if it exists.
	 *
	 * @param contexts The list of contexts to search within
	 * @return The {@link IMdxContext MDX} context if found
	 */
	public static IMdxContext getMdxContext(final List<? extends IContextValue> contexts) {
		// Returns null when no context of that type is in the list, matching the "if found"
		// contract.
		return ContextUtils.getContextValue(contexts, IMdxContext.class);
	}

	/**
	 * Get the {@link IDrillthroughProperties drillthrough properties} from a list of contexts, if it
	 * exists.
	 *
	 * @param contexts The list of contexts to search within
	 * @return The drillthrough properties if found
	 */
	public static IDrillthroughProperties getDrillthroughProperties(
			final List<? extends IContextValue> contexts) {
		return ContextUtils.getContextValue(contexts, IDrillthroughProperties.class);
	}

	/**
	 * Create a {@link IPostProcessorDescription post-processor description} based on the id, if it
	 * exists, or on {@code pluginKey} if no id is found.
	 *
	 * @param measure {@link IAggregatedMeasureDescription Measure} supported by the
	 *            post-processor
	 * @param pluginKey Type of {@link IPostProcessor post-processor}
	 * @param properties Associated {@link Properties properties}
	 *
	 * @return A description including the id in the name if it exists
	 */
	public static IPostProcessorDescription createPostProcessorDescriptionNameFromId(
			final IAggregatedMeasureDescription measure,
			final String pluginKey,
			final Properties properties) {
		// postProcessorName = field"."id

		String id = null;
		if (properties != null) {
			id = properties.getProperty("id");
		}
		// Falls back to the plugin key, so "pnl.SUM" is produced when no "id" property is set.
		if (id == null) {
			id = pluginKey;
		}

		// create the instance
		return createPostProcessorDescription(
				measure.getFieldName() + '.' + id,
				measure,
				pluginKey,
				properties);
	}

	/**
	 * Create a {@link IPostProcessorDescription}, based on the id if it exists, and on the plugin key
	 * otherwise. See
	 * {@link #createPostProcessorDescriptionNameFromId(IAggregatedMeasureDescription, String, Properties)}
	 *
	 * @param measure {@link IAggregatedMeasureDescription Measure} supported by the post-processor
	 * @param plugin Definition of the post-processor, its type as the plugin key as well as its
	 *            properties
	 *
	 * @return A description including the id in the name if it exists
	 *
	 * @see #createPostProcessorDescriptionNameFromId(IAggregatedMeasureDescription, String,
	 *      Properties)
	 */
	public static IPostProcessorDescription createPostProcessorDescriptionNameFromId(
			final IAggregatedMeasureDescription measure,
			final IPluginDefinition plugin) {
		return createPostProcessorDescriptionNameFromId(
				measure,
				plugin.getPluginKey(),
				plugin.getProperties());
	}

	/**
	 * Create a {@link IPostProcessorDescription post-processor description}.
	 *
	 * @param ppName Name of the post-processor
	 * @param measure {@link IAggregatedMeasureDescription Measure} supported by the
	 *            post-processor
	 * @param pluginKey Type of {@link IPostProcessor post-processor}
	 * @param properties Associated {@link Properties properties}
	 *
	 * @return The {@link IPostProcessorDescription} for the post-processor
	 */
	public static IPostProcessorDescription createPostProcessorDescription(
			final String ppName,
			final IAggregatedMeasureDescription measure,
			final String pluginKey,
			final Properties properties) {
		// The post-processor inherits folder, group and visibility from the measure so it is
		// displayed alongside it.
		final IPostProcessorDescription pp = new PostProcessorDescription(ppName, pluginKey, properties);
		pp.setFolder(measure.getFolder());
		pp.setGroup(measure.getGroup());
		pp.setVisible(measure.isVisible());
		return pp;
	}

	/**
	 * Create a {@link IPostProcessorDescription}. See
	 * {@link #createPostProcessorDescription(String, IAggregatedMeasureDescription, String, Properties)}
	 *
	 * @param ppName Name of the post-processor
	 * @param measure {@link IAggregatedMeasureDescription Measure} supported by the
	 *            post-processor
	 * @param plugin Definition of the post-processor, its type as the plugin key as well as its
	 *            properties
	 *
	 * @return The {@link IPostProcessorDescription} for the post-processor
	 *
	 * @see #createPostProcessorDescription(String, IAggregatedMeasureDescription, String, Properties)
	 */
	public static IPostProcessorDescription createPostProcessorDescription(
			final String ppName,
			final IAggregatedMeasureDescription measure,
			final IPluginDefinition plugin) {
		return createPostProcessorDescription(
				ppName,
				measure,
				plugin.getPluginKey(),
				plugin.getProperties());
	}

	/**
	 * Create a {@link IPostProcessorDescription}, based on the id if it exists, and on the plugin key
	 * otherwise. See
	 * {@link #createPostProcessorDescriptionNameFromId(IAggregatedMeasureDescription, String, Properties)}
	 *
	 * @param field Name of the field on the measure that is post-processed
	 * @param pluginKey Type of {@link IPostProcessor post-processor}
	 * @param properties {@link Properties} associated to the post-processor
	 *
	 * @return A description including the id of the post-processor in the name if it exists
	 *
	 * @see #createPostProcessorDescriptionNameFromId(IAggregatedMeasureDescription, String,
	 *      Properties)
	 */
	public static IPostProcessorDescription createPostProcessorDescription(
			final String field,
			final String pluginKey,
			final Properties properties) {
		// Unlike the name-from-id variant, this checks containsKey, so an "id" key whose value is
		// not a String yields a null id and the name ends in ".null".
		String id = pluginKey;
		if (properties != null
				&& properties.containsKey("id")) {
			id = properties.getProperty("id");
		}

		// Example: field "pnl" with id "ratio" gives the name "pnl.ratio"; the folder, group and
		// visibility of a measure are not copied here.
		return new PostProcessorDescription(field + '.' + id, pluginKey, properties);
	}

	/**
	 * Create a {@link IPostProcessorDescription}. See
	 * {@link #createPostProcessorDescriptionNameFromId(IAggregatedMeasureDescription, String, Properties)}
	 *
	 * @param field Name of the field on the measure that is post-processed
	 * @param plugin Definition of the post-processor type and properties
	 *
	 * @return A description of the post-processor
	 *
	 * @see #createPostProcessorDescription(String, String, Properties)
	 * @see #createPostProcessorDescriptionNameFromId(IAggregatedMeasureDescription, String,
	 *      Properties)
	 */
	public static IPostProcessorDescription createPostProcessorDescription(
			final String field,
			final IPluginDefinition plugin) {
		return createPostProcessorDescription(
				field,
				plugin.getPluginKey(),
				plugin.getProperties());
	}

	/**
	 * Find a specific measure in a list of measures.
	 *
	 * @param measures List of measures to browse
	 * @param name Name of the measures to retrieve
	 *
	 * @param <T> Measure type
	 *
	 * @return The measure with the input name if found, {@code null} otherwise
	 */
	public static <T extends IMeasureMemberDescription> T getMeasureByName(
			final List<T> measures,
			final String name) {
		// Search the measure by name
		for (final T md : measures) {
			// Comparing from name means a null name throws NullPointerException, while measures
			// with a null name are simply skipped; the first match wins.
			if (name.equals(md.getName())) {
				return md;
			}
		}
		// Null when no measure has the name, including when the list is empty.
		return null;
	}

	/**
	 * Helper method to load a raw resource (DTD, XML mapping, etc.).
	 *
	 * @param resourceName The resource name
	 * @return An opened stream on the resource
	 */
	private static InputStream loadRawResource(final String resourceName) {
		// Start with the class loader.
		InputStream stream =
				Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);

		// The context class loader is tried first, so a classpath resource shadows a file of the
		// same relative name in the working directory.
		if (stream == null) {
			// If not on the class loader, then try to read it in the local file system.
			stream = loadResourceFromFileSystem(resourceName);
		}

		if (stream == null) {
			throw new IxdaRoRuntimeException("Cannot find the resource " + resourceName);
		}

		return stream;
	}

	/**
	 * Load resource from files.
	 *
	 * @param resourceName Resource name
	 *
	 * @return File input stream of the resource
	 * @throws IxdaRoRuntimeException if the file cannot be found
	 */
	private static FileInputStream loadResourceFromFileSystem(final String resourceName) {
		final Path file = Paths.get(resourceName);
		// Paths.get never returns null here, so a missing file is reported by the FileInputStream
		// below rather than by this branch.
		if (file == null) {
			return null;
		}
		try {
			return new FileInputStream(file.toString());
		} catch (final FileNotFoundException ex) {
			// A missing file fails here with the wrapped FileNotFoundException, so the caller's
			// "Cannot find the resource" message is reached only if this method returns null.
			throw new IxdaRoRuntimeException(ex);
		}
	}

	/**
	 * Sets the description property of a measure, or removes it when {@code description} is null.
	 *
	 * @param measure The measure to update
	 * @param description The description to set
	 */
	public static void setDescription(final IMeasureMemberDescription measure, final String description) {
		// Measures that do not carry properties are silently left unchanged.
		if (measure instanceof IPropertiesDefinition) {
			final IPropertiesDefinition def = ClassUtil.cast(measure);
			Properties props = def.getProperties();
			// A missing properties object is created and attached to the measure, so the
			// description survives on the measure itself.
			if (props == null) {
				props = new Properties();
				def.setProperties(props);
			}

			if (null != description) {
				props.setProperty("description", description);
			} else {
				// Removing a key that is absent is a no-op, so clearing twice is harmless; the
				// properties object created above stays even when empty.
				props.remove("description");
			}
		}
	}

	/**
	 * @param measure The measure to read the description of
	 * @return the description property of the measure, or {@code null} if none
	 */
	public static String getDescription(final IMeasureMemberDescription measure) {
		if (measure instanceof IPropertiesDefinition) {
			final IPropertiesDefinition def = ClassUtil.cast(measure);
			final Properties props = def.getProperties();
			if (props != null) {
				return props.getProperty("description");
			}
		}
		// Returns null both when the measure carries no properties and when the description key is
		// absent.
		return null;
	}

	/**
	 * Stores the XMLA aggregator of a measure under the {@link #MEASURE_AGGREGATOR} key.
	 *
	 * @param measure The measure to update
	 * @param xmlaAggregator The aggregator to store
	 */
	public static void setXmlaAggregator(
			final IMeasureMemberDescription measure,
			final int xmlaAggregator) {
		if (measure instanceof IPropertiesDefinition) {
			final IPropertiesDefinition def = ClassUtil.cast(measure);
			Properties props = def.getProperties();
			if (props == null) {
				props = new Properties();
				def.setProperties(props);
			}

			// Stored as a decimal string because Properties values are strings; getXmlaAggregator
			// parses it back, e.g. 3 becomes "3".
			props.setProperty(MEASURE_AGGREGATOR, String.valueOf(xmlaAggregator));
		}
	}

	/**
	 * @param measure The measure to return the XMLA aggregator for.
	 * @return the optional aggregator that is in the property of the measure
	 *         and that identifies itself with the {@link #MEASURE_AGGREGATOR} key.
	 */
	public static OptionalInt getXmlaAggregator(final IMeasureMemberDescription measure) {
		if (measure instanceof IPropertiesDefinition) {
			final IPropertiesDefinition def = ClassUtil.cast(measure);
			final Properties props = def.getProperties();
			if (props != null) {
				final String value = props.getProperty(MEASURE_AGGREGATOR);
				if (value != null) {
					// The stored text comes from setXmlaAggregator as a decimal int, but a value
					// written by other means that is not an integer makes parseInt throw
					// NumberFormatException.
					return OptionalInt.of(Integer.parseInt(value));
				}
			}
		}
		// Empty when the measure carries no properties or has no MEASURE_AGGREGATOR entry.
		return OptionalInt.empty();
	}

}
