// Stand-in for JourneyMap's client API v2, written from this mod's calls: kinds of map displays.
package journeymap.api.v2.client.display;

public enum DisplayType {
    Polygon
}
