package com.ixdaro.activepivot.core.impl.internal.builders.manager;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotManagerDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.CatalogDescription;
import com.ixdaro.activepivot.core.impl.private_.builders.manager.ResultConsumerCatalogBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.manager.SimpleSchemaBuilder;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.IActivePivotManagerDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCatalog;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICubeDescriptionBuilder;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableSet;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import com.ixdaro.tech.core.internal.collections.impl.Immutable;

import java.util.Collections;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Simple implementation for {@link IActivePivotManagerDescriptionBuilder} and
 * {@link BuildableActivePivotManagerDescriptionBuilder}.
 */
public final class SimpleManagerDescriptionBuilder implements IActivePivotManagerDescriptionBuilder {

	/** Name of this manager */
	protected final String name;

	/** The catalogs currently defined */
	protected final ImmutableList<ICatalogDescription> catalogs;

	/** The schemas currently defined */
	protected final ImmutableList<IActivePivotSchemaInstanceDescription> schemas;

	/**
	 * @param name The name of this manager.
	 * @param catalogs The catalogs currently defined.
	 * @param schemas The schemas currently defined.
	 */
	public SimpleManagerDescriptionBuilder(
			String name,
			ImmutableList<ICatalogDescription> catalogs,
			ImmutableList<IActivePivotSchemaInstanceDescription> schemas) {
		this.name = name;

		this.catalogs = catalogs;

		this.schemas = schemas;
	}

	/**
	 * Returns the catalog if it is already filled or a catalog with all cube ids otherwise.
	 *
	 * @param desc The catalog to check.
	 * @param allCubeIds The set of all available cube ids.
	 * @return The new catalog.
	 */
	protected ICatalogDescription giveAllCubesIfAsked(ICatalogDescription desc, ImmutableSet<String> allCubeIds) {
		// An empty id list means "all cubes". With no schemas allCubeIds is empty, so the catalog
		// stays empty.
		if (desc.getActivePivotIds().isEmpty()) {
			return new CatalogDescription(desc.getId(), allCubeIds.toList().toList());
		}

		return desc;
	}

	/**
	 * Returns all ids contained in a schema instance description.
	 *
	 * @param schemaInstanceDesc The description of the schema instance.
	 * @return The set of ids contained in the schema instance.
	 */
	public static ImmutableSet<String> getSchemaContainedCubes(IActivePivotSchemaInstanceDescription schemaInstanceDesc) {
		final IActivePivotSchemaDescription schemaDesc = schemaInstanceDesc.getActivePivotSchemaDescription();

		// Ids of local and distributed cubes go into a single set, so an id present in both lists
		// appears once.
		return
			Empty.<String>set()
				.addAll(Immutable
					.list(schemaDesc.getActivePivotInstanceDescriptions())
					.map(IActivePivotInstanceDescription::getId))
				.addAll(Immutable
					.list(schemaDesc.getDistributedActivePivotInstanceDescriptions())
					.map(IDistributedActivePivotInstanceDescription::getId));
	}

	/**
	 * If there are not catalogs, add one that contains everything.
	 *
	 * @return The ensured catalogs.
	 */
	protected ImmutableList<ICatalogDescription> ensureAtLeastOneCatalog() {
		if (this.catalogs.isNotEmpty()) {
			return this.catalogs;
		}

		// The placeholder catalog has no cube ids, so giveAllCubesIfAsked later fills it with
		// every cube, and assignCatalogsNames then names it "Catalog".
		return this.catalogs.add(new CatalogDescription("$$generated$$", Collections.emptyList()));
	}

	/**
	 * Return the suffix associated to a given index in the generate name scheme : Object N, Object N+1, etc,
	 * for instance Cube, Cube 2, Cube 3 ...
	 *
	 * @param i The index to convert.
	 * @return The matching name suffix.
	 */
	public static String idSuffixFromIndex(int i) {
		// Index 0 gives "", index 1 gives " 2" and index 2 gives " 3", so names run "Schema",
		// "Schema 2", "Schema 3" and nothing ends in " 1".
		return i == 0 ? "" : " " + (i + 1);
	}

	/**
	 * Assigns generated ids to the schemas which default are currently "$$generated$$".
	 *
	 * @param input The schemas descriptions.
	 * @return The schemas descriptions after name assignation.
	 */
	protected ImmutableList<IActivePivotSchemaInstanceDescription> assignSchemasNames(
			final ImmutableList<IActivePivotSchemaInstanceDescription> input) {
		// The counter counts only generated ids, so explicitly named entries consume no suffix.
		// Two lists numbered separately can each yield a plain "Schema" and "Catalog".
		final AtomicInteger generatedNamesCount = new AtomicInteger(0);
		return input.map(desc -> {
			if (Objects.equals(desc.getId(), "$$generated$$")) {
				return new ActivePivotSchemaInstanceDescription(
						"Schema" + idSuffixFromIndex(generatedNamesCount.getAndIncrement()),
						desc.getActivePivotSchemaDescription());
			}
			return desc;
		});
	}

	/**
	 * Assigns generated ids to the catalogs which default are currently "$$generated$$".
	 *
	 * @param input The catalogs descriptions.
	 * @return The catalogs descriptions after name assignation.
	 */
	protected ImmutableList<ICatalogDescription> assignCatalogsNames(
			final ImmutableList<ICatalogDescription> input) {
		// Counted separately from schema names, so the first generated catalog is "Catalog"
		// whatever the schemas hold.
		final AtomicInteger generatedNamesCount = new AtomicInteger(0);
		return input.map(desc -> {
			if (Objects.equals(desc.getId(), "$$generated$$")) {
				return new CatalogDescription("Catalog" + idSuffixFromIndex(generatedNamesCount.getAndIncrement()),
						desc.getActivePivotIds());
			}
			return desc;
		});
	}

	/**
	 * Builds the description.
	 *
	 * @return The final manager description.
	 */
	protected IActivePivotManagerDescription toDescription() {
		final ActivePivotManagerDescription result = new ActivePivotManagerDescription();

		// A manager still carrying the placeholder name is named "Manager". A null name throws
		// here.
		result.setName(this.name.equals("$$generated$$") ? "Manager" : this.name);

		result.setSchemas(assignSchemasNames(this.schemas).toList());

		// Cube ids are gathered from the raw schemas, since renaming a generated schema keeps its
		// cubes unchanged, so catalogs get the same ids either way.
		final ImmutableSet<String> allCubeIds = this.schemas.flatMapSet(SimpleManagerDescriptionBuilder::getSchemaContainedCubes);
		result.setCatalogs(
			assignCatalogsNames(
					ensureAtLeastOneCatalog()
					.map(c -> giveAllCubesIfAsked(c, allCubeIds)))
			.toList());

		return result;
	}

	@Override
	public ActivePivotSchemaDescriptionBuilder withSchema(String name) {
		return new SimpleSchemaBuilder(this, name, null, Empty.list(), Empty.list());
	}

	@Override
	public ICanStartBuildingCatalog.CatalogDescriptionBuilder<IActivePivotManagerDescriptionBuilder> withCatalog() {
		return withCatalog("$$generated$$");
	}

	@Override
	public ICanStartBuildingCatalog.CatalogDescriptionBuilder<IActivePivotManagerDescriptionBuilder> withCatalog(String name) {
		return new ResultConsumerCatalogBuilder<>(this::addCatalog, name, Empty.list());
	}

	/**
	 * Adds a new catalog.
	 *
	 * @param catalogDesc The catalog description to append.
	 * @return The new current object.
	 */
	protected SimpleManagerDescriptionBuilder addCatalog(ICatalogDescription catalogDesc) {
		// Each step returns a new builder over extended immutable lists, so earlier builders stay
		// usable and unchanged.
		return new SimpleManagerDescriptionBuilder(this.name, this.catalogs.add(catalogDesc), this.schemas);
	}

	@Override
	public IActivePivotManagerDescriptionBuilder withName(String newName) {
		return new SimpleManagerDescriptionBuilder(newName, this.catalogs, this.schemas);
	}

	@Override
	public BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(
			String name,
			Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCommonCubeDescription<
					IDistributedActivePivotInstanceDescription>> buildFunction) {
		// The schema gets a name derived from the cube so the schema and its cube never share a
		// name.
		return new SimpleSchemaBuilder(this, distributedSchemaName(name), null, Empty.list(), Empty.list())
		.withDistributedCube(name, buildFunction);
	}

	@Override
	public BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(
			IDistributedActivePivotInstanceDescription description) {
		final String cubeId = description.getId();
		return new SimpleSchemaBuilder(this, distributedSchemaName(cubeId), null, Empty.list(), Empty.list())
				.withDistributedCube(description);
	}

	@Override
	public BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(
			String name,
			IQueryClusterDefinition clusterDefinition,
			IDistributedActivePivotDescription description,
			final Properties properties) {
		return new SimpleSchemaBuilder(this, distributedSchemaName(name), null, Empty.list(), Empty.list())
				.withDistributedCube(name, clusterDefinition, description, properties);
	}

	/**
	 * Formats the name of a schema which contains only the cube of id {@code distributedCubeId} so that
	 * there is no conflict with the name of the cube.
	 *
	 * @param distributedCubeId id the id of the cube
	 * @return the name of the schema
	 */
	protected static String distributedSchemaName(String distributedCubeId) {
		// For example, cube "Dist" gives schema "DistributedSchema[Dist]".
		return "DistributedSchema[" + distributedCubeId + "]";
	}

	/**
	 * Adds a schema to the current object.
	 *
	 * @param schemaDesc The schema description to append.
	 * @return The new current object.
	 */
	public DelegateBuildableManagerDescriptionBuilder addSchema(IActivePivotSchemaInstanceDescription schemaDesc) {
		// Only after a schema is added does the builder become buildable, since build() lives on
		// the delegate wrapper.
		return new DelegateBuildableManagerDescriptionBuilder(
				new SimpleManagerDescriptionBuilder(this.name, this.catalogs, this.schemas.add(schemaDesc)));
	}

	/**
	 * Manager description builder which is buildable while still delegating
	 * to another manager description builder for almost all operations to avoid
	 * duplication of code.
	 */
	public static class DelegateBuildableManagerDescriptionBuilder
			implements BuildableActivePivotManagerDescriptionBuilder {

		/** The delegate builder */
		protected final SimpleManagerDescriptionBuilder delegate;

		/**
		 * @param delegate The delegate builder
		 */
		public DelegateBuildableManagerDescriptionBuilder(SimpleManagerDescriptionBuilder delegate) {
			this.delegate = delegate;
		}

		@Override
		public ActivePivotSchemaDescriptionBuilder withSchema(String name) {
			return this.delegate.withSchema(name);
		}

		@Override
		public IActivePivotManagerDescription build() {
			return this.delegate.toDescription();
		}

		@Override
		public ICanStartBuildingCatalog.CatalogDescriptionBuilder<BuildableActivePivotManagerDescriptionBuilder> withCatalog(String name) {
			// Adding a catalog at this stage keeps the result buildable by wrapping the new
			// delegate again.
			return new ResultConsumerCatalogBuilder<>(
					c -> new DelegateBuildableManagerDescriptionBuilder(delegate.addCatalog(c)),
					name,
					Empty.list());
		}
	}

}
