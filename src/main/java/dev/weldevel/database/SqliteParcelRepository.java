package dev.weldevel.database;

import dev.weldevel.domain.ParcelChunk;
import dev.weldevel.domain.ParcelColor;
import dev.weldevel.domain.RegistryOwner;
import dev.weldevel.domain.RegistryParcel;
import dev.weldevel.domain.RegistryParcelGroup;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/**
 * One-world persistent parcel registry repository.
 * It depends on nothing from Minecraft.
 */
public final class SqliteParcelRepository implements AutoCloseable {
    /**
     * Highest schema version this code can read; migrate refuses a database whose user_version is
     * greater and upgrades any lower one step by step to this value.
     */
    private static final int SCHEMA_VERSION = 4;
    /**
     * Single JDBC connection used by every method; transactions are controlled by toggling its
     * auto-commit flag, so all calls share one transaction state.
     */
    private final Connection connection;

    /**
     * configure must run first so foreign keys and cascades are on during migrations, and
     * storeMetadata must follow migrate because registry_metadata is created by the first
     * migration. The world id is upserted on every open, so reopening with another id overwrites
     * the stored one.
     */
    private SqliteParcelRepository(Connection connection, String worldId) throws SQLException {
        this.connection = connection;
        configure();
        migrate();
        storeMetadata("world_id", worldId);
    }

    /**
     * Creates missing parent directories, opens the connection and builds the repository. Any IO,
     * SQL or schema-version failure closes the half-opened connection, attaching a close failure
     * as suppressed, and rethrows as IllegalStateException naming the path. A null worldId is
     * stored as "unknown".
     */
    public static SqliteParcelRepository open(Path databasePath, String worldId) {
        Connection connection = null;
        try {
            Path parent = databasePath.toAbsolutePath().getParent();
            // getParent is null only for a filesystem root, where there is nothing to create.
            if (parent != null) Files.createDirectories(parent);
            connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath.toAbsolutePath());
            return new SqliteParcelRepository(connection, worldId == null ? "unknown" : worldId);
        } catch (IOException | SQLException | IllegalStateException exception) {
            if (connection != null) try { connection.close(); } catch (SQLException ex) { exception.addSuppressed(ex); }
            throw new IllegalStateException("Unable to open registry database at " + databasePath, exception);
        }
    }

    /**
     * Integer convenience form: the colour carries no alpha, so color_alpha is stored as NULL.
     */
    public RegistryParcel createParcel(String name, String landUse, int color) {
        return createParcel(name, landUse, new ParcelColor(color, null));
    }

    /**
     * New parcels start with an empty description and auto_color set to 1, and both timestamps
     * share one Instant. The name column is UNIQUE and case-insensitive, so a name differing from
     * an existing one only in case fails as a wrapped SQLException. Name and land use are stored
     * trimmed, and the result is reread through findById so owner, tags and chunks come from the
     * database.
     */
    public RegistryParcel createParcel(String name, String landUse, ParcelColor color) {
        UUID id = UUID.randomUUID();
        Instant now = Instant.now();
        String sql = "INSERT INTO parcels(id, name, land_use, description, color, color_alpha, auto_color, created_at, updated_at) VALUES (?, ?, ?, '', ?, ?, 1, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id.toString()); statement.setString(2, requireText(name, "name"));
            statement.setString(3, requireText(landUse, "landUse")); statement.setInt(4, requireColor(color.rgb()));
            // setObject lets a null alpha become SQL NULL instead of forcing a number.
            statement.setObject(5, color.alpha()); statement.setString(6, now.toString()); statement.setString(7, now.toString());
            statement.executeUpdate(); return findById(id).orElseThrow();
        } catch (SQLException exception) { throw databaseFailure("create parcel", exception); }
    }

    /**
     * Runs the parcel insert and every chunk insert in one transaction; createParcel's own
     * statement joins it because auto-commit is already off. If a chunk is already claimed, the
     * primary key on (dimension, chunk_x, chunk_z) fails, everything including the parcel row
     * rolls back, and the failure surfaces as IllegalStateException rather than
     * ChunkConflictException.
     */
    public RegistryParcel createParcelWithChunks(String name, String landUse, ParcelColor color, Collection<ParcelChunk> chunks) {
        try {
            return inTransaction(() -> {
                RegistryParcel parcel = createParcel(name, landUse, color);
                String sql = "INSERT INTO parcel_chunks(parcel_id, dimension, chunk_x, chunk_z) VALUES (?, ?, ?, ?)";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    for (ParcelChunk chunk : chunks) {
                        statement.setString(1, parcel.id().toString()); statement.setString(2, chunk.dimension());
                        statement.setInt(3, chunk.x()); statement.setInt(4, chunk.z()); statement.executeUpdate();
                    }
                }
                // Reread after the chunk inserts so the returned parcel includes them; the record
                // from createParcel was built before any chunk existed.
                return findById(parcel.id()).orElseThrow();
            });
        } catch (SQLException exception) { throw databaseFailure("create parcel with chunks", exception); }
    }

    /**
     * Unlike the parcel and group creators, the result is built in memory rather than reread, with
     * no player UUID, empty notes and the same Instant for both timestamps. Owner names carry no
     * uniqueness constraint, so duplicates are accepted.
     */
    public RegistryOwner createOwner(String name) {
        UUID id = UUID.randomUUID(); Instant now = Instant.now(); String storedName = requireText(name, "name");
        String sql = "INSERT INTO owners(id, name, notes, created_at, updated_at) VALUES (?, ?, '', ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id.toString()); statement.setString(2, storedName);
            statement.setString(3, now.toString()); statement.setString(4, now.toString()); statement.executeUpdate();
            return new RegistryOwner(id, null, storedName, "", now, now);
        } catch (SQLException exception) { throw databaseFailure("create owner", exception); }
    }

    /**
     * Reads every owner ordered case-insensitively by name. player_uuid may be NULL and maps to a
     * null UUID; the returned list is unmodifiable.
     */
    public List<RegistryOwner> listOwners() {
        String sql = "SELECT * FROM owners ORDER BY name COLLATE NOCASE";
        List<RegistryOwner> owners = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet results = statement.executeQuery(sql)) {
            while (results.next()) {
                String playerId = results.getString("player_uuid");
                owners.add(new RegistryOwner(UUID.fromString(results.getString("id")), playerId == null ? null : UUID.fromString(playerId),
                        results.getString("name"), results.getString("notes"), Instant.parse(results.getString("created_at")), Instant.parse(results.getString("updated_at"))));
            }
            return List.copyOf(owners);
        } catch (SQLException exception) { throw databaseFailure("list owners", exception); }
    }

    /**
     * Scans all owners in memory and returns the first case-insensitive match in name order.
     * Because requireText runs inside the filter, a blank name throws only when at least one owner
     * exists; with none it yields an empty Optional.
     */
    public Optional<RegistryOwner> findOwnerByName(String name) {
        return listOwners().stream().filter(owner -> owner.name().equalsIgnoreCase(requireText(name, "name"))).findFirst();
    }

    /**
     * Group names are UNIQUE with NOCASE collation, so a case-only duplicate fails as a wrapped
     * SQLException. The new group has no members, which the reread through findGroupById reflects.
     */
    public RegistryParcelGroup createGroup(String name) {
        UUID id = UUID.randomUUID(); Instant now = Instant.now();
        String sql = "INSERT INTO parcel_groups(id, name, created_at, updated_at) VALUES (?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id.toString()); statement.setString(2, requireText(name, "name"));
            statement.setString(3, now.toString()); statement.setString(4, now.toString()); statement.executeUpdate();
            return findGroupById(id).orElseThrow();
        } catch (SQLException exception) { throw databaseFailure("create parcel group", exception); }
    }

    /**
     * A zero row count means no group has that id and throws IllegalArgumentException, which
     * passes through the SQLException handler unwrapped.
     */
    public RegistryParcelGroup renameGroup(UUID groupId, String name) {
        String sql = "UPDATE parcel_groups SET name = ?, updated_at = ? WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, requireText(name, "name")); statement.setString(2, Instant.now().toString()); statement.setString(3, groupId.toString());
            if (statement.executeUpdate() == 0) throw new IllegalArgumentException("Unknown group " + groupId);
            return findGroupById(groupId).orElseThrow();
        } catch (SQLException exception) { throw databaseFailure("rename parcel group", exception); }
    }

    /**
     * Collects ids in case-insensitive name order, then loads each group with findGroupById, so
     * one call issues two queries per group plus the listing.
     */
    public List<RegistryParcelGroup> listGroups() {
        List<RegistryParcelGroup> groups = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet results = statement.executeQuery("SELECT id FROM parcel_groups ORDER BY name COLLATE NOCASE")) {
            while (results.next()) groups.add(findGroupById(UUID.fromString(results.getString("id"))).orElseThrow());
            return List.copyOf(groups);
        } catch (SQLException exception) { throw databaseFailure("list parcel groups", exception); }
    }

    /**
     * The NOCASE collation on the comparison makes the lookup case-insensitive, matching the
     * column's uniqueness rule, so at most one row can match.
     */
    public Optional<RegistryParcelGroup> findGroupByName(String name) {
        String sql = "SELECT id FROM parcel_groups WHERE name = ? COLLATE NOCASE";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, requireText(name, "name"));
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? findGroupById(UUID.fromString(results.getString("id"))) : Optional.empty();
            }
        } catch (SQLException exception) { throw databaseFailure("find parcel group", exception); }
    }

    /**
     * Builds the group from its row plus a second query for member parcel ids; an unknown id gives
     * an empty Optional.
     */
    public Optional<RegistryParcelGroup> findGroupById(UUID id) {
        String sql = "SELECT * FROM parcel_groups WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id.toString());
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? Optional.of(new RegistryParcelGroup(id, results.getString("name"), loadGroupParcelIds(id),
                        Instant.parse(results.getString("created_at")), Instant.parse(results.getString("updated_at")))) : Optional.empty();
            }
        } catch (SQLException exception) { throw databaseFailure("find parcel group", exception); }
    }

    /**
     * OR IGNORE turns a repeated membership into a no-op, so adding twice returns the same group.
     * touchGroup then bumps updated_at and throws IllegalArgumentException when no group row has
     * that id.
     */
    public RegistryParcelGroup addParcelToGroup(UUID groupId, UUID parcelId) {
        String sql = "INSERT OR IGNORE INTO parcel_group_members(group_id, parcel_id) VALUES (?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, groupId.toString()); statement.setString(2, parcelId.toString()); statement.executeUpdate();
            touchGroup(groupId); return findGroupById(groupId).orElseThrow(() -> new IllegalArgumentException("Unknown group " + groupId));
        } catch (SQLException exception) { throw databaseFailure("add parcel to group", exception); }
    }

    /**
     * Deleting a pair that is not a member changes nothing but still bumps the group's updated_at;
     * an unknown group throws from touchGroup.
     */
    public RegistryParcelGroup removeParcelFromGroup(UUID groupId, UUID parcelId) {
        String sql = "DELETE FROM parcel_group_members WHERE group_id = ? AND parcel_id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, groupId.toString()); statement.setString(2, parcelId.toString()); statement.executeUpdate();
            touchGroup(groupId); return findGroupById(groupId).orElseThrow(() -> new IllegalArgumentException("Unknown group " + groupId));
        } catch (SQLException exception) { throw databaseFailure("remove parcel from group", exception); }
    }

    /**
     * With foreign keys on, ON DELETE CASCADE removes the group's membership rows while the
     * parcels themselves stay. An unknown id throws IllegalArgumentException.
     */
    public void deleteGroup(UUID groupId) {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM parcel_groups WHERE id = ?")) {
            statement.setString(1, groupId.toString()); if (statement.executeUpdate() == 0) throw new IllegalArgumentException("Unknown group " + groupId);
        } catch (SQLException exception) { throw databaseFailure("delete parcel group", exception); }
    }

    /**
     * Takes a snapshot of the member ids and hands each to mutation inside one transaction.
     * Repository calls made from mutation run on the same connection with auto-commit off and so
     * join that transaction; a runtime exception from any callback rolls back all earlier changes.
     * Returns the number of ids visited; an empty group runs nothing and returns 0.
     */
    public int updateGroupParcels(UUID groupId, Consumer<UUID> mutation) {
        try {
            return inTransaction(() -> {
                // Copying first means mutations that change membership do not alter which ids are
                // visited.
                List<UUID> parcelIds = List.copyOf(findGroupById(groupId).orElseThrow(() -> new IllegalArgumentException("Unknown group " + groupId)).parcelIds());
                parcelIds.forEach(mutation); return parcelIds.size();
            });
        } catch (SQLException exception) { throw databaseFailure("update parcel group", exception); }
    }

    /**
     * Like listGroups, fetches ids in name order and reloads each parcel through findById, costing
     * three queries per parcel plus the listing.
     */
    public List<RegistryParcel> listParcels() {
        String sql = "SELECT id FROM parcels ORDER BY name COLLATE NOCASE";
        List<RegistryParcel> parcels = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet results = statement.executeQuery(sql)) {
            while (results.next()) parcels.add(findById(UUID.fromString(results.getString("id"))).orElseThrow());
            return List.copyOf(parcels);
        } catch (SQLException exception) { throw databaseFailure("list parcels", exception); }
    }

    /**
     * Case-insensitive exact match; parcel names are unique under NOCASE, so the first row is the
     * only one.
     */
    public Optional<RegistryParcel> findByName(String name) {
        String sql = "SELECT id FROM parcels WHERE name = ? COLLATE NOCASE";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, requireText(name, "name"));
            try (ResultSet results = statement.executeQuery()) { return results.next() ? findById(UUID.fromString(results.getString("id"))) : Optional.empty(); }
        } catch (SQLException exception) { throw databaseFailure("find parcel", exception); }
    }

    /**
     * The LEFT JOIN keeps parcels with no owner, giving a null owner id and owner name. Tags and
     * chunks come from two further queries on the same connection while this result set is still
     * open.
     */
    public Optional<RegistryParcel> findById(UUID id) {
        String sql = "SELECT p.*, o.name AS owner_name FROM parcels p LEFT JOIN owners o ON o.id = p.owner_id WHERE p.id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id.toString());
            try (ResultSet results = statement.executeQuery()) {
                if (!results.next()) return Optional.empty();
                String ownerId = results.getString("owner_id");
                // color_alpha goes through nullableInt because getInt would turn NULL into 0,
                // which is itself a valid alpha.
                return Optional.of(new RegistryParcel(id, results.getString("name"), ownerId == null ? null : UUID.fromString(ownerId), results.getString("owner_name"),
                        results.getString("land_use"), results.getString("description"), results.getInt("color"), nullableInt(results, "color_alpha"), results.getBoolean("auto_color"), loadTags(id), loadChunks(id),
                        Instant.parse(results.getString("created_at")), Instant.parse(results.getString("updated_at"))));
            }
        } catch (SQLException exception) { throw databaseFailure("find parcel", exception); }
    }

    /**
     * Single-chunk form sharing the bulk path, including its conflict mapping.
     */
    public RegistryParcel addChunk(UUID parcelId, ParcelChunk chunk) { return addChunks(parcelId, List.of(chunk)); }

    /**
     * Inserts all chunks in one transaction, so one conflict leaves none of them claimed, then
     * bumps updated_at and rereads the parcel. touch does not check that the parcel exists; with
     * no chunks to insert, an unknown id fails at orElseThrow and rolls back.
     */
    public RegistryParcel addChunks(UUID parcelId, Collection<ParcelChunk> chunks) {
        // One-slot array lets the lambda record the chunk being inserted, since captured locals
        // must be effectively final; the catch block reads it to name the conflicting chunk.
        ParcelChunk[] attemptedChunk = new ParcelChunk[1];
        try {
            return inTransaction(() -> {
                String sql = "INSERT INTO parcel_chunks(parcel_id, dimension, chunk_x, chunk_z) VALUES (?, ?, ?, ?)";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    for (ParcelChunk chunk : chunks) {
                        attemptedChunk[0] = chunk; statement.setString(1, parcelId.toString()); statement.setString(2, chunk.dimension());
                        statement.setInt(3, chunk.x()); statement.setInt(4, chunk.z()); statement.executeUpdate();
                    }
                }
                touch(parcelId); return findById(parcelId).orElseThrow();
            });
        } catch (SQLException exception) {
            // SQLite result code 19 is a constraint violation. The chunk key is (dimension,
            // chunk_x, chunk_z) without the parcel, so inserting a chunk already claimed by any
            // parcel lands here. The exception names the last chunk handed to the insert. A missing
            // parcel breaks the foreign key, which shares code 19 but is no chunk conflict.
            if (exception.getErrorCode() == SQLiteErrorCode.SQLITE_CONSTRAINT.code && !(exception instanceof SQLiteException sqlite
                    && sqlite.getResultCode() == SQLiteErrorCode.SQLITE_CONSTRAINT_FOREIGNKEY)) {
                // With no chunk recorded, the exception carries the overworld chunk at 0, 0.
                ParcelChunk conflict = attemptedChunk[0] == null ? new ParcelChunk("minecraft:overworld", 0, 0) : attemptedChunk[0];
                throw new ChunkConflictException(conflict, exception);
            }
            throw databaseFailure("add parcel chunks", exception);
        }
    }

    /**
     * Deletes the claim only when this parcel holds it; a chunk held by another parcel or by none
     * is left alone, yet updated_at is still bumped and the parcel returned.
     */
    public RegistryParcel removeChunk(UUID parcelId, ParcelChunk chunk) {
        try {
            return inTransaction(() -> {
                String sql = "DELETE FROM parcel_chunks WHERE parcel_id = ? AND dimension = ? AND chunk_x = ? AND chunk_z = ?";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, parcelId.toString()); statement.setString(2, chunk.dimension());
                    statement.setInt(3, chunk.x()); statement.setInt(4, chunk.z()); statement.executeUpdate();
                }
                touch(parcelId); return findById(parcelId).orElseThrow();
            });
        } catch (SQLException exception) { throw databaseFailure("remove parcel chunk", exception); }
    }

    /** Removes multiple claims atomically and returns the number of rows deleted. */
    public int removeChunks(Collection<ParcelChunk> chunks) {
        // Matches on the chunk key alone, so claims are removed whichever parcel holds them and no
        // parcel's updated_at changes. Because (dimension, chunk_x, chunk_z) is the primary key,
        // each chunk deletes at most one row: three chunks of which two are claimed return 2.
        try {
            return inTransaction(() -> {
                int removed = 0;
                String sql = "DELETE FROM parcel_chunks WHERE dimension = ? AND chunk_x = ? AND chunk_z = ?";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    for (ParcelChunk chunk : chunks) { statement.setString(1, chunk.dimension()); statement.setInt(2, chunk.x()); statement.setInt(3, chunk.z()); removed += statement.executeUpdate(); }
                }
                return removed;
            });
        } catch (SQLException exception) { throw databaseFailure("remove parcel chunks", exception); }
    }

    /**
     * These one-column updates go through updateParcel, and an unknown parcel throws
     * IllegalArgumentException. A null owner clears the assignment; a non-null owner id must name
     * an existing owner because of the foreign key.
     */
    public RegistryParcel assignOwner(UUID parcelId, UUID ownerId) { return updateParcel(parcelId, "owner_id", ownerId == null ? null : ownerId.toString()); }
    public RegistryParcel renameParcel(UUID parcelId, String name) { return updateParcel(parcelId, "name", requireText(name, "name")); }
    public RegistryParcel updateLandUse(UUID parcelId, String landUse) { return updateParcel(parcelId, "land_use", requireText(landUse, "landUse")); }
    /**
     * Descriptions may be blank: null becomes the empty string and other values are trimmed
     * without the blank check applied to names.
     */
    public RegistryParcel updateDescription(UUID parcelId, String description) { return updateParcel(parcelId, "description", description == null ? "" : description.trim()); }
    /**
     * Integer form with no alpha, so color_alpha is cleared to NULL.
     */
    public RegistryParcel updateColor(UUID parcelId, int color) { return updateColor(parcelId, new ParcelColor(color, null)); }

    /**
     * Setting a colour explicitly also sets auto_color to 0, marking it as chosen by hand. The
     * colour must fit 24 bits, and an alpha outside 0 to 255 fails the column CHECK.
     */
    public RegistryParcel updateColor(UUID parcelId, ParcelColor color) {
        try {
            return inTransaction(() -> {
                String sql = "UPDATE parcels SET color = ?, color_alpha = ?, auto_color = 0, updated_at = ? WHERE id = ?";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setInt(1, requireColor(color.rgb())); statement.setObject(2, color.alpha());
                    statement.setString(3, Instant.now().toString()); statement.setString(4, parcelId.toString());
                    if (statement.executeUpdate() == 0) throw new IllegalArgumentException("Unknown parcel " + parcelId);
                }
                return findById(parcelId).orElseThrow();
            });
        } catch (SQLException exception) { throw databaseFailure("update parcel color", exception); }
    }
    /**
     * Flips only the flag; the stored colour is unchanged.
     */
    public RegistryParcel setAutoColor(UUID parcelId, boolean enabled) { return updateParcel(parcelId, "auto_color", enabled ? 1 : 0); }
    /**
     * Changes the colour without touching auto_color or color_alpha, unlike updateColor.
     */
    public RegistryParcel updateAutomaticColor(UUID parcelId, int color) { return updateParcel(parcelId, "color", requireColor(color)); }

    /**
     * The tag column uses NOCASE collation, which the primary key on (parcel_id, tag) follows, so
     * adding "Farm" after "farm" is ignored and the first spelling kept. Tags are trimmed and must
     * not be blank.
     */
    public RegistryParcel addTag(UUID parcelId, String tag) {
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR IGNORE INTO parcel_tags(parcel_id, tag) VALUES (?, ?)")) {
            statement.setString(1, parcelId.toString()); statement.setString(2, requireText(tag, "tag")); statement.executeUpdate();
            touch(parcelId); return findById(parcelId).orElseThrow();
        } catch (SQLException exception) { throw databaseFailure("add parcel tag", exception); }
    }

    /**
     * Removes a tag case-insensitively; a tag not present changes nothing but still bumps
     * updated_at.
     */
    public RegistryParcel removeTag(UUID parcelId, String tag) {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM parcel_tags WHERE parcel_id = ? AND tag = ? COLLATE NOCASE")) {
            statement.setString(1, parcelId.toString()); statement.setString(2, requireText(tag, "tag")); statement.executeUpdate();
            touch(parcelId); return findById(parcelId).orElseThrow();
        } catch (SQLException exception) { throw databaseFailure("remove parcel tag", exception); }
    }

    /**
     * Drops every tag of the parcel without failing when there are none; findById then throws
     * NoSuchElementException for an unknown id.
     */
    public RegistryParcel clearTags(UUID parcelId) {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM parcel_tags WHERE parcel_id = ?")) {
            statement.setString(1, parcelId.toString()); statement.executeUpdate();
            touch(parcelId); return findById(parcelId).orElseThrow();
        } catch (SQLException exception) { throw databaseFailure("clear parcel tags", exception); }
    }

    /**
     * Restores the RegistryParcel defaults, clears owner, description and alpha, sets auto_color
     * to 0 and deletes the tags, all in one transaction. Name and claimed chunks are kept. An
     * unknown id throws before any tag is touched, and the transaction rolls back.
     */
    public RegistryParcel resetMetadata(UUID parcelId) {
        try {
            return inTransaction(() -> {
                try (PreparedStatement statement = connection.prepareStatement("UPDATE parcels SET owner_id = NULL, land_use = ?, description = '', color = ?, color_alpha = NULL, auto_color = 0, updated_at = ? WHERE id = ?")) {
                    statement.setString(1, RegistryParcel.DEFAULT_LAND_USE); statement.setInt(2, RegistryParcel.DEFAULT_COLOR); statement.setString(3, Instant.now().toString()); statement.setString(4, parcelId.toString());
                    if (statement.executeUpdate() == 0) throw new IllegalArgumentException("Unknown parcel " + parcelId);
                }
                try (PreparedStatement statement = connection.prepareStatement("DELETE FROM parcel_tags WHERE parcel_id = ?")) { statement.setString(1, parcelId.toString()); statement.executeUpdate(); }
                return findById(parcelId).orElseThrow();
            });
        } catch (SQLException exception) { throw databaseFailure("reset parcel metadata", exception); }
    }

    /**
     * Cascades remove the parcel's chunks, tags and group memberships; an unknown id deletes
     * nothing and does not throw.
     */
    public void deleteParcel(UUID parcelId) {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM parcels WHERE id = ?")) {
            statement.setString(1, parcelId.toString()); statement.executeUpdate();
        } catch (SQLException exception) { throw databaseFailure("delete parcel", exception); }
    }

    /**
     * Returns the stored value, or null when the key is absent.
     */
    public String metadata(String key) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM registry_metadata WHERE key = ?")) {
            statement.setString(1, key);
            try (ResultSet results = statement.executeQuery()) { return results.next() ? results.getString("value") : null; }
        } catch (SQLException exception) { throw databaseFailure("read metadata", exception); }
    }

    /**
     * Writes a complete SQLite snapshot using VACUUM INTO.
     */
    public Path exportDatabase(Path destination) {
        // VACUUM INTO writes into an empty temporary file in the target's own directory, which
        // SQLite accepts, and the finished copy is then moved over the destination. Keeping the
        // temporary file beside the target lets the move be atomic where the filesystem allows, so
        // a failed vacuum leaves the destination as it was.
        Path target = destination.toAbsolutePath().normalize();
        Path parent = target.getParent();
        Path temporary = null;
        try {
            if (parent != null) Files.createDirectories(parent);
            temporary = Files.createTempFile(parent, ".land-registry-export-", ".sqlite");
            try (PreparedStatement statement = connection.prepareStatement("VACUUM INTO ?")) {
                statement.setString(1, temporary.toString());
                statement.execute();
            }
            moveReplacing(temporary, target);
            return target;
        } catch (IOException | SQLException exception) {
            throw new IllegalStateException("Unable to export registry database to " + target, exception);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover copy, ignoring delete errors.
            if (temporary != null) try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /** Replaces all parcel registry data atomically after the candidate database passes validation. */
    public int importDatabase(Path source) {
        // Validates a copy rather than the source: open runs migrations on it and writes its world
        // id, so the given file stays untouched and an older schema is brought to version 4,
        // matching the column order that the SELECT * copies in replaceDataFrom rely on.
        Path importPath = source.toAbsolutePath().normalize();
        if (!Files.isRegularFile(importPath)) {
            throw new IllegalArgumentException("Import database does not exist: " + importPath);
        }
        Path temporary = null;
        try {
            temporary = Files.createTempFile("land-registry-import-", ".sqlite");
            Files.copy(importPath, temporary, StandardCopyOption.REPLACE_EXISTING);
            // Listing every parcel, owner and group parses all ids and timestamps, so malformed
            // rows throw here before the live data is changed.
            try (SqliteParcelRepository imported = open(temporary, "import-validation")) {
                imported.requireIntegrity();
                imported.listParcels(); imported.listOwners(); imported.listGroups();
            }
            return replaceDataFrom(temporary);
        } catch (IOException | SQLException exception) {
            throw new IllegalStateException("Unable to import registry database from " + importPath, exception);
        } finally {
            if (temporary != null) try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * Attaches the validated file as schema imported, checks it again, then in one transaction
     * empties each live table and refills it from the copy. Children are deleted before their
     * parents and parents inserted before children, keeping foreign keys satisfied at every
     * statement. registry_metadata is not copied, so the live world id stays. Returns the number
     * of parcels now stored.
     */
    private int replaceDataFrom(Path source) {
        boolean attached = false;
        try (PreparedStatement statement = connection.prepareStatement("ATTACH DATABASE ? AS imported")) {
            statement.setString(1, source.toString()); statement.execute(); attached = true;
            requireImportedIntegrity();
            return inTransaction(() -> {
                try (Statement sql = connection.createStatement()) {
                    sql.executeUpdate("DELETE FROM parcel_group_members");
                    sql.executeUpdate("DELETE FROM parcel_groups");
                    sql.executeUpdate("DELETE FROM parcel_tags");
                    sql.executeUpdate("DELETE FROM parcel_chunks");
                    sql.executeUpdate("DELETE FROM parcels");
                    sql.executeUpdate("DELETE FROM owners");
                    sql.executeUpdate("DELETE FROM audit_log");
                    sql.executeUpdate("INSERT INTO owners SELECT * FROM imported.owners");
                    sql.executeUpdate("INSERT INTO parcels SELECT * FROM imported.parcels");
                    sql.executeUpdate("INSERT INTO parcel_chunks SELECT * FROM imported.parcel_chunks");
                    sql.executeUpdate("INSERT INTO parcel_tags SELECT * FROM imported.parcel_tags");
                    sql.executeUpdate("INSERT INTO parcel_groups SELECT * FROM imported.parcel_groups");
                    sql.executeUpdate("INSERT INTO parcel_group_members SELECT * FROM imported.parcel_group_members");
                    sql.executeUpdate("INSERT INTO audit_log SELECT * FROM imported.audit_log");
                }
                return listParcels().size();
            });
        } catch (SQLException exception) {
            throw databaseFailure("import registry database", exception);
        } finally {
            // Detaching runs in finally, after inTransaction has committed or rolled back, so the
            // live connection does not keep the temporary file attached. An exception thrown here
            // replaces any failure already propagating.
            if (attached) try (Statement statement = connection.createStatement()) { statement.execute("DETACH DATABASE imported"); }
            catch (SQLException exception) { throw databaseFailure("detach imported database", exception); }
        }
    }

    private void requireIntegrity() throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet results = statement.executeQuery("PRAGMA integrity_check")) {
            if (!results.next() || !"ok".equalsIgnoreCase(results.getString(1))) throw new SQLException("Imported database failed integrity check");
        }
    }

    /**
     * Same check against the attached schema, run on the live connection before any live table is
     * changed.
     */
    private void requireImportedIntegrity() throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet results = statement.executeQuery("PRAGMA imported.integrity_check")) {
            if (!results.next() || !"ok".equalsIgnoreCase(results.getString(1))) throw new SQLException("Imported database failed integrity check");
        }
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move where the filesystem
     * cannot move atomically.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try { Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException exception) { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    /**
     * Ordered by dimension, then x, then z; the LinkedHashSet keeps that order in the returned
     * set.
     */
    private Set<ParcelChunk> loadChunks(UUID parcelId) throws SQLException {
        String sql = "SELECT dimension, chunk_x, chunk_z FROM parcel_chunks WHERE parcel_id = ? ORDER BY dimension, chunk_x, chunk_z";
        Set<ParcelChunk> chunks = new LinkedHashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, parcelId.toString());
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) chunks.add(new ParcelChunk(results.getString("dimension"), results.getInt("chunk_x"), results.getInt("chunk_z")));
            }
        }
        return chunks;
    }

    /**
     * Tags come back sorted case-insensitively, and the LinkedHashSet keeps that order.
     */
    private Set<String> loadTags(UUID parcelId) throws SQLException {
        Set<String> tags = new LinkedHashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT tag FROM parcel_tags WHERE parcel_id = ? ORDER BY tag COLLATE NOCASE")) {
            statement.setString(1, parcelId.toString());
            try (ResultSet results = statement.executeQuery()) { while (results.next()) tags.add(results.getString("tag")); }
        }
        return tags;
    }

    /**
     * Member ids are ordered by their stored text form, not by parcel name.
     */
    private Set<UUID> loadGroupParcelIds(UUID groupId) throws SQLException {
        Set<UUID> parcelIds = new LinkedHashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT parcel_id FROM parcel_group_members WHERE group_id = ? ORDER BY parcel_id")) {
            statement.setString(1, groupId.toString());
            try (ResultSet results = statement.executeQuery()) { while (results.next()) parcelIds.add(UUID.fromString(results.getString("parcel_id"))); }
        }
        return parcelIds;
    }

    /**
     * Unlike touch, a missing row throws IllegalArgumentException, which is how the membership
     * methods report an unknown group.
     */
    private void touchGroup(UUID groupId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("UPDATE parcel_groups SET updated_at = ? WHERE id = ?")) {
            statement.setString(1, Instant.now().toString()); statement.setString(2, groupId.toString());
            if (statement.executeUpdate() == 0) throw new IllegalArgumentException("Unknown group " + groupId);
        }
    }

    /**
     * Bumps updated_at without checking the row count; callers rely on the findById that follows
     * to detect a missing parcel.
     */
    private void touch(UUID parcelId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("UPDATE parcels SET updated_at = ? WHERE id = ?")) {
            statement.setString(1, Instant.now().toString()); statement.setString(2, parcelId.toString()); statement.executeUpdate();
        }
    }

    /**
     * column is spliced into the SQL text, so it must be one of the fixed column names passed by
     * the public update methods; only the value is bound. setObject binds null as SQL NULL, which
     * assignOwner uses to clear the owner. A zero row count throws IllegalArgumentException for an
     * unknown parcel.
     */
    private RegistryParcel updateParcel(UUID parcelId, String column, Object value) {
        String sql = "UPDATE parcels SET " + column + " = ?, updated_at = ? WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, value); statement.setString(2, Instant.now().toString()); statement.setString(3, parcelId.toString());
            if (statement.executeUpdate() == 0) throw new IllegalArgumentException("Unknown parcel " + parcelId);
            return findById(parcelId).orElseThrow();
        } catch (SQLException exception) { throw databaseFailure("update parcel", exception); }
    }

    /**
     * Lets transaction bodies throw SQLException, which the java.util.function types do not allow.
     */
    @FunctionalInterface private interface SqlOperation<T> { T run() throws SQLException; }

    /**
     * If auto-commit is already off, a transaction is open, so the operation just runs inside it
     * and the outermost call commits or rolls back. Otherwise auto-commit is turned off, the
     * result committed on success, and any SQLException or RuntimeException rolls back and is
     * rethrown. Example: addChunks called from an updateGroupParcels callback does not commit on
     * its own.
     */
    private <T> T inTransaction(SqlOperation<T> operation) throws SQLException {
        if (!connection.getAutoCommit()) return operation.run();
        // Always true here, since the false case returned above.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try { T result = operation.run(); connection.commit(); return result; }
        catch (SQLException | RuntimeException exception) { connection.rollback(); throw exception; }
        finally { connection.setAutoCommit(previousAutoCommit); }
    }

    /**
     * SQLite enforces foreign keys only when enabled on each connection, and the schema's cascades
     * depend on it. WAL lets readers run alongside a writer, and busy_timeout makes a locked
     * database wait up to 5000 ms before failing.
     */
    private void configure() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA busy_timeout = 5000");
        }
    }

    /**
     * user_version records the last applied migration, and 0 means a fresh file. Each step runs
     * only when needed, so a database at version 2 gets migrations three and four.
     */
    private void migrate() throws SQLException {
        int version;
        try (Statement statement = connection.createStatement(); ResultSet results = statement.executeQuery("PRAGMA user_version")) {
            version = results.next() ? results.getInt(1) : 0;
        }
        if (version > SCHEMA_VERSION) throw new IllegalStateException("Registry schema " + version + " is newer than supported version " + SCHEMA_VERSION);
        // Migration one runs only for version 0, since every later version already has its tables.
        if (version == 0) { runMigrationOne(); version = 1; }
        if (version < 2) { runMigrationTwo(); version = 2; }
        if (version < 3) { runMigrationThree(); version = 3; }
        // Each migration commits its own version bump, so a failure partway keeps earlier steps
        // and the next open resumes from the last committed version.
        if (version < SCHEMA_VERSION) runMigrationFour();
    }

    /**
     * Creates the base schema in one transaction with user_version 1. Keying parcel_chunks on
     * (dimension, chunk_x, chunk_z) alone means each chunk belongs to at most one parcel. Owners
     * may share names but a non-null player_uuid is unique, and color is limited by CHECK to the
     * same 0 to 16777215 range that requireColor enforces.
     */
    private void runMigrationOne() throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE registry_metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
            statement.executeUpdate("CREATE TABLE owners (id TEXT PRIMARY KEY, player_uuid TEXT, name TEXT NOT NULL COLLATE NOCASE, notes TEXT, created_at TEXT NOT NULL, updated_at TEXT NOT NULL)");
            statement.executeUpdate("CREATE UNIQUE INDEX owners_player_uuid_unique ON owners(player_uuid) WHERE player_uuid IS NOT NULL");
            statement.executeUpdate("CREATE TABLE parcels (id TEXT PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE UNIQUE, owner_id TEXT REFERENCES owners(id) ON DELETE SET NULL, land_use TEXT NOT NULL, description TEXT, color INTEGER NOT NULL CHECK(color BETWEEN 0 AND 16777215), created_at TEXT NOT NULL, updated_at TEXT NOT NULL)");
            statement.executeUpdate("CREATE TABLE parcel_chunks (parcel_id TEXT NOT NULL REFERENCES parcels(id) ON DELETE CASCADE, dimension TEXT NOT NULL, chunk_x INTEGER NOT NULL, chunk_z INTEGER NOT NULL, PRIMARY KEY (dimension, chunk_x, chunk_z))");
            statement.executeUpdate("CREATE INDEX parcel_chunks_parcel_id ON parcel_chunks(parcel_id)");
            statement.executeUpdate("CREATE TABLE parcel_tags (parcel_id TEXT NOT NULL REFERENCES parcels(id) ON DELETE CASCADE, tag TEXT NOT NULL COLLATE NOCASE, PRIMARY KEY (parcel_id, tag))");
            statement.executeUpdate("CREATE TABLE audit_log (id INTEGER PRIMARY KEY AUTOINCREMENT, parcel_id TEXT, action TEXT NOT NULL, details TEXT, occurred_at TEXT NOT NULL)");
            statement.execute("PRAGMA user_version = 1");
            connection.commit();
        } catch (SQLException exception) { connection.rollback(); throw exception; }
        finally { connection.setAutoCommit(previousAutoCommit); }
    }

    /**
     * Adds a nullable alpha limited to 0 to 255; existing parcels get NULL.
     */
    private void runMigrationTwo() throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE parcels ADD COLUMN color_alpha INTEGER CHECK(color_alpha BETWEEN 0 AND 255)");
            statement.execute("PRAGMA user_version = 2");
            connection.commit();
        } catch (SQLException exception) { connection.rollback(); throw exception; }
        finally { connection.setAutoCommit(previousAutoCommit); }
    }

    /**
     * Adds auto_color defaulting to 0, so parcels created before it count as manually coloured.
     */
    private void runMigrationThree() throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE parcels ADD COLUMN auto_color INTEGER NOT NULL DEFAULT 0 CHECK(auto_color IN (0, 1))");
            statement.execute("PRAGMA user_version = 3"); connection.commit();
        } catch (SQLException exception) { connection.rollback(); throw exception; }
        finally { connection.setAutoCommit(previousAutoCommit); }
    }

    /**
     * Adds groups with unique case-insensitive names and a membership table whose rows cascade
     * away when either the group or the parcel is deleted; the parcel_id index serves lookups from
     * the parcel side.
     */
    private void runMigrationFour() throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE parcel_groups (id TEXT PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE UNIQUE, created_at TEXT NOT NULL, updated_at TEXT NOT NULL)");
            statement.executeUpdate("CREATE TABLE parcel_group_members (group_id TEXT NOT NULL REFERENCES parcel_groups(id) ON DELETE CASCADE, parcel_id TEXT NOT NULL REFERENCES parcels(id) ON DELETE CASCADE, PRIMARY KEY (group_id, parcel_id))");
            statement.executeUpdate("CREATE INDEX parcel_group_members_parcel_id ON parcel_group_members(parcel_id)");
            statement.execute("PRAGMA user_version = 4"); connection.commit();
        } catch (SQLException exception) { connection.rollback(); throw exception; }
        finally { connection.setAutoCommit(previousAutoCommit); }
    }

    /**
     * getInt yields 0 for NULL, so wasNull tells a stored 0 from a missing value.
     */
    private static Integer nullableInt(ResultSet results, String column) throws SQLException {
        int value = results.getInt(column); return results.wasNull() ? null : value;
    }

    /**
     * Upsert: the first write inserts the key and later ones replace its value.
     */
    private void storeMetadata(String key, String value) throws SQLException {
        String sql = "INSERT INTO registry_metadata(key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key); statement.setString(2, value); statement.executeUpdate();
        }
    }

    /**
     * Rejects null or whitespace-only text and returns it trimmed, so "  Farm " is stored as
     * "Farm".
     */
    private static String requireText(String value, String field) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(field + " must not be blank");
        return value.trim();
    }

    /**
     * Accepts only 24-bit RGB: 0xffffff (16777215) passes, while 0x1000000 or any negative value
     * throws.
     */
    private static int requireColor(int color) {
        if (color < 0 || color > 0xffffff) throw new IllegalArgumentException("color must be a 24-bit RGB value");
        return color;
    }

    /**
     * Wraps an SQLException as unchecked, prefixing the operation so the message reads like
     * "Unable to list owners: ..." with the driver's text after it.
     */
    private static IllegalStateException databaseFailure(String operation, SQLException exception) {
        return new IllegalStateException("Unable to " + operation + ": " + exception.getMessage(), exception);
    }

    /**
     * Closes the shared connection; later calls on this repository then fail with wrapped SQL
     * errors.
     */
    @Override public void close() {
        try { connection.close(); } catch (SQLException exception) { throw databaseFailure("close registry database", exception); }
    }
}
