// Stand-in for Mod Menu's ModMenuApi, listed under entrypoints.modmenu in fabric.mod.json.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
