/*
 * Identifies one chunk by dimension and chunk coordinates. The constructor trims the dimension and
 * rejects null, blank or colon-free names, so "minecraft:overworld " is stored trimmed.
 */
package dev.weldevel.domain;

import java.util.Objects;

public record ParcelChunk(String dimension, int x, int z) {
    public ParcelChunk {
        var normalizedDimension = Objects.requireNonNull(dimension, "dimension").trim();
        if (normalizedDimension.isEmpty() || !normalizedDimension.contains(":")) {
            throw new IllegalArgumentException("Dimension must be a resource location");
        }
        dimension = normalizedDimension;
    }
}
