package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AMultiVersionAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.ObjLongConsumer;

/**
 * Analysis hierarchy of calculated members with a single level, whose members are provided by a supplier
 * set in the hierarchy properties.
 */
public class CalculatedMemberTrivialAnalysisHierarchy extends AMultiVersionAnalysisHierarchy {

    private static final long serialVersionUID = 60_000L;

    /** Type of this hierarchy. */
    public static final String TYPE = "CopperII.CalculatedMember";
    /** Name of the property to bring values. */
    public static final String MEMBERS_SUPPLIER_PROPERTY_NAME = "memberSupplier";

    /**
     * Supplies the members of the hierarchy for a given database version.
     */
    protected Function<IDatabaseVersion, Iterator<Object>> membersSupplier;

    /**
     * Constructor.
     *
     * @param hierarchyInfo    Info of the hierarchy
     * @param levelInfos       Info of the levels
     * @param levelDictionaries level dictionaries
     */
    public CalculatedMemberTrivialAnalysisHierarchy(
            final IAnalysisHierarchyInfo hierarchyInfo,
            List<ILevelInfo> levelInfos, final IWritableDictionary<Object>[] levelDictionaries) {
        super(hierarchyInfo, levelInfos, levelDictionaries);
    }

    @Override
    public void init() {
        super.init();
        // The property must hold a Function from database version to member iterator; anything
        // else fails with a ClassCastException on this cast.
        this.membersSupplier = (Function<IDatabaseVersion, Iterator<Object>>) this.getProperties().get(MEMBERS_SUPPLIER_PROPERTY_NAME);
    }

    /**
     * Always true, so the members are rebuilt from the supplier for every database version.
     */
    @Override
    protected boolean getNeedRebuild(IDatabaseVersion database) {
        return true;
    }

    @Override
    protected void processIntrospectedMember(Object[] discriminatorPath, long contributingFacts, ObjLongConsumer<Object[]> callback) {
        callback.accept(discriminatorPath, contributingFacts);
    }

    @Override
    public Iterator<Object[]> buildDiscriminatorPathsIterator(IDatabaseVersion database) {
        final Iterator<Object> supplieArrayIterator = this.membersSupplier.apply(database);
        // With an "all" level the path is {all member, value}; the value always goes in the last
        // slot.
        final int memberPathLength = this.isAllMembersEnabled ? 2 : 1;

        return new Iterator<>() {
            // One array is reused for every path, so each returned path is overwritten by the next
            // call.
            private final Object[] memberPath = new Object[memberPathLength];
            private final int memberPosition = memberPathLength - 1;

            @Override
            public boolean hasNext() {
                return supplieArrayIterator.hasNext();
            }

            @Override
            public Object[] next() {
                Object nextArray = supplieArrayIterator.next();

                // The slot for the "all" member is never written and stays null.
                this.memberPath[this.memberPosition] = nextArray;
                return this.memberPath;
            }
        };
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
