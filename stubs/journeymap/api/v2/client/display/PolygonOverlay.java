// Stand-in for JourneyMap's client API v2, written from this mod's calls: a shape drawn on the map.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapPolygonWithHoles;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.model.TextProperties;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Keeps the dimension and text properties but gives no getter for either, unlike JourneyMap's
 * overlay, which returns both; it also has none of the API's zoom or display-order settings.
 */
public final class PolygonOverlay {
    private final String modId;
    private final ResourceKey<Level> dimension;
    private final ShapeProperties shapeProperties;
    private final MapPolygonWithHoles polygon;
    private String overlayGroupName = "";
    private String title = "";
    private String label = "";
    private TextProperties textProperties = new TextProperties();

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygonWithHoles polygon) {
        this.modId = modId;
        this.dimension = dimension;
        this.shapeProperties = shapeProperties;
        this.polygon = polygon;
    }

    public PolygonOverlay setOverlayGroupName(String overlayGroupName) {
        this.overlayGroupName = overlayGroupName;
        return this;
    }

    public PolygonOverlay setTitle(String title) {
        this.title = title;
        return this;
    }

    public PolygonOverlay setLabel(String label) {
        this.label = label;
        return this;
    }

    public PolygonOverlay setTextProperties(TextProperties textProperties) {
        this.textProperties = textProperties;
        return this;
    }

    public String getModId() {
        return modId;
    }

    public ShapeProperties getShapeProperties() {
        return shapeProperties;
    }

    public MapPolygonWithHoles getPolygon() {
        return polygon;
    }

    public String getOverlayGroupName() {
        return overlayGroupName;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }
}
