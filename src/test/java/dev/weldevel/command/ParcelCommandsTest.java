/*
 * Drives the /parcel chat commands through the example host exactly as typed lines, each test
 * starting from an empty world that the harness makes before it. expect runs the lines and then
 * checks that each fragment appears after the previous one in the printed output, so the order of
 * fragments mirrors the order of the lines. Failures show up as [error] lines because the host
 * turns command exceptions into sendError output instead of throwing.
 */
package dev.weldevel.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldevel.HostHarness;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The /parcel commands, typed in chat as a player would. */
class ParcelCommandsTest extends HostHarness {
    /**
     * The player starts at block 0 64 0, so the bare /parcel reports chunk 0, 0 until that chunk
     * is added; info finds "stone farm" regardless of case, and an unknown name yields an error.
     */
    @Test
    void infoAtPlayerChunkByNameAndList() throws Exception {
        // The name is quoted because coordinates may follow it; without coordinates the chunk
        // under the player is added.
        expect(lines("/parcel", "/parcel list", "/parcel create Stone Farm", "/parcel chunk add \"Stone Farm\"",
                        "/parcel", "/parcel info stone farm", "/parcel info Nowhere", "/parcel list"),
                "No parcel registered at current chunk 0, 0.", "No parcels registered.",
                "Stone Farm | owner: unowned | use: Custom | color: #", "(auto: on) | chunks: 1 | tags: ",
                "Stone Farm | owner: unowned", "[error] Unknown parcel: Nowhere", "Stone Farm (1 chunks)");
    }

    /**
     * The second create differs only in case and is refused; rename takes the old name quoted and
     * the rest of the line as the new name.
     */
    @Test
    void createRenameDelete() throws Exception {
        expect(lines("/parcel create Stone Farm", "/parcel create stone farm", "/parcel rename \"Stone Farm\" Quarry Pit",
                        "/parcel list", "/parcel delete Quarry Pit", "/parcel list"),
                "Created parcel Stone Farm", "[error] Unable to create parcel", "Renamed parcel to Quarry Pit",
                "Quarry Pit (0 chunks)", "Deleted parcel Quarry Pit", "No parcels registered.");
    }

    /**
     * tp -40 -60 puts the player in chunk -3, -4, since -40 / 16 floors to -3 and -60 / 16 to -4;
     * Farm then cannot claim that chunk, "x" fails integer parsing, and the list is sorted by
     * name.
     */
    @Test
    void chunksAtPlayerOrGivenCoordinatesAndConflicts() throws Exception {
        expect(lines("/parcel create Home", "/parcel create Farm", "tp -40 -60", "/parcel chunk add Home",
                        "/parcel chunk add Farm -3 -4", "/parcel chunk add Farm 5 -6", "/parcel chunk add Farm x 1",
                        "/parcel chunk remove Home", "/parcel list"),
                "Added chunk -3, -4 to Home", "[error] Chunk -3, -4 in minecraft:overworld already belongs to another parcel",
                "Added chunk 5, -6 to Farm", "[error] Expected integer", "Removed chunk -3, -4 from Home",
                "Farm (1 chunks), Home (0 chunks)");
    }

    /**
     * Owner names with spaces work as the last argument; an unknown owner is an error, and reset
     * takes the owner off the parcel while the owner itself stays listed.
     */
    @Test
    void owners() throws Exception {
        expect(lines("/parcel owner list", "/parcel owner create Alice Smith", "/parcel create Home",
                        "/parcel owner set Home Alice Smith", "/parcel owner set Home Nobody", "/parcel info Home",
                        "/parcel owner reset Home", "/parcel owner list"),
                "No owners registered.", "Created owner Alice Smith", "Assigned Alice Smith to Home",
                "[error] Unknown owner: Nobody", "owner: Alice Smith", "Reset owner for Home", "Alice Smith");
    }

    @Test
    void landUseAndDescription() throws Exception {
        expect(lines("/parcel create Home", "/parcel use set Home Farming land", "/parcel use reset Home",
                        "/parcel description set Home Nice place", "/parcel description reset Home"),
                "Set Home land use to Farming land", "Reset Home land use to Custom", "Set description for Home",
                "Reset description for Home");
    }

    /**
     * Both six-digit RGB and eight-digit RGBA values are accepted; five digits are rejected, and
     * reset brings back #00FFFF.
     */
    @Test
    void colorsManualAndAutomatic() throws Exception {
        expect(lines("/parcel create Home", "/parcel color set Home FF800080", "/parcel info Home",
                        "/parcel color set Home 12345", "/parcel color reset Home", "/parcel color auto enable Home",
                        "/parcel color auto disable Home"),
                "Set Home color to #FF800080", "color: #FF800080 (auto: off)",
                "[error] Color must be a six-digit RGB or eight-digit RGBA hex value.", "Reset Home color to #00FFFF",
                "Enabled auto-color for Home", "Disabled auto-color for Home");
    }

    /**
     * Tag removal ignores case, so FARM removes Farm and leaves "old"; the full reset restores the
     * default color and the trailing newline in the last fragment proves the tag list is empty.
     */
    @Test
    void tagsAndMetadataReset() throws Exception {
        expect(lines("/parcel create Home", "/parcel color set Home 112233", "/parcel tag add Home Farm",
                        "/parcel tag add Home old", "/parcel tag remove Home FARM", "/parcel info Home",
                        "/parcel tag reset Home", "/parcel tag add Home new", "/parcel reset Home", "/parcel info Home"),
                "Added tag Farm to Home", "Removed tag FARM from Home", "tags: old", "Cleared tags for Home",
                "Reset metadata for Home", "color: #00FFFF (auto: off) | chunks: 0 | tags: \n");
    }

    /**
     * Group info lists its parcels by name, deleting the group leaves both parcels registered, and
     * the renamed two-word group must be quoted once another argument follows.
     */
    @Test
    void groups() throws Exception {
        expect(lines("/parcel group list", "/parcel create Home", "/parcel create Stone Farm", "/parcel group create Farms",
                        "/parcel group add Farms Stone Farm", "/parcel group add Farms Home", "/parcel group info Farms",
                        "/parcel group rename Farms Big Fields", "/parcel group remove \"Big Fields\" Home",
                        "/parcel group list", "/parcel group delete \"Big Fields\"", "/parcel group list", "/parcel list"),
                "No parcel groups registered.", "Created parcel group Farms", "Added Stone Farm to Farms",
                "Farms | parcels: Home, Stone Farm", "Renamed parcel group to Big Fields", "Removed Home from Big Fields",
                "Big Fields (1 parcels)", "Deleted parcel group Big Fields", "No parcel groups registered.",
                "Home (0 chunks), Stone Farm (0 chunks)");
    }

    /**
     * Every group command applies to each member parcel and reports the count, here 2; Farm's info
     * then shows the owner, use, color and tag set through the group.
     */
    @Test
    void groupMetadata() throws Exception {
        expect(lines("/parcel create Home", "/parcel create Farm", "/parcel owner create Bob", "/parcel group create Farms",
                        "/parcel group add Farms Home", "/parcel group add Farms Farm",
                        "/parcel group owner set Farms Bob", "/parcel group use set Farms Crops",
                        "/parcel group description set Farms Wide", "/parcel group color set Farms 00FF00",
                        "/parcel group tag add Farms crops", "/parcel info Farm",
                        "/parcel group tag remove Farms crops", "/parcel group color set Farms 12345",
                        "/parcel group color auto enable Farms", "/parcel group color auto disable Farms",
                        "/parcel group owner reset Farms", "/parcel group use reset Farms",
                        "/parcel group description reset Farms", "/parcel group color reset Farms",
                        "/parcel group tag reset Farms", "/parcel group reset Farms", "/parcel group reset Nothing"),
                "Set owner for 2 parcels in Farms", "Set land use for 2 parcels in Farms",
                "Set description for 2 parcels in Farms", "Set color for 2 parcels in Farms",
                "Added tag for 2 parcels in Farms", "Farm | owner: Bob | use: Crops | color: #00FF00 (auto: off) | chunks: 0 | tags: crops",
                "Removed tag for 2 parcels in Farms", "[error] Color must be", "Enabled auto-color for 2 parcels in Farms",
                "Disabled auto-color for 2 parcels in Farms", "Reset owner for 2 parcels in Farms",
                "Reset land use for 2 parcels in Farms", "Reset description for 2 parcels in Farms",
                "Reset color for 2 parcels in Farms", "Cleared tags for 2 parcels in Farms",
                "Reset metadata for 2 parcels in Farms", "[error] Unknown group: Nothing");
    }

    @Test
    void exportAndImport() throws Exception {
        // The same path getDataPath builds for mod id journeymap_land_registry, i.e. the database
        // the session has open.
        String live = "journeymap/data/example/journeymap_land_registry/land-registry.sqlite";
        // Relative export and import paths are resolved against the game directory; both
        // directions refuse the live database, and after the import the list ends right after
        // Home, so Other is gone.
        expect(lines("/parcel create Home", "/parcel export backups/home.sqlite", "/parcel export " + live,
                        "/parcel delete Home", "/parcel create Other", "/parcel import backups/home.sqlite",
                        "/parcel import " + live, "/parcel list"),
                "Exported land registry database to " + GAME.resolve("backups/home.sqlite"),
                "[error] Export destination must not be the active registry database",
                "Imported 1 parcels. Previous database backed up to ", "land-registry.backup-",
                "[error] Import source must not be the active registry database", "[chat] Home (0 chunks)\n");
        assertTrue(Files.exists(GAME.resolve("backups/home.sqlite")));
    }

    /**
     * Names with spaces are suggested quoted where another argument follows (rename, group owner
     * set) and bare where the name is last (group reset); "a" finds Alice regardless of case, and
     * "ch" completes the literal chunk.
     */
    @Test
    void nameSuggestionsQuotedWhereAnotherArgumentFollows() throws Exception {
        expect(lines("/parcel create Stone Farm", "/parcel create Home", "/parcel owner create Alice",
                        "/parcel group create Big Farms", "tab /parcel info ", "tab /parcel rename \"Sto",
                        "tab /parcel rename ", "tab /parcel owner set Home a", "tab /parcel group owner set ",
                        "tab /parcel group reset b", "tab /parcel ch"),
                "[suggestions] Home, Stone Farm\n", "[suggestions] \"Stone Farm\"\n", "[suggestions] Home, \"Stone Farm\"\n",
                "[suggestions] Alice\n", "[suggestions] \"Big Farms\"\n", "[suggestions] Big Farms\n", "[suggestions] chunk\n");
    }
}
