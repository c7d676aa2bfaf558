/*
 * Builds the JSON object that DiscordRpcClient.setActivity sends as the activity argument of
 * SET_ACTIVITY, using this class's public mutable fields. Empty strings and null timestamps are
 * left out, so a field is cleared by setting it to "" or null. The string fields must not be null,
 * because toJson calls isEmpty on them. The party block and the button list are added only when
 * their own conditions hold.
 */
package com.evnonex.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Discord Rich Presence Activity payload builder.
 */
public final class Activity {

    public String details = "";
    public String state = "";
    public Long timestampStart;
    public Long timestampEnd;
    public String largeImage = "";
    public String largeText = "";
    public String smallImage = "";
    public String smallText = "";
    public String partyId;
    /**
     * The default of -1 keeps the party out. The party is written only when partyId is non-null,
     * partySize >= 0 and partyMax >= partySize. For example, size 2 and max 4 give "size":[2,4],
     * while size 5 and max 4 give no party at all.
     */
    public int partySize = -1;
    public int partyMax = -1;
    /**
     * Each button is written as a {label, url} object in list order. The capacity of 2 only sizes
     * the list, and toJson does not check how many buttons there are.
     */
    public final List<ActivityButton> buttons = new ArrayList<>(2);

    /** Serialize to Discord SET_ACTIVITY args.activity object. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // The type is always 0, whatever the fields hold.
        o.addProperty("type", 0); // Playing

        if (!details.isEmpty()) {
            o.addProperty("details", details);
        }
        if (!state.isEmpty()) {
            o.addProperty("state", state);
        }
        if (timestampStart != null || timestampEnd != null) {
            JsonObject ts = new JsonObject();
            if (timestampStart != null) {
                ts.addProperty("start", timestampStart);
            }
            if (timestampEnd != null) {
                ts.addProperty("end", timestampEnd);
            }
            o.add("timestamps", ts);
        }

        // The assets object is added only if at least one of the four image fields is non-empty,
        // and inside it only the non-empty keys appear.
        boolean hasAssets =
                !largeImage.isEmpty() || !largeText.isEmpty()
                        || !smallImage.isEmpty() || !smallText.isEmpty();
        if (hasAssets) {
            JsonObject assets = new JsonObject();
            if (!largeImage.isEmpty()) {
                assets.addProperty("large_image", largeImage);
            }
            if (!largeText.isEmpty()) {
                assets.addProperty("large_text", largeText);
            }
            if (!smallImage.isEmpty()) {
                assets.addProperty("small_image", smallImage);
            }
            if (!smallText.isEmpty()) {
                assets.addProperty("small_text", smallText);
            }
            o.add("assets", assets);
        }

        if (partyId != null && partySize >= 0 && partyMax >= partySize) {
            JsonObject party = new JsonObject();
            party.addProperty("id", partyId);
            JsonArray size = new JsonArray();
            size.add(partySize);
            size.add(partyMax);
            party.add("size", size);
            o.add("party", party);
        }

        if (!buttons.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (ActivityButton b : buttons) {
                JsonObject bo = new JsonObject();
                bo.addProperty("label", b.label());
                bo.addProperty("url", b.url());
                arr.add(bo);
            }
            o.add("buttons", arr);
        }

        // Every activity this method builds carries "instance": true.
        o.addProperty("instance", true);
        return o;
    }
}
