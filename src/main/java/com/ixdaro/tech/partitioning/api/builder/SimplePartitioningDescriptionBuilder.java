/*
 * Entry point that builds a partitioning description without a store. It starts with no inner
 * builder, and each chained step returns a new instance that wraps the updated builder, created
 * through constructor references. build then checks the result against a format made from the
 * partitioning's own fields.
 */
package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.description.PartitioningValidator;

import java.util.List;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

/**
 * Partitioning builder entrypoint.
 *
 * It guarantees that partitioning is either empty or contains sub-partitioning.
 *
 * @see PartitioningDescriptionBuilder
 */
public final class SimplePartitioningDescriptionBuilder extends PartitioningDescriptionBuilderParentConnection<SimplePartitioningDescriptionBuilder> {
	public SimplePartitioningDescriptionBuilder() {
		this(null);
	}

	/**
	 * Both continuing and finishing create a new instance around the given builder, which is why
	 * this class is its own result type.
	 */
	private SimplePartitioningDescriptionBuilder(final PartitioningDescriptionBuilder builder) {
		super(
				SimplePartitioningDescriptionBuilder::new,
				SimplePartitioningDescriptionBuilder::new,
				builder);
	}

	public IPartitioningDescription build() {
		// With no partitioning steps, the result is null rather than an empty description, and no
		// validation is run.
		if (this.currentBuilder == null) {
			return null;
		} else {
			final IPartitioningDescription partitioning = this.currentBuilder.build();
			PartitioningValidator.validate(partitioning,
					new SelfPartitioningFormat(partitioning.getPartitioningFields()));

			return partitioning;
		}
	}

	@RequiredArgsConstructor
	protected static class SelfPartitioningFormat
			implements IPartitioningFormat.IStorePartitioningFormat {
		/**
		 * Field positions double as record indexes. For example, with fields a and b,
		 * getRecordFieldIndex of b is 1, an unknown name gives -1, and getAvailableFields returns
		 * 0 and 1.
		 */
		private final List<String> fields;

		@Override
		public List<String> getAvailableFieldNames() {
			return this.fields;
		}

		@Override
		public int getRecordFieldIndex(final String fieldName) {
			return this.fields.indexOf(fieldName);
		}

		@Override
		public int[] getAvailableFields() {
			return IntStream.range(0, this.fields.size()).toArray();
		}

		@Override
		public String getStoreName() {
			return "<self format>";
		}

		@Override
		public int getFieldType(final String fieldName) {
			// Every name, known or not, reports the generic object type.
			return Types.TYPE_OBJECT;
		}
	}

}
