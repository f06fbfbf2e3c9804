// Stand-in for Fabric Loader's API, written from this mod's calls: a "client" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
