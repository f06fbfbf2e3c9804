/*
 * Mutable, insertion-ordered set of chunks picked by the user. toggle adds or removes a chunk, and
 * snapshot returns an unmodifiable copy that survives clear but does not keep the insertion order.
 */
package dev.weldevel.journeymap;

import dev.weldevel.domain.ParcelChunk;

import java.util.LinkedHashSet;
import java.util.Set;

final class ChunkSelection {
    private final Set<ParcelChunk> chunks = new LinkedHashSet<>();

    /**
     * Returns true when the chunk was added and false when it was removed.
     */
    boolean toggle(ParcelChunk chunk) {
        if (chunks.remove(chunk)) {
            return false;
        }
        chunks.add(chunk);
        return true;
    }

    boolean isEmpty() {
        return chunks.isEmpty();
    }

    int size() {
        return chunks.size();
    }

    Set<ParcelChunk> snapshot() {
        return Set.copyOf(chunks);
    }

    void clear() {
        chunks.clear();
    }
}
