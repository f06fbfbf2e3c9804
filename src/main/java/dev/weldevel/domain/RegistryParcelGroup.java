package dev.weldevel.domain;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

/**
 * A named set of parcels, held by id. Deleting the group leaves its parcels in place.
 */
public record RegistryParcelGroup(UUID id, String name, Set<UUID> parcelIds, Instant createdAt, Instant updatedAt) {
}
