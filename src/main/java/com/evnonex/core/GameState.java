/*
 * An immutable snapshot of player name, server address and game version, with an all-empty EMPTY
 * constant.
 */
package com.evnonex.core;

public record GameState(
        String playerName,
        String serverAddress,
        String mcVersion) {

    public static final GameState EMPTY = new GameState("", "", "");
}
