// Stand-in for JourneyMap's client API v2, written from this mod's calls: mapping of a world's
// dimension started or stopped.
package journeymap.api.v2.client.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MappingEvent {
    public final ResourceKey<Level> dimension;
    private final Stage stage;
    private final String worldId;

    public MappingEvent(Stage stage, ResourceKey<Level> dimension, String worldId) {
        this.stage = stage;
        this.dimension = dimension;
        this.worldId = worldId;
    }

    public Stage getStage() {
        return stage;
    }

    public String getWorldId() {
        return worldId;
    }

    public enum Stage {
        MAPPING_STARTED,
        MAPPING_STOPPED
    }
}
