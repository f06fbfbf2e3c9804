// Stand-in for JourneyMap's client API v2, written from this mod's calls: a right-click menu whose
// items the host can choose for the clicked block.
package journeymap.api.v2.client.fullscreen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class ModPopupMenu {
    private final Map<String, Action> items = new LinkedHashMap<>();
    private final Map<String, ModPopupMenu> subMenus = new LinkedHashMap<>();

    public ModPopupMenu addMenuItem(String label, Action action) {
        items.put(label, action);
        return this;
    }

    public ModPopupMenu createSubItemList(String label) {
        return subMenus.computeIfAbsent(label, ignored -> new ModPopupMenu());
    }

    /** Follows the labels through the sub-menus and runs the item at the end. */
    public void choose(List<String> path, BlockPos location) {
        String label = path.getFirst();
        if (path.size() > 1 && subMenus.containsKey(label)) {
            subMenus.get(label).choose(path.subList(1, path.size()), location);
        } else if (path.size() == 1 && items.containsKey(label)) {
            items.get(label).doAction(location);
        } else {
            throw new IllegalArgumentException("No menu item " + label + "; here: " + items.keySet() + " " + subMenus.keySet());
        }
    }

    @FunctionalInterface
    public interface Action {
        void doAction(BlockPos location);
    }
}
