/*
 * Drives the settings screen as a player would, with ModHarness's press, type and field helpers,
 * against a running mod and the discord endpoint that ModHarness starts. The tests check what the
 * screen leaves in the mod's config and settings file, what Discord then holds, and which texts
 * the screens draw.
 */
package com.evnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.core.GameState;
import com.evnonex.core.RpcConfig;
import com.evnonex.ui.ConfigScreen;
import com.evnonex.ui.HelpScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

class ConfigScreenTest extends ModHarness {

    @Test
    void saveKeepsEditsFromTwoPagesWritesThemAndSendsThePresence() throws Exception {
        EvnoNexClient mod = startMod(EvnoNexClientTest.SETTINGS);
        // Waiting for the first presence makes the later await see the change made through the
        // screen, not the start-up send.
        await(() -> presence().contains("Steve on Singleplayer"));
        class_437 screen = openMenu();
        // On the first page, field 0 is the application id and field 1 is details; after next,
        // field 0 is the large image.
        type(screen, field(screen, 1), "Building");
        press(screen, "gui.evnonex.next");
        type(screen, field(screen, 0), "diamond");
        press(screen, "gui.evnonex.save");

        // Saving closes the screen and returns to its parent, which is null here.
        assertNull(game.field_1755);
        assertEquals("Building", mod.config.details);
        assertEquals("diamond", mod.config.largeImage);
        String file = Files.readString(gameDir.resolve("config/evnonex.json"));
        assertTrue(file.contains("\"details\": \"Building\"") && file.contains("\"largeImage\": \"diamond\""));
        await(() -> presence().contains("\"details\":\"Building\"") && presence().contains("\"large_image\":\"diamond\""));
    }

    @Test
    void enabledOffClearsThePresence() throws Exception {
        startMod(EvnoNexClientTest.SETTINGS);
        await(() -> !presence().isEmpty());
        class_437 screen = openMenu();
        // This button toggles enabled off; Discord then holds the JSON text "null".
        press(screen, "gui.evnonex.on");
        press(screen, "gui.evnonex.save");
        await(() -> presence().equals("null"));
    }

    @Test
    void cancelDropsTheEditsAndResetPutsTheDefaultsInTheDraft() throws Exception {
        EvnoNexClient mod = startMod(EvnoNexClientTest.SETTINGS);
        class_437 screen = openMenu();
        type(screen, field(screen, 1), "Building");
        press(screen, "gui.evnonex.cancel");
        // Cancel leaves the mod's settings as they were, so the typed text lived only in the
        // screen's draft.
        assertEquals("{player} on {server}", mod.config.details);

        screen = openMenu();
        press(screen, "gui.evnonex.reset");
        // Reset puts the defaults only into the draft; the mod's settings are unchanged until a
        // save.
        assertEquals(new RpcConfig().details, field(screen, 1).method_1882());
        assertEquals("{player} on {server}", mod.config.details);
    }

    @Test
    void theLockedApplicationIdRefusesTypingAndANewOneSavedReconnectsWithIt() throws Exception {
        EvnoNexClient mod = startMod(EvnoNexClientTest.SETTINGS);
        await(() -> "1234".equals(discord.clientId));
        class_437 screen = openMenu();
        type(screen, field(screen, 0), "5678");
        // The application id field starts locked, so the typing is ignored.
        assertEquals("1234", field(screen, 0).method_1882());
        press(screen, "gui.evnonex.lock");
        type(screen, field(screen, 0), "5678");
        press(screen, "gui.evnonex.save");
        assertEquals("5678", mod.config.applicationId);
        // The new id makes save() close the old client and connect with 5678.
        await(() -> "5678".equals(discord.clientId) && mod.isConnected());
    }

    @Test
    void helpThenBackReturnsWithTheEditsKept() throws Exception {
        startMod(EvnoNexClientTest.SETTINGS);
        class_437 screen = openMenu();
        type(screen, field(screen, 1), "Building");
        press(screen, "?");
        assertInstanceOf(HelpScreen.class, game.field_1755);
        press(game.field_1755, "gui.evnonex.help.back");
        assertEquals("Building", field(game.field_1755, 1).method_1882());
    }

    @Test
    void aPreviewButtonOpensOnlyAnHttpLink() throws Exception {
        startMod(EvnoNexClientTest.SETTINGS);
        class_437 screen = openMenu();
        screen.method_25394(new class_332(graphics()), 0, 0, 0f);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured because the game's link opener prints "Opening link: " followed
        // by the URL.
        System.setOut(new PrintStream(printed, true));
        try {
            // The preview's buttons: the first at x 408, the second at x 518, both at y 173.
            assertTrue(screen.method_25402(410, 175, 0));
            assertFalse(screen.method_25402(520, 175, 0));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Opening link: https://example.org"));
        assertFalse(printed.toString().contains("ftp://"));
    }

    @Test
    void everyTextTheScreensShowHasItsEnglishText() {
        List<String> drawn = new ArrayList<>();
        // Records every string drawn, instead of drawing it.
        class_332 recorder = new class_332(graphics()) {
            @Override
            public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
                drawn.add(text);
                return x;
            }
        };
        // An array, so the status lambda sees connected flip to true between draws.
        boolean[] connected = {false};
        RpcConfig config = new RpcConfig();
        config.largeImage = "grass";
        game.method_1507(new ConfigScreen(null, config, () -> { }, () -> connected[0], () -> "", () -> GameState.EMPTY));
        class_437 screen = game.field_1755;
        screen.method_25394(recorder, 0, 0, 0f);
        // Turning enabled off, unlocking the id and marking the client connected make the later
        // draws show those states' texts as well.
        press(screen, "gui.evnonex.on");
        press(screen, "gui.evnonex.lock");
        connected[0] = true;
        for (int page = 0; page < 4; page++) {
            screen.method_25394(recorder, 0, 0, 0f);
            // On the third page, each timestamp mode is drawn in turn, so each mode's texts are
            // recorded.
            if (page == 2) {
                press(screen, "gui.evnonex.mode.none");
                screen.method_25394(recorder, 0, 0, 0f);
                press(screen, "gui.evnonex.mode.up");
                screen.method_25394(recorder, 0, 0, 0f);
            }
            press(screen, "gui.evnonex.next");
        }
        press(screen, "?");
        game.field_1755.method_25394(recorder, 0, 0, 0f);
        // More than 100 strings shows the pages were really drawn, so the empty list below is not
        // vacuous.
        assertTrue(drawn.size() > 100);
        // class_2561 shows a key missing from en_us.json as the key itself, so any drawn
        // "gui.evnonex." text is a missing English text.
        assertEquals(List.of(), drawn.stream().filter(text -> text.contains("gui.evnonex.")).toList());
    }
}
