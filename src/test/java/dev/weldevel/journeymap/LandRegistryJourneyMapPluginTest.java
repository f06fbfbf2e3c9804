/*
 * Drives the mod through HostHarness scripts of host inputs: slash commands, map clicks,
 * popup-menu paths, typed text, button presses, and start, stop and dimension events. Each expect
 * pairs a script with output fragments, and the scripts run in order, so later steps depend on
 * earlier ones. Most tests first seed parcels with commands. Map and menu coordinates are blocks,
 * so x, z lands in chunk floor(x / 16), floor(z / 16); for example, 40 0 is chunk 2, 0 and -1 -17
 * is chunk -1, -2.
 */
package dev.weldevel.journeymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldevel.HostHarness;

import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The map plug-in's jobs, through JourneyMap's events, the popup menu and the screens. */
class LandRegistryJourneyMapPluginTest extends HostHarness {
    private static final String MENU = "menu Land Registry > ";

    @Test
    void modLoadsItsCommandsPluginAndSettingsScreen() throws Exception {
        // With nothing registered, the parcel display starts on and chunk selection starts off.
        // The settings screen shows an opacity of 30% and a border of 2 px, which matches the 2.0
        // stroke expected in the overlay test.
        expect(lines("/parcel list", "map", "buttons", "config", "screen"), "No parcels registered.",
                "[button] Parcels On (on) Toggle parcel displays", "[button] Selecting Chunks (off)",
                "[screen] JourneyMap Land Registry\n[text] JourneyMap Land Registry", "[slider] Parcel opacity: 30%", "[slider] Border thickness: 2 px");
    }

    @Test
    void registryOpensWhenMappingStartsAndClosesWhenItStops() throws Exception {
        run("/parcel create Home");
        assertTrue(Files.exists(GAME.resolve("journeymap/data/example/journeymap_land_registry/land-registry.sqlite")));
        // After stop, commands fail and tab completion is empty. After start, Home is listed
        // again, so stopping closes the registry without clearing it, and the restart below shows
        // the parcel is read back from storage.
        expect(lines("stop", "/parcel list", "tab /parcel info ", "start", "/parcel list"),
                "[error] The land registry is unavailable outside a mapped world.", "[suggestions] \n", "Home (0 chunks)");
        restart();
        expect(lines("/parcel list"), "Home (0 chunks)");
    }

    @Test
    void overlaysFollowEveryChangeDimensionAndToggle() throws Exception {
        // Home gets chunks 0, 0 and 1, 0, which touch, plus 5, 5 far away, so its overlays split
        // into two shapes.
        String drawn = run("/parcel create Home", "/parcel chunk add Home 0 0", "/parcel chunk add Home 1 0",
                "/parcel chunk add Home 5 5", "/parcel color set Home FF000080", "/parcel owner create Bob",
                "/parcel owner set Home Bob", "overlays");
        // Alpha 0x80 gives a fill opacity of 128 / 255, shown as 0.50, while the stroke uses the
        // RGB alone. The count of 3 chunks is the whole parcel's, repeated on each overlay.
        String overlay = "[overlay] Land Registry | Home | Bob | Custom | 3 chunks | stroke 2.0 #FF0000 | fill #FF0000 0.50 | chunks ";
        // split returns one more piece than there are matches, so exactly two overlays carry this
        // header: one for the joined 0, 0 and 1, 0 block and, by the next line, one holding only
        // 5, 5.
        assertEquals(2, drawn.split(Pattern.quote(overlay)).length - 1);
        assertTrue(drawn.contains(overlay + "5,5\n"));
        // The Nether shows none of Home's chunks. Back in the overworld, pressing Parcels On hides
        // the overlays until the button, now Parcels Off, is pressed again.
        assertFalse(run("dim minecraft:the_nether", "overlays").contains("[overlay]"));
        assertFalse(run("dim minecraft:overworld", "map", "button Parcels On", "overlays").contains("[overlay]"));
        expect(lines("buttons", "button Parcels Off", "overlays"), "[button] Parcels Off (off)", "[overlay] Land Registry | Home");
        assertFalse(run("stop", "overlays").contains("[overlay]"));
    }

    @Test
    void chunkSelectionTogglesHighlightsAndClears() throws Exception {
        // Chunks 40 0 and 40 15 are both chunk 2, 0, so the second click deselects it and only
        // chunk -1, -2 remains, drawn as a Selection overlay.
        expect(lines("map", "button Select Chunks", "click -1 -17", "click 40 0", "click 40 15", "buttons", "overlays"),
                "[button] Select Chunks (on) Left-click chunks to toggle selection / 1 chunks selected",
                "[overlay] Land Registry Selection |  | Selected chunk [-1, -2]");
        // Clicking 40 0 reselects chunk 2, 0, giving two. Turning selection off clears it, and a
        // click while it is off selects nothing.
        expect(lines("click 40 0", "buttons", "button Select Chunks", "buttons", "overlays", "click 0 0", "buttons"),
                "2 chunks selected", "Selecting Chunks (off) Enable multi-chunk selection / 0 chunks selected",
                "Selecting Chunks (off) Enable multi-chunk selection / 0 chunks selected");
        assertFalse(run("overlays").contains("Selection"));
    }

    @Test
    void parcelsMenu() throws Exception {
        // Home holds chunk 1, 0, and the clicks select chunks 0, 1 and 0, 2.
        run("/parcel create Home", "/parcel chunk add Home 1 0", "map", "button Select Chunks", "click 0 16", "click 0 32");
        // Create takes the two selected chunks, not the clicked one, and then clears the
        // selection. Menu targets 20 0 and 500 0 are chunks 1, 0 (Home) and 31, 0 (no parcel). The
        // search screen opened at 0 16 starts with New Land, the parcel at chunk 0, 1.
        expect(lines(MENU + "Parcels > Create parcel for chunk... @ 0 0", "screen", "type New Land",
                        "press Create and add chunk", "buttons", MENU + "Parcels > List parcels @ 0 0",
                        MENU + "Parcels > Parcel information at chunk @ 20 0", MENU + "Parcels > Parcel information at chunk @ 500 0",
                        MENU + "Parcels > Find parcel information... @ 0 16", "screen", "type ho", "press Home"),
                "[text] 2 selected chunks", "[button] Create and add chunk (inactive)",
                "Created parcel New Land with 2 chunks.", "0 chunks selected", "Home (1 chunks), New Land (2 chunks)",
                "Parcel: Home", "Owner: Unowned | Designated use: Custom", "Description: None", "Tags: None | Chunks: 1",
                "Selected chunk: 1, 0", "No registered parcel at this chunk.",
                "[screen] Parcel information\n[text] Parcel information", "[field] New Land (hint Search...) (focused)", "Parcel: Home");
        // Rename stays inactive for a blank name. The delete prompt opened at 20 0 names Cottage
        // with its one chunk, and pressing No keeps it.
        expect(lines(MENU + "Parcels > Rename parcel... @ 20 0", "press Home", "screen", "type  ", "screen",
                        "type Cottage", "press Rename", MENU + "Parcels > Delete parcel at chunk... @ 20 0", "screen",
                        "press No", MENU + "Parcels > Delete parcel... @ 500 0", "type land", "press New Land", "press Yes",
                        "/parcel list"),
                "[field] Home (hint Parcel name) (focused)", "[button] Rename (inactive)", "Renamed parcel to Cottage.",
                "[text] Delete Cottage and all 1 of its chunks?",
                "Deleted parcel New Land.", "[chat] Cottage (1 chunks)");
    }

    @Test
    void chunksMenu() throws Exception {
        run("/parcel create Home", "/parcel create Farm", "/parcel chunk add Farm 3 0");
        // Chunk 3, 0 belongs to Farm, so adding it to Home fails. At 40 0 one chunk is added, but
        // with two chunks selected the same menu adds those instead. The final counts show that
        // the last removal, at 48 0, took chunk 3, 0 from Farm.
        expect(lines(MENU + "Chunks > Add chunk to parcel... @ 48 0", "screen", "type ho", "press Home",
                        MENU + "Chunks > Add chunk to parcel... @ 40 0", "press Home", "map", "button Select Chunks",
                        "click 0 16", "click 0 32", MENU + "Chunks > Add chunk to parcel... @ 40 0", "press Home",
                        "click 0 16", MENU + "Chunks > Remove selected chunks @ 40 0", MENU + "Chunks > Remove selected chunks @ 48 0",
                        "click 0 32", MENU + "Chunks > Clear selection @ 0 0", "buttons", "/parcel list"),
                "[field] Farm (hint Search...)", "Land registry error: Chunk 3, 0 in minecraft:overworld already belongs to another parcel",
                "Added 1 chunk to Home.", "Added 2 chunks to Home.", "Removed 1 selected chunk.",
                "Removed 1 selected chunk.", "0 chunks selected", "Farm (0 chunks), Home (2 chunks)");
    }

    @Test
    void ownersMenu() throws Exception {
        run("/parcel create Home");
        // Set owner only reports that no owners exist until Bob is created. Create stays inactive
        // until a name is typed.
        expect(lines(MENU + "Owners > List owners @ 0 0", MENU + "Owners > Set owner... @ 0 0", "press Home",
                        MENU + "Owners > Create owner... @ 0 0", "screen", "type Bob", "press Create",
                        MENU + "Owners > List owners @ 0 0", MENU + "Owners > Set owner... @ 0 0", "press Home", "screen",
                        "press Bob", MENU + "Owners > Reset owner... @ 0 0", "press Home"),
                "No owners registered.", "No owners registered.", "[screen] Create owner\n[text] Create owner", "[button] Create (inactive)",
                "Created owner Bob.", "[chat] Bob\n", "[screen] Set owner for Home", "Assigned Bob to Home.",
                "Reset owner for Home.");
    }

    @Test
    void landUseDescriptionColorTagsAndResetMenus() throws Exception {
        run("/parcel create Home", "/parcel chunk add Home 0 0");
        // The five-digit color is refused on the screen, and Save stays active for another try.
        expect(lines(MENU + "Land use > Set land use... @ 0 0", "press Home", "screen", "type Farming", "press Save",
                        MENU + "Land use > Reset land use... @ 0 0", "press Home",
                        MENU + "Description > Set description... @ 0 0", "press Home", "type A fine house", "press Save",
                        MENU + "Description > Reset description... @ 0 0", "press Home",
                        MENU + "Color > Set color... @ 0 0", "press Home", "type 12345", "press Save", "screen",
                        "type 33669980", "press Save", MENU + "Color > Reset color... @ 0 0", "press Home",
                        MENU + "Color > Toggle auto-color... @ 0 0", "press Home"),
                "[screen] Set land use", "Set Home land use to Farming.", "Reset Home land use.",
                "Set description for Home.", "Reset description for Home.",
                "[text] Error: Color must be a six-digit RGB or eight-digit RGBA hex value.", "[button] Save\n",
                "Set Home color to #33669980.", "Reset Home color.", "Enabled auto-color for Home.");
        // Removing FARM drops the tag added as farm, so tag matching ignores case. Resetting all
        // metadata clears the owner and the auto-color enabled above.
        expect(lines(MENU + "Tags > Add tag... @ 0 0", "press Home", "type farm", "press Add",
                        MENU + "Tags > Add tag... @ 0 0", "press Home", "type old", "press Add",
                        MENU + "Tags > Remove tag... @ 0 0", "press Home", "type FARM", "press Remove", "/parcel info Home",
                        MENU + "Tags > Clear tags... @ 0 0", "press Home", "/parcel owner create Bob",
                        "/parcel owner set Home Bob", MENU + "Reset all parcel metadata... @ 0 0", "press Home",
                        "/parcel info Home"),
                "Added tag to Home.", "Removed tag from Home.", "tags: old", "Cleared tags for Home.",
                "Reset metadata for Home.", "Home | owner: unowned | use: Custom | color: #00FFFF (auto: off)");
    }

    @Test
    void groupsMenu() throws Exception {
        run("/parcel create Home", "/parcel create Farm", "/parcel chunk add Home 0 0", "/parcel owner create Bob");
        // Farm is found by typing fa. The group information lists members as Farm, Home.
        expect(lines(MENU + "Groups > List groups @ 0 0", MENU + "Groups > Group information... @ 0 0",
                        MENU + "Groups > Create group... @ 0 0", "type Farms", "press Create",
                        MENU + "Groups > Membership > Add parcel... @ 0 0", "press Farms", "press Home",
                        MENU + "Groups > Membership > Add parcel... @ 0 0", "press Farms", "type fa", "press Farm",
                        MENU + "Groups > Group information... @ 0 0", "press Farms", MENU + "Groups > List groups @ 0 0"),
                "No parcel groups registered.", "No parcel groups registered.", "Created parcel group Farms.",
                "Added Home to Farms.", "Added Farm to Farms.", "Parcel group: Farms", "Parcels: Farm, Home",
                "Farms (2 parcels)");
        // Each group action applies to every member, so each message counts 2 parcels. The
        // six-digit color 123456 is accepted.
        expect(lines(MENU + "Groups > Owner > Set owner... @ 0 0", "press Farms", "press Bob",
                        MENU + "Groups > Owner > Reset owner... @ 0 0", "press Farms",
                        MENU + "Groups > Land use > Set land use... @ 0 0", "press Farms", "type Crops", "press Save",
                        MENU + "Groups > Land use > Reset land use... @ 0 0", "press Farms",
                        MENU + "Groups > Description > Set description... @ 0 0", "press Farms", "type Wide", "press Save",
                        MENU + "Groups > Description > Reset description... @ 0 0", "press Farms",
                        MENU + "Groups > Color > Set color... @ 0 0", "press Farms", "type 123456", "press Save",
                        MENU + "Groups > Color > Reset color... @ 0 0", "press Farms",
                        MENU + "Groups > Color > Enable auto-color... @ 0 0", "press Farms",
                        MENU + "Groups > Color > Disable auto-color... @ 0 0", "press Farms",
                        MENU + "Groups > Tags > Add tag... @ 0 0", "press Farms", "type crops", "press Add",
                        MENU + "Groups > Tags > Remove tag... @ 0 0", "press Farms", "type crops", "press Remove",
                        MENU + "Groups > Tags > Clear tags... @ 0 0", "press Farms",
                        MENU + "Groups > Reset parcel metadata... @ 0 0", "press Farms"),
                "Set owner for 2 parcels in Farms.", "Reset owner for 2 parcels in Farms.", "Updated for 2 parcels in Farms.",
                "Reset land use for 2 parcels in Farms.", "Updated for 2 parcels in Farms.",
                "Reset description for 2 parcels in Farms.", "Updated for 2 parcels in Farms.",
                "Reset color for 2 parcels in Farms.", "Enabled auto-color for 2 parcels in Farms.",
                "Disabled auto-color for 2 parcels in Farms.", "Updated for 2 parcels in Farms.",
                "Updated for 2 parcels in Farms.", "Cleared tags for 2 parcels in Farms.",
                "Reset metadata for 2 parcels in Farms.");
        // Removing Home first leaves one member for the delete prompt. Deleting the group keeps
        // both parcels and their chunks.
        expect(lines(MENU + "Groups > Membership > Remove parcel... @ 0 0", "press Farms", "screen", "press Home",
                        MENU + "Groups > Rename group... @ 0 0", "press Farms", "type Fields", "press Rename",
                        MENU + "Groups > Delete group... @ 0 0", "press Fields", "screen", "press Yes", "/parcel list"),
                "[screen] Remove parcel from Farms", "[field] Home", "Removed Home from Farms.",
                "Renamed parcel group to Fields.", "[text] Delete Fields? Its 1 parcels will be kept.",
                "Deleted parcel group Fields.", "Farm (0 chunks), Home (1 chunks)");
    }

    @Test
    void databaseMenu() throws Exception {
        run("/parcel create Home");
        // Export reports the resolved absolute path and refuses the active registry file. On
        // import, No returns to the import screen with the path kept, and Yes restores Home, which
        // was deleted just before. A missing file fails with its resolved path and leaves Import
        // active.
        expect(lines(MENU + "Database > Export database... @ 0 0", "type backups/one.sqlite", "press Export",
                        MENU + "Database > Export database... @ 0 0",
                        "type journeymap/data/example/journeymap_land_registry/land-registry.sqlite", "press Export",
                        "screen", "esc", "/parcel delete Home", MENU + "Database > Import database... @ 0 0",
                        "type backups/one.sqlite", "press Import", "screen", "press No", "screen", "press Import",
                        "press Yes", "screen", "/parcel list", MENU + "Database > Import database... @ 0 0",
                        "type missing.sqlite", "press Import", "press Yes", "screen"),
                "Exported land registry database to " + GAME.resolve("backups/one.sqlite") + ".",
                "[text] Error: Export destination must not be the active registry database",
                "[screen] Import land registry database?", "[screen] Import land registry database\n",
                "[field] backups/one.sqlite", "Imported 1 parcels. Previous database backed up to ",
                "[screen] none", "Home (0 chunks)",
                "[text] Error: Import database does not exist: " + GAME.resolve("missing.sqlite"), "[button] Import\n");
    }
}
