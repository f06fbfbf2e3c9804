/*
 * Gives Mod Menu this mod's settings screen, built with the screen it is opened from as its
 * parent.
 */
package dev.weldevel.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class LandRegistryModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return LandRegistryConfigScreen::new;
    }
}
