package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationDiscriminator;
import com.ixdaro.activepivot.core.intf.internal.query.IExpandLocationsQuery;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of a location discriminator engine.
 *
 */
public class LocationDiscriminator implements ILocationDiscriminator {

  /** Fields names on which the Discriminator is indexed. */
  protected String[] fieldNames;
  /** Metadata position (both hierarchy and level ordinals) of fields at the same index. */
  protected int[][] fieldOrdinals;

  /** Pivot the discriminator is working on. */
  protected final IActivePivot activePivot;

  /** Root node of the trie based {@link ILocationDiscriminator}. */
  protected LocationIndexNode locationIndexRootNode;

  /**
   * Constructor.
   *
   * @param locationsToStudy Locations to discriminate
   * @param fields Names of the level containing the discriminator part of the full location
   * @param associatedPivot Pivot to which the population of locations belong.
   */
  public LocationDiscriminator(
      final Collection<ILocation> locationsToStudy,
      final Collection<String> fields,
      final IActivePivot associatedPivot) {
    // Field names are resolved to hierarchy and level ordinals first, so an unknown field name
    // fails here, before any location is indexed.
    this(locationsToStudy, associatedPivot, extractOrdinals(associatedPivot, fields));
  }

  /**
   * Constructor.
   *
   * @param locationsToStudy Locations to discriminate
   * @param associatedPivot Pivot to which the population of locations belong.
   * @param fieldOrdinalsMap Map of discriminator names to its ordinal in the pivot.
   */
  protected LocationDiscriminator(
      final Collection<ILocation> locationsToStudy,
      final IActivePivot associatedPivot,
      final Map<String, int[]> fieldOrdinalsMap) {
    activePivot = associatedPivot;

    // Store ordinals,
    fieldNames = new String[fieldOrdinalsMap.size()];
    // Names and ordinals are filled in the map's iteration order, so index i of fieldNames always
    // pairs with index i of fieldOrdinals and with index i of the discriminator array built in
    // discriminate.
    fieldOrdinals = new int[fieldOrdinalsMap.size()][];
    int i = 0;
    for (final Map.Entry<String, int[]> fieldOrdinalsEntry : fieldOrdinalsMap.entrySet()) {
      fieldNames[i] = fieldOrdinalsEntry.getKey();
      fieldOrdinals[i++] = fieldOrdinalsEntry.getValue();
    }

    // An empty field set is rejected because the trie would have no discriminator levels and every
    // traversal relies on at least one cursor step.
    if (fieldOrdinals.length == 0 || fieldOrdinals.length != fieldNames.length) {
      throw new IxdaRoRuntimeException("No input field identified.");
    }

    locationIndexRootNode = new LocationIndexNode();
    for (final ILocation location : locationsToStudy) {
      // Each location is indexed once per concrete value of each field; a collection coordinate
      // fans the same location out into several branches.
      locationIndexRootNode.addLocation(location, fieldOrdinals);
    }
  }

  /**
   * Find the locations that might have location patterns colliding with the given pattern.
   *
   * <p>First, locations cause might collide if one coordinate matches a level pattern.
   *
   * <p>Second, collides if one of array is null while the other is not.
   *
   * @param coveringLocation Location to compare with.
   * @param candidateArray Location to compare against. Expects a maximum necessary filled array.
   * @return If Locations can collides or not ( considering the first point )
   */
  protected static boolean isCovering(
      final ILocation coveringLocation, final Object[][] candidateArray) {

    // Hierarchies are matched positionally, so candidateArray must have at least as many hierarchy
    // slots as coveringLocation.
    for (int i = 0; i < coveringLocation.getHierarchyCount(); i++) {

      // A negative depth marks a hierarchy with no coordinates; it only covers a candidate whose
      // slot for that hierarchy is also null.
      if (coveringLocation.getLevelDepth(i) < 0) { // Collides if both are not null
        if (candidateArray[i] != null) {
          return false;
        }

      } else // Collides if one coordinate matches a level pattern
      {
        // The candidate must be at least as deep as the covering location on this hierarchy,
        // otherwise later indexes would run past its end.
        if (coveringLocation.getLevelDepth(i) > candidateArray[i].length) {
          return false;
        }

        for (int j = 0; j < coveringLocation.getLevelDepth(i); j++) {
          final Object coordinate = coveringLocation.getCoordinate(i, j);
          // A null coordinate is a wildcard and accepts any candidate value at that level.
          if (coordinate != null) {

            if (coordinate instanceof Collection<?>) { // pattern found
              // A collection coordinate accepts only a non-null candidate value that it contains.
              if (null == candidateArray[i][j] || !((Collection<?>) coordinate).contains(candidateArray[i][j])) {
                return false;
              }
            } else if (!coordinate.equals(candidateArray[i][j])) {
              return false;
            }
          }
        } // For each level coordinate of a given hierarchy
      }
    } // For each hierarchy
    return true;
  }

  /**
   * Extract field ordinals from names using the pivot metadata.
   *
   * @param activePivot active pivot the field belong to.
   * @param inputFieldNames list of field names
   * @return mapping field names to corresponding ordinals.
   */
  protected static Map<String, int[]> extractOrdinals(
      final IActivePivot activePivot,
      final Collection<String> inputFieldNames) {
    // Map field name -> hierarchy ordinal and level ordinal
    final Map<String, int[]> fieldOrdinalsMap = new HashMap<>();

    // Initializing map for each level
    for (final String fieldName : inputFieldNames) {
      // computeIfAbsent collapses duplicate field names, so a repeated name is counted once in
      // toFind.
      fieldOrdinalsMap.computeIfAbsent(fieldName, __ -> new int[] {-1, -1});
    }
    // toFind reaches zero only when every distinct name matched at least one level of the cube.
    int toFind = fieldOrdinalsMap.size();
    // Level ordinal per hierarchy and dimension, hierarchy ordinal is computed

    final List<? extends IDimension<? extends IHierarchy>> dimensions = activePivot.getDimensions();
    for (final IDimension<? extends IHierarchy> dim : dimensions) {
      for (final IHierarchy hier : dim.getHierarchies()) {
        for (final ILevelInfo level : hier.getLevels()) {
          // Test if it is a field this discriminator cares about
          if (fieldOrdinalsMap.containsKey(level.getName())) {
            // A level name can appear in several hierarchies; the level with the lowest ordinal
            // wins, and on a tie the first one met is kept.
            final int[] ord = fieldOrdinalsMap.get(level.getName());
            // Set it on first find, or keep the lowest level ordinal
            if (ord[0] == -1 || level.getOrdinal() < ord[1]) { // ord[0] indicate hierarchy

              // Decrease the count of field to find is it's the first occurrence
              if (ord[0] == -1) {
                // Decremented only on the first match of a name, so later, lower matches do not
                // count twice.
                toFind--;
              }

              // hierarchy ordinal - 1 = position in location
              ord[0] = hier.getOrdinal() - 1;

              // level ordinal
              ord[1] = level.getOrdinal();
            }
          }
        }
      }
    }

    // One or more names matched no level; all names and the cube id are reported together.
    if (toFind != 0) {
      throw new IxdaRoRuntimeException(
          "One of the fields from {0} was not found in the cube {1}",
          inputFieldNames,
          activePivot.getId());
    }
    // The map is a HashMap, so its entry order, and hence field order in the trie, is not the
    // input order.
    return fieldOrdinalsMap;
  }

  @Override
  public Collection<ILocation> discriminate(final Map<String, Object> discriminators)
      throws IxdaRoException {
    // Check the discriminators
    final Object[] discriminatorsAsArray = new Object[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {

      // Each discriminator is looked up by field name; keys in the map that are not indexed fields
      // are ignored.
      discriminatorsAsArray[i] = discriminators.get(fieldNames[i]);

      if (discriminatorsAsArray[i] == null) {
        // A null value would also match the wildcard child keyed by null, so it is rejected
        // outright.
        throw new IxdaRoException("Null discriminator values are not supported.");
      }

      if (discriminatorsAsArray[i] instanceof Collection<?>) {
        // Only single concrete values are accepted; collections are meaningful only as stored
        // location patterns.
        throw new IxdaRoException("Collection<?> type discriminator values are not supported");
      }
    }

    // First pass : Collect every possible location dependence
    final GatherLocationsCursor cursor =
        new GatherLocationsCursor(discriminatorsAsArray, fieldOrdinals);
    // The traversal fills locationsToQuery with fully resolved locations and locationsToExpand
    // with those still needing expansion against the cube.
    locationIndexRootNode.gatherLocations(cursor);

    // Fetch the marks
    final Set<ILocation> locationsToExpand = cursor.locationsToExpand;

    // Handle simple case
    if (null == locationsToExpand || locationsToExpand.isEmpty()) {
      // Without any pattern to expand, only directly resolved locations are returned, or an empty
      // set when nothing matched.
      return cursor.locationsToQuery != null ? cursor.locationsToQuery : Collections.emptySet();
    }
    // Expansion times !
    try {
      // Build the expand query
      final IExpandLocationsQuery expandQuery =
          Registry.create(IExpandLocationsQuery.class, locationsToExpand);

      // Execute it
      final Set<ILocation> expandedLocations = activePivot.execute(expandQuery);

      // Acquire the range of locations to query after affecting the given locations
      final IntersectLocationsCursor intersectCursor = new IntersectLocationsCursor(discriminatorsAsArray, fieldOrdinals, cursor.locationsToQuery);

      // Each expanded location is intersected against the index again; results accumulate in the
      // shared intersect cursor.
      for (final ILocation locToIntersect : expandedLocations) {
        intersectCursor.locationToIntersect = locToIntersect;
        // The same cursor is reused, so locationToIntersect must be set before each traversal.
        locationIndexRootNode.intersectLocations(intersectCursor);
      }

      return intersectCursor.locationsToQuery != null ? intersectCursor.locationsToQuery : Collections.emptySet();

    } catch (final QueryException e) {
      // A query failure during expansion surfaces as a checked IxdaRoException with the cause
      // kept.
      throw new IxdaRoException(
          e,
          "An exception occurred while expanding the locations.");
    }

  }

  @Override
  public Collection<ILocation> discriminate(final Collection<Map<String, Object>> discriminators)
      throws IxdaRoException {
    // Results from all discriminator maps are merged, and duplicate locations collapse in the set.
    final Set<ILocation> impactedLocations = new HashSet<>();
    for (final Map<String, Object> discriminator : discriminators) {
      // Each call to discriminate is independent, so a failure on one map stops the whole batch.
      impactedLocations.addAll(discriminate(discriminator));
    }
    return impactedLocations;
  }

  /**
   * Cursor used while gathering locations. Used as parameter among {@link
   * LocationIndexNode#gatherLocations(GatherLocationsCursor)} and its supporting data structure.
   *
   */
  protected static class GatherLocationsCursor {

    /** Discriminator to correlate with given locations. */
    public final Object[] discriminators;

    /** Fields ordinals used to correlate Locations with discriminators. */
    public final int[][] ordinals;

    /** Complete locations to query after empowering. */
    private Set<ILocation> locationsToQuery;

    /** Locations to query for expansion. */
    private Set<ILocation> locationsToExpand;

    /** Analysis current position on the discriminator. */
    private int cursor;

    /**
     * State of the chained cursor used to perform analysis, set up in {@link HierarchyIndexNode}.
     */
    private boolean isFixed;

    /**
     * Mask holding locations pattern gathered during tree traversal in {@link ExpandLocationIndexNode}.
     */
    private boolean[] mask;

    /**
     * Constructor.
     *
     * @param discriminators Discriminator to correlate with given locations.
     * @param ordinals Fields ordinals used to correlate Locations with discriminators.
     */
    public GatherLocationsCursor(final Object[] discriminators, final int[][] ordinals) {
      // The cursor starts at -1 so that the root node's first step lands on field 0.
      super();
      this.discriminators = discriminators;
      this.ordinals = ordinals;
      cursor = -1;
      // isFixed is true except while a pattern branch is walked; leaves under it produce
      // expansions rather than direct results.
      isFixed = true;
    }
  }

  /**
   * Cursor used while intersecting locations.
   *
   * <p>Used to traverse the {@link LocationIndexNode} and its internal tree.
   */
  protected static class IntersectLocationsCursor {

    /** Discriminator to correlate with given locations. */
    public final Object[] discriminators;

    /** Fields ordinals used to correlate Locations with discriminators. */
    public final int[][] ordinals;

    /** Complete locations to query after empowering. */
    private Set<ILocation> locationsToQuery;

    /** Location to query for expansion. */
    private ILocation locationToIntersect;

    /** Mask holding last empowered level. */
    private int[] intersectMask;

    /** Analysis current position on the discriminator. */
    private int cursor;

    /**
     * CTOR
     *
     * @param discriminators
     * @param ordinals
     * @param locationsToQuery
     */
    public IntersectLocationsCursor(
        final Object[] discriminators,
        final int[][] ordinals,
        final Set<ILocation> locationsToQuery) {
      super();
      this.discriminators = discriminators;
      this.ordinals = ordinals;
      // Starts at -1 for the same reason as the gather cursor: the root's first step moves to
      // field 0.
      cursor = -1;
      // Results from the gather pass seed this set, so the intersection only adds to what is
      // already there.
      this.locationsToQuery = locationsToQuery;
    }
  }

  /**
   * Node used to store {@link ILocation}.
   *
   * <p>Each node contains children nodes indexing their {@link ILocation} set by discriminator
   * names, when stored {@link ILocation} remains shorter than the discriminator.
   *
   * <p>At deepest position of the trie, each node is reached by discriminator values but no longer
   * holding children. Thus, its {@link ILocation} needs to capture to discriminator resolving it.
   *
   * <p>Implementation is designed to store locations locations by discriminator levels to compute
   * the set of leads reachable when traversing nodes.
   *
   */
  protected static class LocationIndexNode {
    /** Indexing node by discriminator level entries. */
    protected Map<Object, LocationIndexNode> childNodes;

    /** Holding closing pattern that need to be explored in depth after using discriminator. */
    protected HierarchyIndexNode hierarchyIndex;

    /** Set of locations reachable with node discriminator path. */
    protected Set<ILocation> locations;

    /**
     * Add provided location along its field ordinals if existing.
     *
     * @param location Location to index
     * @param ordinals Ordinals of used fields.
     */
    public void addLocation(final ILocation location, final int[][] ordinals) {
      // Indexing starts at field 0; each trie level below the root corresponds to one field in
      // fieldOrdinals order.
      addLocationStep(location, ordinals, 0);
    }

    public final Set<ILocation> getLocations() {
      return locations;
    }

    /**
     * Recursively index location.
     *
     * <p>Algorithm keep tracks by the cursor moving toward the end of the given path while
     * navigating among nodes.
     *
     * @param location
     * @param ordinals
     * @param cursor
     */
    protected void addLocationStep(
        final ILocation location,
        final int[][] ordinals,
        final int cursor) {

      // Handle location size
      if (cursor == ordinals.length) {
        // The set is created lazily, so only leaf nodes hold locations.
        if (null == locations) {
          locations = new HashSet<>();
        }
        locations.add(location);

      } else {
        final int[] fieldOrdinal = ordinals[cursor];
        // Discriminator can be concrete or a pattern.
        if (location.getLevelDepth(fieldOrdinal[0]) > fieldOrdinal[1]) {
          // Store it along its hierarchy

          final Object coordinate = location.getCoordinate(fieldOrdinal[0], fieldOrdinal[1]);
          // A collection coordinate is split so that lookups by any single member reach this
          // location.
          if (coordinate instanceof Collection<?>) {
            final Collection<?> rangeCoordinate = (Collection<?>) coordinate;
            // Split it across each entry to index it
            for (final Object discriminator : rangeCoordinate) {
              addNode(discriminator).addLocationStep(location, ordinals, cursor + 1);
            }

          } else {
            // A null coordinate is stored under the null key, which lookups treat as a wildcard
            // branch.
            addNode(coordinate).addLocationStep(location, ordinals, cursor + 1);
          }

        } else {
          // Tag it to expand it later on
          addExpandNode(fieldOrdinal[0], location, ordinals, cursor + 1);
        }
      }
    }

    /**
     * Fetch or create a child node for the discriminator value.
     *
     * @param discriminator
     * @return
     */
    protected LocationIndexNode addNode(final Object discriminator) {

      // Test existence of node
      if (childNodes != null && childNodes.containsKey(discriminator)) {
        // An existing child is reused so that locations sharing a value share a subtree.
        return childNodes.get(discriminator);
      }

      // Initialize map if unset
      if (childNodes == null) {
        childNodes = new HashMap<>();
      }
      // Create node
      final LocationIndexNode newNode = new LocationIndexNode();
      // HashMap accepts null, which is how wildcard coordinates get their own branch.
      childNodes.put(discriminator, newNode);
      return newNode;
    }

    /**
     * Create an expand node and re-index locations.
     *
     * @param hierIndex
     * @param location
     * @param ordinals
     * @param cursor
     */
    protected void addExpandNode(
        final int hierIndex,
        final ILocation location,
        final int[][] ordinals,
        final int cursor) {
      // Fetch expand node
      if (hierarchyIndex == null) {
        // Locations not deep enough on the field's hierarchy go into a separate hierarchy index
        // instead of childNodes.
        hierarchyIndex = new HierarchyIndexNode();
      }
      hierarchyIndex.addLocation(hierIndex, location, ordinals, cursor);
    }

    /**
     * Collect location of the current tree that might generate affected location by their discriminators.
     *
     * <p>Expansion can be resumed as a gathering in 3 steps:
     *
     * <p>The first step simply lies in collecting contained discriminator nodes, does not matter if
     * they contain locations since those might be affected by the collected one. If no node contains
     * the discriminator, anyway locations are dependent with the current location (locations pattern
     * that might impact the tuple).
     *
     * <p>The second step gather subtrie with matching line by splitting their index position with
     * discriminators value. This allows to detect any ranges with bounds contained in the
     * discriminator range.
     *
     * <p>The last step fetch all expand locations and mark them to compute their final expansion.
     *
     * <p>Final locations are collected at the leaf of the tree, if reached they are affected by the
     * input discriminator.
     *
     * @param cursor the gathering data structure
     */
    public void gatherLocations(
        final GatherLocationsCursor cursor) {
      // FIRST CASE : the discriminate data tree is exhausted
      if (cursor.cursor == cursor.discriminators.length - 1) {
        // Leaves are created only when a location is stored, so a reached leaf always holds
        // locations.
        assert locations != null && !locations.isEmpty();

        // Handle storage and empowering
        if (cursor.isFixed) {
          if (cursor.locationsToQuery == null) {
            // Results are allocated lazily so that discriminate can tell "nothing found" apart
            // from an empty result.
            cursor.locationsToQuery = new HashSet<>();
          }

          for (final ILocation location : locations) {
            Object[][] newArray = null;

            for (int i = 0; i < cursor.ordinals.length; i++) {
              final int[] ord = cursor.ordinals[i];
              final Object coordinate = location.getCoordinate(ord[0], ord[1]);
              // A null or collection coordinate is replaced by the concrete discriminator so that
              // the returned location is fully resolved.
              if (coordinate == null || coordinate instanceof Collection) {
                // Discriminate the patterns
                if (newArray == null) {
                  // The array is copied only when needed; a location that is already concrete is
                  // returned as it is.
                  newArray = location.arrayCopy();
                }
                newArray[ord[0]][ord[1]] = cursor.discriminators[i];
              }
            }

            // Add created location of not
            if (newArray != null) {
              cursor.locationsToQuery.add(new Location(newArray));
            } else {
              cursor.locationsToQuery.add(location);
            }
          }

          // Handle expand
        } else {

          if (cursor.locationsToExpand == null) {
            cursor.locationsToExpand = new HashSet<>();
          }

          for (final ILocation location : locations) {
            final Object[][] newArray = location.arrayCopy();

            for (int i = 0; i < cursor.mask.length; i++) {
              // Inflate array can only occur when a coordinate gather is successful on a pattern tree
              final int[] ord = cursor.ordinals[i];
              // Masked fields come from a pattern shorter than the field's level, so that
              // hierarchy's array is grown to reach the level ordinal.
              if (cursor.mask[i] && newArray[ord[0]].length < ord[1] + 1) {
                newArray[ord[0]] = Arrays.copyOf(newArray[ord[0]], ord[1] + 1);
              }

              // Every field is overwritten with its discriminator, not only masked ones.
              newArray[ord[0]][ord[1]] = cursor.discriminators[i];
            }
            cursor.locationsToExpand.add(new Location(newArray));
          }
        }

      } else {
        // SECOND CASE : exhausting the discriminate data tree
        cursor.cursor++;

        // Detecting containing discriminate locations
        final Object currentDiscriminator = cursor.discriminators[cursor.cursor];

        if (childNodes != null) {

          // Go deeper up to patterns to be exhausted
          if (childNodes.containsKey(currentDiscriminator)) {
            // An exact match and the null wildcard are followed separately, since a location may
            // sit under either.
            childNodes.get(currentDiscriminator).gatherLocations(cursor);
          }

          // Deep into the exhausted pattern part
          if (null != currentDiscriminator && childNodes.containsKey(null)) {
            childNodes.get(null).gatherLocations(cursor);
          }
        }

        // Deep into the pattern discriminators
        if (hierarchyIndex != null) {
          // isFixed is restored after the pattern branch, so only leaves under it feed the
          // expansion set.
          final boolean wasFixed = cursor.isFixed;
          cursor.isFixed = false;
          hierarchyIndex.gatherLocations(cursor);
          cursor.isFixed = wasFixed;
        }

        // Restoring the cursor lets sibling branches reuse it at the same depth.
        cursor.cursor--;
      }
    }

    /**
     * Intersect input locations with locations.
     *
     * @param cursor cursor used in the traversing.
     */
    public void intersectLocations(final IntersectLocationsCursor cursor) {
      // Handle exhausted discriminator.
      if (cursor.cursor == cursor.discriminators.length - 1) {
        // A leaf is reached only through an ExpandLocationIndexNode, which sets the mask on the
        // way down.
        assert cursor.intersectMask != null;
        // Keep node if there is intersection between locations.

        if (null == cursor.locationsToQuery) {
          cursor.locationsToQuery = new HashSet<>();
        }

        // Hierarchies of the expanded location are truncated to the depth recorded for the
        // matching pattern.
        final Object[][] finalArray = cursor.locationToIntersect.arrayCopy();
        for (int i = 0; i < cursor.intersectMask.length; i++) {
          if (-1 != cursor.intersectMask[i]
              && finalArray[cursor.ordinals[i][0]].length != cursor.intersectMask[i]) {
            finalArray[cursor.ordinals[i][0]] =
                Arrays.copyOf(finalArray[cursor.ordinals[i][0]], cursor.intersectMask[i]);
          }
        }

        for (final ILocation loc : locations) {
          // The first covering stored location is enough; later ones would add the same candidate.
          if (isCovering(loc, finalArray)) {
            final ILocation candidate = new Location(finalArray);
            cursor.locationsToQuery.add(candidate);
            // Interruption
            return;
          }
        }
      }

      // Keep traversing the locations index to find location to query.
      cursor.cursor++;

      // The pattern index is visited before exact children, and both advance from the same cursor
      // position.
      if (hierarchyIndex != null) {
        hierarchyIndex.intersectLocations(cursor);
      }

      if (childNodes != null) {
        // Detect containing discriminate locations
        final Object currentDiscriminator = cursor.discriminators[cursor.cursor];
        if (childNodes.containsKey(currentDiscriminator)) {
          childNodes.get(currentDiscriminator).intersectLocations(cursor);
        }

        if (null != currentDiscriminator && childNodes.containsKey(null)) {
          childNodes.get(null).intersectLocations(cursor);
        }
      }
      cursor.cursor--;
    }
  }

  /**
   * Node holding match of expanded patterns.
   *
   * <p>Internal algorithm/data-structure is based on 4 arrays:
   *
   * <ul>
   *   <li>list of discriminator
   *   <li>ordinal to inspect through discriminator
   *   <li>an intersectMask spliting location pattern and discriminator
   *   <li>the input list of locations
   * </ul>
   *
   */
  protected static class ExpandLocationIndexNode extends LocationIndexNode {
    /** Length of the captured locations pattern. */
    protected final int cachedHierarchyLength;

    /**
     * CTOR
     *
     * @param hierachyLength
     */
    public ExpandLocationIndexNode(final int hierachyLength) {
      // The depth of the pattern at this node is kept so that intersection can truncate expanded
      // locations to it.
      super();
      cachedHierarchyLength = hierachyLength;
    }

    /*
     * (non-Javadoc)
     * @see com.ixdaro.activepivot.core.impl.internal.impl.LocationDiscriminator.LocationIndexNode#gatherLocations(com.ixdaro.activepivot.core.impl.internal.impl.LocationDiscriminator.GatherLocationsCursor)
     */
    @Override
    public void gatherLocations(final GatherLocationsCursor cursor) {
      if (cursor.mask == null) {
        cursor.mask = new boolean[cursor.discriminators.length];
      }

      // Mark current pattern
      cursor.mask[cursor.cursor] = true;
      // The mask flag is set only while this subtree is traversed and cleared afterwards, so
      // siblings see their own state.
      super.gatherLocations(cursor);
      cursor.mask[cursor.cursor] = false;
    }

    /*
     * (non-Javadoc)
     * @see com.ixdaro.activepivot.core.impl.internal.impl.LocationDiscriminator.LocationIndexNode#intersectLocations(com.ixdaro.activepivot.core.impl.internal.impl.LocationDiscriminator.IntersectLocationsCursor)
     */
    @Override
    public void intersectLocations(final IntersectLocationsCursor cursor) {
      // Mark current pattern
      if (cursor.intersectMask == null) {
        // -1 means no pattern depth was recorded for that field.
        cursor.intersectMask = new int[cursor.discriminators.length];
        // Use -1 as an identifier
        Arrays.fill(cursor.intersectMask, -1);
      }
      // The recorded length is the pattern's depth on the hierarchy, used later as the truncated
      // array length.
      cursor.intersectMask[cursor.cursor] = cachedHierarchyLength;
      super.intersectLocations(cursor);
      cursor.intersectMask[cursor.cursor] = -1;
    }
  }

  /** Node holding discrimation on hierarchy pattern. */
  protected static class HierarchyIndexNode {
    /** Node containing all sublocations with given member on the hierarchy level. */
    protected Map<Object, HierarchyIndexNode> childNodes;

    /** Node containing location with pattern at the current hierarchy level. */
    protected ExpandLocationIndexNode locationIndexNode;

    /**
     * Construct and register an expand location.
     *
     * @param hierarchyLength
     * @return
     */
    private ExpandLocationIndexNode addExpandLocationIndexNode(final int hierarchyLength) {
      if (null == locationIndexNode) {
        // One expand node is kept per hierarchy index node; its length comes from the first
        // location that created it.
        locationIndexNode = new ExpandLocationIndexNode(hierarchyLength);
      }
      return locationIndexNode;
    }

    /**
     * Store location on the index.
     *
     * @param hierIndex Index of the concerned hierarchy.
     * @param location Stored location
     * @param ordinals All of the field used for the indexing
     * @param cursor Position in the field names
     */
    public void addLocation(
        final int hierIndex, final ILocation location,
        final int[][] ordinals, final int cursor) {
      this.addLocationStep(hierIndex, 0, location, ordinals, cursor);
    }

    /**
     * Index location on it's patterns by splitting lines with discriminator range.
     *
     * @param hierIndex Index of the concerned hierarchy.
     * @param hierarchyIndex Depth reached in the hierarchy.
     * @param location Stored location
     * @param ordinals All if the field used for the indexing
     * @param cursor Position in the field names
     */
    private void addLocationStep(
        final int hierIndex,
        final int hierarchyIndex,
        final ILocation location,
        final int[][] ordinals,
        final int cursor) {

      // Add defined paths
      if (hierarchyIndex > location.getLevelDepth(hierIndex) - 1) {

        // Once the location's defined depth is used up, indexing carries on in the main trie for
        // the next field.
        addExpandLocationIndexNode(location.getLevelDepth(hierIndex)).
            addLocationStep(location, ordinals, cursor);

      } else {
        // Split discriminatorCandidates up to the same size
        final Object discriminatorCandidate = location.getCoordinate(hierIndex, hierarchyIndex);
        // Members of a collection are indexed separately, as in LocationIndexNode.
        if (discriminatorCandidate != null && discriminatorCandidate instanceof Collection) {

          for (final Object discriminator : (Collection<?>) discriminatorCandidate) {
            addLocalNode(discriminator).addLocationStep(
                hierIndex, hierarchyIndex + 1, location, ordinals, cursor);
          }
        } else {
          addLocalNode(discriminatorCandidate).addLocationStep(
              hierIndex, hierarchyIndex + 1, location, ordinals, cursor);
        }
      }
    }

    /**
     * Create or add the modelized location as a child of the current node.
     *
     * @param discriminator
     * @return
     */
    private HierarchyIndexNode addLocalNode(final Object discriminator) {
      if (null == childNodes) {
        childNodes = new HashMap<>();
      }

      final HierarchyIndexNode childNode;
      if (!childNodes.containsKey(discriminator)) {
        childNode = new HierarchyIndexNode();
        childNodes.put(discriminator, childNode);

      } else {
        childNode = childNodes.get(discriminator);
      }

      return childNode;
    }

    /**
     * Find expansion discriminate cells of dependent locations.
     *
     * @param cursor - gathering global data
     * @see LocationIndexNode#gatherLocations(GatherLocationsCursor)
     */
    public void gatherLocations(
        final GatherLocationsCursor cursor) {
      // Deeper into expanded locations
      if (locationIndexNode != null) {
        // Gathering visits every child regardless of the discriminator, since the patterns still
        // have to be expanded.
        locationIndexNode.gatherLocations(cursor);
      }

      // Deeper into expand locations pattern candidates
      if (childNodes != null) {
        for (final HierarchyIndexNode hin : childNodes.values()) {
          hin.gatherLocations(cursor);
        }
      }
    }

    /**
     * Collect location of the current tree that might generate affected location by their discriminators.
     *
     * @param cursor cursor
     */
    public void intersectLocations(
        final IntersectLocationsCursor cursor) {
      // The hierarchy to walk is the one of the current field, taken from the ordinals at the
      // cursor position.
      intersectLocations(
          cursor, cursor.locationToIntersect, cursor.ordinals[cursor.cursor][0], 0);
    }

    /**
     * Intersect anticollate location with current locations.
     *
     * @param cursor
     * @param location
     * @param hierIndex
     * @param hierarchyDepth
     */
    private void intersectLocations(
        final IntersectLocationsCursor cursor,
        final ILocation location,
        final int hierIndex,
        final int hierarchyDepth) {

      // Deep into the indexed intersections
      if (locationIndexNode != null) {
        // Stored patterns at this depth are tried before going deeper into the hierarchy.
        locationIndexNode.intersectLocations(cursor);
      }

      if ( // Reached the leaf of the location discriminator path,
          hierarchyDepth >= location.getLevelDepth(hierIndex)) {
        // Traversal stops once the expanded location has no more coordinates on this hierarchy.
        return;
      }
      // Deep into the indexed location discriminators
      if (childNodes != null) {

        if (childNodes.containsKey(location.getCoordinate(hierIndex, hierarchyDepth))) {
          childNodes
              .get(location.getCoordinate(hierIndex, hierarchyDepth))
              .intersectLocations(cursor, location, hierIndex, hierarchyDepth + 1);
        }

        // The null branch is always followed because wildcards match any member.
        if (childNodes.containsKey(null)) {
          childNodes.get(null).intersectLocations(cursor, location, hierIndex, hierarchyDepth + 1);
        }
      }
    }
  }
}
