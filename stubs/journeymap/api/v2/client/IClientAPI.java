// Stand-in for JourneyMap's client API v2, written from this mod's calls: what JourneyMap offers a
// plug-in; the host implements it.
package journeymap.api.v2.client;

import java.io.File;

import journeymap.api.v2.client.display.DisplayType;
import journeymap.api.v2.client.display.PolygonOverlay;

public interface IClientAPI {
    void show(PolygonOverlay overlay) throws Exception;

    void remove(PolygonOverlay overlay);

    void removeAll(String modId);

    boolean playerAccepts(String modId, DisplayType type);

    /** A folder for the mod's data in the current world. */
    File getDataPath(String modId);
}
