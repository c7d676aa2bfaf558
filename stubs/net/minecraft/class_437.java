// Stand-in for Minecraft's Screen (class_437): holds its children, size, client and text renderer;
// draws its buttons and fields; a left click presses the button under it or focuses the field.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected int field_22789;
    protected int field_22790;
    protected class_327 field_22793;
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public final List<Object> children = new ArrayList<>();
    public class_342 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        // Each init makes a new text renderer here, where the game takes the client's own.
        field_22793 = new class_327();
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected <T> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_41843() {
        children.clear();
        focused = null;
        method_25426();
    }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        for (Object child : children) {
            if (child instanceof class_4185 b) {
                boolean hover = over(b.x, b.y, b.width, b.height, mouseX, mouseY);
                g.method_25294(b.x, b.y, b.x + b.width, b.y + b.height, hover ? 0xFF7080A0 : 0xFF505050);
                g.method_27534(field_22793, b.message, b.x + b.width / 2, b.y + (b.height - 8) / 2, 0xFFFFFF);
            } else if (child instanceof class_342 f) {
                g.method_25294(f.x, f.y, f.x + f.width, f.y + f.height, f == focused ? 0xFFFFFFFF : 0xFFA0A0A0);
                g.method_25294(f.x + 1, f.y + 1, f.x + f.width - 1, f.y + f.height - 1, 0xFF000000);
                g.method_51433(field_22793, field_22793.method_27523(f.text, f.width - 8), f.x + 4,
                        f.y + (f.height - 8) / 2, f.editable ? 0xE0E0E0 : 0x707070, true);
            }
        }
    }

    /**
     * The button argument is ignored, so any mouse button presses a button or focuses a field,
     * unlike the game, where widgets answer only a left click by default.
     */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (Object child : List.copyOf(children)) {
            if (child instanceof class_4185 b && over(b.x, b.y, b.width, b.height, mouseX, mouseY)) {
                b.onPress.onPress(b);
                return true;
            }
            if (child instanceof class_342 f && over(f.x, f.y, f.width, f.height, mouseX, mouseY)) {
                focused = f;
                return true;
            }
        }
        focused = null;
        return false;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    private static boolean over(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
