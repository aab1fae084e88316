package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Base64;
import java.util.Collection;

/** Utilities of Java serialization. */
public final class SerializationUtil {

	private SerializationUtil() {}

	/**
	 * Writes a collection: its size, -1 for {@code null}, then its elements.
	 *
	 * @param out the output
	 * @param collection the collection, possibly {@code null}
	 * @throws IOException if the output fails
	 */
	public static void writeExternalCollection(final ObjectOutput out, final Collection<?> collection)
			throws IOException {
		// -1 tells a null collection apart from an empty one, which writes 0.
		if (collection == null) {
			out.writeInt(-1);
			return;
		}
		// The size comes first so the reader knows how many objects to read back.
		out.writeInt(collection.size());
		for (final Object element : collection) {
			out.writeObject(element);
		}
	}

	/**
	 * Reads a collection written by {@link #writeExternalCollection(ObjectOutput, Collection)}.
	 *
	 * @param in the input
	 * @param collection the collection the elements are added to
	 * @param <T> the type of the elements
	 * @param <C> the type of the collection
	 * @return the given collection, {@code null} if a {@code null} collection was written
	 * @throws IOException if the input fails
	 * @throws ClassNotFoundException if the class of an element is unknown
	 */
	@SuppressWarnings("unchecked")
	public static <T, C extends Collection<T>> C readExternalCollection(final ObjectInput in, final C collection)
			throws IOException, ClassNotFoundException {
		// Any negative size is read as null. For any other size, the given collection must not be
		// null.
		final int size = in.readInt();
		if (size < 0) {
			return null;
		}
		for (int i = 0; i < size; i++) {
			// The cast is unchecked, so an element of another type is only caught later, where it
			// is used.
			collection.add((T) in.readObject());
		}
		return collection;
	}

	/**
	 * Writes an array of objects: its length, -1 for {@code null}, the type of its elements, then its
	 * elements.
	 *
	 * @param out the output
	 * @param array the array, possibly {@code null}
	 * @throws IOException if the output fails
	 */
	public static void writeExternalObjectArray(final ObjectOutput out, final Object[] array) throws IOException {
		if (array == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(array.length);
		// The component type is written so the reader can rebuild, say, a String[] rather than an
		// Object[]. The order of length, type and elements must match readExternalObjectArray.
		out.writeObject(array.getClass().getComponentType());
		for (final Object element : array) {
			out.writeObject(element);
		}
	}

	/**
	 * Reads an array written by {@link #writeExternalObjectArray(ObjectOutput, Object[])}, of the
	 * type it had.
	 *
	 * @param in the input
	 * @return the array, possibly {@code null}
	 * @throws IOException if the input fails
	 * @throws ClassNotFoundException if the class of the array or of an element is unknown
	 */
	public static Object[] readExternalObjectArray(final ObjectInput in) throws IOException, ClassNotFoundException {
		final int length = in.readInt();
		if (length < 0) {
			return null;
		}
		final Class<?> componentType = (Class<?>) in.readObject();
		// An element that cannot be assigned to the component type makes the store below throw
		// ArrayStoreException.
		final Object[] array = (Object[]) Array.newInstance(componentType, length);
		for (int i = 0; i < length; i++) {
			array[i] = in.readObject();
		}
		return array;
	}

	/**
	 * Serializes an object into the Base64 text of its Java serialization.
	 *
	 * @param object the object
	 * @return the text
	 * @throws IxdaRoRuntimeException if the object cannot be serialized
	 */
	public static String serializeObjectToBase64(final Object object) {
		// The bytes are read only after the try block has closed the stream, and closing flushes
		// its buffered data.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Cannot serialize " + object, e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Deserializes an object from the text written by {@link #serializeObjectToBase64(Object)}.
	 *
	 * @param text the text
	 * @return the object
	 * @throws IxdaRoRuntimeException if the text holds no object
	 */
	public static Object deserializeFromBase64(final String text) {
		// Text that is not valid Base64 throws IllegalArgumentException from the decoder, which
		// the catch below does not wrap.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			return in.readObject();
		} catch (final IOException | ClassNotFoundException e) {
			throw new IxdaRoRuntimeException("Cannot deserialize an object from " + text, e);
		}
	}
}
