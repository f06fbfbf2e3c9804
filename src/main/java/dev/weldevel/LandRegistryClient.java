/*
 * Client entry point: at client start it loads the stored settings, then registers the parcel
 * commands, then logs one info line through the shared mod logger.
 */
package dev.weldevel;

import dev.weldevel.command.ParcelCommands;
import dev.weldevel.config.LandRegistryConfig;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LandRegistryClient implements ClientModInitializer {
    public static final String MOD_ID = "journeymap_land_registry";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        LandRegistryConfig.load();
        ParcelCommands.register();
        LOGGER.info("JourneyMap Land Registry initialized");
    }
}
