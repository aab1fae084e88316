package com.ixdaro.tech.chunks.api.arrays;

import com.ixdaro.tech.core.api.cell.IWritableCell;

/**
 * An {@link IArrayCursor} is a writable cursor on a typed array cell.
 */
public interface IArrayCursor  extends IReadableArrayCursor, IWritableCell {
}
