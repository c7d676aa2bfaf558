/*
 * Starts the mod from settings JSON written into the game folder and checks the presence Discord
 * receives field by field, how bad or missing settings load, and that the presence follows a
 * server change and returns after Discord restarts. SETTINGS is shared with the screen tests.
 */
package com.evnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.core.RpcConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import net.minecraft.class_642;
import org.junit.jupiter.api.Test;
import standin.DiscordStandIn;

class EvnoNexClientTest extends ModHarness {

    /**
     * Button 1 has a padded label and button 2 an ftp URL, to exercise trimming and the http-only
     * rule.
     */
    static final String SETTINGS = """
            {"applicationId": "1234", "details": "{player} on {server}", "state": "MC {version}",
             "largeImage": "grass", "largeText": "Grass", "smallImage": "steve", "smallText": "Steve",
             "partySize": 2, "partyMax": 4, "timestampMode": "UP",
             "button1Label": " Site ", "button1Url": "https://example.org",
             "button2Label": "Files", "button2Url": "ftp://example.org"}""";

    @Test
    void theSettingsFileGivesThePresenceDiscordReceives() throws Exception {
        // Taken before the mod starts, so the sent start timestamp must fall between this and the
        // check.
        long before = System.currentTimeMillis();
        startMod(SETTINGS);
        await(() -> !presence().isEmpty());
        JsonObject activity = JsonParser.parseString(presence()).getAsJsonObject();
        assertEquals("1234", discord.clientId);
        assertEquals("Steve on Singleplayer", activity.get("details").getAsString());
        // {version} resolves to the game version, which the game classes here report as 1.20.1.
        assertEquals("MC 1.20.1", activity.get("state").getAsString());
        // The asset fields go out under snake_case names, in this order.
        assertEquals("{\"large_image\":\"grass\",\"large_text\":\"Grass\",\"small_image\":\"steve\",\"small_text\":\"Steve\"}",
                activity.get("assets").toString());
        JsonObject party = activity.getAsJsonObject("party");
        assertEquals("[2,4]", party.get("size").toString());
        // The party id is random for each run, so only its presence is checked.
        assertFalse(party.get("id").getAsString().isEmpty());
        long start = activity.getAsJsonObject("timestamps").get("start").getAsLong();
        assertTrue(start >= before && start <= System.currentTimeMillis());
        // Mode UP sends only a start time.
        assertFalse(activity.getAsJsonObject("timestamps").has("end"));
        // " Site " is trimmed and the ftp button is dropped.
        assertEquals("[{\"label\":\"Site\",\"url\":\"https://example.org\"}]", activity.get("buttons").toString());
    }

    @Test
    void settingsLoadSanitizedOrAsTheDefaults() throws Exception {
        // Null texts become "" and an unknown timestamp mode becomes MODE_NONE.
        EvnoNexClient mod = startMod("{\"details\": null, \"state\": null, \"timestampMode\": \"sideways\"}");
        assertEquals("", mod.config.details);
        assertEquals("", mod.config.state);
        assertEquals(RpcConfig.MODE_NONE, mod.config.timestampMode);

        Files.delete(gameDir.resolve("config/evnonex.json"));
        // With no file, the defaults are used and written out, placeholder application id
        // included.
        mod = startMod(null);
        assertEquals(new RpcConfig().details, mod.config.details);
        assertTrue(Files.readString(gameDir.resolve("config/evnonex.json")).contains("\"applicationId\": \"YOUR_DISCORD_APPLICATION_ID\""));

        // Malformed JSON falls back to the defaults, whose partySize is -1.
        mod = startMod("{\"partySize\": \"many\"");
        assertEquals(-1, mod.config.partySize);
    }

    @Test
    void thePresenceFollowsTheGameAndComesBackAfterDiscordRestarts() throws Exception {
        startMod(SETTINGS);
        await(() -> presence().contains("Steve on Singleplayer"));
        // Joining a server changes {server} in the next presence the thread sends.
        game.serverEntry = new class_642("play.example.net");
        await(() -> presence().contains("Steve on play.example.net"));

        discord.close();
        // The restart clears what the thread remembers sending, so the unchanged presence is sent
        // again.
        discord = new DiscordStandIn(RUNTIME_DIR);
        await(() -> presence().contains("Steve on play.example.net"));
    }
}
