/*
 * Checks the settings screen opened through Mod Menu: its sliders change the drawn overlays at
 * once, Done or Esc writes the settings file, and the next start reads it back. Stored values
 * outside their range are clamped, and a missing or unreadable value falls back.
 */
package dev.weldevel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.weldevel.HostHarness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LandRegistryConfigTest extends HostHarness {
    private static final Path FILE = GAME.resolve("config/journeymap-land-registry.json");

    @Test
    void slidersApplyLiveSaveOnDoneOrEscapeAndLoadAtNextStart() throws Exception {
        // Slider 1 is parcel opacity and slider 2 border thickness; 0.37 on the second shows as 4
        // px, and the overlay already uses the new stroke and fill before Done is pressed.
        expect(lines("/parcel create Home", "/parcel chunk add Home 0 0", "config", "slide 1 0.6", "slide 2 0.37",
                        "screen", "overlays", "press Done", "screen"),
                "[slider] Parcel opacity: 60%", "[slider] Border thickness: 4 px", "stroke 4.0 #", "0.60 | chunks 0,0",
                "[screen] none");
        assertEquals("{\n  \"parcelOpacity\": 0.6,\n  \"borderThickness\": 4\n}", Files.readString(FILE));
        // Esc saves too, not only Done.
        run("config", "slide 1 0.1", "esc");
        assertEquals(0.1F, LandRegistryConfig.parcelOpacity());
        assertEquals("{\n  \"parcelOpacity\": 0.1,\n  \"borderThickness\": 4\n}", Files.readString(FILE));
        // A hand-edited file takes effect only when the game starts again.
        Files.writeString(FILE, "{\"parcelOpacity\": 0.8, \"borderThickness\": 5}");
        restart();
        expect(lines("config", "screen", "overlays"), "Parcel opacity: 80%", "Border thickness: 5 px",
                "stroke 5.0 #", "0.80 | chunks 0,0");
    }

    @Test
    void storedValuesAreClampedAndMissingOrBadOnesFallBack() throws Exception {
        Files.createDirectories(FILE.getParent());
        // 7 is clamped to 1.0 and -3 to 0; then NaN and an absent thickness fall back to 0.30 and
        // 2.
        Files.writeString(FILE, "{\"parcelOpacity\": 7, \"borderThickness\": -3}");
        LandRegistryConfig.load();
        assertEquals(1.0F, LandRegistryConfig.parcelOpacity());
        assertEquals(0, LandRegistryConfig.borderThickness());
        Files.writeString(FILE, "{\"parcelOpacity\": NaN}");
        LandRegistryConfig.load();
        assertEquals(0.30F, LandRegistryConfig.parcelOpacity());
        assertEquals(2, LandRegistryConfig.borderThickness());
        Files.writeString(FILE, "{\"parcelOpacity\": 0.5, \"borderThickness\": 40}");
        LandRegistryConfig.load();
        // Truncated JSON keeps the values loaded before it: 0.5 and 40 clamped to 10.
        Files.writeString(FILE, "{\"parcelOpacity\": ");
        LandRegistryConfig.load();
        assertEquals(0.5F, LandRegistryConfig.parcelOpacity());
        assertEquals(10, LandRegistryConfig.borderThickness());
    }
}
