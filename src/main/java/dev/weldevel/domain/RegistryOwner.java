package dev.weldevel.domain;

import java.time.Instant;
import java.util.UUID;

/**
 * A named owner that parcels can be assigned to. playerId is null unless the owner is tied to a
 * player.
 */
public record RegistryOwner(UUID id, UUID playerId, String name, String notes, Instant createdAt, Instant updatedAt) {
}
