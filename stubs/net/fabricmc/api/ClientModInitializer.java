// Stand-in for Fabric Loader's ClientModInitializer: the mod's client start, listed under
// entrypoints.client in fabric.mod.json.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
