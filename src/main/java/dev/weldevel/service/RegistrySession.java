/*
 * Runs every parcel, owner and group operation on one dedicated platform thread, so SQLite access
 * happens one task at a time in submission order. The constructor opens the repository
 * asynchronously on that thread, and every later task joins that opening future before it touches
 * the repository. Reads pass straight through to submit. Writes also recompute automatic colors
 * and then push the full parcel list to the registered listeners. Closing sets a flag under the
 * same lock that submit takes, queues the repository close behind pending work, and then shuts the
 * thread down.
 */
package dev.weldevel.service;

import dev.weldevel.database.SqliteParcelRepository;
import dev.weldevel.domain.ParcelChunk;
import dev.weldevel.domain.ParcelColor;
import dev.weldevel.domain.RegistryOwner;
import dev.weldevel.domain.RegistryParcel;
import dev.weldevel.domain.RegistryParcelGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Serializes asynchronous registry operations against a dependent SQLite connection. */
public final class RegistrySession implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrySession.class);

    /**
     * A single worker thread means tasks run in queue order and never touch the repository
     * concurrently. Each public method can therefore resolve names and then mutate inside one task
     * without another operation interleaving.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(Thread.ofPlatform()
            .name("land-registry-database")
            .factory());
    /**
     * The open task is the first one queued on the executor, so any later task that joins this
     * future finds it already completed. If opening threw, each join rethrows that failure and
     * every operation fails.
     */
    private final CompletableFuture<SqliteParcelRepository> repository;
    private final Path databasePath;
    /**
     * Copy-on-write lets addListener run from any thread while the database thread iterates a
     * stable snapshot inside write.
     */
    private final List<Consumer<List<RegistryParcel>>> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guarded by the monitor that closeAsync holds, so repeated close calls hand back the same
     * future.
     */
    private CompletableFuture<Void> closeFuture = CompletableFuture.completedFuture(null);

    RegistrySession(Path databasePath, String worldId) {
        // Normalizing once lets requireExternalPath compare with equals. For example, a relative
        // "data/../data/registry.sqlite" and an absolute spelling of the same file both reduce to
        // one absolute path.
        this.databasePath = databasePath.toAbsolutePath().normalize();
        this.repository = CompletableFuture.supplyAsync(
                () -> SqliteParcelRepository.open(this.databasePath, worldId),
                executor);
    }

    public void addListener(Consumer<List<RegistryParcel>> listener) {
        // Listeners run on the database thread, only after a write operation has returned without
        // throwing.
        listeners.add(listener);
    }

    public CompletableFuture<List<RegistryParcel>> listParcels() {
        return read(SqliteParcelRepository::listParcels);
    }

    public CompletableFuture<List<RegistryOwner>> listOwners() {
        return read(SqliteParcelRepository::listOwners);
    }

    public CompletableFuture<List<RegistryParcelGroup>> listGroups() {
        return read(SqliteParcelRepository::listGroups);
    }

    public CompletableFuture<RegistryParcelGroup> findGroup(String name) {
        return read(repository -> requireGroup(repository, name));
    }

    public CompletableFuture<List<RegistryParcel>> listGroupParcels(String name) {
        // A group member id that no parcel matches makes orElseThrow raise NoSuchElementException
        // and fail the future. Sorting ignores case, so "beta" and "Alpha" come back as Alpha,
        // beta.
        return read(repository -> requireGroup(repository, name).parcelIds().stream()
                .map(parcelId -> repository.findById(parcelId).orElseThrow())
                .sorted(Comparator.comparing(RegistryParcel::name, String.CASE_INSENSITIVE_ORDER))
                .toList());
    }

    public CompletableFuture<RegistryParcelGroup> createGroup(String name) {
        return write(repository -> repository.createGroup(name));
    }

    public CompletableFuture<RegistryParcelGroup> renameGroup(String name, String newName) {
        // The group name is resolved to an id inside the same task as the rename, so no queued
        // operation can rename or delete the group in between.
        return write(repository -> repository.renameGroup(requireGroup(repository, name).id(), newName));
    }

    public CompletableFuture<Void> deleteGroup(String name) {
        return write(repository -> {
            repository.deleteGroup(requireGroup(repository, name).id());
            return null;
        });
    }

    public CompletableFuture<RegistryParcelGroup> addParcelToGroup(String groupName, String parcelName) {
        return write(repository -> repository.addParcelToGroup(
                requireGroup(repository, groupName).id(), requireParcel(repository, parcelName).id()));
    }

    public CompletableFuture<RegistryParcelGroup> removeParcelFromGroup(String groupName, String parcelName) {
        return write(repository -> repository.removeParcelFromGroup(
                requireGroup(repository, groupName).id(), requireParcel(repository, parcelName).id()));
    }

    public CompletableFuture<RegistryParcel> findParcel(String name) {
        return read(repository -> requireParcel(repository, name));
    }

    public CompletableFuture<Path> exportDatabase(Path destination) {
        // Validation runs on the caller's thread, so a path that equals the live database throws
        // IllegalArgumentException directly instead of returning a failed future.
        Path target = requireExternalPath(destination, "Export destination");
        // Exporting goes through read, so it triggers no auto-color pass and no listener
        // notification.
        return read(repository -> repository.exportDatabase(target));
    }

    public CompletableFuture<DatabaseImportResult> importDatabase(Path source) {
        Path importPath = requireExternalPath(source, "Import source");
        return write(repository -> {
            // The backup is taken in the same task before the import, so no other write can land
            // between them. If the export throws, the import never runs.
            Path backup = repository.exportDatabase(nextBackupPath());
            int parcelCount = repository.importDatabase(importPath);
            return new DatabaseImportResult(parcelCount, backup);
        });
    }

    public CompletableFuture<RegistryParcel> createParcel(String name) {
        // The new color is chosen from the colors of all existing parcels, read in the same task
        // that inserts the parcel.
        return write(repository -> repository.createParcel(
                name,
                RegistryParcel.DEFAULT_LAND_USE,
                ParcelColor.rgb(ParcelColorGenerator.nextColor(repository.listParcels().stream()
                        .map(RegistryParcel::color)
                        .toList()))));
    }

    /** Creates a parcel, assigning the requested chunks before listeners observe it. */
    public CompletableFuture<RegistryParcel> createParcel(
            String name, Collection<ParcelChunk> chunks) {
        // Unlike creating the parcel and then calling addChunks, a single write means listeners
        // first see the parcel with its chunks already assigned.
        return write(repository -> repository.createParcelWithChunks(
                name,
                RegistryParcel.DEFAULT_LAND_USE,
                ParcelColor.rgb(ParcelColorGenerator.nextColor(repository.listParcels().stream()
                        .map(RegistryParcel::color)
                        .toList())),
                chunks));
    }

    public CompletableFuture<RegistryParcel> renameParcel(String name, String newName) {
        return write(repository -> repository.renameParcel(
                requireParcel(repository, name).id(), newName));
    }

    public CompletableFuture<Void> deleteParcel(String name) {
        return write(repository -> {
            repository.deleteParcel(requireParcel(repository, name).id());
            return null;
        });
    }

    public CompletableFuture<RegistryParcel> addChunk(String name, ParcelChunk chunk) {
        return write(repository -> repository.addChunk(requireParcel(repository, name).id(), chunk));
    }

    public CompletableFuture<RegistryParcel> addChunks(
            String name, Collection<ParcelChunk> chunks) {
        return write(repository -> repository.addChunks(
                requireParcel(repository, name).id(), chunks));
    }

    public CompletableFuture<RegistryParcel> removeChunk(String name, ParcelChunk chunk) {
        return write(repository -> repository.removeChunk(requireParcel(repository, name).id(), chunk));
    }

    public CompletableFuture<Integer> removeChunks(Collection<ParcelChunk> chunks) {
        // No parcel name is involved: the chunks are removed from whichever parcels hold them, and
        // the count comes from the repository.
        return write(repository -> repository.removeChunks(chunks));
    }

    public CompletableFuture<RegistryOwner> createOwner(String name) {
        return write(repository -> repository.createOwner(name));
    }

    public CompletableFuture<RegistryParcel> assignOwner(String parcelName, String ownerName) {
        return write(repository -> {
            RegistryParcel parcel = requireParcel(repository, parcelName);
            // The parcel is looked up first, so when both names are unknown the parcel error is
            // the one reported.
            RegistryOwner owner = repository.findOwnerByName(ownerName)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown owner: " + ownerName));
            return repository.assignOwner(parcel.id(), owner.id());
        });
    }

    public CompletableFuture<RegistryParcel> resetOwner(String parcelName) {
        // A null owner id is how the repository call clears the owner.
        return write(repository -> repository.assignOwner(requireParcel(repository, parcelName).id(), null));
    }

    public CompletableFuture<RegistryParcel> updateLandUse(String name, String landUse) {
        return write(repository -> repository.updateLandUse(requireParcel(repository, name).id(), landUse));
    }

    public CompletableFuture<RegistryParcel> resetLandUse(String name) {
        // The reset helpers delegate to the update methods, so they take the same write path with
        // its recompute and notification.
        return updateLandUse(name, RegistryParcel.DEFAULT_LAND_USE);
    }

    public CompletableFuture<RegistryParcel> updateDescription(String name, String description) {
        return write(repository -> repository.updateDescription(requireParcel(repository, name).id(), description));
    }

    public CompletableFuture<RegistryParcel> resetDescription(String name) {
        return updateDescription(name, "");
    }

    public CompletableFuture<RegistryParcel> updateColor(String name, int color) {
        // The int overload wraps the raw value with ParcelColor.rgb before it reaches the
        // repository.
        return updateColor(name, ParcelColor.rgb(color));
    }

    public CompletableFuture<RegistryParcel> updateColor(String name, ParcelColor color) {
        return write(repository -> repository.updateColor(requireParcel(repository, name).id(), color));
    }

    public CompletableFuture<RegistryParcel> resetColor(String name) {
        return updateColor(name, ParcelColor.rgb(RegistryParcel.DEFAULT_COLOR));
    }

    public CompletableFuture<RegistryParcel> setAutoColor(String name, boolean enabled) {
        // The write's own result is captured before write recomputes automatic colors, so it can
        // carry a stale color. The parcel is therefore read again in a new task queued after the
        // write completes; another task may still run between the two.
        return write(repository -> repository.setAutoColor(requireParcel(repository, name).id(), enabled))
                .thenCompose(ignored -> findParcel(name));
    }

    public CompletableFuture<RegistryParcel> addTag(String name, String tag) {
        return write(repository -> repository.addTag(requireParcel(repository, name).id(), tag));
    }

    public CompletableFuture<RegistryParcel> removeTag(String name, String tag) {
        return write(repository -> repository.removeTag(requireParcel(repository, name).id(), tag));
    }

    public CompletableFuture<RegistryParcel> resetTags(String name) {
        return write(repository -> repository.clearTags(requireParcel(repository, name).id()));
    }

    public CompletableFuture<RegistryParcel> resetMetadata(String name) {
        return write(repository -> repository.resetMetadata(requireParcel(repository, name).id()));
    }

    public CompletableFuture<Integer> assignGroupOwner(String groupName, String ownerName) {
        return write(repository -> {
            // The owner is resolved once, before the group is touched, so an unknown owner fails
            // without updating any member.
            RegistryOwner owner = repository.findOwnerByName(ownerName)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown owner: " + ownerName));
            return updateGroup(repository, groupName, parcelId -> repository.assignOwner(parcelId, owner.id()));
        });
    }

    public CompletableFuture<Integer> resetGroupOwner(String groupName) {
        return write(repository -> updateGroup(repository, groupName,
                parcelId -> repository.assignOwner(parcelId, null)));
    }

    public CompletableFuture<Integer> updateGroupLandUse(String groupName, String landUse) {
        return write(repository -> updateGroup(repository, groupName,
                parcelId -> repository.updateLandUse(parcelId, landUse)));
    }

    public CompletableFuture<Integer> resetGroupLandUse(String groupName) {
        return updateGroupLandUse(groupName, RegistryParcel.DEFAULT_LAND_USE);
    }

    public CompletableFuture<Integer> updateGroupDescription(String groupName, String description) {
        return write(repository -> updateGroup(repository, groupName,
                parcelId -> repository.updateDescription(parcelId, description)));
    }

    public CompletableFuture<Integer> resetGroupDescription(String groupName) {
        return updateGroupDescription(groupName, "");
    }

    public CompletableFuture<Integer> updateGroupColor(String groupName, ParcelColor color) {
        return write(repository -> updateGroup(repository, groupName,
                parcelId -> repository.updateColor(parcelId, color)));
    }

    public CompletableFuture<Integer> resetGroupColor(String groupName) {
        return updateGroupColor(groupName, ParcelColor.rgb(RegistryParcel.DEFAULT_COLOR));
    }

    public CompletableFuture<Integer> setGroupAutoColor(String groupName, boolean enabled) {
        return write(repository -> updateGroup(repository, groupName,
                parcelId -> repository.setAutoColor(parcelId, enabled)));
    }

    public CompletableFuture<Integer> addGroupTag(String groupName, String tag) {
        return write(repository -> updateGroup(repository, groupName, parcelId -> repository.addTag(parcelId, tag)));
    }

    public CompletableFuture<Integer> removeGroupTag(String groupName, String tag) {
        return write(repository -> updateGroup(repository, groupName, parcelId -> repository.removeTag(parcelId, tag)));
    }

    public CompletableFuture<Integer> resetGroupTags(String groupName) {
        // The method reference works because clearTags takes just the parcel id that updateGroup
        // supplies for each member.
        return write(repository -> updateGroup(repository, groupName, repository::clearTags));
    }

    public CompletableFuture<Integer> resetGroupMetadata(String groupName) {
        return write(repository -> updateGroup(repository, groupName, repository::resetMetadata));
    }

    /**
     * Reads are plain submissions with no color recompute and no listener calls.
     */
    private <T> CompletableFuture<T> read(Function<SqliteParcelRepository, T> operation) {
        return submit(operation);
    }

    private <T> CompletableFuture<T> write(
            Function<SqliteParcelRepository, T> operation) {
        return submit(activeRepository -> {
            // The result is taken before recomputation, so an auto-colored entity returned here
            // may still show its pre-recompute color.
            T result = operation.apply(activeRepository);
            // Keep automatic color as a database invariant, not UI-only logic.
            recomputeAutoColors(activeRepository);
            // Listing after the recompute means listeners see the corrected colors, not the
            // intermediate state.
            List<RegistryParcel> parcels = activeRepository.listParcels();
            for (Consumer<List<RegistryParcel>> listener : listeners) {
                // Only RuntimeException is caught, so a failing listener is logged and the write's
                // future still completes with its result. An Error is not caught and fails the
                // future.
                try {
                    listener.accept(parcels);
                } catch (RuntimeException exception) {
                    LOGGER.warn("Registry change listener failed after a committed write", exception);
                }
            }
            return result;
        });
    }

    /** Applies one deterministic recalculation pass from the current snapshot. */
    private static void recomputeAutoColors(SqliteParcelRepository repository) {
        // Ordering by id makes the pass deterministic. The same starting data always recolors
        // parcels in the same sequence.
        List<RegistryParcel> autoParcels = repository.listParcels().stream()
                .filter(RegistryParcel::autoColor)
                .sorted(Comparator.comparing(RegistryParcel::id))
                .toList();
        for (RegistryParcel original : autoParcels) {
            // Each parcel is reloaded rather than taken from the snapshot, so it reflects changes
            // made earlier in this pass.
            RegistryParcel current = repository.findById(original.id()).orElse(null);
            // This skips a parcel that no longer exists or no longer has automatic color enabled
            // when it is reloaded.
            if (current == null || !current.autoColor()) {
                continue;
            }
            // The parcel list is fetched again on every iteration, so colors written earlier in
            // the pass feed later decisions. For example, with auto parcels A and B where A's id
            // sorts first, A is recolored first and B's color is computed against A's new color.
            int color = AutoColorResolver.colorFor(current, repository.listParcels());
            // The update is written only when the color actually changes, so an already settled
            // parcel causes no write.
            if (color != current.color()) {
                repository.updateAutomaticColor(current.id(), color);
            }
        }
    }

    private synchronized <T> CompletableFuture<T> submit(Function<SqliteParcelRepository, T> operation) {
        // After close, operations fail immediately without reaching the executor. The lock is the
        // one closeAsync holds, so a close cannot come between the check and the queueing.
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Registry session is closed"));
        }
        // The join runs on the executor thread after the open task, so it returns at once or
        // rethrows the open failure wrapped in CompletionException.
        return CompletableFuture.supplyAsync(() -> operation.apply(repository.join()), executor);
    }

    private static RegistryParcel requireParcel(SqliteParcelRepository repository, String name) {
        // The IllegalArgumentException is thrown inside the task, so callers see it as the cause
        // of a CompletionException on the returned future.
        return repository.findByName(name)
                .orElseThrow(() -> new IllegalArgumentException("Unknown parcel: " + name));
    }

    private static RegistryParcelGroup requireGroup(SqliteParcelRepository repository, String name) {
        return repository.findGroupByName(name)
                .orElseThrow(() -> new IllegalArgumentException("Unknown group: " + name));
    }

    private static int updateGroup(
            SqliteParcelRepository repository, String name, Consumer<UUID> mutation) {
        // The mutation is applied to each member of the resolved group, and the repository's count
        // becomes the future's value.
        return repository.updateGroupParcels(requireGroup(repository, name).id(), mutation);
    }

    /** Picks a timestamped backup path beside the database that does not exist yet. */
    private Path nextBackupPath() {
        // The UTC timestamp includes milliseconds, so names come from the pattern
        // yyyyMMdd-HHmmss-SSS and separate imports rarely collide.
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")
                .withZone(ZoneOffset.UTC)
                .format(Instant.now());
        // The backup sits in the same directory as the live database under a fixed prefix.
        Path backup = databasePath.resolveSibling("land-registry.backup-" + timestamp + ".sqlite");
        int suffix = 2;
        // On a collision the suffix starts at 2. If the plain name exists, "-2" is tried, then
        // "-3", until a free name is found.
        while (Files.exists(backup)) {
            backup = databasePath.resolveSibling("land-registry.backup-" + timestamp + "-" + suffix++ + ".sqlite");
        }
        return backup;
    }

    /** Rejects backup/import paths that would overwrite or consume the active database. */
    private Path requireExternalPath(Path path, String description) {
        Path normalized = path.toAbsolutePath().normalize();
        // The input is normalized the same way as databasePath, so equivalent spellings of the
        // live file compare equal and are rejected.
        if (normalized.equals(databasePath)) {
            throw new IllegalArgumentException(description + " must not be the active registry database");
        }
        return normalized;
    }

    /**
     * Reports how many parcels the import loaded and where the pre-import backup was written.
     */
    public record DatabaseImportResult(int parcelCount, Path backupPath) {
    }

    @Override
    public void close() {
        // This returns without waiting. Callers that need the close to finish should use
        // closeAsync and wait on its future.
        closeAsync();
    }

    public synchronized CompletableFuture<Void> closeAsync() {
        // compareAndSet lets only the first call schedule the shutdown. Later calls return the
        // same future.
        if (closed.compareAndSet(false, true)) {
            // Queuing the close on the executor means every task accepted before the flag was set
            // finishes first. whenComplete shuts the executor down whether or not the close
            // throws, and any close error still reaches the returned future.
            closeFuture = CompletableFuture.runAsync(() -> repository.join().close(), executor)
                    .whenComplete((ignored, error) -> executor.shutdown());
        }
        return closeFuture;
    }

}
