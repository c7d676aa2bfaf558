// Stand-in for Minecraft's SharedConstants (class_155): the game version the stand-in plays.
package net.minecraft;

public final class class_155 {
    private static final class_6489 VERSION = () -> "1.20.1";

    public static class_6489 method_16673() {
        return VERSION;
    }
}
