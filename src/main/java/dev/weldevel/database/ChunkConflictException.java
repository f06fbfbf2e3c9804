/*
 * Unchecked error for a chunk already owned by another parcel; its message names the chunk's
 * coordinates and dimension, and the underlying cause is kept.
 */
package dev.weldevel.database;

import dev.weldevel.domain.ParcelChunk;

public final class ChunkConflictException extends RuntimeException {
    public ChunkConflictException(ParcelChunk chunk, Throwable cause) {
        super("Chunk " + chunk.x() + ", " + chunk.z() + " in " + chunk.dimension()
                + " already belongs to another parcel", cause);
    }
}
