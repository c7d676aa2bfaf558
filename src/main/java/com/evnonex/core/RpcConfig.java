/*
 * Holds the user-editable presence settings as public mutable fields with defaults. copy and
 * copyInto duplicate every field. sanitize repairs a possibly incomplete instance so later code
 * can treat these strings as non-null and timestampMode as one of the three mode names.
 */
package com.evnonex.core;

/**
 * Presence configuration.
 */
public class RpcConfig {

    /**
     * sanitize accepts these three timestamp mode names and maps anything else to MODE_NONE.
     */
    public static final String MODE_NONE = "NONE";
    public static final String MODE_UP = "UP";
    public static final String MODE_DOWN = "DOWN";

    public static final String DEFAULT_MODRINTH_URL =
            "https://modrinth.example/project/sample-mod";
    public static final String DEFAULT_CURSEFORGE_URL =
            "https://curseforge.example/minecraft/mc-mods/sample-mod/preview";

    public boolean enabled = true;
    public String applicationId = "YOUR_DISCORD_APPLICATION_ID";

    public String details = "This player playing minecraft with Custom Discord RPC";
    public String state = "";
    public boolean placeholdersEnabled = true;

    public String largeImage = "";
    public String largeText = "";
    public String smallImage = "";
    public String smallText = "";

    /**
     * These use the same -1 default as the party fields in Activity.
     */
    public int partySize = -1;
    public int partyMax = -1;

    public String timestampMode = MODE_NONE;
    /**
     * sanitize leaves timestampSeconds unchanged, including negative values.
     */
    public int timestampSeconds = 0;

    public String button1Label = "Modrinth";
    public String button1Url = DEFAULT_MODRINTH_URL;
    public String button2Label = "CurseForge";
    public String button2Url = DEFAULT_CURSEFORGE_URL;

    public RpcConfig copy() {
        // copy starts from a default instance and then overwrites every field through copyInto.
        // The strings are shared by reference, which is harmless because String is immutable.
        RpcConfig c = new RpcConfig();
        copyInto(c);
        return c;
    }

    /** Copies all fields from this instance into {@code target}. */
    public void copyInto(RpcConfig target) {
        target.enabled = enabled;
        target.applicationId = applicationId;
        target.details = details;
        target.state = state;
        target.placeholdersEnabled = placeholdersEnabled;
        target.largeImage = largeImage;
        target.largeText = largeText;
        target.smallImage = smallImage;
        target.smallText = smallText;
        target.partySize = partySize;
        target.partyMax = partyMax;
        target.timestampMode = timestampMode;
        target.timestampSeconds = timestampSeconds;
        target.button1Label = button1Label;
        target.button1Url = button1Url;
        target.button2Label = button2Label;
        target.button2Url = button2Url;
    }

    /** Replaces null fields with empty values and normalizes the timestamp mode. */
    public static RpcConfig sanitize(RpcConfig c) {
        // A null argument returns a new default instance. Otherwise the given instance is changed
        // in place and returned. enabled, placeholdersEnabled, partySize, partyMax and
        // timestampSeconds are not touched.
        if (c == null) {
            return new RpcConfig();
        }
        if (c.applicationId == null) {
            c.applicationId = "";
        }
        if (c.details == null) {
            c.details = "";
        }
        if (c.state == null) {
            c.state = "";
        }
        if (c.largeImage == null) {
            c.largeImage = "";
        }
        if (c.largeText == null) {
            c.largeText = "";
        }
        if (c.smallImage == null) {
            c.smallImage = "";
        }
        if (c.smallText == null) {
            c.smallText = "";
        }
        if (c.timestampMode == null) {
            c.timestampMode = MODE_NONE;
        }
        // The match ignores case but keeps the original spelling, so "up" stays "up", while
        // "sideways" or "" becomes NONE.
        if (!MODE_UP.equalsIgnoreCase(c.timestampMode) && !MODE_DOWN.equalsIgnoreCase(c.timestampMode)) {
            c.timestampMode = MODE_NONE;
        }
        if (c.button1Label == null) {
            c.button1Label = "";
        }
        if (c.button1Url == null) {
            c.button1Url = "";
        }
        if (c.button2Label == null) {
            c.button2Label = "";
        }
        if (c.button2Url == null) {
            c.button2Url = "";
        }
        return c;
    }
}
