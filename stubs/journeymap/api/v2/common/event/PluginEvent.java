// Stand-in for JourneyMap's client API v2, written from this mod's calls: an event that the host
// publishes to one listener per subscribing mod.
package journeymap.api.v2.common.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class PluginEvent<T> {
    private final Map<String, Consumer<T>> listeners = new ConcurrentHashMap<>();

    /** A mod that subscribes again replaces its earlier listener. */
    public void subscribe(String modId, Consumer<T> listener) {
        listeners.put(modId, listener);
    }

    public void publish(T event) {
        listeners.values().forEach(listener -> listener.accept(event));
    }
}
