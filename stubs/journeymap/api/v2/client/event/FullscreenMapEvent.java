// Stand-in for JourneyMap's client API v2, written from this mod's calls: a click on the fullscreen
// map, which a listener may cancel.
package journeymap.api.v2.client.event;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class FullscreenMapEvent {
    private FullscreenMapEvent() {
    }

    public enum Stage {
        PRE,
        POST
    }

    public static final class ClickEvent {
        private final Stage stage;
        private final int button;
        private final ResourceKey<Level> level;
        private final BlockPos location;
        private boolean cancelled;

        public ClickEvent(Stage stage, int button, ResourceKey<Level> level, BlockPos location) {
            this.stage = stage;
            this.button = button;
            this.level = level;
            this.location = location;
        }

        public Stage getStage() {
            return stage;
        }

        public int getButton() {
            return button;
        }

        public ResourceKey<Level> getLevel() {
            return level;
        }

        public BlockPos getLocation() {
            return location;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
