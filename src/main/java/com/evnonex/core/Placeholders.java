/*
 * Expands the {player}, {server} and {version} tokens in text using values from a GameState,
 * replacing literal text rather than regex matches. The three tokens are replaced one after
 * another, so a value inserted by an earlier pass is scanned by the later passes: a player name
 * containing "{server}" would itself be expanded.
 */
package com.evnonex.core;

/** Placeholder expansion ({player}, {server}, {version}). */
public final class Placeholders {

    private Placeholders() {
    }

    public static String resolve(String text, GameState state) {
        // A null or empty text returns "" before state is used. Any other text needs a non-null
        // state.
        if (text == null || text.isEmpty()) {
            return "";
        }
        String result = text;
        result = replaceAll(result, "{player}", state.playerName());
        String server = state.serverAddress();
        // A null or empty server address becomes "Singleplayer".
        result = replaceAll(result, "{server}",
                server == null || server.isEmpty() ? "Singleplayer" : server);
        result = replaceAll(result, "{version}", state.mcVersion());
        return result;
    }

    /**
     * Every occurrence is replaced and scanning resumes after each match in the input, so an
     * inserted value is never rescanned within this call. For example, "a{player}b{player}" with
     * value "X" gives "aXbX". A null value counts as "".
     */
    private static String replaceAll(String input, String needle, String value) {
        if (value == null) {
            value = "";
        }
        int idx = input.indexOf(needle);
        if (idx < 0) {
            return input;
        }
        StringBuilder sb = new StringBuilder(input.length());
        int from = 0;
        while (idx >= 0) {
            sb.append(input, from, idx).append(value);
            from = idx + needle.length();
            idx = input.indexOf(needle, from);
        }
        sb.append(input, from, input.length());
        return sb.toString();
    }
}
