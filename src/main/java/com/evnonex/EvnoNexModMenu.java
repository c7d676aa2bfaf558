package com.evnonex;

import com.evnonex.ui.ConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Opens the settings screen from Mod Menu, wired to the running mod. */
public final class EvnoNexModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> {
            EvnoNexClient mod = EvnoNexClient.instance;
            return new ConfigScreen(parent, mod.config, mod::save, mod::isConnected, mod::lastEvent, mod::gameState);
        };
    }
}
