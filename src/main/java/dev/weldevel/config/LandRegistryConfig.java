/*
 * Holds two client settings, parcel opacity and border thickness, as static state, reads them from
 * a JSON file in the loader's config directory and writes them back. load leaves the current
 * values when the file is missing or cannot be read. The setters clamp their input and run every
 * registered listener only when the stored value actually changes. The setters never write the
 * file; it changes only when save is called.
 */
package dev.weldevel.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.weldevel.LandRegistryClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

public final class LandRegistryConfig {
    private static final float DEFAULT_PARCEL_OPACITY = 0.30F;
    private static final int DEFAULT_BORDER_THICKNESS = 2;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("journeymap-land-registry.json");
    /**
     * Copy-on-write, so a listener may register while the list is being iterated without breaking
     * the forEach in the setters.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private static float parcelOpacity = DEFAULT_PARCEL_OPACITY;
    private static int borderThickness = DEFAULT_BORDER_THICKNESS;

    private LandRegistryConfig() {
    }

    public static void load() {
        if (!Files.exists(CONFIG_PATH)) {
            return;
        }

        try (var reader = Files.newBufferedReader(CONFIG_PATH)) {
            // Gson yields null for an empty file, so an empty file keeps the current values.
            var stored = GSON.fromJson(reader, StoredConfig.class);
            if (stored != null) {
                // Both fields are boxed, so a file lacking one reads it as null and gets its
                // default (0.30 or 2) rather than 0.
                parcelOpacity = stored.parcelOpacity == null ? DEFAULT_PARCEL_OPACITY : clamp(stored.parcelOpacity);
                borderThickness = stored.borderThickness == null
                        ? DEFAULT_BORDER_THICKNESS : clampBorderThickness(stored.borderThickness);
            }
        } catch (IOException | RuntimeException exception) {
            LandRegistryClient.LOGGER.warn("Unable to load land registry configuration", exception);
        }
    }

    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (var writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(new StoredConfig(parcelOpacity, borderThickness), writer);
            }
        } catch (IOException exception) {
            LandRegistryClient.LOGGER.warn("Unable to save land registry configuration", exception);
        }
    }

    public static float parcelOpacity() {
        return parcelOpacity;
    }

    public static void setParcelOpacity(float opacity) {
        var clampedOpacity = clamp(opacity);
        // Equal values return early, so listeners run only on a real change; for example, asking
        // for 1.5 when opacity is already 1.0 clamps to 1.0 and notifies no one.
        if (Float.compare(parcelOpacity, clampedOpacity) == 0) {
            return;
        }
        parcelOpacity = clampedOpacity;
        LISTENERS.forEach(Runnable::run);
    }

    public static int borderThickness() {
        return borderThickness;
    }

    public static void setBorderThickness(int thickness) {
        var clampedThickness = clampBorderThickness(thickness);
        if (borderThickness == clampedThickness) {
            return;
        }
        borderThickness = clampedThickness;
        LISTENERS.forEach(Runnable::run);
    }

    public static void addListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /**
     * NaN and infinities fall back to 0.30 instead of being clamped; finite values are held to
     * 0..1, so -0.2 becomes 0.0.
     */
    private static float clamp(float opacity) {
        if (!Float.isFinite(opacity)) {
            return DEFAULT_PARCEL_OPACITY;
        }
        return Math.clamp(opacity, 0.0F, 1.0F);
    }

    private static int clampBorderThickness(int thickness) {
        // Border thickness is kept between 0 and 10 pixels, so 15 becomes 10 and -3 becomes 0.
        return Math.clamp(thickness, 0, 10);
    }

    /**
     * The component names become the JSON keys; boxed types let load tell a missing key from a
     * zero.
     */
    private record StoredConfig(Float parcelOpacity, Integer borderThickness) {
    }
}
