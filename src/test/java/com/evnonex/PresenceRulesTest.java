/*
 * Checks Activity.toJson's rules for party, assets and timestamps, and that Placeholders inserts
 * game values without rescanning them, with no mod or Discord running.
 */
package com.evnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evnonex.core.Activity;
import com.evnonex.core.GameState;
import com.evnonex.core.Placeholders;
import org.junit.jupiter.api.Test;

class PresenceRulesTest {

    @Test
    void partyIsSentOnlyWithAnIdAndASizeFromZeroToMax() {
        Activity activity = new Activity();
        activity.partySize = 2;
        activity.partyMax = 4;
        // A valid size is not enough; without an id, no party is sent.
        assertFalse(activity.toJson().has("party"), "no id");
        activity.partyId = "p";
        assertEquals("[2,4]", activity.toJson().getAsJsonObject("party").get("size").toString());
        activity.partySize = 5;
        // 5 of 4 is above max.
        assertFalse(activity.toJson().has("party"), "size above max");
        activity.partySize = -1;
        assertFalse(activity.toJson().has("party"), "negative size");
    }

    @Test
    void emptyAssetsAreLeftOutAndEitherTimestampGoesAlone() {
        Activity activity = new Activity();
        // With every asset empty, no assets object is sent at all.
        assertFalse(activity.toJson().has("assets"));
        activity.smallText = "s";
        assertEquals("{\"small_text\":\"s\"}", activity.toJson().get("assets").toString());

        activity.timestampEnd = 9L;
        assertEquals("{\"end\":9}", activity.toJson().get("timestamps").toString());
        activity.timestampEnd = null;
        activity.timestampStart = 7L;
        assertEquals("{\"start\":7}", activity.toJson().get("timestamps").toString());
    }

    @Test
    void placeholdersShowSingleplayerAndDoNotRescanInsertedText() {
        assertEquals("p1 on Singleplayer", Placeholders.resolve("{player} on {server}", new GameState("p1", "", "1.20.1")));
        // Inserted values are not scanned again, so a player named "{player}" stays literal.
        assertEquals("{player} {version}",
                Placeholders.resolve("{player} {version}", new GameState("{player}", "", "{version}")));
    }
}
