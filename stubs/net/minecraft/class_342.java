// Stand-in for Minecraft's TextFieldWidget (class_342): a text cut to its max length, a box, and
// whether it is editable.
package net.minecraft;

public class class_342 {
    public final int x;
    public final int y;
    public int width;
    public final int height;
    public String text = "";
    public boolean editable = true;
    private int maxLength = 32;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** What a player's typing does here: a field that is not editable takes nothing. */
    public void type(String text) {
        if (editable) {
            method_1852(text);
        }
    }

    public String method_1882() {
        return text;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_25358(int width) {
        this.width = width;
    }
}
