package com.evnonex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.DiscordStandIn;

/** The game stand-in, a game folder and the Discord stand-in for each test, as the mod runs in them. */
abstract class ModHarness {
    /** The build points XDG_RUNTIME_DIR, the first folder the mod searches, at a folder of the tests. */
    static final Path RUNTIME_DIR = Path.of(System.getenv("XDG_RUNTIME_DIR"));

    @TempDir
    Path gameDir;
    DiscordStandIn discord;
    class_310 game;

    @BeforeEach
    void startGameAndDiscord() throws Exception {
        FabricLoader.getInstance().gameDir = gameDir;
        game = new class_310("Steve", 640, 360);
        discord = new DiscordStandIn(RUNTIME_DIR);
    }

    @AfterEach
    void stopModAndDiscord() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("EvnoNex-Presence")) {
                thread.interrupt();
                thread.join();
            }
        }
        discord.close();
    }

    /** Writes the settings file, if any, and starts the mod as the game does. */
    EvnoNexClient startMod(String settingsJson) throws Exception {
        if (settingsJson != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/evnonex.json"), settingsJson);
        }
        EvnoNexClient mod = new EvnoNexClient();
        mod.onInitializeClient();
        return mod;
    }

    /** The activity Discord holds, as JSON text ("null" when cleared, "" before any). */
    String presence() {
        return discord.activity == null ? "" : discord.activity.toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 12_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Opens the settings screen from Mod Menu, with no screen open. */
    class_437 openMenu() {
        game.method_1507(new EvnoNexModMenu().getModConfigScreenFactory().create(null));
        return game.field_1755;
    }

    /** Clicks the first button whose message is this key's text. */
    static void press(class_437 screen, String key) {
        String text = class_2561.method_43471(key).getString();
        class_4185 button = screen.children.stream()
                .filter(c -> c instanceof class_4185 b && b.message.getString().equals(text))
                .map(c -> (class_4185) c).findFirst().orElseThrow();
        screen.method_25402(button.x + 1, button.y + 1, 0);
    }

    /** The n-th text field of the screen's page. */
    static class_342 field(class_437 screen, int n) {
        return screen.children.stream().filter(c -> c instanceof class_342).map(c -> (class_342) c)
                .skip(n).findFirst().orElseThrow();
    }

    /** Clicks the field, then types into it. */
    static void type(class_437 screen, class_342 field, String text) {
        screen.method_25402(field.x + 1, field.y + 1, 0);
        screen.focused.type(text);
    }

    static Graphics2D graphics() {
        return new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB).createGraphics();
    }
}
