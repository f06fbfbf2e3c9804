/*
 * Tests the SQLite parcel repository directly, on a new database file per test in a JUnit
 * temporary folder opened for world id "world". It covers the schema version written to and
 * demanded of a file, per-dimension chunk claims that roll back as a whole, names unique
 * regardless of case, how deleting groups and parcels affects each other, group updates that
 * succeed or fail as one, and export and import that replace everything or nothing.
 */
package dev.weldevel.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldevel.domain.ParcelChunk;
import dev.weldevel.domain.ParcelColor;
import dev.weldevel.domain.RegistryParcel;
import dev.weldevel.domain.RegistryParcelGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteParcelRepositoryTest {
    private static final ParcelChunk ORIGIN = new ParcelChunk("minecraft:overworld", 0, 0);

    @TempDir
    Path folder;
    private SqliteParcelRepository repository;

    @BeforeEach
    void open() {
        repository = SqliteParcelRepository.open(folder.resolve("registry.sqlite"), "world");
    }

    @AfterEach
    void close() {
        repository.close();
    }

    private static int userVersion(Path file) throws Exception {
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             var results = connection.createStatement().executeQuery("PRAGMA user_version")) {
            return results.getInt(1);
        }
    }

    /**
     * Always creates a group named Farms, so it can be called only once per test.
     */
    private RegistryParcelGroup groupOf(RegistryParcel... parcels) {
        var group = repository.createGroup("Farms");
        for (RegistryParcel parcel : parcels) {
            repository.addParcelToGroup(group.id(), parcel.id());
        }
        return group;
    }

    /**
     * A new file is migrated to schema 4 and stores the world id; a file already marked 5 is
     * refused, with the reason on the exception's cause.
     */
    @Test
    void newFileMigratesToVersionFourAndNewerSchemaIsRefused() throws Exception {
        assertEquals(4, userVersion(folder.resolve("registry.sqlite")));
        assertEquals("world", repository.metadata("world_id"));
        Path newer = folder.resolve("newer.sqlite");
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + newer)) {
            connection.createStatement().execute("PRAGMA user_version = 5");
        }
        var refused = assertThrows(IllegalStateException.class, () -> SqliteParcelRepository.open(newer, "world"));
        assertTrue(refused.getCause().getMessage().contains("Registry schema 5 is newer than supported version 4"));
    }

    /**
     * The batch with one taken chunk adds neither chunk, and the failed createParcelWithChunks
     * leaves no Quarry; the same coordinates in the nether are free because claims are per
     * dimension.
     */
    @Test
    void chunkClaimedTwiceIsRefusedAndANewParcelWithItRollsBack() {
        RegistryParcel home = repository.createParcel("Home", "Custom", 0x112233);
        repository.addChunk(home.id(), ORIGIN);
        RegistryParcel farm = repository.createParcel("Farm", "Custom", 0x445566);
        var conflict = assertThrows(ChunkConflictException.class,
                () -> repository.addChunks(farm.id(), List.of(new ParcelChunk("minecraft:overworld", 1, 0), ORIGIN)));
        assertEquals("Chunk 0, 0 in minecraft:overworld already belongs to another parcel", conflict.getMessage());
        assertEquals(Set.of(), repository.findById(farm.id()).orElseThrow().chunks());
        assertThrows(IllegalStateException.class,
                () -> repository.createParcelWithChunks("Quarry", "Custom", ParcelColor.rgb(0), List.of(ORIGIN)));
        assertTrue(repository.findByName("Quarry").isEmpty());
        repository.addChunk(farm.id(), new ParcelChunk("minecraft:the_nether", 0, 0));
    }

    /**
     * Names are trimmed on create, and parcel and group names alike collide regardless of case.
     */
    @Test
    void namesAreUniqueRegardlessOfCase() {
        RegistryParcel farm = repository.createParcel("  Stone Farm ", "Custom", 0);
        assertEquals("Stone Farm", farm.name());
        assertEquals(farm.id(), repository.findByName("STONE FARM").orElseThrow().id());
        assertThrows(IllegalStateException.class, () -> repository.createParcel("stone farm", "Custom", 0));
        repository.createGroup("Farms");
        assertThrows(IllegalStateException.class, () -> repository.createGroup("FARMS"));
        assertTrue(repository.findGroupByName("farms").isPresent());
    }

    /**
     * Deleting a parcel removes it from its group; deleting the group keeps Home; deleting it a
     * second time throws IllegalArgumentException.
     */
    @Test
    void deletedGroupKeepsItsParcelsAndDeletedParcelLeavesItsGroup() {
        RegistryParcel home = repository.createParcel("Home", "Custom", 0);
        RegistryParcel farm = repository.createParcel("Farm", "Custom", 0);
        var farms = groupOf(home, farm);
        repository.deleteParcel(farm.id());
        assertEquals(Set.of(home.id()), repository.findGroupById(farms.id()).orElseThrow().parcelIds());
        repository.deleteGroup(farms.id());
        assertEquals(List.of("Home"), repository.listParcels().stream().map(RegistryParcel::name).toList());
        assertThrows(IllegalArgumentException.class, () -> repository.deleteGroup(farms.id()));
    }

    /**
     * Farm's blank land use fails after Home was already changed, yet no parcel keeps the new
     * color or Crops, so the whole group update was undone; a valid action returns the member
     * count, 2.
     */
    @Test
    void groupUpdateRollsBackWholeWhenOneStepFails() {
        RegistryParcel home = repository.createParcel("Home", "Custom", 0);
        RegistryParcel farm = repository.createParcel("Farm", "Custom", 0);
        var farms = groupOf(home, farm);
        assertThrows(IllegalArgumentException.class, () -> repository.updateGroupParcels(farms.id(), parcelId -> {
            repository.updateColor(parcelId, new ParcelColor(0xABCDEF, null));
            repository.updateLandUse(parcelId, parcelId.equals(home.id()) ? "Crops" : " ");
        }));
        for (RegistryParcel parcel : repository.listParcels()) {
            assertEquals(0, parcel.color());
            assertEquals("Custom", parcel.landUse());
        }
        assertEquals(2, repository.updateGroupParcels(farms.id(), parcelId -> repository.addTag(parcelId, "crops")));
    }

    /**
     * Import replaces everything: Home returns with its id, chunk, tag and group membership, and
     * Other is gone; a text file or a missing file is refused and the data stays as imported.
     */
    @Test
    void importReplacesAllDataAndRefusesADamagedFileKeepingTheData() throws Exception {
        RegistryParcel home = repository.createParcel("Home", "Custom", 0x123456);
        repository.addChunk(home.id(), ORIGIN);
        repository.addTag(home.id(), "old");
        groupOf(home);
        Path export = repository.exportDatabase(folder.resolve("exports/home.sqlite"));
        repository.deleteParcel(home.id());
        repository.createParcel("Other", "Custom", 0);

        assertEquals(1, repository.importDatabase(export));
        RegistryParcel imported = repository.findByName("Home").orElseThrow();
        assertEquals(home.id(), imported.id());
        assertEquals(Set.of(ORIGIN), imported.chunks());
        assertEquals(Set.of("old"), imported.tags());
        assertEquals(Set.of(home.id()), repository.findGroupByName("Farms").orElseThrow().parcelIds());
        assertTrue(repository.findByName("Other").isEmpty());

        Path damaged = Files.writeString(folder.resolve("damaged.sqlite"), "not a database at all, only text");
        assertThrows(IllegalStateException.class, () -> repository.importDatabase(damaged));
        assertThrows(IllegalArgumentException.class, () -> repository.importDatabase(folder.resolve("missing.sqlite")));
        assertEquals(List.of(imported), repository.listParcels());
    }
}
