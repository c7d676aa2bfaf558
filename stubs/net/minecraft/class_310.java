// Stand-in for Minecraft's MinecraftClient (class_310): the session, the current server entry
// (null in singleplayer) and the current screen, shown at the GUI's size.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public volatile class_437 field_1755;
    public volatile class_642 serverEntry;
    private final class_320 session;
    private final int width;
    private final int height;

    public class_310(String username, int width, int height) {
        this.session = new class_320(username);
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, width, height);
        }
    }
}
