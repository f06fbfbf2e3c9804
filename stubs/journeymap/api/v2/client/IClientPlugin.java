// Stand-in for JourneyMap's client API v2, written from this mod's calls: a plug-in, handed the API.
package journeymap.api.v2.client;

public interface IClientPlugin {
    void initialize(IClientAPI api);

    String getModId();
}
