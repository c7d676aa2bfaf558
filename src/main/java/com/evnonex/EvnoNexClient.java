/*
 * Reads the settings from evnonex.json in the config folder and writes the defaults there when the
 * file is missing. It then opens a DiscordRpcClient for the settings' application id and starts a
 * daemon thread that rebuilds the activity from the settings and the current game state, sending
 * it only when its JSON changes. The settings screen reaches this object through the static
 * instance, which is set only after config and client exist. save() writes the file, replaces the
 * client if the application id changed, and wakes the thread through the wake flag and notifyAll
 * under this object's lock. The thread reads client afresh on each pass, so a replaced client is
 * used from the next pass on.
 */
package com.evnonex;

import com.evnonex.core.Activity;
import com.evnonex.core.ActivityButton;
import com.evnonex.core.DiscordRpcClient;
import com.evnonex.core.GameState;
import com.evnonex.core.Placeholders;
import com.evnonex.core.RpcConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_155;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * The mod's client start: loads the settings, keeps the Discord presence current from a thread of
 * its own, and gives the settings screen its save action and status.
 */
public final class EvnoNexClient implements ClientModInitializer {

    private static final Logger LOGGER = Logger.getLogger("EvnoNex");
    /**
     * Pretty printing writes each entry as "key": value, with a space after the colon; the tests
     * read the saved file in that form.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Discord takes at most 5 updates in 20 seconds. */
    private static final long REFRESH_MS = 5000L;
    /**
     * One id for the whole run, so every update names the same party; Activity.toJson leaves the
     * party out when no id is set.
     */
    private static final String PARTY_ID = "evnonex-" + UUID.randomUUID();

    /** The running mod, for the Mod Menu entrypoint. */
    static volatile EvnoNexClient instance;

    /**
     * The same object the settings screen is given; saved edits are already in it when save()
     * writes it, and the presence thread rereads it on each pass.
     */
    RpcConfig config;
    private Path configFile;
    private long startedAt;
    private volatile DiscordRpcClient client;
    /**
     * The id the current client was built with; save() compares it with the settings to decide
     * whether to reconnect.
     */
    private volatile String clientId;
    /**
     * Holds the last message from the client's callback, for the screen's status line; empty until
     * the first one.
     */
    private volatile String lastEvent = "";
    /**
     * Set by save() under the lock, so a save that lands while the thread is still sending is not
     * lost: the thread then skips its next wait.
     */
    private boolean wake;

    @Override
    public void onInitializeClient() {
        startedAt = System.currentTimeMillis();
        configFile = FabricLoader.getInstance().getConfigDir().resolve("evnonex.json");
        config = load(configFile);
        // The client is created before instance is published, so the Mod Menu screen never finds
        // client unset.
        connectWith(config.applicationId);
        instance = this;
        Thread presence = new Thread(this::keepPresence, "EvnoNex-Presence");
        // A daemon thread, so it does not keep the JVM running when the game exits.
        presence.setDaemon(true);
        presence.start();
    }

    private static RpcConfig load(Path file) {
        if (Files.notExists(file)) {
            // The defaults carry the application id YOUR_DISCORD_APPLICATION_ID, which is written
            // out so the file has every key to edit.
            RpcConfig defaults = new RpcConfig();
            write(file, defaults);
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            return RpcConfig.sanitize(GSON.fromJson(reader, RpcConfig.class));
        } catch (IOException | JsonParseException e) {
            LOGGER.warning("Could not read " + file + ", using the defaults: " + e.getMessage());
            return new RpcConfig();
        }
    }

    private static void write(Path file, RpcConfig config) {
        try {
            // Creates the config folder on a first run; a failed write is only logged, so the
            // settings still apply for this run.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(config));
        } catch (IOException e) {
            LOGGER.warning("Could not write " + file + ": " + e.getMessage());
        }
    }

    private void connectWith(String applicationId) {
        clientId = applicationId;
        client = new DiscordRpcClient(applicationId, msg -> {
            lastEvent = msg;
            LOGGER.info(msg);
        });
    }

    /** The settings screen's save action: writes the file, then applies the settings at once. */
    void save() {
        write(configFile, config);
        synchronized (this) {
            // When the id is unchanged, the open connection is kept and the thread is only woken.
            if (!config.applicationId.equals(clientId)) {
                client.close();
                connectWith(config.applicationId);
            }
            // Without the flag, a notifyAll that comes while the thread is between passes would be
            // missed, and the change would wait up to REFRESH_MS.
            wake = true;
            notifyAll();
        }
    }

    boolean isConnected() {
        return client.isConnected();
    }

    String lastEvent() {
        return lastEvent;
    }

    GameState gameState() {
        class_310 game = class_310.method_1551();
        // Null in singleplayer; the empty server name then makes Placeholders show "Singleplayer".
        class_642 server = game.method_1558();
        return new GameState(game.method_1548().method_1676(), server == null ? "" : server.field_3761,
                class_155.method_16673().method_48019());
    }

    /**
     * Sends the presence whenever it differs from what Discord last took, or after a (re)connect;
     * with "enabled" off it is cleared. Ends when the thread is interrupted.
     */
    private void keepPresence() {
        String sent = null;
        try {
            while (true) {
                // Read once per pass, so a client swapped in by save() is not mixed with the old
                // one within the same pass.
                DiscordRpcClient current = client;
                if (!current.isConnected()) {
                    // Forgetting the last send after a disconnect makes a reconnected Discord get
                    // the presence again, even when it has not changed.
                    sent = null;
                }
                if (current.ensureConnected()) {
                    // With enabled off, a null activity is sent as "null", which clears the
                    // presence.
                    Activity activity = config.enabled ? buildActivity(config, gameState(), startedAt) : null;
                    String json = activity == null ? "null" : activity.toJson().toString();
                    // sent is updated only when setActivity succeeds, so a failed send is retried
                    // on the next pass.
                    if (!json.equals(sent) && current.setActivity(activity)) {
                        sent = json;
                    }
                }
                synchronized (this) {
                    // A pending wake skips the wait; otherwise the thread waits up to 5 seconds.
                    // Either way the flag is cleared before the next pass.
                    if (!wake) {
                        wait(REFRESH_MS);
                    }
                    wake = false;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during wait ends the loop; the client that is current at that moment is
            // closed.
            client.close();
        }
    }

    /** The timer counts from startedAt, the game's start, in milliseconds. */
    private static Activity buildActivity(RpcConfig config, GameState state, long startedAt) {
        Activity activity = new Activity();
        activity.details = config.placeholdersEnabled ? Placeholders.resolve(config.details, state) : config.details;
        activity.state = config.placeholdersEnabled ? Placeholders.resolve(config.state, state) : config.state;
        activity.largeImage = config.largeImage;
        activity.largeText = config.largeText;
        activity.smallImage = config.smallImage;
        activity.smallText = config.smallText;
        // The preview's rule: 2/4 shows, 5/4, -1/4 and 0/0 do not.
        if (config.partySize >= 0 && config.partyMax > 0 && config.partyMax >= config.partySize) {
            activity.partyId = PARTY_ID;
            activity.partySize = config.partySize;
            activity.partyMax = config.partyMax;
        }
        // The mode is matched ignoring case; any other mode sends no timestamps.
        if (RpcConfig.MODE_UP.equalsIgnoreCase(config.timestampMode)) {
            activity.timestampStart = startedAt;
        } else if (RpcConfig.MODE_DOWN.equalsIgnoreCase(config.timestampMode)) {
            // A countdown from the game's start, not from now: timestampSeconds 90 gives an end 90
            // 000 ms after startedAt.
            activity.timestampEnd = startedAt + config.timestampSeconds * 1000L;
        }
        // Button 1 is added before button 2. With the tests' settings, " Site " is kept as "Site"
        // and "Files" is dropped for its ftp URL.
        addButton(activity, config.button1Label, config.button1Url);
        addButton(activity, config.button2Label, config.button2Url);
        return activity;
    }

    /** The preview's rule: a non-blank label and an http or https URL. */
    private static void addButton(Activity activity, String label, String url) {
        if (!label.isBlank() && (url.startsWith("http://") || url.startsWith("https://"))) {
            activity.buttons.add(new ActivityButton(label.trim(), url));
        }
    }
}
