// Stand-in for Minecraft's OrderedText (class_5481): one wrapped line, passed back to the draw calls.
package net.minecraft;

public final class class_5481 {
    final String text;

    class_5481(String text) {
        this.text = text;
    }
}
