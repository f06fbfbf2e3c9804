// Stand-in for JourneyMap's client API v2, written from this mod's calls: client-wide events.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.MappingEvent;

public final class ClientEventRegistry {
    public static final PluginEvent<MappingEvent> MAPPING_EVENT = new PluginEvent<>();

    private ClientEventRegistry() {
    }
}
