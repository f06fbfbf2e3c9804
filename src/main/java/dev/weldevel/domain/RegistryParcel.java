/*
 * Immutable record of one land parcel: identity, name, owner, land use, description, color, tags,
 * claimed chunks and timestamps. The compact constructor trims text, requires the mandatory
 * fields, checks the color ranges and replaces both sets with unmodifiable copies. parcelColor
 * repackages the two color fields as a ParcelColor.
 */
package dev.weldevel.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record RegistryParcel(
        UUID id,
        String name,
        UUID ownerId,
        String ownerName,
        String landUse,
        String description,
        int color,
        Integer colorAlpha,
        boolean autoColor,
        Set<String> tags,
        Set<ParcelChunk> chunks,
        Instant createdAt,
        Instant updatedAt
) {
    public static final int DEFAULT_COLOR = 0x00FFFF;
    public static final String DEFAULT_LAND_USE = "Custom";

    public RegistryParcel {
        Objects.requireNonNull(id, "id");
        name = requireText(name, "name");
        // Owner name and description are optional: null becomes an empty string and other values
        // are trimmed.
        ownerName = ownerName == null ? "" : ownerName.trim();
        landUse = requireText(landUse, "landUse");
        description = description == null ? "" : description.trim();
        // These are the same range checks ParcelColor applies, so parcelColor can never throw for
        // a built record.
        if (color < 0 || color > 0xFFFFFF) {
            throw new IllegalArgumentException("color must be a 24-bit RGB value");
        }
        if (colorAlpha != null && (colorAlpha < 0 || colorAlpha > 255)) {
            throw new IllegalArgumentException("colorAlpha must be an 8-bit value");
        }
        // Set.copyOf throws on a null set or a null element and yields unmodifiable sets, so the
        // record's sets cannot be changed through it.
        tags = Set.copyOf(tags);
        chunks = Set.copyOf(chunks);
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(updatedAt, "updatedAt");
    }

    public ParcelColor parcelColor() {
        return new ParcelColor(color, colorAlpha);
    }

    /**
     * Returns the trimmed value; null fails with the field name and blank text with "must not be
     * blank".
     */
    private static String requireText(String value, String field) {
        Objects.requireNonNull(value, field);
        var normalized = value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return normalized;
    }
}
